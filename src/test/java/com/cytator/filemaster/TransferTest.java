/*
 * Drives the Wi-Fi Direct transfer screen and FilePeerService under Robolectric with real loopback
 * sockets. A host is a FilePeerService built directly and fed two broadcasts: a P2P-enabled one,
 * then a connection one whose info makes it group owner at the loopback address. It is expected to
 * listen on port 10099, where the send fragment's own service (told it is a client) or raw()
 * writes streams. RadioShadow stands in for discovery, and host outcomes reach the finished and
 * failed counters through a PeerEventListener. until() mixes main-looper idling with real sleeps
 * because transfers run on other threads.
 */
package com.cytator.filemaster;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cytator.filemaster.activity.TransferManagerActivity;
import com.cytator.filemaster.adapter.SendFileAdapter;
import com.cytator.filemaster.db.DocFileScanService;
import com.cytator.filemaster.db.FileContract;
import com.cytator.filemaster.dialog.CantFindDevicesDialog;
import com.cytator.filemaster.dialog.CheckFolderDialog;
import com.cytator.filemaster.dialog.DeleteDialog;
import com.cytator.filemaster.dialog.P2pDeviceListDialog;
import com.cytator.filemaster.fragment.ReceiveFileFragment;
import com.cytator.filemaster.fragment.SendFileFragment;
import com.cytator.filemaster.listener.PeerEventListener;
import com.cytator.filemaster.model.FileHeader;
import com.cytator.filemaster.service.FilePeerService;
import com.cytator.filemaster.util.AppDataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioShadow.class)
public class TransferTest {
    /**
     * Broadcast action the tests look for among sent broadcasts: a good receive must send it,
     * rejected streams must not.
     */
    static final String REFRESH = "com.cytator.filemaster.RECIVER_FILE_REFRESH_ACTION";
    File root;
    Application app;
    /**
     * Every host built in a test, so tearDown destroys each one even when an assertion stops the
     * test early.
     */
    final ArrayList<ServiceController<FilePeerService>> hosts = new ArrayList<>();
    /**
     * Atomic because the host's listener may fire on transfer threads while the test thread polls;
     * JUnit builds a new instance per test, so both start at zero.
     */
    final AtomicInteger finished = new AtomicInteger(), failed = new AtomicInteger();

    @Before
    public void setUp() {
        root = Host.mountStorage();
        app = RuntimeEnvironment.getApplication();
        // The peers list is static and would otherwise keep a device an earlier test added.
        RadioShadow.peers.clear();
    }

    @After
    public void tearDown() throws Exception {
        for (ServiceController<FilePeerService> host : hosts) host.destroy();
        Host.freshDatabase();
    }

