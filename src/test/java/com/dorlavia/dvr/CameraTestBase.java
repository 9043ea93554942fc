/*
 * Gives each test a fresh camera server on its own copy of the sample card and routes the app's
 * HTTP requests to it. After the test it ends the connection and resets the static state the app
 * keeps between tests. startCamera copies the card into a temporary folder, starts CameraStandIn,
 * sets the proxy properties to its HTTP port and saves the camera address in Prefs. reset
 * disconnects, stops the server and waits for the socket threads. It then nulls the singletons and
 * empties the static lists and flags, using reflection for fields it cannot reach.
 */
package com.dorlavia.dvr;

import android.os.Environment;
import android.os.Looper;

import com.dorlavia.dvr.DownLoadServer.DownloadService;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.rules.TemporaryFolder;
import org.junit.Rule;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.CameraStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in camera (stubs/camera) on 127.0.0.1 with a copy of its sample card for each
 * test, points the app at it, and clears the app's singletons afterwards.
 */
public abstract class CameraTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected CameraStandIn camera;
    protected File card;

    @Before
    public void startCamera() throws Exception {
        card = tmp.newFolder("sdcard");
        for (File f : new File("stubs/camera/sdcard").listFiles()) {
            Files.copy(f.toPath(), new File(card, f.getName()).toPath());
        }
        camera = new CameraStandIn(card, new File("stubs/camera/update"), tmp.newFolder("received"), 0);
        camera.start();
        // The http.proxyHost and http.proxyPort system properties send plain HttpURLConnection
        // requests through the server's HTTP port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(camera.getHttpPort()));
        // Prefs is initialised with this test's application before saving, since reset nulls its
        // preferences field.
        Prefs.init(org.robolectric.RuntimeEnvironment.getApplication());
        Prefs.saveString(MainActivity.PREF_CAMERA_ADDRESS, "127.0.0.1");
    }

    @After
    public void reset() throws Exception {
        // The static instance is null when the test never connected; a failing disconnect is
        // ignored so the rest of the reset still runs.
        SocketService socket = (SocketService) get(SocketService.class, "instance");
        if (socket != null) {
            try {
                socket.disconnect();
            } catch (Exception ignored) {
            }
        }
        camera.stop();
        // waits for the socket threads to end, since they clear the camera address when they do
        long end = System.currentTimeMillis() + 5000;
        // Only threads of SocketService's nested or anonymous classes are joined, all sharing one
        // five-second deadline. Each join waits at least 1 ms, because join(0) would wait forever.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(SocketService.class.getName() + "$")) {
                t.join(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        set(SocketService.class, "instance", null);
        set(FirmwareUpdater.class, "instance", null);
        set(FirmwareUpdater.class, "mContext", null);
        set(Prefs.class, "preferences", null);
        // Lists of types 1 through 5 are emptied so the next test starts with no entries from this
        // one.
        for (int type = 1; type <= 5; type++) {
            DownloadService.getListByType(type).clear();
        }
        DownloadService.downloadingCount = 0;
        GlobalState.cameraAddress = null;
        GlobalState.videoUrl = null;
        MainActivity.setUpdateFlag(false);
        OperateTipActivity.hideTipChecked = false;
        // ImageLoader is a process-wide singleton, so destroying it drops this test's
        // configuration and caches.
        ImageLoader.getInstance().destroy();
    }

    /** The app's folder under the phone's external storage. */
    protected static File appDir(String name) {
        return new File(Environment.getExternalStorageDirectory(), "RenaultDVR/" + name);
    }

    /** Runs the main looper until the condition holds, as the app's threads and broadcasts go on. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Each round runs 100 ms of looper time and then sleeps 50 ms of real time so the app's
        // own threads get to run. After 20 s of wall clock the test fails with the given name.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, false);
    }

    static Object get(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only fields declared on c itself, and f.get(null) works only
        // because these are static fields.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
