/*
 * Checks the album hub's tile totals for files placed in the phone's album folders, then follows
 * one camera video through the download queue into those totals. The files are copied in before
 * MainActivity starts. The test then waits for the connection and the camera lists, and builds
 * DownloadService by hand so it can start the queued download itself. It polls until the file
 * lands and the tile updates.
 */
package com.dorlavia.dvr;

import android.content.Intent;
import android.widget.TextView;

import com.dorlavia.dvr.DownLoadServer.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumFragmentTest extends CameraTestBase {

    /** Copies sample card files into the phone's album: .mp4 to DVRVideo, .jpg to DVRPhoto. */
    static void putLocal(String... names) throws Exception {
        for (String name : names) {
            // Only the .jpg suffix picks DVRPhoto, so the _lock video also lands in DVRVideo; the
            // assertions below show the album still counts it on the locked tile.
            File dir = appDir(name.endsWith(".jpg") ? "DVRPhoto" : "DVRVideo");
            dir.mkdirs();
            // Files.copy without options throws if the target already exists, so each name can be
            // put only once per test.
            Files.copy(new File("stubs/camera/sdcard", name).toPath(), new File(dir, name).toPath());
        }
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void hubCountsLocalFilesAndFollowsTheDownloadQueue() throws Exception {
        putLocal("20261215_101400_F.mp4", "20261215_101500_R.mp4", "20261215_101000_F_lock.mp4", "20261215_101200_F.jpg",
                "20261215_101430_F.jpg");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("connection", activity::getConnectFlags);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Building the service from the intent the activity started lets the test call
        // onStartCommand on it later, because Robolectric does not deliver service starts by
        // itself.
        DownloadService service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
        // the last list's end also rebuilds the download queue, so the test queues only after it
        waitFor("camera lists", () -> DownloadFragmentTest.sent("CMD_UPDATE_PIC_LIST"));

        activity.findViewById(R.id.tab_album).performClick();
        // The _F and _R non-lock videos, 276 bytes each, make 552.0B on the front tile; the _lock
        // one counts only on the locked tile.
        assertEquals("Total: 2 videos|552.0B", text(activity, R.id.tv_front_info));
        assertEquals("Total: 1 videos|276.0B", text(activity, R.id.tv_lock_info));
        assertEquals("Total: 2 photos|1.48KB", text(activity, R.id.tv_picture_info));
        assertEquals("0", text(activity, R.id.download_count));

        // A camera file queued for download shows on the tile and, once done, counts as local.
        DownLoadModel model = null;
        // Type 1 is the camera's front list; if the file is not listed there, model stays null.
        for (DownLoadModel m : DownloadService.getListByType(1)) {
            if (m.getFileName().equals("20261215_101500_F.mp4")) {
                model = m;
            }
        }
        DownloadService.addToQueue(model);
        // Leaving the album tab and coming back is how the test gets the tile to show the new
        // queue.
        activity.findViewById(R.id.tab_camera).performClick();
        activity.findViewById(R.id.tab_album).performClick();
        assertEquals("1", text(activity, R.id.download_count));
        assertEquals("1 file(s) downloading", text(activity, R.id.tv_loading_name));

        Intent start = new Intent(activity, DownloadService.class).setAction("ACTION_START").putExtra("fileInfo", model);
        service.onStartCommand(start, 0, 2);
        waitFor("download", () -> new File(appDir("DVRVideo"), "20261215_101500_F.mp4").isFile());
        waitFor("tile", () -> "0".equals(text(activity, R.id.download_count)));
        // With a third 276-byte video now local, the front total reads 828.0B.
        assertEquals("Total: 3 videos|828.0B", text(activity, R.id.tv_front_info));
        assertTrue(DownloadService.getListByType(5).isEmpty());
    }
}
