/*
 * Lets the user browse external storage and confirm a folder, optionally with a chosen file.
 * loadDirectory rebuilds the address bar from the storage root down to the current path. It then
 * lists the directory on AdConfig.executor and hands the result to the UI thread through a
 * Handler, where the adapter is refilled. The back key moves up a directory by calling
 * loadDirectory, and confirm reports the current path and selectedFile to FolderSelectListener.
 * showControls decides whether the listing holds only folders or every entry.
 */
package com.cytator.filemaster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytator.filemaster.AdConfig;
import com.cytator.filemaster.R;
import com.cytator.filemaster.adapter.FileAdapter;
import com.cytator.filemaster.view.PathItemView;

import java.io.File;
import java.util.LinkedList;

public class CheckFolderDialog extends BaseDialog {
    /**
     * This is the directory currently shown. loadDirectory sets it, and the confirm button, the
     * back key and the background listing read it.
     */
    String path;
    /**
     * This file is passed along with the folder on confirm, and stays null unless setSelectedFile
     * was called.
     */
    File selectedFile;
    public  void setSelectedFile(File selectedFile){
        this.selectedFile = selectedFile;
    }
    FolderSelectListener listener;
    RecyclerView itemList;
    FileAdapter adapter;
    LinearLayout addressBar;
    /**
     * The Handler is created on the thread that builds the dialog, so posted listing results run
     * on that thread's looper.
     */
    private final Handler handler = new Handler();
    boolean showControls = true;
    public CheckFolderDialog(Context context,FolderSelectListener listener) {
        this(context, null, context.getString(
                R.string.choose_file), listener);
    }

    public CheckFolderDialog(Context context, String startPath, String title, FolderSelectListener listener) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_check_floder, null);
        setDialogWidthWithMargin(context);
        setContentView(contentView, layoutParams);
        setTitle(title);
        this.listener = listener;
        addressBar = contentView.findViewById(R.id.addresses);
        itemList = contentView.findViewById(R.id.itemList);
        adapter = new FileAdapter(context, this);
        itemList.setAdapter(adapter);
        itemList.setLayoutManager(new LinearLayoutManager(context));
        contentView.findViewById(R.id.cacle).setOnClickListener(this);
        contentView.findViewById(R.id.comfirm).setOnClickListener(this);
        // A null or empty startPath falls back to the external storage root.
        loadDirectory(TextUtils.isEmpty(startPath) ? Environment.getExternalStorageDirectory().getAbsolutePath() : startPath);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // More than one address item means the current path lies below the storage root, so back
        // climbs one level instead of going to the default handling. Repeats from a held key are
        // ignored. Example: with the root plus one folder in the bar, back loads the root.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && addressBar.getChildCount() > 1) {
            loadDirectory(new File(path).getParentFile().getAbsolutePath());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setControlsVisible(boolean visible) {
        showControls = visible;
        // INVISIBLE keeps the space the controls take. The file filter picks up the new value when
        // a listing is next shown.
        findViewById(R.id.ctrl_area).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // Cancel closes without calling the listener, and clicks from any other view return
            // without closing.
            case R.id.cacle:
                break;
            case R.id.comfirm:
                if (listener != null) {
                    listener.onFolderSelected(this, path,selectedFile);
                }
                break;
            default:
                return;
        }
        dismiss();
    }

    public interface FolderSelectListener {
        void onFolderSelected(Dialog dialog, String folder, File selectedFile);
    }

    public void setTitle(String title) {
        TextView titleView = contentView.findViewById(R.id.title);
        titleView.setText(title);
    }

    /**
     * Reports the given path with no selected file and closes, leaving the path and selectedFile
     * fields out of the callback.
     */
    public void confirmPath(String path) {
        if (listener != null) {
            listener.onFolderSelected(this, path, null);
        }
        dismiss();
    }

    public void loadDirectory(final String path) {
        this.path = path;
        addressBar.removeAllViews();
        addressBar.addView(new PathItemView(context,
                this,
                Environment.getExternalStorageDirectory().getAbsolutePath(), context.getString(R.string
                .sd_card_storen)));
        // The path must lie at or below this root, because the loop below stops only when it
        // reaches it.
        String sdPath = Environment.getExternalStorageDirectory()
                                   .getAbsolutePath();
        File file = new File(this.path);
        // one address item per directory between the SD card root and the current path
        LinkedList<PathItemView> items = new LinkedList<>();
        // Example: with root /sd and path /sd/a/b the loop collects b, then a, each added at the
        // front, so the bar reads root, a, b.
        while (!file.getAbsolutePath().equals(sdPath)) {
            PathItemView view = new PathItemView(context, this, file.getAbsolutePath(), file.getName());
            items.addFirst(view);
            file = file.getParentFile();
        }
        for (PathItemView button : items) {
            addressBar.addView(button);
        }
        AdConfig.executor.execute(new Runnable() {
            @Override
            public void run() {
                // The task reads the field rather than the parameter, so it lists whatever path is
                // current when it runs. listFiles returns null when the path cannot be listed, and
                // that gives an empty list.
                final File[] files = new File(CheckFolderDialog.this.path).listFiles();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list changes on the UI thread, together with its notify, and is
                        // filtered there by the showControls in force when it is shown.
                        adapter.clear();
                        if (files != null) {
                            for (File file : files) {
                                if (showControls) {
                                    if (file.isDirectory()) {
                                        adapter.addItem(file);
                                    }
                                } else {
                                    adapter.addItem(file);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });


    }
}
