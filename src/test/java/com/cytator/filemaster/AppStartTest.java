/*
 * Robolectric tests of app start and the splash screens. The first two check the app_info row
 * written at startup: app id and package at once, then the advertising id and ANDROID_ID in a
 * second save once GoogleAdIdHelper answers. PlayServicesApp supplies a fake identifier binder;
 * without it the second save never happens. The last two drive the splash activities with the main
 * looper's fake clock, against a stub HTTP server or a silent socket. They check that hand-over to
 * OverviewActivity needs both the 500 ms delay and a settled config request, whether it replied or
 * failed.
 */
package com.cytator.filemaster;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;

import com.cytator.filemaster.activity.LoadingActivity;
import com.cytator.filemaster.activity.LoadingSActivity;
import com.cytator.filemaster.activity.OverviewActivity;
import com.cytator.filemaster.service.FilePeerService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The id the fake service returns, later compared with the stored gId.
     */
    static final String GID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    public static class PlayServicesApp extends App {
        @Override
        public void onCreate() {
            // Registered for exactly the intent that GoogleAdIdHelper binds, so its bindService
            // reaches this Binder.
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                    new ComponentName("com.google.android.gms", "AdIdService"), new Binder() {
                        @Override
                        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                            // Rejects calls that lack the interface token the helper writes. The
                            // reply carries "no exception" first and then the id, the order in
                            // which the helper reads them.
                            data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                            reply.writeNoException();
                            reply.writeString(GID);
                            // Reports the call as handled only for transaction code 1, the code
                            // the helper sends.
                            return code == 1;
                        }
                    });
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
            // Both fakes are set before super.onCreate, so App's startup work already sees them.
            super.onCreate();
        }
    }

    @After
    public void tearDown() throws Exception {
        Host.freshDatabase();
    }

    private static String[] row() {
        // Reads only the first row and returns null when the table is empty, in which case
        // row()[i] throws.
        try (Cursor c = App.getDatabase().getReadableDatabase().rawQuery("SELECT appId, appPkgName, gId, androidId FROM app_info", null)) {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)} : null;
        }
    }

    // Job 1: app info row (first and second save) and FilePeerService started
    @Test
    @Config(application = PlayServicesApp.class)
    public void appStartRecordsInfoAndStartsPeerService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service must already have been started by App.onCreate, which Robolectric runs
        // before the test body.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> i.getComponent() != null
                && FilePeerService.class.getName().equals(i.getComponent().getClassName())));
        // The first save is complete by the time the test starts, so these checks need no waiting.
        assertEquals("YOUR_APP_ID@gp", row()[0]);
        assertEquals(app.getPackageName(), row()[1]);
        // gId comes from a background lookup, so the test polls for up to 10000 ms before checking
        // the full row.
        assertTrue(Host.runUntil(() -> row()[2] != null, 10000));
        assertArrayEquals(new String[]{"YOUR_APP_ID@gp", app.getPackageName(), GID,
                "9774d56d682e549c"}, row());
    }

    // Job 1: without Play services the lookup fails; the first save stays alone
    @Test
    public void adIdLookupFailureKeepsFirstSave() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An unbound connection shows the helper has reached its finally block after the lookup
        // failed. The extra 200 ms lets any late write land before the row is checked.
        assertTrue(Host.runUntil(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty(), 10000));
        Host.run(200);
        // gId and androidId are both null, so ANDROID_ID is written only together with the
        // advertising id.
        assertArrayEquals(new String[]{"YOUR_APP_ID@gp", app.getPackageName(), null, null}, row());
    }

    private static boolean configLoaded(Activity a) {
        try {
            // Reads the private flag by reflection. If the field is renamed, the test fails with
            // an AssertionError instead of passing.
            Field f = LoadingActivity.class.getDeclaredField("configLoaded");
            f.setAccessible(true);
            return f.getBoolean(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void assertHandedOver(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(OverviewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 2: reply first, hand-over only once 500 ms passed
    @Test
    public void splashHandsOverAfterDelayAndReply() throws Exception {
        HttpServer server = StubServer.start(ApiConstants.PORT);
        try {
            // t0 taken before setup and t1 after it bracket the moment the 500 ms delay was
            // posted.
            long t0 = SystemClock.uptimeMillis();
            Activity a = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            long t1 = SystemClock.uptimeMillis();
            // Polls in real time, up to 500 rounds of 20 ms, idling the main looper each round so
            // the reply's callback can run. The fake clock does not move meanwhile.
            for (int i = 0; i < 500 && !configLoaded(a); i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue(configLoaded(a));
            // Advances the fake clock to t0 + 499, 1 ms short of 500 ms after the earliest
            // possible posting time, so no hand-over may have happened yet.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(t0 + 499 - SystemClock.uptimeMillis()));
            assertFalse(a.isFinishing());
            assertNull(shadowOf(a).getNextStartedActivity());
            // Adds t1 - t0 + 1 to reach t1 + 500. With t0 = 1000 and t1 = 1010, the clock goes to
            // 1499 and then 1510, past the delay however late within setup it was posted.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(t1 - t0 + 1));
            assertHandedOver(a);
        } finally {
            server.stop(0);
        }
    }

    // Job 2: delay first, hand-over only once the request fails (LoadingSActivity)
    @Test
    public void splashWaitsForFailedRequest() throws Exception {
        // Opens a bound socket that is never read: the connection lands in its backlog, so the
        // request stays pending.
        try (ServerSocket socket = new ServerSocket(ApiConstants.PORT, 50, InetAddress.getLoopbackAddress())) {
            Activity a = Robolectric.buildActivity(LoadingSActivity.class).setup().get();
            // One fake second covers the delay, yet there is no hand-over because the request
            // hasn't finished.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(a.isFinishing());
            assertNull(shadowOf(a).getNextStartedActivity());
            // The accept timeout stops the test from hanging if no connection arrives.
            socket.setSoTimeout(10000);
            // Closing the accepted connection makes the request fail, and that failure is what
            // releases the hand-over.
            socket.accept().close();
            assertTrue(Host.runUntil(a::isFinishing, 10000));
            assertHandedOver(a);
        }
    }
}
