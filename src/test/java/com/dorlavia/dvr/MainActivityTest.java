/*
 * Checks MainActivity's start-up against the connected camera: the connection state text, the
 * DownloadService lists it fills, and the app folders and image cache set up by MainApplication.
 * It also covers foreground tracking, the UI language, and that the socket keeps reading after an
 * oversized reply. Other tests call startRequestedService and startConnected to reach a connected
 * state with the camera's lists loaded.
 */
package com.dorlavia.dvr;

import android.content.Intent;
import android.widget.TextView;

import com.dorlavia.dvr.DownLoadServer.DownloadService;

import com.dorlavia.dvr.MyVideoThumbLoader.MainApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends CameraTestBase {

    /** Starts the service that MainActivity asked for, as Android would. */
    static void startRequestedService() {
        // Robolectric records startService calls rather than running them, so this takes the next
        // recorded intent, checks it names DownloadService, then creates the service and delivers
        // onStartCommand with flags 0 and start id 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    static MainActivity startConnected() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("connection", activity::getConnectFlags);
        startRequestedService();
        // Lists 1 and 4 each holding two entries marks that the camera's listing has been read,
        // the state the other tests start from.
        waitFor("camera lists", () -> DownloadService.getListByType(1).size() == 2
                && DownloadService.getListByType(4).size() == 2);
        return activity;
    }

    @Test
    public void startConnectsToTheCameraAndFillsItsLists() throws Exception {
        MainActivity activity = startConnected();
        TextView state = (TextView) activity.findViewById(R.id.connect_state);
        assertEquals("Camera connected", state.getText().toString());
        assertEquals(1, DownloadService.getListByType(2).size());
        assertEquals(1, DownloadService.getListByType(3).size());
        assertTrue(camera.isClockSet());
        assertTrue(appDir("DVRVideo").isDirectory() && appDir("DVRPhoto").isDirectory());

        // Stopping the camera ends the socket, and the state text changes once getConnectFlags
        // turns false.
        camera.stop();
        waitFor("disconnect", () -> !activity.getConnectFlags());
        assertEquals("Camera disconnected", state.getText().toString());
    }

    @Test
    public void applicationKeepsItsImageCacheAndFollowsTheForegroundAndLanguage() throws Exception {
        assertTrue(ImageLoader.getInstance().isInited());
        assertEquals(appDir("DVRCache"), ImageLoader.getInstance().getDiskCache().getDirectory());

        Locale device = Locale.getDefault();
        // The default locale is JVM-wide, so it is swapped only around the activity's creation and
        // restored in finally so it does not leak into later tests.
        Locale.setDefault(Locale.GERMAN);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals("设置", ((TextView) controller.get().findViewById(R.id.tab_setting)).getText().toString());
            assertTrue(MainActivity.mAppVisible);
            // Pausing and stopping the only activity must clear both the activity's visibility
            // flag and the application's foreground flag.
            controller.pause().stop();
            waitFor("background", () -> !MainActivity.mAppVisible);
            assertFalse(MainApplication.getInstance().inForeground);
        } finally {
            Locale.setDefault(device);
        }
    }

    /** Job 1: a reply too long for the receive buffer is dropped, and the replies after it still arrive. */
    @Test
    public void aReplyTooLongForTheBufferDoesNotStallTheConnection() throws Exception {
        startConnected();
        // A fresh char[3000] holds only '\0', which replace turns into 3000 'x' characters, making
        // this reply too long.
        camera.push("CMD_ACK_GET_ARGSETTING{\"Note\":\"" + new String(new char[3000]).replace('\0', 'x') + "\"}");
        Files.copy(new File(card, "20261215_101500_F.mp4").toPath(), new File(card, "20261215_101600_F.mp4").toPath());
        // A third recording gets listed only if this later push is still read and handled after
        // the oversized one.
        camera.push("CMD_RECORD_FINISH_ONE");
        waitFor("new recording listed", () -> DownloadService.getListByType(1).size() == 3);
    }
}
