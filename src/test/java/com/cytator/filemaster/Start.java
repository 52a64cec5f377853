/*
 * A single Robolectric test run by hand as a harness. StubServer answers the app's network calls
 * on ApiConstants.PORT for the whole run. The launcher activity is found through the package
 * manager rather than named. The test follows the splash to the activity it started and grants
 * that activity its permissions; only then does it read the view tree and render the decor. The
 * server is stopped in finally, so a failed step still frees the port.
 */
package com.cytator.filemaster;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import stubserver.StubServer;

/**
 * The start: `mvn -q test -Dtest=Start [-Dfiles=folder]`. Copies the folder onto the app's
 * storage, launches the launcher activity as a launcher does, and prints and pictures the screen
 * that is up once the splash has handed over and the counts are in.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer server = StubServer.start(ApiConstants.PORT);
        try {
            File root = Host.mountStorage();
            String files = System.getProperty("files");
            // An empty property counts as absent, and the copy comes before launch so the app sees
            // the files from its first screen.
            if (files != null && !files.isEmpty()) copyInto(Path.of(files), root.toPath());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Takes the first launcher match; get(0) throws IndexOutOfBoundsException if the
            // package declares none.
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0).get(0).activityInfo;
            // Makes the intent explicit, as a launcher's own intent is.
            launch.setClassName(info.packageName, info.name);
            Activity splash = Robolectric.buildActivity(
                    Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();
            // Waits for the splash to call finish, since only then has it started the screen
            // Host.openStarted picks up.
            Host.runUntil(splash::isFinishing, 10000);
            Activity screen = Host.openStarted(splash);
            Host.allowPermissions(screen);
            Host.run(3000);
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            View content = screen.findViewById(android.R.id.content);
            printTexts(content);
            View decor = screen.getWindow().getDecorView();
            // Measures with EXACTLY at the decor's current size and lays it out again, so views
            // whose text changed while the app ran get their final sizes before drawing.
            decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, decor.getWidth(), decor.getHeight());
            // With the 360x640dp xhdpi qualifier (2 pixels per dp), a full-screen decor is 720 by
            // 1280 pixels: 3,686,400 bytes at 4 bytes per ARGB_8888 pixel.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new android.graphics.Canvas(bitmap));
            // Relative, so it resolves against the working directory, which under Maven is the
            // project folder; mkdirs covers a target folder not yet made.
            File png = new File("target/screen.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Walks the tree depth first, parents before children, and prints each non-empty TextView
     * text, buttons included, indented two spaces. A view that is not VISIBLE ends the walk for
     * its whole subtree, so a VISIBLE text inside a GONE or INVISIBLE container is never printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Mirrors the tree under from into to. Files.walk lists a directory before its contents, so
     * each folder exists before files land in it. The start itself maps to an empty relative path
     * that resolves to to, and createDirectories accepts a folder that already exists. Same-named
     * files are overwritten.
     */
    private static void copyInto(Path from, Path to) throws Exception {
        // try-with-resources closes the directory handles that the lazy walk keeps open.
        try (Stream<Path> paths = Files.walk(from)) {
            // Turns the stream into a one-shot Iterable so the body can throw checked
            // IOExceptions, which a forEach lambda could not.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
