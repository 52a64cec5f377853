/*
 * Drives FilesActivity under Robolectric against real files on a mounted test storage root. It
 * checks listing, sorting, folder creation, search, refresh, multi-select and row actions, zipping
 * and private files. setUp swaps the app's shared AdConfig.executor for a pool that counts
 * unfinished tasks. Every action helper (open, click, tap, press, back) then ends with settle(),
 * which waits until that count is zero and the main looper is idle, so assertions read a finished
 * adapter. Fixture files get fixed modification times, so the newest-first order is known in
 * advance, and tearDown restores the executor and drops the static database.
 */
package com.cytator.filemaster;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cytator.filemaster.activity.FilesActivity;
import com.cytator.filemaster.activity.TransferManagerActivity;
import com.cytator.filemaster.adapter.FileAdapter2;
import com.cytator.filemaster.db.FileContract;
import com.cytator.filemaster.dialog.CheckFolderDialog;
import com.cytator.filemaster.dialog.DeleteDialog;
import com.cytator.filemaster.dialog.FileDetailDialog;
import com.cytator.filemaster.dialog.NewFolderDialog;
import com.cytator.filemaster.dialog.PassValidateDialog;
import com.cytator.filemaster.dialog.RenameDialog;
import com.cytator.filemaster.dialog.SortDialog;
import com.cytator.filemaster.dialog.UnzipCompleteDialog;
import com.cytator.filemaster.dialog.WaitDialog;
import com.cytator.filemaster.service.FilePeerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilesActivityTest {
    /**
     * Tasks handed to the swapped executor that have not yet finished; settle() treats zero as no
     * background work left.
     */
    private static final AtomicInteger busy = new AtomicInteger();
    /**
     * The app's own executor, kept so tearDown can put it back.
     */
    private ExecutorService appExecutor;
    private File root;
    /**
     * Each open() replaces controller, act and adapter, so after a second open they refer to the
     * new activity only.
     */
    private ActivityController<FilesActivity> controller;
    private FilesActivity act;
    private FileAdapter2 adapter;

    @Before
    public void setUp() {
        root = Host.mountStorage();
        appExecutor = AdConfig.executor;
        // Core size 0 with a SynchronousQueue hands each task straight to a thread, up to 64 at
        // once, and idle threads end after 10 s.
        AdConfig.executor = new ThreadPoolExecutor(0, 64, 10, TimeUnit.SECONDS, new SynchronousQueue<>()) {
            @Override
            public void execute(Runnable task) {
                // The count goes up before the task is handed over, so settle() cannot see zero in
                // the gap before the task starts; it goes down in finally, so a task that throws
                // still counts as done.
                busy.incrementAndGet();
                super.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        busy.decrementAndGet();
                    }
                });
            }
        };
    }

    @After
    public void tearDown() throws Exception {
        AdConfig.executor = appExecutor;
        // Needed after every test because the helper is static and would otherwise outlive this
        // test's App.
        Host.freshDatabase();
    }

    private void settle() throws Exception {
        // Host.runUntil runs started services and the looper between checks, so main-thread
        // callbacks posted by finished tasks run, and any tasks they start are waited for too;
        // fails if both conditions don't hold within 10 s.
        assertTrue(Host.runUntil(() -> busy.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle(), 10000));
    }

    /**
     * Builds and fully sets up a FilesActivity from the extras the overview screen sends:
     * bundle_params carries the type, bundle_params1 the category flag, bundle_params2 an optional
     * path and bundle_params3 an optional key, sent together with bundle_params4 set to true. The
     * adapter is fetched before settle(), so it is the one the loading work fills.
     */
    private void open(int type, boolean category, String path, String key) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilesActivity.class)
                .putExtra("bundle_params", type).putExtra("bundle_params1", category);
        if (path != null) intent.putExtra("bundle_params2", path);
        if (key != null) intent.putExtra("bundle_params3", key).putExtra("bundle_params4", true);
        controller = Robolectric.buildActivity(FilesActivity.class, intent).setup();
        act = controller.get();
        adapter = (FileAdapter2) list().getAdapter();
        settle();
    }

    private void browse() throws Exception {
        // Type 0 without the category flag at the storage root is the plain folder browser used by
        // most tests.
        open(0, false, root.getAbsolutePath(), null);
    }

    /**
     * Writes size zero bytes and stamps the time at a base plus time × 100 s, so a larger time is
     * newer; time 2 gives 1500000200000 ms. Writing a file also touches its parent's time, so a
     * folder's time is set with dir() after the folder is filled.
     */
    private File file(String path, int size, int time) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        f.setLastModified(1500000000000L + time * 100000L);
        return f;
    }

    /**
     * Uses the same time scale as file(); mkdirs does nothing for an existing folder, so on a
     * filled folder this only resets its time.
     */
    private File dir(String path, int time) {
        File d = new File(root, path);
        d.mkdirs();
        d.setLastModified(1500000000000L + time * 100000L);
        return d;
    }

    private RecyclerView list() {
        return act.findViewById(R.id.itemList);
    }

    /**
     * Names in adapter order, which is the order the rows are shown in.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (File f : adapter.files) names.add(f.getName());
        return names;
    }

    private void assertNames(String... expected) {
        assertEquals(Arrays.asList(expected), names());
    }

    private void click(int id) throws Exception {
        act.findViewById(id).performClick();
        settle();
    }

    /**
     * Lays the list out at 1080 × 20000 px, so every row of a test-sized list gets a bound holder;
     * findViewHolderForAdapterPosition gives null for rows that were not laid out. An id of 0
     * returns the whole row; any other id returns that child, or null when the row has none, as
     * grid rows lack file_more.
     */
    private static View row(RecyclerView rv, int pos, int id) {
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(20000, EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        View item = rv.findViewHolderForAdapterPosition(pos).itemView;
        return id == 0 ? item : item.findViewById(id);
    }

    /**
     * The name must be in the listing; its index is the adapter position.
     */
    private void tap(String name, int id) throws Exception {
        row(list(), names().indexOf(name), id).performClick();
        settle();
    }

    /**
     * Searches newest first and skips dismissed dialogs, so it returns the latest showing dialog
     * of the type, or null when none is showing.
     */
    private static Dialog dialog(Class<?> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (type.isInstance(shown.get(i)) && shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private void press(Class<?> type, int id) throws Exception {
        dialog(type).findViewById(id).performClick();
        settle();
    }

    private void type(Class<?> type, int id, String text) {
        ((EditText) dialog(type).findViewById(id)).setText(text);
    }

    /**
     * Walks the chooser's rows from the top to the one whose file_name reads folder, clicks it to
     * select it, then presses the chooser's confirm button. The folder must be listed, since past
     * the last row row() has no holder.
     */
    private void choose(Class<?> type, String folder) throws Exception {
        RecyclerView rv = dialog(type).findViewById(R.id.itemList);
        for (int i = 0; ; i++) {
            View item = row(rv, i, 0);
            if (((TextView) item.findViewById(R.id.file_name)).getText().toString().equals(folder)) {
                item.performClick();
                settle();
                press(type, R.id.comfirm);
                return;
            }
        }
    }

    /**
     * Only the latest toast is compared, so earlier toasts don't affect the check.
     */
    private void assertToast(int res) {
        assertEquals(act.getString(res), ShadowToast.getTextOfLatestToast());
    }

    /**
     * True when the app's content provider holds at least one row with this absolute path in _data
     * and this type in _type; try-with-resources closes the cursor.
     */
    private boolean recorded(File f, int type) {
        try (Cursor c = act.getContentResolver().query(FileContract.CONTENT_URI, null, "_data=? AND _type=?",
                new String[]{f.getAbsolutePath(), String.valueOf(type)}, null)) {
            return c.moveToFirst();
        }
    }

    private void back() throws Exception {
        // Only the key-down event is sent, through the activity's own onKeyDown.
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    private Intent started() {
        // Each call consumes one queued intent, so consecutive calls return consecutive starts, or
        // null when none is left.
        return shadowOf(act).getNextStartedActivity();
    }

    // Job 11: listing without dot-files, newest first, address bar, folder and address taps, back.
    @Test
    public void browsesFolders() throws Exception {
        // Docs is stamped after in.txt is written, so its time of 3 holds. With a.txt at 2 and the
        // dot-file at 4, the expected listing is Docs then a.txt: newest first, and .hidden is
        // left out even though it is newest.
        file("Docs/in.txt", 1, 1);
        dir("Docs", 3);
        file("a.txt", 1, 2);
        file(".hidden", 1, 4);
        browse();
        assertNames("Docs", "a.txt");
        // At the root the address bar has one entry; entering Docs adds a second one that carries
        // the folder name, which also becomes the title.
        assertEquals(1, ((ViewGroup) act.findViewById(R.id.addresses)).getChildCount());
        tap("Docs", R.id.file);
        assertNames("in.txt");
        ViewGroup bar = act.findViewById(R.id.addresses);
        assertEquals("Docs", ((TextView) bar.getChildAt(1)).getText().toString());
        assertEquals("Docs", ((TextView) act.findViewById(R.id.title)).getText().toString());
        // Tapping the first address entry goes back to the root listing.
        bar.getChildAt(0).performClick();
        settle();
        assertNames("Docs", "a.txt");
        tap("Docs", R.id.file);
        // Back inside Docs goes up one level without leaving; back at the root finishes the
        // activity.
        back();
        assertNames("Docs", "a.txt");
        assertFalse(act.isFinishing());
        back();
        assertTrue(act.isFinishing());
        // A folder that is gone lists nothing, and the loading view still goes.
        open(0, false, new File(root, "Gone").getAbsolutePath(), null);
        // The wait dialog must be gone even though the path doesn't exist.
        assertNull(dialog(WaitDialog.class));
    }

    // Job 12: a file tap opens a viewer on the file and records it under recent.
    @Test
    public void opensFileAndRecordsRecent() throws Exception {
        File a = file("a.txt", 1, 1);
        browse();
        // Outside multi-select, a tap on the row's file view opens the file. The record is stored
        // under type 8, the type the overview's recent tap sends.
        tap("a.txt", R.id.file);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(a), view.getData());
        assertTrue(recorded(a, 8));
    }

    // Job 13: list/grid toggle, kept for the next start.
    @Test
    public void togglesGridAndKeepsIt() throws Exception {
        file("a.txt", 1, 1);
        browse();
        // A fresh activity starts in list mode.
        assertFalse(list().getLayoutManager() instanceof GridLayoutManager);
        click(R.id.view);
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
        // Grid rows have no file_more view; list rows have one.
        assertNull(row(list(), 0, R.id.file_more));
        // browse() builds a new activity that has to read the saved mode back; here viewShowType 1
        // goes with the grid layout manager.
        browse();
        assertEquals(1, adapter.viewShowType);
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
        click(R.id.view);
        assertFalse(list().getLayoutManager() instanceof GridLayoutManager);
        assertNotNull(row(list(), 0, R.id.file_more));
    }

    // Job 14: sort by name up and down, by size and by date.
    @Test
    public void sortsByNameSizeDate() throws Exception {
        // Sizes and times are picked so that every order differs. Newest first gives c(3), a(2),
        // b(1); by name, up gives a, b, c and down gives c, b, a; size up gives b 10, c 20, a 30;
        // date up gives b 1, a 2, c 3.
        file("a.txt", 30, 2);
        file("b.txt", 10, 1);
        file("c.txt", 20, 3);
        browse();
        assertNames("c.txt", "a.txt", "b.txt");
        sort(0, R.id.sort_up);
        assertNames("a.txt", "b.txt", "c.txt");
        sort(0, R.id.sort_down);
        assertNames("c.txt", "b.txt", "a.txt");
        sort(R.id.file_size, R.id.sort_up);
        assertNames("b.txt", "c.txt", "a.txt");
        sort(R.id.modify_date, R.id.sort_up);
        assertNames("b.txt", "a.txt", "c.txt");
    }

    /**
     * Opens the sort dialog and clicks a key unless by is 0, then presses the direction button.
     * The first two calls in the test show that the key in effect without a click is name.
     */
    private void sort(int by, int button) throws Exception {
        click(R.id.sort);
        if (by != 0) dialog(SortDialog.class).findViewById(by).performClick();
        press(SortDialog.class, button);
    }

    // Job 15: new folders, the default name for an empty one, suffixes for taken names.
    @Test
    public void createsFoldersWithSuffixes() throws Exception {
        browse();
        // Each round opens a fresh new-folder dialog. Two "Work" names and two empty names must
        // give Work, Work(1), the default name and the default name plus (1): four folders in the
        // list.
        for (String name : new String[]{"Work", "Work", "", ""}) {
            click(R.id.new_floder);
            type(NewFolderDialog.class, R.id.new_floder_name, name);
            press(NewFolderDialog.class, R.id.comfirm);
        }
        String def = act.getString(R.string.new_floder_default_name);
        for (String name : new String[]{"Work", "Work(1)", def, def + "(1)"}) {
            assertTrue(name, new File(root, name).isDirectory());
        }
        assertEquals(4, adapter.getItemCount());
    }

    // Job 16: search button and keyboard search list the matches in the current folder only.
    @Test
    public void searchesCurrentFolder() throws Exception {
        // Docs/report2.txt also contains "rep" but sits in a subfolder, so only report.txt may
        // match. "NOTE" matching notes.doc shows that the match ignores case and that the keyboard
        // search action works like the button.
        file("report.txt", 1, 1);
        file("notes.doc", 1, 2);
        file("Docs/report2.txt", 1, 3);
        browse();
        click(R.id.search);
        assertEquals(View.VISIBLE, act.findViewById(R.id.search_menu).getVisibility());
        EditText key = act.findViewById(R.id.search_key);
        key.setText("rep");
        click(R.id.search_btn);
        assertNames("report.txt");
        key.setText("NOTE");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertNames("notes.doc");
    }

    // Job 17: refresh button and the received-file broadcast reload the folder; a pause takes the
    // screen's transfer listener off the peer service together with the binding.
    @Test
    public void refreshesOnButtonAndBroadcast() throws Exception {
        file("a.txt", 1, 1);
        browse();
        // Private fields are read by reflection: the activity's transfer listener must be in the
        // bound peer service's listeners while resumed, and must be gone after pause.
        FilePeerService service = ReflectionHelpers.getField(act, "peerService");
        Object listener = ReflectionHelpers.getField(act, "transferListener");
        assertTrue(ReflectionHelpers.<List<?>>getField(service, "listeners").contains(listener));
        controller.pause();
        assertFalse(ReflectionHelpers.<List<?>>getField(service, "listeners").contains(listener));
        controller.resume();
        // settle() after resume lets the re-bind and reload finish before new files are added.
        settle();
        // b.txt at time 2 is newer than a.txt, so the refresh must list it first.
        file("b.txt", 1, 2);
        click(R.id.refresh);
        assertNames("b.txt", "a.txt");
        file("c.txt", 1, 3);
        // The broadcast goes out through the application context with the app's refresh action;
        // c.txt at time 3 then leads the list.
        act.getApplicationContext().sendBroadcast(new Intent("com.cytator.filemaster.RECIVER_FILE_REFRESH_ACTION"));
        settle();
        assertNames("c.txt", "b.txt", "a.txt");
    }

    // Job 18: select all/none, share only one file, delete after confirming.
    @Test
    public void multiSelectSharesAndDeletes() throws Exception {
        file("a.txt", 1, 1);
        File b = file("b.txt", 1, 2);
        browse();
        click(R.id.mulit_select);
        click(R.id.select_all);
        assertEquals(2, adapter.selectedFiles.size());
        // With two items selected, sharing is refused with a toast.
        click(R.id.mulit_menu_share);
        assertToast(R.string.mulit_file_floders_not_support_share);
        click(R.id.select_none);
        assertTrue(adapter.selectedFiles.isEmpty());
        // In multi-select mode, a tap on the file view toggles the row's selection instead of
        // opening it.
        tap("b.txt", R.id.file);
        click(R.id.mulit_menu_share);
        // The started intent wraps the share intent in EXTRA_INTENT; the file Uri is in the inner
        // one.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(b), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // b.txt is still selected after sharing, so delete acts on it once confirmed.
        click(R.id.mulit_menu_delete);
        press(DeleteDialog.class, R.id.comfirm);
        assertFalse(b.exists());
        assertNames("a.txt");
    }

    // Job 18: copy and move the selection through the folder chooser.
    @Test
    public void multiSelectCopiesAndMoves() throws Exception {
        // Dest at time 3 is the newest entry, and it stays first after files are copied into it.
        File a = file("a.txt", 3, 1);
        File b = file("b.txt", 3, 2);
        dir("Dest", 3);
        browse();
        click(R.id.mulit_select);
        tap("a.txt", R.id.file);
        click(R.id.mulit_menu_copy);
        choose(CheckFolderDialog.class, "Dest");
        // The copy keeps the 3-byte source; the move below removes it.
        assertTrue(a.exists());
        assertEquals(3, new File(root, "Dest/a.txt").length());
        assertNames("Dest", "b.txt", "a.txt");
        tap("b.txt", R.id.file);
        click(R.id.mulit_menu_move);
        choose(CheckFolderDialog.class, "Dest");
        assertFalse(b.exists());
        assertEquals(3, new File(root, "Dest/b.txt").length());
        assertNames("Dest", "a.txt");
        // In a category view the copy belongs to the view and appears.
        dir("Keep", 4);
        // Type 3 in category mode lists 2 entries here. Copying b.txt into Keep must raise that to
        // 3, with the new path in the adapter's files.
        open(3, true, null, null);
        assertEquals(2, names().size());
        click(R.id.mulit_select);
        tap("b.txt", R.id.file);
        click(R.id.mulit_menu_copy);
        choose(CheckFolderDialog.class, "Keep");
        assertEquals(3, names().size());
        assertTrue(adapter.files.contains(new File(root, "Keep/b.txt")));
    }

    // Job 18: zipping the selection records the archive and the dialog jumps to the zip category.
    @Test
    public void multiSelectZipsAndJumpsToZips() throws Exception {
        file("Docs/note.txt", 5, 1);
        // Type 6 in category mode with the root path and the key note finds Docs/note.txt from the
        // root, so this listing reaches into subfolders.
        open(6, true, root.getAbsolutePath(), "note");
        assertNames("note.txt");
        click(R.id.mulit_select);
        click(R.id.select_all);
        click(R.id.mulit_menu_zip);
        // The archive is written next to its source and named after it.
        File zip = new File(root, "Docs/note.zip");
        assertTrue(zip.exists());
        assertTrue(recorded(zip, 5));
        // Confirming the completion dialog must switch the screen to type 5, where the recorded
        // archive is listed, with the zip title.
        press(UnzipCompleteDialog.class, R.id.comfirm);
        assertEquals(5, act.fileType);
        assertNames("note.zip");
        assertEquals(act.getString(R.string.zip), ((TextView) act.findViewById(R.id.title)).getText().toString());
    }

    // Job 19: row copy and move; a move whose copy fails keeps the source; row delete.
    @Test
    public void rowCopiesMovesDeletes() throws Exception {
        // Dest/b.txt is created as a folder, so moving b.txt into Dest cannot copy, and the move
        // must keep the source. Dest is stamped after its child, so its time of 4 holds.
        File a = file("a.txt", 3, 1);
        File b = file("b.txt", 3, 2);
        dir("Dest/b.txt", 3);
        dir("Dest", 4);
        browse();
        tap("a.txt", R.id.copy);
        choose(CheckFolderDialog.class, "Dest");
        assertTrue(a.exists());
        assertEquals(3, new File(root, "Dest/a.txt").length());
        assertNames("Dest", "b.txt", "a.txt");
        tap("b.txt", R.id.move);
        choose(CheckFolderDialog.class, "Dest");
        assertTrue(b.exists());
        assertNames("Dest", "b.txt", "a.txt");
        tap("a.txt", R.id.move);
        // The chooser is confirmed with no new pick. The checks only require that a.txt leaves the
        // root and that Dest/a.txt, made by the earlier copy, still exists.
        press(CheckFolderDialog.class, R.id.comfirm);
        assertFalse(a.exists());
        assertTrue(new File(root, "Dest/a.txt").exists());
        assertNames("Dest", "b.txt");
        tap("b.txt", R.id.delete);
        press(DeleteDialog.class, R.id.comfirm);
        assertFalse(b.exists());
        assertFalse(names().contains("b.txt"));
    }

    // Job 19: rename, and a taken name toasts and changes nothing.
    @Test
    public void rowRenamesUnlessTaken() throws Exception {
        file("a.txt", 1, 1);
        file("b.txt", 1, 2);
        browse();
        tap("a.txt", R.id.rename);
        // A free name renames the file on disk and in the list.
        type(RenameDialog.class, R.id.file_name, "c.txt");
        press(RenameDialog.class, R.id.comfirm);
        assertFalse(new File(root, "a.txt").exists());
        assertTrue(names().contains("c.txt"));
        tap("c.txt", R.id.rename);
        type(RenameDialog.class, R.id.file_name, "b.txt");
        press(RenameDialog.class, R.id.comfirm);
        assertToast(R.string.rename_file_exists);
        assertTrue(new File(root, "c.txt").exists());
        // A rename that fails shows no success and keeps the file.
        int toasts = ShadowToast.shownToastCount();
        tap("c.txt", R.id.rename);
        type(RenameDialog.class, R.id.file_name, "none/d.txt");
        press(RenameDialog.class, R.id.comfirm);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(new File(root, "c.txt").exists());
    }

    // Job 19: details dialog, share and transfer of one row.
    @Test
    public void rowDetailsSharesTransfers() throws Exception {
        File a = file("a.txt", 1, 1);
        browse();
        tap("a.txt", R.id.detail);
        // The details dialog shows the file's absolute path in file_location.
        assertEquals(a.getAbsolutePath(), ((TextView) dialog(FileDetailDialog.class).findViewById(R.id.file_location)).getText().toString());
        tap("a.txt", R.id.share);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(a), share.getParcelableExtra(Intent.EXTRA_STREAM));
        tap("a.txt", R.id.transfer);
        // The transfer screen receives the chosen path as a one-item string list in bundle_params.
        Intent transfer = started();
        assertEquals(TransferManagerActivity.class.getName(), transfer.getComponent().getClassName());
        assertEquals(Arrays.asList(a.getAbsolutePath()), transfer.getStringArrayListExtra("bundle_params"));
    }

    // Job 19: zip one file (recorded under zip), unzip it and jump to its folder.
    @Test
    public void rowZipsAndUnzips() throws Exception {
        file("a.txt", 7, 1);
        browse();
        // Zipping the 7-byte a.txt gives a.zip in the same folder, recorded under type 5.
        // Unzipping extracts into a folder named after the archive, so a/a.txt must have 7 bytes,
        // and confirming the dialog makes that folder the current path.
        tap("a.txt", R.id.zip);
        File zip = new File(root, "a.zip");
        assertTrue(recorded(zip, 5));
        assertTrue(names().contains("a.zip"));
        tap("a.zip", R.id.unzip);
        assertEquals(7, new File(root, "a/a.txt").length());
        press(UnzipCompleteDialog.class, R.id.comfirm);
        assertEquals(new File(root, "a").getAbsolutePath(), act.currentPath);
        assertNames("a.txt");
    }

    // Job 19: make private (first password stored; empty and wrong ones refused) and public again.
    @Test
    public void rowPrivateAddAndRemove() throws Exception {
        File a = file("a.txt", 1, 1);
        File b = file("b.txt", 1, 2);
        browse();
        tap("a.txt", R.id.add_private);
        // The first confirm has an empty password field and must be refused with input_pass.
        press(PassValidateDialog.class, R.id.comfirm);
        assertToast(R.string.input_pass);
        // "1234" becomes the stored password. The file is renamed with a leading dot and drops out
        // of the listing, which hides dot-files.
        password("1234");
        File hidden = new File(root, ".a.txt");
        assertTrue(hidden.exists() && !a.exists());
        assertNames("b.txt");
        tap("b.txt", R.id.add_private);
        // A different password is refused once one is stored.
        password("9999");
        assertToast(R.string.pass_err);
        assertTrue(b.exists());
        // Type 7 in category mode lists the private files under their dotted names.
        open(7, true, null, null);
        assertNames(".a.txt");
        tap(".a.txt", R.id.remove_private);
        password("0000");
        assertToast(R.string.pass_err);
        assertTrue(hidden.exists());
        tap(".a.txt", R.id.remove_private);
        // Only the stored password restores the original name.
        password("1234");
        assertTrue(a.exists() && !hidden.exists());
    }

    private void password(String pass) throws Exception {
        type(PassValidateDialog.class, R.id.pass, pass);
        press(PassValidateDialog.class, R.id.comfirm);
    }
}