    // Jobs 20 and 21: a file sent from the send tab lands whole through the host service; a
    // missing file after it fails the send, which stops there and turns send on again.
    @Test
    public void sendReachesHostWhole() throws Exception {
        // 3 << 19 is 1,572,864 bytes (1.5 MiB), fixed by seed 7, so a fault anywhere in the copy
        // fails the byte comparison.
        byte[] data = new byte[3 << 19];
        new Random(7).nextBytes(data);
        File src = new File(root, "clip.mp4");
        Files.write(src.toPath(), data);
        startHost();
        // Baseline: one complete receive must raise p2pCount by exactly one.
        int count = AppDataStore.getUserInfo().p2pCount;
        // gone.txt is never written, so it is the missing file; later.txt follows it to show that
        // the send stops at the failure.
        String gone = new File(root, "gone.txt").getPath(), later = file("later.txt");
        TransferManagerActivity activity = open(src.getPath(), gone, later);
        // Added before the click so that discovery announces the peer and the device dialog
        // appears.
        RadioShadow.peers.add(device());
        activity.findViewById(R.id.send).performClick();
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof P2pDeviceListDialog));
        pickDevice();
        // Gives the send fragment's service client connection info with loopback as group owner,
        // so it dials the host started above.
        connect(ReflectionHelpers.getField(send(activity), "peerService"), false);
        // The host must have finished exactly one file, clip.mp4, and the sender's latest toast
        // must be the error caused by gone.txt.
        assertTrue(until(() -> finished.get() == 1
                && app.getString(R.string.p2p_send_err).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.p2p_send_finish)));
        assertArrayEquals(data, Files.readAllBytes(new File(root, "ReciverFile/clip.mp4").toPath()));
        // Only the delivered file leaves the list; the failed file and the one never tried stay,
        // in order.
        assertEquals(Arrays.asList(gone, later), sendAdapter(activity).getItems());
        assertTrue(activity.findViewById(R.id.send).isEnabled());
        // Real time for a sender that wrongly went on past the failure to deliver later.txt;
        // checking at once would pass even then.
        Thread.sleep(300);
        assertFalse(new File(root, "ReciverFile/later.txt").exists());
        String tip = app.getString(R.string.reciver_file_tip, "clip.mp4");
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> tip.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        assertEquals(count + 1, AppDataStore.getUserInfo().p2pCount);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> REFRESH.equals(i.getAction())));
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> new ComponentName(app, DocFileScanService.class).equals(i.getComponent())));
    }

    // Job 21: connection info that comes twice before the server task runs leaves one listener,
    // which a role switch closes; empty, foreign and short streams fail; a foreign object is never
    // read; nothing is counted.
    @Test
    public void receiveRefusesBadStreams() throws Exception {
        ServiceController<FilePeerService> twice = Robolectric.buildService(FilePeerService.class).create();
        hosts.add(twice);
        // Swaps the shared static executor for one whose execute only holds tasks, so both
        // connection-info calls queue a server task before either runs; this pool never starts a
        // thread.
        ExecutorService pool = AdConfig.executor;
        ArrayList<Runnable> held = new ArrayList<>();
        AdConfig.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
            @Override
            public void execute(Runnable task) {
                held.add(task);
            }
        };
        twice.get().onConnectionInfoAvailable(info(true));
        twice.get().onConnectionInfoAvailable(info(true));
        // Restored before anything runs, so every later task, including those of the host started
        // below, uses the normal pool.
        AdConfig.executor = pool;
        pool.execute(held.remove(0));
        assertTrue(until(() -> ReflectionHelpers.<Boolean>getField(twice.get(), "serving")));
        // Runs the remaining held task on the test thread once the first is serving; it must
        // return without taking the port a second time.
        for (Runnable task : held) task.run();
        twice.get().becomeClient();
        // The port is free again once the thread blocked in accept() is woken.
        assertTrue(until(() -> {
            // Binding succeeds only once no socket holds the port; try-with-resources releases it
            // at once so the next host can bind.
            try (ServerSocket free = new ServerSocket(10099)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }));
        startHost();
        int count = AppDataStore.getUserInfo().p2pCount;
        // A null header connects and closes without a byte: the empty stream.
        raw(null);
        // Probe is on the test classpath, so a host that deserialized any object would run its
        // readObject; read staying false shows the host stopped before that.
        raw(new Probe());
        assertTrue(until(() -> failed.get() == 2));
        assertFalse(Probe.read);
        assertFalse(new File(root, "ReciverFile").exists());
        // The header promises 100 bytes, but only 10 follow before the socket closes.
        raw(new FileHeader("short.bin", 100), new byte[10]);
        assertTrue(until(() -> failed.get() == 3));
        // The 10 bytes that arrived are kept on disk.
        assertEquals(10, new File(root, "ReciverFile/short.bin").length());
        assertEquals(0, finished.get());
        assertEquals(count, AppDataStore.getUserInfo().p2pCount);
        assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> REFRESH.equals(i.getAction())));
    }

    // Job 20: the chooser adds a file, remove drops rows, and sending nothing only toasts.
    @Test
    public void sendListAddsRemovesAndRefusesEmptySend() throws Exception {
        String a = file("a.txt"), b = file("b.txt");
        TransferManagerActivity activity = open(a);
        activity.findViewById(R.id.add_file).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof CheckFolderDialog && chooser.isShowing());
        row(chooser.findViewById(R.id.itemList), R.id.file_name, "b.txt").performClick();
        assertFalse(chooser.isShowing());
        assertEquals(Arrays.asList(a, b), sendAdapter(activity).getItems());
        RecyclerView list = send(activity).getView().findViewById(R.id.recycleView);
        row(list, R.id.item_file_path, a).findViewById(R.id.item_remove).performClick();
        assertEquals(Arrays.asList(b), sendAdapter(activity).getItems());
        row(list, R.id.item_file_path, b).findViewById(R.id.item_remove).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_file_icon).getVisibility());
        activity.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.p2p_send_no_file), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    // Job 20: 30 s without peers, or without a connection, shows the can't-find dialog; confirm retries, cancel closes.
    @Test
    public void timeoutRetriesOrCloses() throws Exception {
        TransferManagerActivity activity = open(file("a.txt"));
        activity.findViewById(R.id.send).performClick();
        assertTrue(until(() -> ReflectionHelpers.getField(send(activity), "peerService") != null));
        // idle moves the looper's clock without real waiting: the dialog must not show at 29 s and
        // must show one second later, at 30 s.
        idle(29);
        assertFalse(ShadowDialog.getLatestDialog() instanceof CantFindDevicesDialog);
        idle(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CantFindDevicesDialog && dialog.isShowing());
        // Added before confirm so the retried discovery finds it.
        RadioShadow.peers.add(device());
        dialog.findViewById(R.id.comfirm).performClick();
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof P2pDeviceListDialog));
        pickDevice();
        // A device was picked but no connection broadcast is ever sent, so 30 s later the same
        // dialog shows again and the activity stays.
        idle(30);
        assertTrue(dialog.isShowing() && !activity.isFinishing());
        dialog.findViewById(R.id.cacle).performClick();
        assertTrue(activity.isFinishing());
    }

    // Job 22: the receive tab lists ReciverFile/; remove deletes after confirming; a tap opens a viewer and records under 8.
    @Test
    public void receivedListRemovesAndRecords() throws Exception {
        File dir = new File(root, "ReciverFile");
        dir.mkdirs();
        File a = new File(dir, "a.txt"), b = new File(dir, "b.txt");
        Files.write(a.toPath(), new byte[]{1});
        Files.write(b.toPath(), new byte[]{2});
        // After a recreation, switching tabs still hides the send tab.
        TransferManagerActivity activity = build().recreate().get();
        activity.findViewById(R.id.reciver_files).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(send(activity).isHidden());
        RecyclerView list = activity.getSupportFragmentManager().findFragmentByTag(ReceiveFileFragment.TAG)
                .getView().findViewById(R.id.recycleView);
        row(list, R.id.item_file_name, "a.txt").findViewById(R.id.item_remove).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog opens before anything is deleted; a.txt goes only on comfirm.
        assertTrue(dialog instanceof DeleteDialog && a.exists());
        dialog.findViewById(R.id.comfirm).performClick();
        assertFalse(a.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, R.id.item_file_name, "b.txt").performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(b), view.getData());
        assertTrue(b.exists());
        // Exactly one provider row must hold b's absolute path with _type 8.
        try (Cursor c = app.getContentResolver().query(FileContract.CONTENT_URI, null,
                "_data=? AND _type=8", new String[]{b.getAbsolutePath()}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /**
     * Serializable sent to the host; its readObject sets read, so read stays false only if the
     * host never deserializes it.
     */
    static class Probe implements Serializable {
        /**
         * Volatile because a host would set it on its own thread while the test thread reads it;
         * nothing resets it, so only one test may use it.
         */
        static volatile boolean read;

        /**
         * Serialization finds this private hook by reflection; defaultReadObject reads the class's
         * (empty) field data first.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            read = true;
        }
    }

    /**
     * The listener is added before any broadcast so no outcome of this host is missed; the wait
     * for serving lets callers write to the port at once.
     */
    private void startHost() throws Exception {
        ServiceController<FilePeerService> host = Robolectric.buildService(FilePeerService.class).create();
        hosts.add(host);
        host.get().addListener(new PeerEventListener() {
            @Override
            public void onTransferFinished() {
                finished.incrementAndGet();
            }

            @Override
            public void onFailure() {
                failed.incrementAndGet();
            }
        });
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        connect(host.get(), true);
        assertTrue(until(() -> ReflectionHelpers.<Boolean>getField(host.get(), "serving")));
    }

    /**
     * A formed group with loopback as owner address, so both roles in one JVM meet on the local
     * machine; owner chooses host or client.
     */
    private static WifiP2pInfo info(boolean owner) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        return info;
    }

    /**
     * Stores the info on the shadow manager for this service's own channel, so its connection-info
     * request returns it; the CONNECTED broadcast then prompts that request.
     */
    private void connect(FilePeerService service, boolean owner) {
        shadowOf((WifiP2pManager) app.getSystemService(WifiP2pManager.class))
                .setConnectionInfo(ReflectionHelpers.getField(service, "channel"), info(owner));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        13, 0, true, NetworkInfo.State.CONNECTED)));
    }

    /**
     * Opens a plain socket on the host's port and, with a null header, closes without writing.
     * Otherwise it writes the serialization stream header and the object, then the bytes raw.
     * Closing the socket ends the stream, so a short body meets end of stream.
     */
    private static void raw(Object header, byte... bytes) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 10099)) {
            if (header == null) return;
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(header);
            out.write(bytes);
            out.flush();
        }
    }

    private TransferManagerActivity open(String... paths) {
        return build(paths).get();
    }

    /**
     * Passes the paths as the bundle_params string list and runs the activity to resumed; it
     * returns the controller so a test can recreate the activity.
     */
    private ActivityController<TransferManagerActivity> build(String... paths) {
        Intent intent = new Intent(app, TransferManagerActivity.class)
                .putStringArrayListExtra("bundle_params", new ArrayList<>(Arrays.asList(paths)));
        return Robolectric.buildActivity(TransferManagerActivity.class, intent).setup();
    }

    /**
     * The content is the name's own bytes; the returned path is the string the send list is
     * compared against.
     */
    private String file(String name) throws IOException {
        File file = new File(root, name);
        Files.write(file.toPath(), name.getBytes());
        return file.getPath();
    }

    private static WifiP2pDevice device() {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = "Peer";
        device.deviceAddress = "02:00:00:00:00:01";
        return device;
    }

    private static SendFileFragment send(TransferManagerActivity activity) {
        return (SendFileFragment) activity.getSupportFragmentManager().findFragmentByTag(SendFileFragment.TAG);
    }

    private static SendFileAdapter sendAdapter(TransferManagerActivity activity) {
        return (SendFileAdapter) ((RecyclerView) send(activity).getView().findViewById(R.id.recycleView)).getAdapter();
    }

    private static void pickDevice() throws Exception {
        row(ShadowDialog.getLatestDialog().findViewById(R.id.recycleView), R.id.item_name, "Peer").performClick();
    }

    /**
     * Polls through until() for an attached row whose textId view shows text; the last match wins,
     * and a row lacking that view throws NullPointerException. Only rows the RecyclerView has laid
     * out are its children, so an off-screen row is never found. After 20 s the assertion fails
     * with text as its message.
     */
    private static View row(RecyclerView list, int textId, String text) throws Exception {
        View[] found = new View[1];
        until(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (((TextView) child.findViewById(textId)).getText().toString().equals(text)) found[0] = child;
            }
            return found[0] != null;
        });
        assertNotNull(text, found[0]);
        return found[0];
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Polls for up to 20 s of real time. Each round runs 10 ms of main-looper tasks, then sleeps
     * 10 ms so worker threads make progress, for at most about 1000 rounds. The final check lets a
     * condition met at the deadline still count.
     */
    private static boolean until(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }
}
