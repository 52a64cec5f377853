/*
 * Lists files either from one folder on external storage or from a category or search query run
 * through FileOperations.queryFiles, and applies single-screen actions (new folder, sort, view
 * toggle) and multi-select actions (delete, copy, move, share, zip) to them. onResume is the
 * central reload: it rebuilds the address bar, loads the list on AdConfig.executor, posts the new
 * list to requestHandler and then sorts it newest first through onSort. Dialog callbacks and key
 * handlers change the state fields (currentPath, inCategory, searchKey, searchRecursive, fileType)
 * and call onResume again. Shared state is the adapter's files and selectedFiles lists, which
 * every multi-select action reads and most callbacks clear.
 */
package com.cytator.filemaster.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytator.filemaster.AdConfig;
import com.cytator.filemaster.R;
import com.cytator.filemaster.adapter.FileAdapter2;
import com.cytator.filemaster.db.FileContract;
import com.cytator.filemaster.dialog.CheckFolderDialog;
import com.cytator.filemaster.dialog.DeleteDialog;
import com.cytator.filemaster.dialog.NewFolderDialog;
import com.cytator.filemaster.dialog.SortDialog;
import com.cytator.filemaster.dialog.UnzipCompleteDialog;
import com.cytator.filemaster.util.FileOperations;
import com.cytator.filemaster.util.FileUtils;
import com.cytator.filemaster.util.PrefsUtil;
import com.cytator.filemaster.view.PathItemView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * view file by file type and by file path
 */
public class FilesActivity extends BaseActivity implements TextView.OnEditorActionListener, CheckFolderDialog.FolderSelectListener, DeleteDialog.DeleteListener, NewFolderDialog.NameInputListener, SortDialog.SortListener, UnzipCompleteDialog.UnzipListener {

