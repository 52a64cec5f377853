/*
 * Exercises OverviewActivity under Robolectric: category counts and the storage bar after the
 * permission grant, and taps that start FilesActivity or TransferManagerActivity with particular
 * extras. It also covers search, the private-files password, posting a stored token to a local
 * stub HTTP server, and the exit-and-rate flow. setUp mounts storage and writes a fixed set of
 * seven files whose sizes the bar checks add up. build() creates the activity and clears its
 * started-activity queue, so each check reads only the intents its own taps produced.
 */
package com.cytator.filemaster;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cytator.filemaster.activity.FilesActivity;
import com.cytator.filemaster.activity.OverviewActivity;
import com.cytator.filemaster.activity.TransferManagerActivity;
import com.cytator.filemaster.adapter.FileAdapter2;
import com.cytator.filemaster.model.PasswordStore;
import com.cytator.filemaster.model.UserInfo;
import com.cytator.filemaster.util.AppDataStore;
import com.cytator.filemaster.util.FileUtils;
import com.cytator.filemaster.view.SdcardUseView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverviewActivityTest {
    private File root;
    private OverviewActivity a;

    @Before
    public void setUp() throws Exception {
        root = Host.mountStorage();
        // Sizes: jpg 100, mp3 200 in sub and 300 at the root, and pdf, zip, apk and the dot-file
        // .g.mp3 at 10 each. The expected audio count of 2 and the sums below leave the dot-file
        // out.
        write("a.jpg", 100);
        write("sub/b.mp3", 200);
        write("c.mp3", 300);
        write("d.pdf", 10);
        write("e.zip", 10);
        write("f.apk", 10);
        write(".g.mp3", 10);
    }

    @After
    public void tearDown() throws Exception {
        Host.freshDatabase();
    }

    private void write(String name, int size) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
    }

    private OverviewActivity build() {
        // Starts from setup() are cleared, so getNextStartedActivity only sees starts from the
        // test's own taps.
        a = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        shadowOf(a).clearNextStartedActivities();
        return a;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String fmt(int res, Object... args) {
        return String.format(a.getString(res), args);
    }

    private SdcardUseView.Segment[] segments() throws Exception {
        // Reads the private segments array of the view at sd_capacity_detail; it is null until the
        // bar has been given its data.
        Field f = SdcardUseView.class.getDeclaredField("segments");
        f.setAccessible(true);
        return (SdcardUseView.Segment[]) f.get(a.findViewById(R.id.sd_capacity_detail));
    }

    private Intent click(int id) {
        // Returns null when the tap started nothing, which emptyKeywordToasts relies on.
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private void back() {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private Dialog typePassword(String text) {
        // A password must already be stored, or the tap starts the private list directly instead
        // of showing the dialog checked here.
        a.findViewById(R.id.private_file_count).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.pass)).setText(text);
        d.findViewById(R.id.comfirm).performClick();
        return d;
    }

    // Job 3: counts, storage sizes and bar after the permission grant and the scan; none before.
    @Test
    public void countsAfterPermissionAndScan() throws Exception {
        build();
        // Before the grant, the audio view shows only the bare label with no count.
        assertEquals(a.getString(R.string.audio), text(R.id.audio_count));
        assertNotNull(shadowOf(a).getLastRequestedPermission());
        Host.allowPermissions(a);
        // A plain wait on real threads for the segments to be set, before the looper is run.
        long end = System.currentTimeMillis() + 5000;
        while (segments() == null && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(Host.runUntil(() -> text(R.id.audio_count).equals(fmt(R.string.audio_fromat, 2)), 10000));
        assertEquals(fmt(R.string.image_fromat, 1), text(R.id.image_count));
        assertEquals(fmt(R.string.vedio_fromat, 0), text(R.id.vedio_count));
        assertEquals(fmt(R.string.doc_fromat, 1), text(R.id.doc_count));
        assertEquals(fmt(R.string.apk_fromat, 1), text(R.id.apk_count));
        assertEquals(fmt(R.string.zip_fromat, 1), text(R.id.zip_count));
        assertEquals(fmt(R.string.recent_fromat, 0), text(R.id.recent_count));
        assertEquals(fmt(R.string.private_fromat, 0), text(R.id.private_file_count));
        // Free and total are shown in GB: 12 and 32, formatted by FileUtils.formatNumber with a G
        // suffix.
        assertEquals(fmt(R.string.sd_title_fromat, FileUtils.formatNumber(Host.FREE / 1024f / 1024f / 1024f) + "G",
                FileUtils.formatNumber(Host.TOTAL / 1024f / 1024f / 1024f) + "G"), text(R.id.sd_detail));
        // The sizes may arrive after the array itself, so this waits for segment 0 to reach 500
        // and treats a null array, which throws, as not yet.
        assertTrue(Host.runUntil(() -> {
            try {
                return segments()[0].size == 500;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        SdcardUseView.Segment[] s = segments();
        // Seven segments: 500 is 200 + 300 from the two visible mp3 files, and s[2] is the jpg's
        // 100. The last one is used space minus 630, which matches 500 + 100 + 10 + 10 + 10, the
        // fixture without .g.mp3.
        assertEquals(7, s.length);
        assertEquals(100, s[2].size);
        assertEquals(Host.TOTAL - Host.FREE - 630, s[6].size);
    }

    // Jobs 4, 5, 10: category, explorer, SD card and transfer taps.
    @Test
    public void tapsOpenScreens() throws Exception {
        build();
        // Pairs each count view with the type it must send in bundle_params, always with the
        // category flag true. Explorer and SD card instead send the storage root in bundle_params2
        // with the flag false.
        int[][] cats = {{R.id.image_count, 0}, {R.id.audio_count, 1}, {R.id.vedio_count, 2}, {R.id.doc_count, 3},
                {R.id.apk_count, 4}, {R.id.zip_count, 5}, {R.id.recent_count, 8}};
        for (int[] c : cats) {
            Intent i = click(c[0]);
            assertEquals(FilesActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(c[1], i.getIntExtra("bundle_params", -1));
            assertTrue(i.getBooleanExtra("bundle_params1", false));
        }
        for (int id : new int[]{R.id.explorer, R.id.sd_card}) {
            Intent i = click(id);
            assertEquals(FilesActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(root.getAbsolutePath(), i.getStringExtra("bundle_params2"));
            assertFalse(i.getBooleanExtra("bundle_params1", true));
        }
        assertEquals(TransferManagerActivity.class.getName(), click(R.id.transfer_file).getComponent().getClassName());
    }

    // Job 6: a keyword from the field or the keyboard lists matches under the root and subfolders.
    @Test
    public void searchListsMatches() throws Exception {
        build();
        EditText key = (EditText) a.findViewById(R.id.search_key);
        key.setText("MP3");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The keyword is passed on unchanged, case included, in bundle_params3.
        assertEquals("MP3", shadowOf(a).getNextStartedActivity().getStringExtra("bundle_params3"));
        key.setText("mp3");
        a.findViewById(R.id.search_btn).performClick();
        // The second search's activity is built and shown. Only the set of listed files is
        // checked, not its order: both visible mp3 files, one of them in sub, and not .g.mp3.
        Activity files = Host.openStarted(a);
        FileAdapter2 adapter = (FileAdapter2) ((RecyclerView) files.findViewById(R.id.itemList)).getAdapter();
        Set<File> want = new HashSet<>();
        want.add(new File(root, "sub/b.mp3"));
        want.add(new File(root, "c.mp3"));
        assertTrue(Host.runUntil(() -> want.equals(new HashSet<>(adapter.files)), 5000));
    }

    // Job 6 rule: an empty keyword toasts and opens nothing.
    @Test
    public void emptyKeywordToasts() {
        build();
        // An empty field starts nothing and toasts input_key_word.
        assertNull(click(R.id.search_btn));
        assertEquals(a.getString(R.string.input_key_word), ShadowToast.getTextOfLatestToast());
    }

    // Job 7: private list opens without a password, and with the right one through the dialog.
    @Test
    public void privateFilesOpen() throws Exception {
        build();
        // With no password stored, the private tap starts type 7 directly. After a record with the
        // encoded "1234" is saved, the same tap shows the password dialog; the right password
        // starts type 7 with the category flag and dismisses the dialog.
        Intent i = click(R.id.private_file_count);
        assertEquals(7, i.getIntExtra("bundle_params", -1));
        PasswordStore.savePrivateRecord(new File(root, "a.jpg"), FileUtils.encodePassword("1234"), false);
        Dialog d = typePassword("1234");
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(FilesActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(7, i.getIntExtra("bundle_params", -1));
        assertTrue(i.getBooleanExtra("bundle_params1", false));
        assertFalse(d.isShowing());
    }

    // Job 7 rule: a wrong password toasts and opens nothing.
    @Test
    public void wrongPasswordToasts() throws Exception {
        build();
        PasswordStore.savePrivateRecord(new File(root, "a.jpg"), FileUtils.encodePassword("1234"), false);
        typePassword("4321");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.pass_err), ShadowToast.getTextOfLatestToast());
    }

    // Job 8: a stored token is posted and the reply's user info stored.
    @Test
    public void uploadsUserToken() throws Exception {
        // The stub listens on ApiConstants.PORT and is stopped in finally, so the port is freed
        // even when an assertion fails.
        HttpServer server = StubServer.start(ApiConstants.PORT);
        try {
            // Only a token is stored before the activity starts. The wait ends when a uid appears
            // in the stored user info; the name must then be non-empty and the token kept.
            ContentValues v = new ContentValues();
            v.put("token", "tok42");
            AppDataStore.saveUserInfo(v);
            build();
            assertTrue(Host.runUntil(() -> !android.text.TextUtils.isEmpty(AppDataStore.getUserInfo().uid), 10000));
            UserInfo u = AppDataStore.getUserInfo();
            assertFalse(u.usrName.isEmpty());
            assertEquals("tok42", u.token);
        } finally {
            server.stop(0);
        }
    }

    // Job 9: the first exit asks to rate; rating opens the store page and finishes.
    @Test
    public void firstExitAsksToRate() {
        build();
        // The first back only toasts exit_tip. The second, with no isFirst preference stored,
        // shows the rate dialog; its confirm starts a market details view for the app's package
        // and finishes the activity.
        back();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.exit_tip), ShadowToast.getTextOfLatestToast());
        back();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(a.isFinishing());
        d.findViewById(R.id.confirm).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=com.cytator.filemaster", i.getDataString());
        assertTrue(a.isFinishing());
    }

    // Job 9 rule: a later exit finishes without the dialog.
    @Test
    public void laterExitFinishes() {
        build();
        // commit() writes synchronously before the back presses. With isFirst false, two backs
        // finish the activity and no dialog is ever shown.
        a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("isFirst", false).commit();
        back();
        back();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(a.isFinishing());
    }
}
