package com.cytator.filemaster;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.cytator.filemaster.db.DocFileScanService;
import com.cytator.filemaster.db.FileContract;
import com.cytator.filemaster.model.PasswordStore;
import com.cytator.filemaster.util.FileOperations;
import com.cytator.filemaster.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
    private Context context;
    private File root;

    @Before
    public void setUp() {
        root = Host.mountStorage();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        Host.freshDatabase();
    }

    private File file(String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private List<File> query(int type) {
        return FileOperations.queryFiles(context, type, null, null, false);
    }

    private Set<File> search(String key, File folder, boolean recursive) {
        return new HashSet<>(FileOperations.queryFiles(context, 6, key, folder, recursive));
    }

    private void scan() throws Exception {
        context.startService(new Intent(context, DocFileScanService.class));
        assertTrue(Host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().anyMatch(i -> DocFileScanService.DOC_CHANGE_ACTION.equals(i.getAction())), 10000));
    }

    private void addRow(File file, int type, long date) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_type", type);
        values.put("_modifydate", date);
        context.getContentResolver().insert(FileContract.CONTENT_URI, values);
    }

    // Jobs 3/4: categories 0-5 from the scan, dot-files skipped, only existing files, count
    @Test
    public void scannedCategories() throws Exception {
        File image = file("pics/a.jpg", "i"), audio = file("music/A.MP3", "a"), video = file("v.mp4", "v");
        File doc = file("docs/d.txt", "d"), apk = file("x.apk", "p"), zip = file("z.zip", "z");
        file(".hidden.png", "h");
        file(".dir/b.jpg", "b");
        file("note.unknown", "n");
        scan();
        File[][] expected = {{image}, {audio}, {video}, {doc}, {apk}, {zip}};
        for (int type = 0; type <= 5; type++) {
            assertEquals("type " + type, Arrays.asList(expected[type]), query(type));
        }
        assertEquals(1, FileOperations.getFileCount(context, 0));
        assertTrue(doc.delete());
        assertTrue(query(3).isEmpty());
        assertEquals(0, FileOperations.getFileCount(context, 3));
    }

    // Jobs 3/6/12/16: recent newest first, search by key under a folder, recursive or not
    @Test
    public void recentAndSearch() throws Exception {
        File old = file("old.txt", "o"), recent = file("new.pdf", "n"), gone = file("gone.txt", "g");
        addRow(old, 8, 100);
        addRow(gone, 8, 300);
        addRow(recent, 8, 200);
        addRow(old, 3, 400);
        assertTrue(gone.delete());
        assertEquals(Arrays.asList(recent, old), query(8));

        File top = file("Song1.txt", "1"), sub = file("sub/my_SONG2.mp3", "2"), deep = file("sub/in/song3", "3");
        file("other.txt", "x");
        assertEquals(new HashSet<>(Arrays.asList(top, sub, deep)), search("song", null, true));
        assertEquals(new HashSet<>(Arrays.asList(top)), search("SONG", null, false));
        assertEquals(new HashSet<>(Arrays.asList(sub)), search("song", sub.getParentFile(), false));
        assertEquals(new HashSet<>(Arrays.asList(sub, deep)), search("song", sub.getParentFile(), true));
    }

    // Job 7/19: password stored once, private records added and dropped, type 7 lists existing ones
    @Test
    public void passwordStoreAndPrivateFiles() throws Exception {
        PasswordStore store = PasswordStore.getInstance();
        File first = file(".first.txt", "1"), second = file(".second.txt", "2"), gone = file(".gone", "g");
        assertNull(store.getPassword());
        assertTrue(query(7).isEmpty());
        PasswordStore.savePrivateRecord(first, "digest1", false);
        assertEquals("digest1", store.getPassword());
        PasswordStore.savePrivateRecord(second, "digest2", false);
        PasswordStore.savePrivateRecord(gone, "digest2", false);
        assertEquals("digest1", store.getPassword());
        assertTrue(gone.delete());
        assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(store.getPrivateFiles()));
        assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(query(7)));
        PasswordStore.savePrivateRecord(first, "x", true);
        assertEquals(Arrays.asList(second), store.getPrivateFiles());
        assertEquals(Arrays.asList(second), query(7));
        assertEquals("digest1", store.getPassword());
    }

    // Jobs 18/19: zip beside the first file, "(1)" on a taken name, unzip into a folder, same bytes
    @Test
    public void zipThenUnzip() throws Exception {
        File a = file("work/a.txt", "alpha text"), b = file("work/b.bin", "beta \u0001\u00ff bytes");
        String path = FileOperations.zip(a, b);
        assertEquals(new File(root, "work/a.zip").getAbsolutePath(), path);
        assertEquals(new File(root, "work/a(1).zip").getAbsolutePath(), FileOperations.zip(a));
        List<String> out = FileOperations.unzip(new File(path));
        File dir = new File(root, "work/a");
        File a2 = new File(dir, "a.txt"), b2 = new File(dir, "b.bin");
        assertEquals(new HashSet<>(Arrays.asList(a2.getAbsolutePath(), b2.getAbsolutePath())), new HashSet<>(out));
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(a2.toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(b2.toPath()));
    }

    // Jobs 18/19: copy copies bytes; false when it can't, so a move keeps the source
    @Test
    public void copyResult() throws Exception {
        File src = file("c/src.txt", "copy me"), dst = new File(root, "d.txt");
        assertTrue(FileOperations.copy(src, dst));
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dst.toPath()));
        assertFalse(FileOperations.copy(src, new File(root, "missing/src.txt")));
        assertFalse(FileOperations.copy(new File(root, "none.txt"), new File(root, "e.txt")));
        assertFalse(new File(root, "e.txt").exists());
        assertFalse(FileOperations.copy(src, new File(src.getPath())));
        assertArrayEquals("copy me".getBytes("UTF-8"), Files.readAllBytes(src.toPath()));
    }

    // Jobs 19 rename/delete: the index row follows a rename and goes with removeMediaRecord
    @Test
    public void indexRowsFollowRenameAndRemove() throws Exception {
        File song = file("s.mp3", "s"), renamed = new File(root, "t.mp3");
        FileUtils.addMediaRecord(context, song);
        assertEquals(Arrays.asList(song), query(1));
        assertTrue(song.renameTo(renamed));
        FileUtils.updateRenamedFile(context, song.getAbsolutePath(), renamed.getAbsolutePath());
        assertEquals(Arrays.asList(renamed), query(1));
        addRow(renamed, 8, 1);
        FileUtils.removeMediaRecord(context, renamed);
        assertTrue(renamed.exists());
        assertTrue(query(1).isEmpty());
        assertTrue(query(8).isEmpty());
    }
}
