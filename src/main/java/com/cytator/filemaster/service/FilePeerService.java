/*
 * Runs Wi‑Fi Direct file transfer as a bound service, with host and client roles chosen by
 * `clientMode`. In host mode it recreates a P2P group. Once this device is group owner, it listens
 * on TCP port 10099 and reads each connection as a serialized `FileHeader` followed by raw bytes,
 * which it writes into ReciverFile on external storage. In client mode it discovers peers and
 * forwards peer, device and connection events to the single `listener`, handing it the group
 * owner's address to connect to. `DirectBroadcastReceiver` drives the `WifiDirectListener`
 * callbacks. A bound screen calls `becomeHost` or `becomeClient` to pick the path, and uses
 * `addListener` to follow receive progress.
 */
package com.cytator.filemaster.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import com.cytator.filemaster.AdConfig;
import com.cytator.filemaster.R;
import com.cytator.filemaster.listener.WifiDirectListener;
import com.cytator.filemaster.listener.TransferListener;
import com.cytator.filemaster.db.DocFileScanService;
import com.cytator.filemaster.util.AppDataStore;
import com.cytator.filemaster.util.FileUtils;
import com.cytator.filemaster.model.FileHeader;
import com.cytator.filemaster.model.UserInfo;
import com.cytator.filemaster.reciver.DirectBroadcastReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * 点对点传送文件 
 */
public class FilePeerService extends Service implements WifiDirectListener{
	/**
	 * Set to the service itself in `onCreate`; used to load sounds and to post notifications.
	 */
	Context context;
	/**
	 * Accept-loop flag: set true only after the server socket binds, and false by `becomeClient`
	 * or when the server task fails.
	 */
	boolean serving = false;
	/**
	 * Handle of the accept-loop task; while it is running, `onConnectionInfoAvailable` starts no
	 * second server.
	 */
	Future serverFuture;
	Future taskFuture;
	WifiP2pManager p2pManager;
	Channel channel;
	BroadcastReceiver receiver;
	/**
	 * Single client-mode listener for peer, device and connection events; replaced by
	 * `setListener` and cleared by `becomeHost`.
	 */
	TransferListener listener;
	/**
	 * Receive-side listeners; null until the first `addListener`, so every reader copies the
	 * reference and checks it for null.
	 */
	List<TransferListener> listeners;
	ServerSocket serverSocket;
	boolean clientMode;
	private SoundPool soundPool;
  
	/**
	 * Names received during this service's lifetime; a name's position is its notification id.
	 */
	List<String> receivedFiles = new ArrayList<String>();
	/**
	 * Set from `SoundPool.load`; the load-complete callback reads it to start playback.
	 */
	int soundId = -1;
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.context = this;
		
		p2pManager = (WifiP2pManager)getSystemService(WIFI_P2P_SERVICE);
		// Initialized on the main looper, so the P2P `ActionListener` callbacks run on the main
		// thread.
		channel = p2pManager.initialize(context, getMainLooper(), null);
		