    /**
     * first show type param for launch this activity
     */
    public int fileType;
    /**
     * if true indecate the current view showing is in category else not
     */
    public boolean inCategory;
    /**
     * current folder path, a bundle param for launching this activity
     */
    public String currentPath;
    /**
     * search keyword
     */
    public String searchKey;
    /**
     * flag passed to the file query when searching
     */
    public boolean searchRecursive;
    /**
     * if true indecate to show the mulit select mode menu else show sigle menu
     */
    public boolean multiSelectMode;
    /**
     * Swaps between the two layout managers below, chosen in onCreate from the stored preference
     * and toggled by the view button.
     */
    RecyclerView recyclerView;
    /**
     * Used when the adapter shows VIEW_ITEM rows.
     */
    public LinearLayoutManager linearLayoutManager;
    /**
     * Used for VIEW_GRID, three columns wide.
     */
    GridLayoutManager gridLayoutManager;
    /**
     * Holds the shown files and the current selection. onResume replaces files, onSort reorders it
     * in place, and every multi-select action reads selectedFiles.
     */
    FileAdapter2 adapter;
    LinearLayout addressBar;
    SortDialog sortDialog;
    NewFolderDialog newFolderDialog;
    DeleteDialog deleteDialog;
    /**
     * Copy and move share one dialog class and one listener, so onFolderSelected tells them apart
     * by comparing the dialog instance. Both are built with currentPath as it was in onCreate,
     * which is null when the screen opens in a category.
     */
    CheckFolderDialog copyDialog;
    CheckFolderDialog moveDialog;
    /**
     * Shown after a zip only when the archive lands outside the shown list; its onComplete
     * switches the screen to the zip category.
     */
    UnzipCompleteDialog zipDialog;
    EditText searchEdit;
    /**
     * Hidden again on each onResume, so a reload always closes the search bar.
     */
    View searchMenu;
    /**
     * hides files whose names start with a dot
     */
    FilenameFilter visibleFilesFilter = new FilenameFilter() {

        // Used only for plain folder listings; lists from search and category queries come from
        // FileOperations.queryFiles and do not pass through this filter here.
        @Override
        public boolean accept(File dir, String name) {
            return !name.startsWith(".");
        }

    };
    /**
     * a receiver to refresh when a file refresh broadcast arrives
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        // Calls onResume directly so a broadcast runs the same reload as returning to the screen,
        // super.onResume included.
        public void onReceive(Context context, Intent intent) {
            onResume();
        }
    };

    /**
     * Binding can finish before or after onCreate builds the adapter, so a null adapter is skipped
     * here and onCreate hands over peerService itself when it creates the adapter.
     */
    @Override
    protected void onServiceBound() {
        super.onServiceBound();
        if (adapter == null) {
            return;
        }
        adapter.setPeerService(peerService);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so this screen binds to FilePeerService and shows incoming
        // transfers.
        useService = true;
        // extras is read only after super.onCreate. Every key is optional, and a missing one
        // leaves its field at the Java default: 0, false or null.
        super.onCreate(savedInstanceState);
        // cancel all notifications of the app
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears every notification posted by this app whenever the screen is created.
        notificationManager.cancelAll();
        setContentView(R.layout.activity_view_file);
        // get params
        if (extras.containsKey("bundle_params")) {
            // Index into the category names in updateAddressBar, 0 to 8; 5 is the zip category and
            // 6 the search category.
            fileType = extras.getInt("bundle_params");
        }
        if (extras.containsKey("bundle_params1")) {
            inCategory = extras.getBoolean("bundle_params1");
        }
        if (extras.containsKey("bundle_params2")) {
            // A null or empty path makes onResume load through FileOperations.queryFiles instead
            // of listing a folder.
            currentPath = extras.getString("bundle_params2");
        }
        if (extras.containsKey("bundle_params3")) {
            searchKey = extras.getString("bundle_params3");
        }
        if (extras.containsKey("bundle_params4")) {
            searchRecursive = extras.getBoolean("bundle_params4");
        }
        // register click event
        findViewById(R.id.mulit_select).setOnClickListener(this);
        findViewById(R.id.explorer).setOnClickListener(this);
        findViewById(R.id.new_floder).setOnClickListener(this);
        findViewById(R.id.sort).setOnClickListener(this);
        findViewById(R.id.view).setOnClickListener(this);
        findViewById(R.id.refresh).setOnClickListener(this);
        findViewById(R.id.search).setOnClickListener(this);
        findViewById(R.id.search_btn).setOnClickListener(this);
        findViewById(R.id.mulit_select).setOnClickListener(this);
        findViewById(R.id.mulit_select_cancle).setOnClickListener(this);
        findViewById(R.id.select_all).setOnClickListener(this);
        findViewById(R.id.select_none).setOnClickListener(this);
        findViewById(R.id.mulit_menu_move).setOnClickListener(this);
        findViewById(R.id.mulit_menu_copy).setOnClickListener(this);
        findViewById(R.id.mulit_menu_delete).setOnClickListener(this);
        findViewById(R.id.mulit_menu_share).setOnClickListener(this);
        findViewById(R.id.mulit_menu_zip).setOnClickListener(this);
        // The search field takes its key from the IME search action in onEditorAction as well as
        // from the search button.
        searchEdit = findViewById(R.id.search_key);
        searchEdit.setOnEditorActionListener(this);
        addressBar = findViewById(R.id.addresses);
        searchMenu = findViewById(R.id.search_menu);
        linearLayoutManager = new LinearLayoutManager(this);
        gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView = findViewById(R.id.itemList);
        // Starts empty; the first onResume fills it on the executor thread.
        adapter = new FileAdapter2(this, new ArrayList<File>());
        adapter.setPeerService(peerService);
        recyclerView.setAdapter(adapter);
        // different layout for differnt view show type
        int viewType = PrefsUtil.getInt(this, "view_show_type");
        viewType = viewType == -1 ? FileAdapter2.VIEW_ITEM : viewType;
        if (viewType == FileAdapter2.VIEW_ITEM) {
            recyclerView.setLayoutManager(linearLayoutManager);
        } else {
            recyclerView.setLayoutManager(gridLayoutManager);
        }
        sortDialog = new SortDialog(this, this);
        newFolderDialog = new NewFolderDialog(this, this);
        deleteDialog = new DeleteDialog(this, this);
        // The initial folder of both folder pickers is fixed here and does not follow later
        // changes of currentPath.
        moveDialog = new CheckFolderDialog(this, currentPath, getString(R.string.move_file_to), this);
        copyDialog = new CheckFolderDialog(this, currentPath, getString(R.string.copy_file_to), this);
        zipDialog = new UnzipCompleteDialog(this, this, true);
        // refresh the list when a file refresh broadcast arrives
        registerReceiver(refreshReceiver, new IntentFilter("com.cytator.filemaster.RECIVER_FILE_REFRESH_ACTION"));

        // bannerAd comes from BaseActivity; it is found and loaded once per creation.
        bannerAd = findViewById(R.id.smt_ad);
        bannerAd.loadAd();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate, so the receiver is not left registered
        // after destruction.
        unregisterReceiver(refreshReceiver);
    }

