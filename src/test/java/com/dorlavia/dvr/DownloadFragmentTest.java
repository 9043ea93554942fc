/*
 * Tests the camera file lists, the selection title bar, downloading and the camera's list pushes,
 * against a connected MainActivity and a DownloadService built by hand. connect waits for the
 * connection, builds the service from the intent the activity started, and waits for the
 * CMD_UPDATE_PIC_LIST broadcast that marks the lists as loaded. Robolectric does not deliver later
 * service starts, so forward passes each pending one to that service. openList reaches a list by
 * returning a mode through the live view's activity result. The cell helpers read the RecyclerView
 * rows as date headers and time labels.
 */
package com.dorlavia.dvr;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlavia.dvr.DownLoadServer.DownloadService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest extends CameraTestBase {

    /**
     * DownloadService keeps its folders in static finals made from the phone storage of the first
     * test in this JVM, while Robolectric gives each test new storage: this points the storage back
     * at the service's folders and empties them.
     */
    static Application app() {
        // The shadow of this application records the broadcasts and service starts the helpers
        // below read.
        return RuntimeEnvironment.getApplication();
    }

    static void settle() {
        // Advances the main looper by 100 ms without waiting on other threads; replies from the
        // camera need waitFor instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static boolean sent(String action) {
        // Every broadcast recorded since the start, or since the last clearBroadcastIntents, is
        // searched, so an earlier send of the same action also counts.
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The DownloadService connect() started. */
    static DownloadService service;

    /** Starts MainActivity and the DownloadService it asks for, and waits for the first camera lists. */
    static MainActivity connect() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A late disconnect of the previous test's sockets can clear the camera address, so a
        // user's Connect is tried while none is made.
        for (int tries = 1; !activity.getConnectFlags(); tries++) {
            // Up to 199 rounds of a 100 ms settle and a 50 ms sleep. Every 40th round presses
            // Connect again, which gives at most four extra tries.
            assertTrue("timed out waiting for connection", tries < 200);
            settle();
            Thread.sleep(50);
            if (tries % 40 == 0) {
                activity.findViewById(R.id.btn_connect).performClick();
            }
        }
        // The next started service is taken as the DownloadService intent; building from it runs
        // onCreate and one onStartCommand.
        Intent intent = shadowOf(app()).getNextStartedService();
        service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        waitFor("camera lists", () -> sent("CMD_UPDATE_PIC_LIST"));
        // Reports a million free blocks on external storage so downloads pass the free-space
        // check; a test may lower this afterwards.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        return activity;
    }

    /** Hands the service intents the app started to the service, as Android would. */
    static void forward() {
        // Drains the started-service intents in order and delivers each one with start id 1.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            service.onStartCommand(i, 0, 1);
        }
    }

    /** Opens the live view and returns from it with the download choice, as VideoPlayerActivity does. */
    static DownloadFragment openList(MainActivity a, String mode) {
        // The live button sits on the camera panel, so back is pressed first to close a list that
        // is still open.
        if (a.findViewById(R.id.camera_panel).getVisibility() != View.VISIBLE) {
            click(a, R.id.btn_back);
        }
        click(a, R.id.btn_live);
        Intent live = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(VideoPlayerActivity.class.getName(), live.getComponent().getClassName());
        // Result code 2 with a mode extra is how the live view hands back the download choice; the
        // modes used here are normal, lock and picture.
        shadowOf(a).receiveResult(live, 2, new Intent().putExtra("mode", mode));
        settle();
        return fragment(a, DownloadFragment.class);
    }

    static <T extends Fragment> T fragment(MainActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Only a fragment that is not hidden counts, so a list fragment kept in the back stack
            // but hidden is passed over.
            if (type.isInstance(f) && !f.isHidden()) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Date headers as "# text" and cells as their time label, top to bottom. */
    static List<String> cells(DownloadFragment f) {
        settle();
        RecyclerView rv = (RecyclerView) f.getView().findViewById(R.id.gvPhotoMember);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            // Rows with a tv_download_data view are date headers and are written with a leading "#
            // "; other rows add their time label.
            out.add(c.findViewById(R.id.tv_download_data) != null ? "# " + text(c, R.id.tv_download_data) : text(c, R.id.tv_photo_name));
        }
        return out;
    }

    static View cell(DownloadFragment f, String label) {
        settle();
        RecyclerView rv = (RecyclerView) f.getView().findViewById(R.id.gvPhotoMember);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            // Only attached rows are searched, so a label scrolled out of view fails as missing.
            if (c.findViewById(R.id.tv_photo_name) != null && label.equals(text(c, R.id.tv_photo_name))) {
                return c;
            }
        }
        throw new AssertionError("no cell " + label);
    }

    static String title(MainActivity a) {
        return ((TextView) a.findViewById(R.id.title_name)).getText().toString();
    }

    static Bitmap image(View cell) {
        // The image view must hold a BitmapDrawable; a drawable of another kind fails the cast.
        return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.ivphotoImage)).getDrawable()).getBitmap();
    }

    /** Job 10: camera files by day, front / rear tabs, locked videos and photos, with thumbnails. */
    @Test
    public void listsCameraFilesByDayWithThumbnails() throws Exception {
        // The copy named for today's date shows under the Today header instead of a date.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        Files.copy(new File(card, "20261215_101400_F.mp4").toPath(), new File(card, today + "_080000_F.mp4").toPath());
        Files.copy(new File(card, "20261215_101400_F.mp4").toPath(), new File(card, "20250101_073000_F.mp4").toPath());
        MainActivity a = connect();
        DownloadFragment f = openList(a, "normal");
        assertEquals("Normal videos", title(a));
        // A cell label turns the name's yyyyMMdd and HHmmss parts into yyyy-MM-dd HH:mm:ss, so
        // 080000 becomes 08:00:00.
        String todayLabel = today.substring(0, 4) + "-" + today.substring(4, 6) + "-" + today.substring(6) + " 08:00:00";
        // The normal list opens on the front videos, with days newest first and times newest first
        // within a day.
        assertEquals(Arrays.asList("# Today", todayLabel, "# Dec 15, 2026", "2026-12-15 10:15:00", "2026-12-15 10:14:00",
                "# Jan 1, 2025", "2025-01-01 07:30:00"), cells(f));
        for (DownLoadModel m : DownloadService.getListByType(1)) {
            // Each thumbnail must reach the ImageLoader disk cache under its thumb URL before any
            // cell image is checked.
            waitFor("thumbnail " + m.getFileName(), () -> DiskCacheUtils.findInCache(m.getThumbUrl(), ImageLoader.getInstance().getDiskCache()) != null);
        }
        // The cell counts as loaded once its bitmap is 160 pixels wide.
        waitFor("thumbnail shown", () -> image(cell(f, "2026-12-15 10:15:00")).getWidth() == 160);

        click(a, R.id.ll_behind);
        // The rear tab shows only the rear video.
        assertEquals(Arrays.asList("# Dec 15, 2026", "2026-12-15 10:15:00"), cells(f));

        openList(a, "lock");
        assertEquals("Locked videos", title(a));
        assertEquals(Arrays.asList("# Dec 15, 2026", "2026-12-15 10:10:00"), cells(f));
        click(a, R.id.ll_behind);
        // The locked list has no rear file, so its rear tab is empty and the no-file text shows.
        assertEquals(0, cells(f).size());
        assertTrue(shown(f.getView(), R.id.tv_no_file));

        openList(a, "picture");
        assertEquals("Photos", title(a));
        // Photos have no front and rear tabs.
        assertFalse(shown(f.getView(), R.id.ll_mode_choick));
        assertEquals(Arrays.asList("# Dec 15, 2026", "2026-12-15 10:14:30", "2026-12-15 10:12:00"), cells(f));
    }

    /** Job 2: the title bar follows the list's calls: edit, cancel, select all, download, title text. */
    @Test
    public void titleBarFollowsTheListSelection() throws Exception {
        MainActivity a = connect();
        DownloadFragment f = openList(a, "normal");
        Button edit = (Button) a.findViewById(R.id.btn_edit), all = (Button) a.findViewById(R.id.btn_select_all),
                download = (Button) a.findViewById(R.id.btn_download);
        assertEquals("Edit", edit.getText().toString());
        assertTrue(edit.isEnabled() && edit.isShown());
        assertFalse(all.isShown() || download.isShown() || a.findViewById(R.id.btn_delete).isShown());

        click(a, R.id.btn_edit);
        assertEquals("Cancel", edit.getText().toString());
        assertEquals("Select all", all.getText().toString());
        assertTrue(all.isShown() && download.isShown() && !download.isEnabled());
        cell(f, "2026-12-15 10:15:00").performClick();
        assertTrue(download.isEnabled());
        // The title gives the count and the sum of the selected sizes: one 276-byte video reads
        // Total:276.0B, and two read 552.0B.
        assertEquals("Selected 1 item(s)|Total:276.0B", title(a));
        cell(f, "2026-12-15 10:14:00").performClick();
        assertEquals("Selected 2 item(s)|Total:552.0B", title(a));
        assertEquals("Deselect all", all.getText().toString());
        // With every cell marked, pressing Deselect all clears the marks, disables download and
        // restores the plain title; pressing it again marks both.
        click(a, R.id.btn_select_all);
        assertEquals("Select all", all.getText().toString());
        assertFalse(download.isEnabled());
        assertEquals("Normal videos", title(a));
        click(a, R.id.btn_select_all);
        assertEquals("Selected 2 item(s)|Total:552.0B", title(a));
        click(a, R.id.btn_edit);
        assertEquals("Edit", edit.getText().toString());
        assertFalse(all.isShown() || download.isShown());
        assertEquals("Normal videos", title(a));

        // A long press outside edit mode enters edit mode with that cell already marked.
        cell(f, "2026-12-15 10:14:00").performLongClick();
        settle();
        assertEquals("Cancel", edit.getText().toString());
        assertTrue(download.isEnabled());
        assertEquals("Selected 1 item(s)|Total:276.0B", title(a));

        // The first back only leaves edit mode; the second leaves the list for the main screen
        // titled DVR, where edit is hidden.
        click(a, R.id.btn_back);
        assertEquals("Edit", edit.getText().toString());
        assertEquals("Normal videos", title(a));
        click(a, R.id.btn_back);
        assertEquals("DVR", title(a));
        assertFalse(edit.isShown());
        openList(a, "lock");
        click(a, R.id.ll_behind);
        // With the locked list's rear tab empty, edit is disabled.
        assertFalse(edit.isEnabled());
    }
    static String names(int type) {
        // Joins the file names of one list with single spaces in its stored order, giving an empty
        // string for an empty list.
        StringBuilder sb = new StringBuilder();
        for (DownLoadModel m : DownloadService.getListByType(type)) {
            sb.append(sb.length() > 0 ? " " : "").append(m.getFileName());
        }
        return sb.toString();
    }

    /** Job 11: select all and download: progress, the finish message, the files byte for byte. */
    @Test
    public void downloadsTheSelectedFilesWithProgress() throws Exception {
        // A 160 KiB random file with a fixed seed, sent in delayed chunks, so the cell's progress
        // can be caught between 1% and 99%.
        byte[] big = new byte[160 * 1024];
        new Random(1).nextBytes(big);
        Files.write(new File(card, "20261215_101500_F.mp4").toPath(), big);
        camera.setHttpChunkDelay(100);
        MainActivity a = connect();
        DownloadFragment f = openList(a, "normal");
        waitFor("recording stopped", () -> !camera.isRecording());
        // no download with 500 MiB or less free on the phone
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        click(a, R.id.btn_edit);
        click(a, R.id.btn_select_all);
        click(a, R.id.btn_download);
        // With only 1000 free blocks the download press starts no service.
        assertNull(shadowOf(app()).peekNextStartedService());
        // Restores a million free blocks so the second attempt passes the check.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        click(a, R.id.btn_edit);
        click(a, R.id.btn_select_all);
        click(a, R.id.btn_download);
        forward();
        // Both selected videos sit in the queue once their start intents are forwarded.
        assertEquals(2, DownloadService.getQueueSize());
        waitFor("progress", () -> text(cell(f, "2026-12-15 10:15:00"), R.id.tv_download_progress).matches("[1-9][0-9]?%"));
        assertTrue(shown(cell(f, "2026-12-15 10:15:00"), R.id.pb_progress));
        waitFor("downloads", () -> DownloadService.getQueueSize() == 0);
        for (String name : new String[]{"20261215_101400_F.mp4", "20261215_101500_F.mp4"}) {
            // Each downloaded video must match its card file byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(card, name).toPath()), Files.readAllBytes(new File(appDir("DVRVideo"), name).toPath()));
        }
        // The .tmp folder under the app's folder is empty once every download has ended.
        assertEquals(0, appDir(".tmp").list().length);
        // The toast names the file that finished last.
        assertEquals("20261215_101500_F.mp4 download complete", text(ShadowToast.getLatestToast().getView(), R.id.message));
        // The finished cell shows its done mark, and the other cell shows no progress text.
        assertTrue(shown(cell(f, "2026-12-15 10:15:00"), R.id.iv_download_finish));
        assertFalse(shown(cell(f, "2026-12-15 10:14:00"), R.id.tv_download_progress));
        // the emptied queue asks for recording, which stays off while the list is shown
        assertTrue(sent("CHECK_RECORDING"));
        assertFalse(camera.isRecording());

        openList(a, "picture");
        // A long press marks one photo, and download goes at once; photos land in DVRPhoto.
        cell(f, "2026-12-15 10:14:30").performLongClick();
        click(a, R.id.btn_download);
        forward();
        File photo = new File(appDir("DVRPhoto"), "20261215_101430_F.jpg");
        waitFor("photo", photo::exists);
        assertArrayEquals(Files.readAllBytes(new File(card, photo.getName()).toPath()), Files.readAllBytes(photo.toPath()));
    }

    /** A locked video asked for during another download runs first; the other one waits paused, and one tap resumes it. */
    @Test
    public void lockedVideosDownloadFirst() throws Exception {
        byte[] big = new byte[160 * 1024];
        new Random(3).nextBytes(big);
        Files.write(new File(card, "20261215_101400_F.mp4").toPath(), big);
        Files.write(new File(card, "20261215_101000_F_lock.mp4").toPath(), Arrays.copyOf(big, 80 * 1024));
        camera.setHttpChunkDelay(100);
        MainActivity a = connect();
        DownloadFragment f = openList(a, "normal");
        cell(f, "2026-12-15 10:14:00").performLongClick();
        click(a, R.id.btn_download);
        forward();
        // The normal video's partial file in tmpPath already has bytes when the locked video is
        // asked for.
        waitFor("download running", () -> new File(DownloadService.tmpPath, "20261215_101400_F.mp4").length() > 0);
        openList(a, "lock");
        cell(f, "2026-12-15 10:10:00").performLongClick();
        click(a, R.id.btn_download);
        forward();
        File lock = new File(appDir("DVRVideo"), "20261215_101000_F_lock.mp4");
        // The locked video's partial file then starts to grow while the other download waits.
        waitFor("locked video", () -> new File(DownloadService.tmpPath, lock.getName()).length() > 0);
        // the other one waits paused in the queue, and one tap resumes it
        LoadingShowFragment l = LoadingShowFragmentTest.openQueue(a);
        // Row 0 of the queue is the paused normal video, and its click starts ACTION_START, which
        // forward then delivers.
        View waiting = LoadingShowFragmentTest.row(l, 0);
        assertEquals("20261215_101400_F.mp4", text(waiting, R.id.tv_loading_show_name));
        assertTrue(shown(waiting, R.id.iv_loading_pause));
        waiting.performClick();
        assertEquals("ACTION_START", shadowOf(app()).peekNextStartedService().getAction());
        forward();
        waitFor("downloads", () -> DownloadService.getQueueSize() == 0);
        // The resumed download still ends equal to the card file, byte for byte.
        assertArrayEquals(big, Files.readAllBytes(new File(appDir("DVRVideo"), "20261215_101400_F.mp4").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(card, lock.getName()).toPath()), Files.readAllBytes(lock.toPath()));
    }

    /** Job 11: the camera's rename and delete pushes update the lists and the download queue. */
    @Test
    public void renameAndDeletePushesUpdateTheLists() throws Exception {
        // A partial file with an .xml file beside it is placed in tmpPath before connecting, so
        // the service queues that file on start.
        new File(DownloadService.tmpPath).mkdirs();
        Files.write(new File(DownloadService.tmpPath, "20261215_101400_F.mp4").toPath(), new byte[100]);
        Files.write(new File(DownloadService.tmpPath, "20261215_101400_F.mp4.xml").toPath(), "0:100&".getBytes());
        MainActivity a = connect();
        assertEquals(1, DownloadService.getQueueSize());
        DownloadFragment f = openList(a, "lock");
        assertEquals(Arrays.asList("# Dec 15, 2026", "2026-12-15 10:10:00"), cells(f));
        String base = "http://127.0.0.1:" + camera.getHttpPort();
        // One push carries a DELETE of the normal video and an ADD of a locked one with the same
        // time. Each value is run on after its key, and END closes the message.
        camera.push("CMD_CAMFILE_RENAME DELETE:NAME:20261215_101400_F.mp4TYPE:normalPATH:" + base + "/thumb/20261215_101400_F.mp4FORM:"
                + base + "/sdcard/20261215_101400_F.mp4SIZE:276COUNT:1 ADD:NAME:20261215_101400_F_lock.mp4TYPE:lockPATH:"
                + base + "/thumb/20261215_101400_F_lock.mp4FORM:" + base + "/sdcard/20261215_101400_F_lock.mp4SIZE:276COUNT:1END");
        waitFor("rename", () -> DownloadService.getListByType(3).size() == 2);
        assertEquals("20261215_101500_F.mp4", names(1));
        // The locked list now has both locked videos, in name order.
        assertEquals("20261215_101000_F_lock.mp4 20261215_101400_F_lock.mp4", names(3));
        // Removing the file from the camera list also drops its queued download.
        assertEquals(0, DownloadService.getQueueSize());
        // the list on screen follows without being opened again
        waitFor("shown list", () -> Arrays.asList("# Dec 15, 2026", "2026-12-15 10:14:00", "2026-12-15 10:10:00").equals(cells(f)));

        // VideoPlay's delete of a camera file
        openList(a, "picture");
        // The delete goes out over the app's own socket. The camera removes the card file, and the
        // photo list drops it.
        SocketService.getInstance().sendMessage("CMD_DELFCAMFILENAME:20261215_101200_F.jpgEND", false);
        waitFor("delete", () -> DownloadService.getListByType(4).size() == 1);
        assertFalse(new File(card, "20261215_101200_F.jpg").exists());
        waitFor("shown photos", () -> Arrays.asList("# Dec 15, 2026", "2026-12-15 10:14:30").equals(cells(f)));
    }

    /** The rules of the camera's list entries: list by name and type, default sizes, repeats, re-lists. */
    @Test
    public void listEntriesFollowTheNameAndSizeRules() throws Exception {
        connect();
        String base = "http://127.0.0.1:" + camera.getHttpPort() + "/sdcard/";
        // Each row holds a file name, the type the camera claims for it, and its size.
        String[][] entries = {{"20261215_101600_R_lock.mp4", "normal", "0"}, {"20261215_101700_F_lock.mp4", "normal", "-1"},
                {"20261215_101800_F.jpg", "picture", "0"}, {"20261215_101900_F.mp4", "lock", "5"},
                {"20261215_102000_F.png", "picture", "5"}, {"20261215_101500_F.mp4", "normal", "999"}};
        // This first entry has no END and only placeholder fields; the assertions below show it is
        // never listed.
        camera.push("CMD_GETCAMFILENAME:20261215_102100_F.mp4TYPE:normalPATH:xFORM:xSIZE:1DAY:xTIME:xCOUNT:1");
        for (String[] e : entries) {
            camera.push("CMD_GETCAMFILENAME:" + e[0] + "TYPE:" + e[1] + "PATH:" + base + e[0] + "FORM:" + base + e[0] + "SIZE:" + e[2]
                    + "DAY:2026-12-15TIME:10:16:00COUNT:1END");
        }
        // The wait ends when the photo list reaches three, meaning the .jpg entry has been added.
        waitFor("entries", () -> DownloadService.getListByType(4).size() == 3);
        // Entries are placed by name, not by the claimed type. The _lock names sent as normal join
        // the front or rear list by their F or R letter, with _lock dropped from the name. The
        // plain name sent as lock and the .png are not listed, and the repeated name keeps its
        // first size.
        assertEquals("20261215_101400_F.mp4 20261215_101500_F.mp4 20261215_101700_F.mp4", names(1));
        assertEquals("20261215_101500_R.mp4 20261215_101600_R.mp4", names(2));
        assertEquals("20261215_101000_F_lock.mp4", names(3));
        DownLoadModel rear = DownloadService.getListByType(2).get(1);
        // The rear entry keeps its full name as the real file name.
        assertEquals("20261215_101600_R_lock.mp4", rear.getRealFileName());
        // A size of 0 or -1 takes a default by list: 48 MiB for rear, 120 MiB for front and 3 MiB
        // for a photo.
        assertEquals(String.valueOf(48 << 20), rear.getDownloadSize());
        assertEquals(String.valueOf(120 << 20), DownloadService.getListByType(1).get(2).getDownloadSize());
        // The repeated entry still has its first size of 276, not the pushed 999.
        assertEquals("276", DownloadService.getListByType(1).get(1).getDownloadSize());
        assertEquals(String.valueOf(3 << 20), DownloadService.getListByType(4).get(2).getDownloadSize());

        // a new list drops the entries the camera no longer reports
        app().sendBroadcast(new Intent("ACTION_LIST_UPDATE_VIDEO"));
        // The broadcast relists from the card, so the pushed-only entries go and the rear list is
        // back to its one file.
        waitFor("new list", () -> DownloadService.getListByType(2).size() == 1);
        assertEquals("20261215_101400_F.mp4 20261215_101500_F.mp4", names(1));
    }

    /** MainActivity: CHECK_RECORDING, CMD_RECORD_FINISH_ONE and CMD_Control_Sdcard_Mount. */
    @Test
    public void mainActivityReactsToRecordingAndCardPushes() throws Exception {
        MainActivity a = connect();
        openList(a, "normal");
        waitFor("recording stopped", () -> !camera.isRecording());
        // Clearing first means sent() sees only what follows this broadcast.
        shadowOf(app()).clearBroadcastIntents();
        app().sendBroadcast(new Intent("CHECK_RECORDING"));
        settle();
        // While the list is shown, the recording check does not ask to start recording.
        assertFalse(sent("ACTION_START_RECORDING"));
        click(a, R.id.btn_back);
        // Leaving the list starts recording on the camera.
        waitFor("recording when the list is left", camera::isRecording);
        app().sendBroadcast(new Intent("ACTION_STOP_RECORDING"));
        waitFor("recording stopped", () -> !camera.isRecording());
        app().sendBroadcast(new Intent("CHECK_RECORDING"));
        // Away from the list, the same check restarts recording after it was stopped.
        waitFor("recording", camera::isRecording);

        Files.copy(new File(card, "20261215_101500_F.mp4").toPath(), new File(card, "20261215_101600_F.mp4").toPath());
        // A finished-recording push makes the app relist, which picks up the third front video
        // copied onto the card.
        camera.push("CMD_RECORD_FINISH_ONE");
        waitFor("new recording listed", () -> DownloadService.getListByType(1).size() == 3);

        new File(card, "20261215_101200_F.jpg").delete();
        // A card mount push also relists, so the photo deleted from the card drops out of the
        // list.
        camera.push("CMD_Control_Sdcard_Mount");
        waitFor("card listed again", () -> DownloadService.getListByType(4).size() == 1);
    }

    /** Job 10: a photo already in DVRPhoto stays downloaded when the photos are listed again. */
    @Test
    public void aDownloadedPhotoStaysDownloadedWhenListedAgain() throws Exception {
        MainActivity a = connect();
        // The photo is placed in DVRPhoto after connecting and before the photos are listed again.
        Files.copy(new File(card, "20261215_101430_F.jpg").toPath(), new File(appDir("DVRPhoto"), "20261215_101430_F.jpg").toPath());
        openList(a, "picture");
        click(a, R.id.btn_back);
        shadowOf(app()).clearBroadcastIntents();
        app().sendBroadcast(new Intent("ACTION_LIST_UPDATE_PIC"));
        waitFor("photos listed", () -> sent("CMD_UPDATE_PIC_LIST"));
        DownLoadModel photo = DownloadService.getListByType(4).get(1);
        assertEquals("20261215_101430_F.jpg", photo.getFileName());
        // A finished value of 100 is what the list keeps for a photo that is already in DVRPhoto.
        assertEquals(100, photo.getFinished());
    }

    /** Job 10: a full reload with the photo folder gone still clears the thumbnails no longer needed. */
    @Test
    public void aFullReloadWithoutThePhotoFolderClearsOldThumbnails() throws Exception {
        File cache = appDir("DVRCache"), first = new File(cache, "first"), old = new File(cache, "old");
        cache.mkdirs();
        Files.write(first.toPath(), new byte[1]);
        connect();
        // The file in DVRCache is not needed by any listed thumbnail, so the first clean-up after
        // connecting removes it.
        waitFor("first clean-up", () -> !first.exists());
        Files.write(old.toPath(), new byte[1]);
        // File.delete succeeds only on an empty folder, so this assertion also shows DVRPhoto held
        // nothing.
        assertTrue(appDir("DVRPhoto").delete());
        // The card mount push sets off the full reload, which must still clear the newer cache
        // file.
        camera.push("CMD_Control_Sdcard_Mount");
        waitFor("old thumbnail cleared", () -> !old.exists());
    }
}
