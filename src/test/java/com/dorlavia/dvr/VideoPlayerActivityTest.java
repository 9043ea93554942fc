/*
 * Robolectric tests drive VideoPlayerActivity against the camera and card fields set up by
 * CameraTestBase. Each test connects MainActivity, clicks its live button, builds the player from
 * the intent MainActivity started, and waits until the camera streams the front source. From there
 * a test does one or more of these: clicks player views, drags the timeline, pushes unsolicited
 * camera messages, or answers tip activities with results. It then checks the camera's state, the
 * latest toast, the shown texts, or the result code and intent the player hands back to
 * MainActivity. closePlayer tears the controller down after each test unless the player is already
 * destroyed.
 */
package com.dorlavia.dvr;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavia.dvr.DownLoadServer.DownloadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest extends CameraTestBase {
    private MainActivity main;
    private Intent liveIntent;
    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerActivity player;

    @After
    public void closePlayer() throws Exception {
        // controller stays null when a test failed before openLive built it; a player that is
        // already destroyed is not driven through pause, stop and destroy a second time.
        if (controller != null && !player.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Connects, clicks MainActivity's live button and starts the player it asked for, on top. */
    private void startLive() throws Exception {
        main = MainActivityTest.startConnected();
        openLive();
    }

    private void openLive() throws Exception {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The single running task reports VideoPlayerActivity as its top activity, so any task
        // check the click makes sees the state the requested start would leave.
        task.topActivity = new ComponentName(main, VideoPlayerActivity.class);
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        main.findViewById(R.id.btn_live).performClick();
        // what the camera answers at once is handled before the live view is up
        Thread.sleep(300);
        // Runs the main-looper messages that the click and the camera's first answers posted, so
        // the start request is queued before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The request intent is kept so tests can later hand MainActivity a result for this same
        // request with receiveResult.
        liveIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // setup drives the player through create, start and resume, as a real start would.
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, liveIntent).setup();
        player = controller.get();
        waitForLive("Front", R.string.front_rtp);
    }

    private void waitForLive(String source, int status) throws Exception {
        // Both must hold at once: the camera reports the source, and the status text shows the
        // matching string. For example, waitForLive("Rear", R.string.rear_rtp) waits for "Rear
        // live".
        waitFor(source + " live", () -> source.equals(camera.getLiveSource()) && text(R.id.text_view).equals(player.getString(status)));
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        player.findViewById(id).performClick();
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Gives null when no toast was shown since the last reset. The text is read from
        // R.id.message in the toast's own view, so waitForToast simply keeps polling until a
        // matching message appears.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.message)).getText().toString();
    }

    private void waitForToast(int message) throws Exception {
        String expected = player.getString(message);
        waitFor("toast " + expected, () -> expected.equals(toast()));
    }

    /** The next tip of that type the player opened; MainActivity's update prompts may come between. */
    private Intent nextTip(int tipType) throws Exception {
        // A one-element array lets the lambda store the match, since it cannot assign a local
        // variable.
        Intent[] found = new Intent[1];
        waitFor("tip " + tipType, () -> {
            ShadowActivity.IntentForResult next;
            // Drains started-for-result activities until a match is found. Any non-matching intent
            // is consumed and dropped, so a later call cannot see it, while intents after the
            // match stay queued. A missing tipType extra counts as 0.
            while (found[0] == null && (next = shadowOf(player).getNextStartedActivityForResult()) != null) {
                if (OperateTipActivity.class.getName().equals(next.intent.getComponent().getClassName())
                        && tipType == next.intent.getIntExtra("tipType", 0)) {
                    found[0] = next.intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Answers a tip the player opened, as its yes/no buttons do (result 3, "val"). */
    private Intent answerTip(int tipType, boolean yes) throws Exception {
        Intent tip = nextTip(tipType);
        // The result goes back under the tip's own request intent, with result code 3 and the
        // boolean "val" extra.
        shadowOf(player).receiveResult(tip, 3, new Intent().putExtra("val", yes));
        return tip;
    }

    private void touch(View view, int action, int x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, y is fixed at 10, and metaState is 0;
        // only x and the action vary.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    /** Drags the timeline cursor away from its live edge: five moves select the gallery item. */
    private void dragTimelineLeft() {
        View timeline = player.findViewById(R.id.play_progress);
        // Starting at x = 300, the moves go to 290, 280, 270, 260 and 250, and the finger lifts at
        // 250, 50 px left of the start.
        int x = 300;
        touch(timeline, MotionEvent.ACTION_DOWN, x);
        for (int i = 1; i <= 5; i++) {
            touch(timeline, MotionEvent.ACTION_MOVE, x - 10 * i);
        }
        touch(timeline, MotionEvent.ACTION_UP, x - 50);
    }

    private void waitForPlaying(String shownName) throws Exception {
        // The shown file name must match and the total time must read 01:00, the length of this
        // test data's recordings, so a file that is still loading does not count.
        waitFor("playback of " + shownName, () -> shownName.equals(text(R.id.cur_file))
                && "01:00".equals(text(R.id.video_total_time)));
    }

    /** A user's seek bar drag ending at ms. */
    private void seekTo(int ms) {
        SeekBar bar = (SeekBar) player.findViewById(R.id.video_seekbar);
        // The listener is called in the order a real drag takes: start tracking, a progress change
        // marked as from the user, then stop tracking. The progress value is in milliseconds, so
        // 30000 later shows as 00:30.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, ms, true);
        listener.onStopTrackingTouch(bar);
    }

    /**
     * Turns the display and tells the player of the orientation and size change, which it handles
     * itself (configChanges), as the system does.
     */
    private void rotate(String qualifier) {
        // Changes the qualifiers, which updates the system resources; only orientation and screen
        // size are then copied into a copy of the player's configuration, so the rest stays as the
        // player had it.
        RuntimeEnvironment.setQualifiers(qualifier);
        Configuration system = Resources.getSystem().getConfiguration();
        Configuration next = new Configuration(player.getResources().getConfiguration());
        next.orientation = system.orientation;
        next.screenWidthDp = system.screenWidthDp;
        next.screenHeightDp = system.screenHeightDp;
        // Passing only the orientation and screen-size flags lets the activity get
        // onConfigurationChanged instead of being recreated.
        controller.configurationChange(next, Resources.getSystem().getDisplayMetrics(),
                ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE);
    }

    @Test
    public void liveViewStartsTheFrontStreamAndBackStopsIt() throws Exception {
        startLive();
        assertEquals("rtsp://127.0.0.1/live", liveIntent.getStringExtra("url"));
        assertEquals(player.getString(R.string.main_back), text(R.id.dvr_name));

        // With the live view up, dvr_name shows main_back and acts as the back button: it stops
        // the stream and finishes with result 1, and MainActivity shows its camera panel again on
        // that result.
        click(R.id.dvr_name);
        waitFor("stream stop", () -> camera.getLiveSource() == null);
        assertTrue(player.isFinishing());
        assertEquals(1, shadowOf(player).getResultCode());
        shadowOf(main).receiveResult(liveIntent, 1, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.camera_panel).getVisibility());
    }

    @Test
    public void switchesBetweenFrontAndRearCamera() throws Exception {
        startLive();
        Gallery gallery = (Gallery) player.findViewById(R.id.gallery_view);
        // With the card this test starts with, the gallery lists 3 items for the front camera and
        // 1 for the rear.
        assertEquals(3, gallery.getAdapter().getCount());

        click(R.id.rl_camera_change);
        waitForLive("Rear", R.string.rear_rtp);
        assertEquals(1, gallery.getAdapter().getCount());

        // The rear camera goes away: the status poll brings the front camera back.
        camera.setRearCamera(false);
        waitForLive("Front", R.string.front_rtp);
        // With the rear camera reported off, a switch request only shows the disconnect toast and
        // leaves the front stream running.
        click(R.id.rl_camera_change);
        waitForToast(R.string.rear_camera_disconnect);
        assertEquals("Front", camera.getLiveSource());
    }

    @Test
    public void takesAPhotoOnTheCamera() throws Exception {
        startLive();
        click(R.id.rl_screenshot);
        waitForToast(R.string.successed_camera_msg);
        // One photograph brings both the card's .jpg count and the app's type-4 list to 3, and the
        // screenshot button is enabled again afterwards.
        assertEquals(3, card.list((dir, name) -> name.endsWith(".jpg")).length);
        waitFor("photo list", () -> DownloadService.getListByType(4).size() == 3);
        assertTrue(player.findViewById(R.id.rl_screenshot).isEnabled());
    }

    @Test
    public void locksTheCurrentRecording() throws Exception {
        startLive();
        click(R.id.rl_lock);
        // The lock adds one entry to the type-3 list, bringing it to 2, and its _lock copy of a
        // front recording appears on the card.
        waitFor("lock list", () -> DownloadService.getListByType(3).size() == 2);
        assertTrue(new File(card, "20261215_101500_F_lock.mp4").isFile());
        // Start showed the lock icon and its message; OK took the icon away again.
        waitFor("lock end", () -> player.findViewById(R.id.lock_statue).getVisibility() == View.GONE
                && player.findViewById(R.id.rl_lock).isEnabled());
        // The latest toast is still the start message, so finishing the lock showed no later
        // toast.
        assertEquals(player.getString(R.string.start_lock_video), toast());
    }

    @Test
    public void playsBackRecordingsFromTheTimeline() throws Exception {
        startLive();
        dragTimelineLeft();
        // Leaving the live edge stops the stream and turns recording off on the camera; the status
        // and back button then switch to their playback texts.
        waitFor("browsing", () -> camera.getLiveSource() == null && !camera.isRecording());
        assertEquals(player.getString(R.string.front_playbacking), text(R.id.text_view));
        assertEquals(player.getString(R.string.exit_playback), text(R.id.dvr_name));
        Gallery gallery = (Gallery) player.findViewById(R.id.gallery_view);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        ThumbnailImageAdapter thumbs = (ThumbnailImageAdapter) gallery.getAdapter();
        String thumbUrl = DownloadService.getListByType(3).get(0).getThumbUrl();
        // Waits until the adapter holds the first type-3 entry's thumbnail in its disc cache, so
        // the gallery is filled before an item is clicked.
        waitFor("thumbnail", () -> thumbs.getDiscCacheImage(thumbUrl) != null);

        gallery.performItemClick(null, 0, 0);
        waitForPlaying("20261215 10:10:00");
        // The gallery hides while a file plays.
        assertEquals(View.GONE, gallery.getVisibility());
        click(R.id.play_next);
        waitForPlaying("20261215 10:14:00");

        // Pausing before the seek keeps the position fixed, so two seconds of idle clock still
        // show 00:30. Only after resuming does the time advance, to 00:31.
        click(R.id.play_play_pause);
        seekTo(30000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:30", text(R.id.video_remain_time));
        click(R.id.play_play_pause);
        waitFor("time goes on", () -> "00:31".equals(text(R.id.video_remain_time)));

        // Zoom of the timeline: 60 px per file with times, back to 40 px with days; both drawn.
        PlayProgress timeline = (PlayProgress) player.findViewById(R.id.play_progress);
        // The bitmap matches the timeline's size, so both the zoomed and the normal timeline are
        // drawn in full; the test only needs drawing not to throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888));
        click(R.id.move_tip);
        // The zoom button's label shows the action of its next press: recover_timeline while
        // zoomed, and amplification_timeline once restored.
        assertEquals(player.getString(R.string.recover_timeline), text(R.id.text_move_tip));
        timeline.draw(canvas);
        click(R.id.move_tip);
        assertEquals(player.getString(R.string.amplification_timeline), text(R.id.text_move_tip));
        timeline.draw(canvas);

        // From the 10:14 file, previous goes back to 10:10. Two nexts then pass 10:14 to reach
        // 10:15; only the last file is waited for.
        click(R.id.play_prev);
        waitForPlaying("20261215 10:10:00");
        click(R.id.play_next);
        click(R.id.play_next);
        waitForPlaying("20261215 10:15:00");
        // Next after the newest file is the live view again, and the camera records again.
        click(R.id.play_next);
        waitForLive("Front", R.string.front_rtp);
        waitFor("recording", () -> camera.isRecording());
        assertEquals(player.getString(R.string.main_back), text(R.id.dvr_name));
    }

    @Test
    public void savesAFrameOfThePlayingRecording() throws Exception {
        startLive();
        // No gallery click is made here; the cursor's selection alone starts the 10:14 file.
        dragTimelineLeft();
        // Three idle seconds while browsing play the file the cursor selected.
        waitForPlaying("20261215 10:14:00");
        click(R.id.play_play_pause);
        // The seek happens while paused, so the position stays at 30 s for the frame lookup below.
        seekTo(30000);
        File photos = appDir("DVRPhoto");

        // With no frame registered for the file's URL, the capture fails and no photo is written.
        click(R.id.rl_screenshot);
        waitForToast(R.string.screenshot_failed);
        assertEquals(0, photos.list().length);

        String url = null;
        // The URL must be the exact one the player opened, taken from the type-1 entry, because
        // the shadow retriever matches frames by data source.
        for (DownLoadModel m : DownloadService.getListByType(1)) {
            if (m.getFileName().equals("20261215_101400_F.mp4")) {
                url = m.getFileUrl();
            }
        }
        // The frame time is in microseconds, as MediaMetadataRetriever uses, so 30000 * 1000 is
        // the 30 s position of the seek.
        ShadowMediaMetadataRetriever.addFrame(url, new HashMap<String, String>(), 30000 * 1000L,
                Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        click(R.id.rl_screenshot);
        waitForToast(R.string.screenshot_success);
        File[] saved = photos.listFiles();
        assertEquals(1, saved.length);
        // The saved photo is named with eight digits, six digits and _F, a date and time stamp for
        // the front camera, and it is not empty.
        assertTrue(saved[0].getName(), saved[0].getName().matches("\\d{8}_\\d{6}_F\\.jpg"));
        assertTrue(saved[0].length() > 0);
        // The download button is enabled again once the capture has finished.
        assertTrue(player.findViewById(R.id.rl_download).isEnabled());
    }

    @Test
    public void fullScreenAndBack() throws Exception {
        startLive();
        click(R.id.play_fullscreen);
        // The click only requests landscape; Robolectric does not turn the screen, so rotate
        // performs the turn.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        rotate("+land");
        // exit_fullscreen exists only in the landscape layout, and there the status text moves to
        // statue_view. After the return to portrait it is gone and text_view holds the status
        // again.
        assertNotNull(player.findViewById(R.id.exit_fullscreen));
        assertEquals(player.getString(R.string.front_rtp), text(R.id.statue_view));

        click(R.id.exit_fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        rotate("+port");
        assertNull(player.findViewById(R.id.exit_fullscreen));
        assertEquals(player.getString(R.string.front_rtp), text(R.id.text_view));
        assertEquals("Front", camera.getLiveSource());
    }

    @Test
    public void downloadChoiceOpensThatCameraList() throws Exception {
        startLive();
        click(R.id.rl_download);
        // A "no" to download tip 15 opens no popup; a "yes" opens the popup whose video entry
        // finishes the player.
        answerTip(15, false);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        click(R.id.rl_download);
        answerTip(15, true);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.ll_download_video).performClick();
        waitFor("stream stop", () -> camera.getLiveSource() == null);
        assertTrue(player.isFinishing());
        Intent result = shadowOf(player).getResultIntent();
        // Result code 2, with the list mode in the "mode" extra, tells MainActivity which download
        // list to open.
        assertEquals(2, shadowOf(player).getResultCode());
        assertEquals("normal", result.getStringExtra("mode"));

        // The result is handed to MainActivity under the live request's intent, as the system
        // would route it.
        shadowOf(main).receiveResult(liveIntent, 2, result);
        DownloadFragment list = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DownloadFragment) {
                list = (DownloadFragment) f;
            }
        }
        assertTrue(list.isVisible());
        assertEquals("normal", list.getDownLoadType());
        assertEquals(main.getString(R.string.normal_video_list),
                ((TextView) main.findViewById(R.id.title_name)).getText().toString());
    }

    @Test
    public void firmwareTransferOfferOpensTheUpdateScreen() throws Exception {
        main = MainActivityTest.startConnected();
        // A firmware package downloaded earlier, newer than the camera's A11.
        firmware().getParentFile().mkdirs();
        Files.copy(new File("stubs/camera/update/dvr/qx700/Firmware/Firmware.12.zip").toPath(), firmware().toPath());
        openLive();
        Intent tip = answerTip(25, true);
        // The tip shows the package's version, A12, followed by a parenthesis.
        assertTrue(tip.getStringExtra("version"), tip.getStringExtra("version").startsWith("A12("));
        assertTrue((Boolean) get(MainActivity.class, "mUpdateFlag"));
        Intent next;
        // Started activities are skipped until FirmwareUpdate is found, so other screens started
        // before it do not affect the check.
        do {
            next = shadowOf(player).getNextStartedActivity();
        } while (!FirmwareUpdate.class.getName().equals(next.getComponent().getClassName()));
        assertEquals("firmware_transfer", next.getStringExtra("type"));
        assertTrue(player.isFinishing());
        assertEquals(1, shadowOf(player).getResultCode());
    }

    private static File firmware() throws Exception {
        return new File((String) get(FirmwareUpdater.class, "firmwareDir"), "Firmware.12.zip");
    }

    @Test
    public void sdCardStateGuardsTheCameraActions() throws Exception {
        startLive();
        // An SD error push opens tip 16, and answering yes brings up tip 17, the "checking" tip.
        camera.push("CMD_Control_Sdcard_Error");
        answerTip(16, true);
        nextTip(17);

        // The card folder is removed entirely, so every card check the player triggers meets no
        // card.
        for (File f : card.listFiles()) {
            f.delete();
        }
        card.delete();
        for (int id : new int[]{R.id.rl_screenshot, R.id.rl_lock, R.id.rl_download}) {
            // Resetting before each click makes waitForToast wait for this click's own no_card
            // toast, not the one left from the previous button.
            ShadowToast.reset();
            click(id);
            waitForToast(R.string.no_card);
        }
        ShadowActivity.IntentForResult next;
        // None of the remaining started tips may be 15, so the download click stopped at the card
        // check and never offered a choice.
        while ((next = shadowOf(player).getNextStartedActivityForResult()) != null) {
            assertTrue(next.intent.getIntExtra("tipType", 0) != 15);
        }
        assertFalse(card.exists());
    }

    @Test
    public void cameraFailuresAndABusyLockAreShown() throws Exception {
        startLive();
        // A BUSY lock status shows the lock icon and disables the lock button.
        camera.push("CMD_GET_Control_Lockvideo_Status_BUSY");
        waitFor("lock shown", () -> player.findViewById(R.id.lock_statue).getVisibility() == View.VISIBLE);
        assertFalse(player.findViewById(R.id.rl_lock).isEnabled());
        // While the camera locks, the timeline does not leave the live view.
        dragTimelineLeft();
        waitForToast(R.string.locking);
        assertEquals("Front", camera.getLiveSource());

        // A lock error enables the lock button again; a photograph error only shows its toast.
        camera.push("CMD_Control_Lockvideo_Error");
        waitForToast(R.string.lock_video_failed);
        assertTrue(player.findViewById(R.id.rl_lock).isEnabled());
        camera.push("CMD_Control_Photograph_Error");
        waitForToast(R.string.failed_camera_msg);
    }

    @Test
    public void playbackSkipsBadFilesAndReturnsLiveWithoutCard() throws Exception {
        startLive();
        // Gallery item 0 is the lock recording whose file is deleted here, so its playback fails
        // with video_error.
        new File(card, "20261215_101000_F_lock.mp4").delete();
        dragTimelineLeft();
        ((Gallery) player.findViewById(R.id.gallery_view)).performItemClick(null, 0, 0);
        waitForToast(R.string.video_error);
        // Three seconds later the next file plays.
        waitForPlaying("20261215 10:14:00");

        // An unmount push during playback brings back the front live view.
        camera.push("CMD_Control_Sdcard_Unmount");
        waitForLive("Front", R.string.front_rtp);

        // Stopping the camera closes its connections, and the player then finishes with result 1.
        camera.stop();
        waitFor("disconnect", () -> player.isFinishing());
        assertEquals(1, shadowOf(player).getResultCode());
    }

    @Test
    public void noRecordingsLeaveNothingToPlayBack() throws Exception {
        startLive();
        // Removes every front .mp4, lock copies included, so both video lists become empty once
        // they are fetched again.
        for (File f : card.listFiles((dir, name) -> name.contains("_F") && name.endsWith(".mp4"))) {
            f.delete();
        }
        // A card change makes the app fetch the lists again.
        camera.push("CMD_Control_Sdcard_Mount");
        waitFor("empty lists", () -> DownloadService.getListByType(1).isEmpty() && DownloadService.getListByType(3).isEmpty());
        dragTimelineLeft();
        // With nothing to play, both the drag and the zoom button give playback_warning, and the
        // stream stays live.
        waitForToast(R.string.playback_warning);
        assertEquals("Front", camera.getLiveSource());
        ShadowToast.reset();
        click(R.id.move_tip);
        waitForToast(R.string.playback_warning);
        assertEquals(0, ((Gallery) player.findViewById(R.id.gallery_view)).getAdapter().getCount());
    }

    @Test
    public void playbackFollowsACameraSwitchAndACameraLock() throws Exception {
        startLive();
        dragTimelineLeft();
        waitForPlaying("20261215 10:14:00");
        // A camera switch during playback moves to the rear file at 10:15 and changes the status
        // to rear_playbacking.
        click(R.id.rl_camera_change);
        waitForPlaying("20261215 10:15:00");
        assertEquals(player.getString(R.string.rear_playbacking), text(R.id.text_view));

        // A lock the camera starts itself (e.g. on a collision) brings back the live view.
        camera.push("CMD_Control_Lockvideo_Start");
        waitForLive("Rear", R.string.rear_rtp);
        assertEquals(View.VISIBLE, player.findViewById(R.id.lock_statue).getVisibility());
        assertEquals(player.getString(R.string.start_lock_video), toast());
    }

    @Test
    public void fullScreenDuringPlaybackKeepsTheFileAndPosition() throws Exception {
        startLive();
        dragTimelineLeft();
        waitForPlaying("20261215 10:14:00");
        seekTo(30000);
        rotate("+land");
        // The file is opened again for the new surface, from its start, and sought back a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Playback keeps running after the seek back, so any time from 00:30 to 00:39 counts as
        // the restored position.
        waitFor("position back", () -> text(R.id.video_remain_time).startsWith("00:3"));
        assertEquals("20261215 10:14:00", text(R.id.cur_file));
        assertEquals(player.getString(R.string.front_playbacking), text(R.id.statue_view));
        // The playback controls stay visible in full screen.
        assertEquals(View.VISIBLE, player.findViewById(R.id.play_control).getVisibility());
    }

    @Test
    public void aFrameThatCannotBeSavedEndsTheCapture() throws Exception {
        startLive();
        dragTimelineLeft();
        waitForPlaying("20261215 10:14:00");
        // DVRPhoto is a file, so no photo can be created in it.
        File photos = appDir("DVRPhoto");
        assertTrue(photos.delete() && photos.createNewFile());
        click(R.id.rl_screenshot);
        // Even though no photo can be written, the capture still ends, and the download button is
        // enabled again.
        waitFor("capture end", () -> player.findViewById(R.id.rl_download).isEnabled());
    }

    /** Copies of a front recording go on the card under these names, and the app lists the card again. */
    private void addRecordings(String... names) throws Exception {
        for (String name : names) {
            // Each new name gets a copy of the 10:14 front recording.
            Files.copy(new File(card, "20261215_101400_F.mp4").toPath(), new File(card, name).toPath());
        }
        // The mount push makes the app fetch the lists again.
        camera.push("CMD_Control_Sdcard_Mount");
        // The normal list must hold the starting card's two recordings plus one entry for each
        // copy.
        waitFor("listed", () -> DownloadService.getListByType(1).size() == 2 + names.length);
    }

    private PlayProgress drawnTimeline() {
        PlayProgress timeline = (PlayProgress) player.findViewById(R.id.play_progress);
        // Draws once onto a bitmap of the timeline's own size, so the touches that follow meet a
        // timeline that has been drawn.
        timeline.draw(new Canvas(Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888)));
        return timeline;
    }

    @Test
    public void zoomedTimelineDraggedPastItsNewestEndPlaysTheNewest() throws Exception {
        startLive();
        addRecordings("20261215_100000_F.mp4", "20261215_100100_F.mp4", "20261215_100200_F.mp4",
                "20261215_100300_F.mp4", "20261215_100400_F.mp4");
        PlayProgress timeline = drawnTimeline();
        click(R.id.move_tip);
        // Past the right end, then the finger rests there: the fifth move selects the file.
        touch(timeline, MotionEvent.ACTION_DOWN, 100);
        for (int i = 1; i <= 5; i++) {
            touch(timeline, MotionEvent.ACTION_MOVE, 110);
        }
        touch(timeline, MotionEvent.ACTION_UP, 110);
        // The added copies are older, 10:00 to 10:04, so the newest file is still the 10:15
        // recording.
        waitForPlaying("20261215 10:15:00");
    }
}
