package com.dorlavia.dvr;

import android.content.Intent;
import android.widget.TextView;

import com.dorlavia.dvr.DownLoadServer.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends CameraTestBase {

    /** Starts the service that MainActivity asked for, as Android would. */
    static void startRequestedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    static MainActivity startConnected() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("connection", activity::getConnectFlags);
        startRequestedService();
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

        camera.stop();
        waitFor("disconnect", () -> !activity.getConnectFlags());
        assertEquals("Camera disconnected", state.getText().toString());
    }
}
