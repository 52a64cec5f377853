/*
 * Static helpers that both activity tests call. mountStorage runs in setUp and freshDatabase in
 * tearDown. runUntil alternates running started services, stepping the main looper and sleeping,
 * so real background threads make progress between checks. The permission and started-activity
 * helpers act on the records that Robolectric's shadows keep.
 */
package com.cytator.filemaster;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part where the app hands over under Robolectric: mounted storage of a given size,
 * started services created and run, the main looper run alongside background work, and the
 * permission request answered as a user who allows it.
 */
public final class Host {
    /**
     * 32 GiB total and 12 GiB free, written as 32 << 30 and 12 << 30 bytes; the tests build
     * expected texts and bar sizes from these values.
     */
    public static final long TOTAL = 32L << 30, FREE = 12L << 30;

    /**
     * Drops the database that App shares statically: Robolectric makes a new App and data folder
     * for each test, while static fields stay.
     */
    public static void freshDatabase() throws Exception {
        java.lang.reflect.Field field = App.class.getDeclaredField("databaseHelper");
        field.setAccessible(true);
        // Writes null into the static field; getDeclaredField throws if App has no field named
        // databaseHelper.
        field.set(null, null);
    }

    /** Mounts the external storage with a size that StatFs reports, and returns its root. */
    public static File mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        // StatFs counts 4096-byte blocks, so the sizes are shifted down by 12: 32 GiB becomes
        // 8,388,608 blocks and 12 GiB becomes 3,145,728 blocks, both of which fit an int. The free
        // count is used for both free and available blocks.
        ShadowStatFs.registerStats(root, (int) (TOTAL >> 12), (int) (FREE >> 12), (int) (FREE >> 12));
        return root;
    }

    /** Creates and starts each service the app has started since the last call. */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Each getNextStartedService call removes one intent, so the loop drains the queue, and a
        // later start is run on a later call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue; // no such service here (Play services)
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // create() is followed by one onStartCommand with flags 0 and start id 1; the service
            // object isn't kept.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Runs the main looper and started services until done holds or ms pass, letting background threads work. */
    public static boolean runUntil(BooleanSupplier done, long ms) throws Exception {
        // The deadline uses wall-clock time because background threads run in real time.
        long end = System.currentTimeMillis() + ms;
        do {
            runStartedServices();
            // Runs main-looper tasks that fall due within the next 50 ms of looper time.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return true;
            // A real sleep, so background threads can progress between steps.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return done.getAsBoolean();
    }

    /** Runs the main looper and background work for ms. */
    public static void run(long ms) throws Exception {
        runUntil(() -> false, ms);
    }

    /** Answers the activity's last permission request as a user who allows all of it. */
    public static void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // One PERMISSION_GRANTED per requested permission, in the same order, before the
        // activity's callback is called.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Builds and shows the activity that the given one started last. */
    public static Activity openStarted(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent, so a second call opens the start after this
        // one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Host() {
    }
}