    /**
     * update the address bar and title for the current path or category
     */
    void updateAddressBar() {
        // The bar is rebuilt from scratch on each call, and its first item is always the storage
        // root.
        addressBar.removeAllViews();
        addressBar.addView(new PathItemView(this, Environment.getExternalStorageDirectory().getAbsolutePath(), getString(R.string.sd_card_storen), false));
        TextView title = findViewById(R.id.title);
        title.setText(R.string.sd_card_storen);
        // In a category there is no folder, so the bar holds the root item plus one item for the
        // category name; a fileType outside 0 to 8 leaves that name null.
        if (inCategory) {
            String fileTypeName = null;
            switch (fileType) {
                case 0:
                    fileTypeName = getString(R.string.image);
                    break;
                case 1:
                    fileTypeName = getString(R.string.audio);
                    break;
                case 2:
                    fileTypeName = getString(R.string.vedio);
                    break;
                case 3:
                    fileTypeName = getString(R.string.doc);
                    break;
                case 4:
                    fileTypeName = getString(R.string.apk);
                    break;
                case 5:
                    fileTypeName = getString(R.string.zip);
                    break;
                case 6:
                    fileTypeName = getString(R.string.search_type);
                    break;
                case 7:
                    fileTypeName = getString(R.string.private_type);
                    break;
                case 8:
                    fileTypeName = getString(R.string.recent);
                    break;
            }
            title.setText(fileTypeName);
            addressBar.addView(new PathItemView(this, null, fileTypeName, true));
            // disable new floder button
            findViewById(R.id.new_floder).setVisibility(View.GONE);
        } else {
            // enable new floder button
            findViewById(R.id.new_floder).setVisibility(View.VISIBLE);
            // Walks up from currentPath until it matches the storage root, prepending each level.
            // With root /sdcard and path /sdcard/Download/Music, Music is added first and Download
            // is put in front of it, giving [Download, Music] and the title Music. At the root
            // itself the list is empty and the title stays the storage name. The loop only ends on
            // an exact string match, so a path outside the root walks up to a null parent and
            // throws; onResume catches that.
            String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            File currentFile = new File(currentPath);
            // use a list to make sure the path items show in the correct order
            LinkedList<PathItemView> pathViews = new LinkedList<>();
            while (!currentFile.getAbsolutePath().equals(sdPath)) {
                pathViews.add(0, new PathItemView(this, currentFile.getAbsolutePath(), currentFile.getName(), false));
                currentFile = currentFile.getParentFile();
            }
            for (PathItemView pathItemView : pathViews) {
                addressBar.addView(pathItemView);
            }
            if (!pathViews.isEmpty()) {
                title.setText(pathViews.getLast().getTitle());
            }
        }
    }