		receiver = new DirectBroadcastReceiver(p2pManager, channel, this);
		// Registered here and unregistered in `onDestroy`; the two calls must stay paired.
		registerReceiver(receiver, DirectBroadcastReceiver.getIntentFilter());
	}
	
	public class LocalBinder extends Binder{
	   public FilePeerService getService(){
	      return FilePeerService.this;
	   }
	}
	
	/**
	 * Removes any current group, then takes the same next step whether removal succeeded or
	 * failed: create a new group in host mode, or rediscover peers in client mode.
	 */
	private final void resetGroup(final boolean hostMode){
		p2pManager.removeGroup(channel, new ActionListener() {
			@Override
			public void onSuccess() {
				if(hostMode){
					createGroup();	
				}else{
					// `clientMode` is read when the callback runs, not when `resetGroup` was
					// called.
					if(clientMode)
					  discoverPeers();
				}
			}
			
			@Override
			public void onFailure(int reason) {
				if(hostMode){
					createGroup();	
				}else{
					if(clientMode)
					  discoverPeers();
				}
			}
		});
	}
	
	private final void createGroup(){
		p2pManager.createGroup(channel, new ActionListener() {
			@Override
			public void onSuccess() {
				
			}
			
			@Override
			public void onFailure(int reason) {
				
			}
		});
	}
	
	/**
	 * 播放声音
	 * @param idx
	 */
	private final void playSound(final int idx, final int loop){
		try{
	    	// Only one pool exists at a time: the previous one is released before a new one is
	    	// built.
	    	releaseSoundPool();
	    	/* 初始化声音播放池 */
	    	soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 100);
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					// Playback starts in the load callback because `SoundPool.load` loads
					// asynchronously; a `loop` of 0 plays once.
					soundPool.play(soundId, 100, 100, 1, loop, 1f);
				}
			});
			soundId = soundPool.load(context, idx, 1);
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    
    private final void releaseSoundPool(){
    	try{
    		if(soundPool != null){
    			soundPool.release();
    			soundPool = null;
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
	
	private final void closeServerSocket(){
		try{
			// Closing the socket makes a blocked `accept` throw, which ends the accept loop in the
			// server task.
			if(serverSocket != null) serverSocket.close();
			serverSocket = null;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * `cancel(true)` interrupts running tasks; nulling the futures lets a later group-owner event
	 * start a fresh server.
	 */
	private final void cancelTasks(){
		if(serverFuture != null) serverFuture.cancel(true);
		if(taskFuture != null) taskFuture.cancel(true);
		serverFuture = null;
		taskFuture = null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The socket is closed before the tasks are cancelled so that the accept loop leaves its
		// blocking call.
		closeServerSocket();
		cancelTasks();
		unregisterReceiver(receiver);
		releaseSoundPool();
	}

	@Override
	public IBinder onBind(Intent bindIntent) {
		// Each bind gets a new binder, but every binder returns this same service instance.
		return new LocalBinder();
	}
	
	@Override
	public boolean onUnbind(Intent bindIntent) {
		return super.onUnbind(bindIntent);
	}
	
	public void addListener(TransferListener listener){
		if(listener == null)
			return;
		// Screens add and remove listeners on the main thread while transfers iterate the list on
		// worker threads, so each iteration walks its own snapshot.
		if(listeners == null)
			listeners = new CopyOnWriteArrayList<TransferListener>();
		// No duplicate check, so the same listener added twice receives each event twice.
		listeners.add(listener);
	}
	
	public void removeListener(TransferListener listener){
		if(listener == null)
			return;
		if(listeners != null && !listeners.isEmpty()){
			// `List.remove` drops only the first matching entry.
			listeners.remove(listener);
		}
	}
	
	public void setListener(TransferListener listener){
		this.listener = listener;
	}
	
	/********************************** client ********************************/
	
	public void discoverPeers() {
		p2pManager.discoverPeers(channel, new ActionListener() {
			
			@Override
			public void onSuccess() {
			}
			
			@Override
			public void onFailure(int reasonCode) {
				
			}
		});
	}

	public void becomeClient() {
		// Stops the accept loop and clears the server before `resetGroup(false)` removes the group
		// and starts discovery.
		clientMode = true;
		serving = false;
		closeServerSocket();
		cancelTasks();
		resetGroup(false);
	}
	
	/********************************** server ********************************/
	
	public void becomeHost(){
		clientMode = false;
		listener = null;
		// An existing server is left running; a new one starts only when connection info reports
		// this device as group owner.
		resetGroup(true);
	}

	/**
	 * 连接设备 
	 *
	 * @param device
	 */
	public void connectToDevice(WifiP2pDevice device) {
		if(device == null)
			return;
		
		WifiP2pConfig config = new WifiP2pConfig();
		if (config.deviceAddress != null && device != null) {
		   config.deviceAddress = device.deviceAddress;
		   // Push-button setup, so no PIN is exchanged with the peer.
		   config.wps.setup = WpsInfo.PBC;
		   p2pManager.connect(channel, config, new ActionListener() {

			@Override
			public void onSuccess() {

			}

			@Override
			public void onFailure(int reason) {

			}
		 });
	   }
	}

	/********************************** wifi direct listener ********************************/
	@Override
	public void onChannelDisconnected() {
		// These three device callbacks act only in client mode with a listener set; host mode
		// ignores them.
		if(clientMode && listener != null){
			listener.onFinished();
		}
	}

	@Override
	public void onThisDeviceChanged(WifiP2pDevice device) {
		if(clientMode && listener != null){
			listener.onDeviceChanged(device);
		}
	}

	@Override
	public void onPeersChanged(Collection<WifiP2pDevice> peers) {
		if(clientMode && listener != null){
			listener.onPeersAvailable(peers);
		}
	}
	
	@Override
	public void onStateChanged(boolean enabled){
		// When P2P is switched on while in host mode, the group is rebuilt.
		if(enabled && !clientMode){
			resetGroup(true);
		}
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionInfoAvailable(final WifiP2pInfo info) {
		// The server runs only when a group exists, this device owns it and host mode is active.
		if(info.groupFormed && info.isGroupOwner && !clientMode){
			// Only one listening socket at a time; a repeated connection-info broadcast must not
			// bind port 10099 again, even before the running server task has created its socket.
			if(serverFuture != null && !serverFuture.isDone())
				return;
			
			serverFuture = AdConfig.executor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						serverSocket = new ServerSocket();
						// Reuse must be enabled before `bind`, so that port 10099 can be bound
						// again right after a previous server socket closed.
						serverSocket.setReuseAddress(true);
						serverSocket.bind(new InetSocketAddress(10099));
						serving = true;
						
						while(serving){
							Socket socket = serverSocket.accept();
							// `receiveFile` hands the socket to another executor task, so the loop
							// returns to `accept` at once and senders are served in parallel.
							receiveFile(socket);
						}
					} catch (Exception e) {
						// Any failure, including `accept` throwing after `closeServerSocket`, ends
						// serving; `finally` then clears the socket field.
						serving = false;
					} finally{
						closeServerSocket();
					}
				}
			});
		}else if(info.groupFormed && clientMode){
			try{
				InetAddress address = info.groupOwnerAddress;
				// The client targets the group owner's address on the same port 10099 the host
				// binds.
				InetSocketAddress sockAddr = new InetSocketAddress(address.getHostAddress(), 10099);
				
				if(listener != null){
					// The connection itself is left to the listener; `10 * 1000` is passed as its
					// timeout value.
					listener.onConnect(sockAddr, 10 * 1000);
				}
			}catch(Exception e){
				e.printStackTrace();
				if(listener != null){
					listener.onConnectFailed();
				}
			}
		}
	}
	
	/******************************** IO message **************************************/
	
	private static boolean isHeaderClass(String name){
		for(Class<?> c = FileHeader.class; c != null && Serializable.class.isAssignableFrom(c); c = c.getSuperclass()){
			if(c.getName().equals(name))
				return true;
			ObjectStreamClass osc = ObjectStreamClass.lookup(c);
			if(osc == null)
				continue;
			for(ObjectStreamField f : osc.getFields()){
				Class<?> t = f.getType();
				if(t != null && !t.isPrimitive() && t.getName().equals(name))
					return true;
			}
		}
		return false;
	}
	
	private final void receiveFile(final Socket socket){
		AdConfig.executor.execute(new Runnable() {
			@Override
			public void run() {
				if(socket == null)
					return;
				
				playSound(R.raw.c, 0);
				long totalSize = 0;
				int idx = 0;
				long realSize = 0;
				int tempProgress = 0;
				String fileName = null;
				File file = null;
				
				InputStream is = null;
				ObjectInputStream ois = null;
				FileOutputStream fos = null;
				
				try{
					is = socket.getInputStream();
					ois = new ObjectInputStream(new BufferedInputStream(is)){
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							// Names outside that set are rejected before the class is loaded;
							// `readObject` then throws and the transfer is reported as failed.
							if(!isHeaderClass(desc.getName())){
								throw new InvalidClassException(desc.getName(), "Unexpected class in file header");
							}
							return super.resolveClass(desc);
						}
					};
					
					// The header comes first. The file bytes are then read through the same
					// `ObjectInputStream`, so the sender must write them through its
					// `ObjectOutputStream` after the header.
					FileHeader fileHeader = (FileHeader) ois.readObject();
					fileName = fileHeader.getFileName();
					totalSize = fileHeader.getFileSize();
					
					/*目标目录*/
			        File dstDir = new File(Environment.getExternalStorageDirectory(), "ReciverFile");
			        FileUtils.createDir(dstDir);
			        // keep only the last path segment so the sender cannot write outside the target directory
			        file = new File(dstDir, new File(fileName).getName());
			        // The index doubles as the notification id, so a repeated file name reuses its
			        // earlier notification and overwrites the earlier file.
			        // Each sender is read on its own task, so the lookup and the add happen as one step.
			        synchronized(receivedFiles){
				        // Example: with `receivedFiles` holding [a.txt], a new b.txt is appended
				        // and gets id 1, while a.txt again gets id 0.
				        idx = receivedFiles.indexOf(fileName);
			        
				        if(idx == -1){
				        	receivedFiles.add(fileName);
				        }
			        
				        idx = receivedFiles.indexOf(fileName);
			        }
			        fos = new FileOutputStream(file);
			        
			        byte[] buffer = new byte[10240];
			        int len = 0;
			        
			        while ((len = ois.read(buffer)) != -1) {
			        	fos.write(buffer, 0, len);
			        	realSize += len;
			        	
			        	// Percent of the header's size received so far; for example, 5120 of 20480
			        	// bytes gives 25.
			        	int progress = (int)((realSize * 100f) / totalSize);
			        	// The field is read once per chunk, so a list created by a concurrent
			        	// `addListener` is picked up on the next chunk.
			        	List<TransferListener> tempListeners = listeners;
			        	
			        	if(tempListeners != null){
			        		for(TransferListener l : tempListeners){
			        			l.onProgress(fileName, progress);
			        		}
			        	}
			        	
			        	// Listeners get every chunk, but the notification is reposted only when
			        	// the whole percent changes.
			        	if(tempProgress == progress)
			        		continue;
			        	
			        	tempProgress = progress;
			        	FileUtils.showNotification(context, context.getString(R.string.app_name), "("+progress+"%)"+ 
			        			getString(R.string.reciver_file_tip, file.getName()), idx);
			        } 
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					try{
						if(ois != null){
							ois.close();
						}
						if(is != null){
							is.close();
						}
						if(fos != null){
							fos.close();
						}
						if(socket != null)
							socket.close();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				// Success requires the byte count to equal the header size exactly. A 1000-byte
				// header with 800 bytes read, or an empty file, goes to `onReceiveFailed`.
				if(realSize > 0 && 
					(realSize == totalSize) && file != null){
					playSound(R.raw.complete, 0);
					FileUtils.showNotification(context, getString(R.string.app_name), getString(R.string.reciver_file_tip, file.getName()), idx);
					// The receive list is told to refresh, and `DocFileScanService` is started for
					// the new file.
					sendBroadcast(new Intent("com.cytator.filemaster.RECIVER_FILE_REFRESH_ACTION"));
					startService(new Intent(context, DocFileScanService.class));
					
					UserInfo userInfo = AppDataStore.getUserInfo();
			        ContentValues values = new ContentValues();
			        // Read-modify-write of the stored counter: the current `p2pCount` plus one is
			        // saved back.
			        values.put("p2pCount", userInfo.p2pCount + 1);
			        AppDataStore.saveUserInfo(values);
					
					List<TransferListener> tempListeners = listeners;
					if(tempListeners != null){
		        		for(TransferListener l : tempListeners){
		        			l.onFinished();
		        		}
		        	}
				}else{
					List<TransferListener> tempListeners = listeners;
					if(tempListeners != null){
		        		for(TransferListener l : tempListeners){
		        			l.onReceiveFailed();
		        		}
		        	}
				}
			}
		});
	}

}