    /**
     * update the whole view layout by muliti or signle mode
     */
    void updateMultiSelectMenu() {
        // Entering multi-select shows select_all first; select_all and select_none then swap with
        // each other in onClick.
        if (multiSelectMode) {
            findViewById(R.id.mulit_select_cancle).setVisibility(View.VISIBLE);
            findViewById(R.id.mulit_select).setVisibility(View.GONE);
            findViewById(R.id.select_all).setVisibility(View.VISIBLE);
            findViewById(R.id.select_none).setVisibility(View.GONE);
            findViewById(R.id.single_menu).setVisibility(View.GONE);
            findViewById(R.id.mulit_menu).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.mulit_select_cancle).setVisibility(View.GONE);
            findViewById(R.id.mulit_select).setVisibility(View.VISIBLE);
            findViewById(R.id.select_all).setVisibility(View.GONE);
            findViewById(R.id.select_none).setVisibility(View.GONE);
            findViewById(R.id.single_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.mulit_menu).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, before the address bar or the list is rebuilt.
        FileUtils.init(this);
        // A failure while building the address bar is printed and does not stop the list from
        // loading below.
        try {
            updateAddressBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The search field is made to match searchKey, so it shows the key of the list being
        // loaded.
        if (searchKey != null && searchKey.length() > 0) {
            searchEdit.setText(searchKey);
        } else {
            searchEdit.getText().clear();
        }
        if (searchMenu.getVisibility() == View.VISIBLE) {
            searchMenu.setVisibility(View.GONE);
        }
        // Paired with the visibility set in updateAddressBar; onClick also checks inCategory
        // before showing the dialog.
        if (inCategory) {
            findViewById(R.id.new_floder).setEnabled(false);
        } else {
            findViewById(R.id.new_floder).setEnabled(true);
        }
        // load the file list off the main thread
        AdConfig.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Records whether a new list was handed to the adapter, which decides who
                // dismisses the loading view.
                boolean listed = false;
                try {
                    requestHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoading();
                        }
                    });
                    List<File> files = null;
                    File folder = null;
                    // folder stays null without a path, so a search in a category queries without
                    // a folder.
                    if (currentPath != null && currentPath.length() > 0) {
                        folder = new File(currentPath);
                    }
                    // A search takes priority over the folder listing; the search box sets
                    // fileType to 6 and searchRecursive to false before it gets here.
                    if (searchKey != null && searchKey.length() > 0) {
                        // when search mode
                        files = FileOperations.queryFiles(context, fileType,
                                searchKey, folder, searchRecursive);
                    } else {
                        if (currentPath != null && currentPath.length() > 0) {
                            // File.listFiles returns null when the path is not a readable
                            // directory; files then stays null, the adapter keeps its old list and
                            // only the loading view is dismissed.
                            File[] fileList = new File(currentPath).listFiles(visibleFilesFilter);
                            files = fileList != null ? Arrays.asList(fileList) : null;
                        } else {
                            // Neither a path nor a key: the category in fileType is queried with
                            // an empty or null key.
                            files = FileOperations.queryFiles(context, fileType,
                                    searchKey, folder, searchRecursive);
                        }
                    }
                    if (files != null) {
                        listed = true;
                        final List<File> loaded = files;
                        // The adapter's list changes on the main thread together with its notify,
                        // so no layout pass sees a count the adapter has not announced.
                        requestHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The selection is cleared because it refers to entries of the
                                // list being replaced.
                                adapter.selectedFiles.clear();
                                adapter.files.clear();
                                adapter.files.addAll(loaded);
                                adapter.notifyDataSetChanged();
                                // Passing sortDialog gets past onSort's dialog check; sortType 2
                                // with false orders by last-modified time, newest first, and
                                // onSort dismisses the loading view opened above.
                                onSort(sortDialog, 2, false);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With no new list there is no sort to dismiss the loading view, so it goes here.
                if (!listed) {
                    requestHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.explorer:
                finish();
                break;
            case R.id.new_floder:
                // Folders can only be created on a folder view, so the button is ignored in a
                // category even if it was still enabled.
                if (!inCategory && newFolderDialog != null && !newFolderDialog.isShowing()) {
                    newFolderDialog.show();
                }
                break;
            case R.id.sort:
                if (sortDialog != null && !sortDialog.isShowing()) {
                    sortDialog.show();
                }
                break;
            case R.id.view:
                // toggole view show type
                if (adapter.viewShowType == FileAdapter2.VIEW_ITEM) {
                    adapter.viewShowType = FileAdapter2.VIEW_GRID;
                    PrefsUtil.putInt(this, "view_show_type", FileAdapter2.VIEW_GRID);
                    recyclerView.setLayoutManager(gridLayoutManager);
                } else {
                    adapter.viewShowType = FileAdapter2.VIEW_ITEM;
                    PrefsUtil.putInt(this, "view_show_type", FileAdapter2.VIEW_ITEM);
                    recyclerView.setLayoutManager(linearLayoutManager);
                }
                break;
            case R.id.refresh:
                onResume();
                break;
            case R.id.search:
                // This local shadows the field of the same name but finds the same view.
                View searchMenu = findViewById(R.id.search_menu);
                if (searchMenu.getVisibility() == View.GONE) {
                    searchMenu.setVisibility(View.VISIBLE);
                    FileUtils.showKeyboard(this, searchEdit);
                } else {
                    searchMenu.setVisibility(View.GONE);
                }
                break;
            // Redraws every row after the mode flag changes and switches the bottom menu to the
            // multi-select menu.
            case R.id.mulit_select:
                multiSelectMode = true;
                adapter.notifyDataSetChanged();
                updateMultiSelectMenu();
                break;
            // Leaving multi-select drops the selection, so a later action starts with nothing
            // selected.
            case R.id.mulit_select_cancle:
                adapter.selectedFiles.clear();
                multiSelectMode = false;
                adapter.notifyDataSetChanged();
                updateMultiSelectMenu();
                break;
            // Selects every entry of the current list, then swaps this button for select_none.
            case R.id.select_all:
                adapter.selectedFiles.clear();
                adapter.selectedFiles.addAll(adapter.files);
                adapter.notifyDataSetChanged();
                view.setVisibility(View.GONE);
                findViewById(R.id.select_none).setVisibility(View.VISIBLE);
                break;
            case R.id.select_none:
                adapter.selectedFiles.clear();
                adapter.notifyDataSetChanged();
                view.setVisibility(View.GONE);
                findViewById(R.id.select_all).setVisibility(View.VISIBLE);
                break;
            // Same as the IME search action: a non-recursive search shown as category 6. An empty
            // field sets an empty key, and onResume then falls back to the folder or category
            // listing.
            case R.id.search_btn:
                searchRecursive = false;
                fileType = 6;
                searchKey = searchEdit.getText().toString();
                onResume();
                break;
            case R.id.mulit_menu_delete:
                // Each multi-select action first refuses an empty selection with the same toast.
                if (adapter.selectedFiles.isEmpty()) {
                    FileUtils.showToast(this, R.string.deal_file_before_select);
                    break;
                }
                if (deleteDialog != null && !deleteDialog.isShowing()) {
                    deleteDialog.setFiles(adapter.selectedFiles);
                    deleteDialog.show();
                }
                break;
            case R.id.mulit_menu_move:
                if (adapter.selectedFiles.isEmpty()) {
                    FileUtils.showToast(this, R.string.deal_file_before_select);
                    break;
                }
                // Copy and move take plain files only; any folder in the selection stops the
                // action before a dialog opens.
                if (FileUtils.containsDirectory(adapter.selectedFiles)) {
                    FileUtils.showToast(this, R.string.floder_not_support);
                    break;
                }
                // The chosen target folder comes back through onFolderSelected.
                if (moveDialog != null && !moveDialog.isShowing()) {
                    moveDialog.show();
                }
                break;
            case R.id.mulit_menu_copy:
                if (adapter.selectedFiles.isEmpty()) {
                    FileUtils.showToast(this, R.string.deal_file_before_select);
                    break;
                }
                if (FileUtils.containsDirectory(adapter.selectedFiles)) {
                    FileUtils.showToast(this, R.string.floder_not_support);
                    break;
                }
                if (copyDialog != null && !copyDialog.isShowing()) {
                    copyDialog.show();
                }
                break;
            case R.id.mulit_menu_share:
                if (adapter.selectedFiles.isEmpty()) {
                    FileUtils.showToast(this, R.string.deal_file_before_select);
                    break;
                }
                // Sharing works on exactly one selected file, never on a folder.
                if (adapter.selectedFiles.size() > 1) {
                    FileUtils.showToast(this,
                            R.string.mulit_file_floders_not_support_share);
                    break;
                }
                if (adapter.selectedFiles.get(0).isDirectory()) {
                    FileUtils.showToast(this, R.string.file_floder_not_support_share);
                    break;
                }
                FileUtils.shareFile(this, adapter.selectedFiles.get(0));
                break;
            case R.id.mulit_menu_zip:
                if (adapter.selectedFiles.isEmpty()) {
                    FileUtils.showToast(this, R.string.deal_file_before_select);
                    break;
                }
                // Zipping refuses folders, so the archive is built only from plain files.
                if (FileUtils.containsDirectory(adapter.selectedFiles)) {
                    FileUtils.showToast(this, R.string.file_floder_not_support);
                    break;
                }
                AdConfig.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        requestHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showLoading();
                            }
                        });

                        // The archive is built on the executor thread. The database insert and UI
                        // updates are posted back through requestHandler.
                        final String filePath = FileOperations.zip(adapter.selectedFiles.toArray(new File[0]));

                        requestHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Records the archive with _type 5, the same number as the zip
                                    // category, so that category can list it.
                                    ContentValues cValues = new ContentValues();
                                    cValues.put("_data", filePath);
                                    cValues.put("_type", 5);
                                    context.getContentResolver().insert(FileContract.CONTENT_URI, cValues);

                                    if (zipDialog != null && !zipDialog.isShowing()) {
                                        // The completion dialog is offered only when the archive's
                                        // folder is not the shown folder and the zip category is
                                        // not shown; in those two cases the reload below already
                                        // lists the archive.
                                        File folder = new File(filePath).getParentFile();
                                        if (!folder.getAbsolutePath().equals(currentPath) && fileType != 5) {
                                            zipDialog.setFile(folder);
                                            zipDialog.show();
                                        }
                                    }
                                    FileUtils.showToast(context, context.getString(R.string.finish));
                                    dismissLoading();
                                    // The menu is redrawn from the unchanged mode flag, and
                                    // onResume reloads the list, which also clears the selection.
                                    updateMultiSelectMenu();
                                    onResume();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });

                break;
        }
    }

    @Override
    public void onSort(final Dialog dialog, final int sortType, final boolean ascending) {
        AdConfig.executor.execute(new Runnable() {
            public void run() {
                requestHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showLoading();
                    }
                });
                // Only sortDialog's callback sorts; any other dialog returns here right after the
                // loading view is posted.
                if (dialog != sortDialog) {
                    return;
                }
                try {
                    switch (sortType) {
                        case 0:
                            Collections.sort(adapter.files, new Comparator<File>() {
                                public int compare(File lhs, File rhs) {
                                    if (ascending) {
                                        // String.compareTo compares UTF-16 code units, so it is
                                        // case sensitive: "B" sorts before "a" in ascending order.
                                        return lhs.getName().compareTo(rhs.getName());
                                    } else {
                                        return rhs.getName().compareTo(lhs.getName());
                                    }
                                }
                            });
                            break;
                        case 1:
                            Collections.sort(adapter.files, new Comparator<File>() {
                                public int compare(File lhs, File rhs) {
                                    if (ascending) {
                                        // Long.compareTo avoids the overflow that subtracting two
                                        // sizes could cause when turned into an int.
                                        return Long.valueOf(FileUtils.getSize(lhs)).compareTo(FileUtils.getSize(rhs));
                                    } else {
                                        return Long.valueOf(FileUtils.getSize(rhs)).compareTo(FileUtils.getSize(lhs));
                                    }
                                }
                            });
                            break;
                        case 2:
                            Collections.sort(adapter.files, new Comparator<File>() {
                                public int compare(File lhs, File rhs) {
                                    if (ascending) {
                                        // File.lastModified gives 0 for a file that no longer
                                        // exists, so such entries sort as the oldest.
                                        return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
                                    } else {
                                        return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
                                    }
                                }
                            });
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The notify and dismiss run on the requestHandler thread even when sorting threw,
                // so the list always redraws after a sort request.
                requestHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        dismissLoading();
                    }
                });
            }
        });
    }

    @Override
    public void onNameEntered(Dialog dialog, String name) {
        // New folders need a parent folder, so the call does nothing in a category, where
        // currentPath is null.
        if (inCategory) {
            return;
        }
        File newFloder = new File(currentPath, name);
        // Picks the first free name: if Docs and Docs(1) exist, the loop stops at Docs(2).
        int i = 0;
        while (newFloder.exists()) {
            i++;
            newFloder = new File(currentPath, name + "(" + i + ")");
        }
        // mkdirs also creates missing parents, so a name with a separator yields nested folders;
        // the list then reloads.
        newFloder.mkdirs();
        onResume();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action is taken; other actions return false so the field handles
        // them as usual.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchRecursive = false;
            fileType = 6;
            searchKey = searchEdit.getText().toString();
            onResume();
            return true;
        }
        return false;
    }

    @Override
    public void onDelete(final Dialog dialog, final File... files) {
        // Only the delete dialog's callback acts; the files are the ones the dialog passes back.
        if (dialog == deleteDialog) {
            AdConfig.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // A null array stops before the loading view is shown, so nothing is left to
                    // dismiss.
                    if (files == null) {
                        return;
                    }
                    requestHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoading();
                        }
                    });
                    // Each file is deleted from storage first, then its media record is removed.
                    for (File file : files) {
                        FileUtils.deleteFile(file);
                        FileUtils.removeMediaRecord(context, file);
                    }

                    requestHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // File.equals compares paths, so the entries are removed from the list
                            // even when the arguments are other File instances for the same paths.
                            adapter.files.removeAll(Arrays.asList(files));
                            adapter.selectedFiles.clear();
                            FileUtils.showToast(context, context.getString(R.string.finish));
                            dismissLoading();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onFolderSelected(final Dialog dialog, final String folderPath, final File selectedFile) {
        // An empty selection starts no work; otherwise the selection is read on the executor
        // thread.
        if (adapter.selectedFiles.isEmpty()) {
            return;
        }
        AdConfig.executor.execute(new Runnable() {
            @Override
            public void run() {
                requestHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showLoading();
                    }
                });
                for (File file : adapter.selectedFiles) {
                    // Each file keeps its name in the target folder. On a move the source is
                    // deleted only after its copy succeeded, so a failed copy leaves the original
                    // and its media record in place.
                    File newFile = new File(folderPath, file.getName());
                    boolean success = FileOperations.copy(file, newFile);
                    if (success) {
                        FileUtils.addMediaRecord(context, newFile);
                    }
                    if (success && dialog == moveDialog) {
                        FileUtils.removeMediaRecord(context, file);
                        FileUtils.deleteFile(file);
                    }
                }
                requestHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list is reloaded to what the view holds: a folder view lists its
                        // folder, a category view its records, the copies included.
                        adapter.selectedFiles.clear();
                        FileUtils.showToast(context, context.getString(R.string.finish));
                        dismissLoading();
                        onResume();
                    }
                });
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled; held-key repeats go to the default handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // Back first leaves multi-select, keeping the current list and folder.
            if (multiSelectMode) {
                multiSelectMode = false;
                updateMultiSelectMenu();
                adapter.notifyDataSetChanged();
                return true;
            }
            if (inCategory) {
                finish();
            } else {
                String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                // With no path on a folder view, back goes to the storage root and clears the
                // search state.
                if (currentPath == null) {
                    currentPath = rootPath;
                    inCategory = false;
                    searchKey = null;
                    searchRecursive = false;
                    onResume();
                } else {
                    // Goes up one level until the path ends with the root path: /sdcard/Download
                    // becomes /sdcard, and a back press at /sdcard closes the screen.
                    if (!currentPath.endsWith(rootPath)) {
                        currentPath = new File(currentPath).getParentFile().getAbsolutePath();
                        inCategory = false;
                        searchKey = null;
                        searchRecursive = false;
                        onResume();
                    } else {
                        finish();
                    }
                }
            }
            // Every first back press is consumed here, whether it changed the view or finished the
            // activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onComplete(Dialog dialog, File folder) {
        // The folder is used only as this null check; the screen then switches to the zip category
        // (type 5) with no path, so onResume lists archives through the query.
        if (folder == null) {
            return;
        }
        searchKey = null;
        searchRecursive = false;
        inCategory = true;
        currentPath = null;
        fileType = 5;
        onResume();
    }

}
