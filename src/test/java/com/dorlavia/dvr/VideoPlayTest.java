/*
 * Tests the VideoPlay screen for camera videos served over the camera's HTTP port and for local
 * files in DVRVideo. start builds the activity from an intent, video and title read its VideoView
 * shadow and title, and prepared acts for the platform by handing the VideoView's prepared
 * listener a Robolectric MediaPlayer opened on a registered file. Delete goes through the
 * confirmation dialog in confirmDelete. Screenshots rely on frames registered with
 * ShadowMediaMetadataRetriever, which the @After method resets so frames from one test do not
 * reach another.
 */
package com.dorlavia.dvr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorlavia.dvr.DownLoadServer.DownloadService;
import com.dorlavia.dvr.LocalVideo.VideoGridViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static com.dorlavia.dvr.AlbumGridFragmentTest.copyAs;
import static com.dorlavia.dvr.AlbumGridFragmentTest.latestToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest extends CameraTestBase {

    @After
    public void clearUrl() {
        ShadowMediaMetadataRetriever.reset();
    }

    static VideoPlay start(Intent intent) {
        // Sets the target class on the given intent, so callers can pass either a bare intent with
        // extras or the one MainActivity started.
        intent.setClass(RuntimeEnvironment.getApplication(), VideoPlay.class);
        return Robolectric.buildActivity(VideoPlay.class, intent).setup().get();
    }

    static String title(VideoPlay play) {
        return ((TextView) play.findViewById(R.id.tvtitle)).getText().toString();
    }

    static ShadowVideoView video(VideoPlay play) {
        return shadowOf((VideoView) play.findViewById(R.id.videoView));
    }

    /** The VideoView's player has opened the file: a 60 s video. */
    static ShadowVideoView prepared(VideoPlay play, String path) throws Exception {
        ShadowVideoView video = video(play);
        // The shadow VideoView reports this duration to the screen; ShadowMediaPlayer needs media
        // info for the data source before prepare succeeds, so both get 60000 ms.
        video.setDuration(60000);
        MediaPlayer player = new MediaPlayer();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        player.setDataSource(path);
        player.prepare();
        // Calls the listener the screen registered, as VideoView would once the file opens.
        video.getOnPreparedListener().onPrepared(player);
        return video;
    }

    static void confirmDelete(VideoPlay play) {
        play.findViewById(R.id.videoDelImg).performClick();
        // The delete icon must open an alert asking "Delete this file?"; the positive button
        // confirms, and idling the main looper runs the work it posts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this file?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsCameraVideosStepsThroughThemAndDeletesOnTheCamera() throws Exception {
        MainActivity main = DownloadFragmentTest.connect();
        DownloadFragment list = DownloadFragmentTest.openList(main, "normal");
        // Entries play by URL under /sdcard/ on the camera's HTTP server, and the title shows the
        // full URL.
        String base = "http://127.0.0.1:" + camera.getHttpPort() + "/sdcard/";
        String first = base + "20261215_101500_F.mp4", second = base + "20261215_101400_F.mp4";
        // a tap on a camera video outside edit mode plays it
        DownloadFragmentTest.cell(list, "2026-12-15 10:15:00").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        VideoPlay play = start(intent);
        assertEquals(first, title(play));
        assertEquals(first, video(play).getVideoURIString());
        assertEquals(ShadowVideoView.START, video(play).getCurrentVideoState());

        // Next and previous switch both the title and the VideoView's URI; past either end only a
        // toast appears.
        play.findViewById(R.id.videoNextImg).performClick();
        assertEquals(second, title(play));
        assertEquals(second, video(play).getVideoURIString());
        play.findViewById(R.id.videoNextImg).performClick();
        assertEquals("This is the last video.", latestToast());
        play.findViewById(R.id.videoLastImg).performClick();
        assertEquals(first, title(play));
        play.findViewById(R.id.videoLastImg).performClick();
        assertEquals("This is the first video.", latestToast());

        assertTrue(new File(card, "20261215_101500_F.mp4").isFile());
        // Deleting a camera video removes it from the card folder and from DownloadService's list
        // of type 1, stops playback and leaves the open list with the day header and the other
        // video.
        confirmDelete(play);
        waitFor("camera delete", () -> DownloadService.getListByType(1).size() == 1);
        assertFalse(new File(card, "20261215_101500_F.mp4").exists());
        assertEquals(ShadowVideoView.STOP, video(play).getCurrentVideoState());
        assertEquals(Arrays.asList("# Dec 15, 2026", "2026-12-15 10:14:00"), DownloadFragmentTest.cells(list));
    }

    @Test
    public void playsLocalVideosSeeksSavesAScreenshotAndDeletes() throws Exception {
        File videos = appDir("DVRVideo");
        copyAs("20261215_101500_F.mp4", videos, "20261215_101500_F.mp4");
        copyAs("20261215_101400_F.mp4", videos, "20261215_101400_F.mp4");
        ArrayList<VideoGridViewModel> list = new ArrayList<VideoGridViewModel>();
        for (String name : new String[]{"20261215_101500_F.mp4", "20261215_101400_F.mp4"}) {
            list.add(new VideoGridViewModel(new File(videos, name).getPath(), name));
        }
        String first = "file://" + list.get(0).getPath();
        GlobalState.videoUrl = first;
        // The player gets its own copy of the list, as a delivered intent carries it.
        VideoPlay play = start(new Intent().putExtra("localposition", 0).putExtra("localvideourl", new ArrayList<VideoGridViewModel>(list)));
        assertEquals(first, title(play));

        // After prepared the total time reads 01:00, from the 60000 ms duration.
        ShadowVideoView video = prepared(play, list.get(0).getPath());
        assertEquals("01:00", ((TextView) play.findViewById(R.id.videoTotalTime)).getText().toString());

        // The pause button toggles the VideoView between PAUSE and START.
        play.findViewById(R.id.videoPauseBtn).performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        play.findViewById(R.id.videoPauseBtn).performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        SeekBar seekBar = (SeekBar) play.findViewById(R.id.videoSeekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(30000);
        listener.onStopTrackingTouch(seekBar);
        // Seeking to 30000 ms moves the VideoView there and shows 00:30 as minutes and seconds.
        assertEquals(30000, ((VideoView) play.findViewById(R.id.videoView)).getCurrentPosition());
        assertEquals("00:30", ((TextView) play.findViewById(R.id.videoCurTime)).getText().toString());

        // The frame at the current position of the playing file is saved as a PNG in DVRVideo.
        ShadowMediaMetadataRetriever.addFrame(play, Uri.parse(list.get(0).getPath()), 30000L * 1000,
                Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        play.findViewById(R.id.videoShootBtn).performClick();
        assertEquals("Screenshot saved.", latestToast());
        // Exactly one PNG must appear, and it must not be empty.
        File[] shots = videos.listFiles((dir, n) -> n.endsWith(".png"));
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);

        confirmDelete(play);
        assertFalse(new File(list.get(0).getPath()).exists());
        assertEquals("file://" + list.get(1).getPath(), title(play));
        assertEquals("file://" + list.get(1).getPath(), video.getVideoURIString());
    }

    @Test
    public void cameraScreenshotGrabsTheFrameOffTheUiThread() throws Exception {
        String url = "http://127.0.0.1:" + camera.getHttpPort() + "/sdcard/20261215_101400_F.mp4";
        GlobalState.videoUrl = url;
        File videos = appDir("DVRVideo");
        videos.mkdirs();
        VideoPlay play = start(new Intent());
        // The frame is registered for the URL with empty headers at time 0, matching an HTTP
        // source with nothing played yet.
        ShadowMediaMetadataRetriever.addFrame(url, new HashMap<String, String>(), 0L,
                Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        play.findViewById(R.id.videoShootBtn).performClick();
        // The first toast appears at once while the file is written later, so the test polls for
        // the PNG before checking the final toast.
        assertEquals("Capturing the screen…", latestToast());
        waitFor("screenshot", () -> videos.isDirectory() && videos.listFiles((dir, n) -> n.endsWith(".png")).length == 1);
        assertEquals("Screenshot saved.", latestToast());
    }

    /**
     * Sends one event at x with fixed y 100 and down time 0.
     */
    static void touch(View view, int action, int x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0));
    }

    @Test
    public void swipeOnThePictureSeeksASecondPerMoveWithinTheVideo() throws Exception {
        File video = new File(appDir("DVRVideo"), "20261215_101400_F.mp4");
        copyAs("20261215_101400_F.mp4", video.getParentFile(), video.getName());
        GlobalState.videoUrl = "file://" + video.getPath();
        VideoPlay play = start(new Intent());
        prepared(play, video.getPath());
        VideoView videoView = (VideoView) play.findViewById(R.id.videoView);
        View box = play.findViewById(R.id.viewBox);
        TextView touchTime = (TextView) play.findViewById(R.id.touch_time);

        // Three moves of 50 px to the right each add one second, so the label shows 00:03 of 01:00
        // and lifting the finger seeks to 3000 ms.
        touch(box, MotionEvent.ACTION_DOWN, 100);
        for (int x = 150; x <= 250; x += 50) {
            touch(box, MotionEvent.ACTION_MOVE, x);
        }
        assertEquals("00:03/01:00", touchTime.getText().toString());
        touch(box, MotionEvent.ACTION_UP, 250);
        assertEquals(3000, videoView.getCurrentPosition());

        // Five moves to the left would take 3 s back by 5 s; the position stops at 0.
        touch(box, MotionEvent.ACTION_DOWN, 250);
        for (int x = 200; x >= 0; x -= 50) {
            touch(box, MotionEvent.ACTION_MOVE, x);
        }
        touch(box, MotionEvent.ACTION_UP, 0);
        assertEquals(0, videoView.getCurrentPosition());

        // A tap with no move shows or hides the controls; paused, a swipe does not seek.
        View bar = play.findViewById(R.id.rltitle);
        touch(box, MotionEvent.ACTION_DOWN, 100);
        touch(box, MotionEvent.ACTION_UP, 100);
        shadowOf(Looper.getMainLooper()).idle();
        // The title bar starts visible, so one tap hides it once the main looper runs.
        assertEquals(View.GONE, bar.getVisibility());
        // After pause, one move would otherwise add a second; the position stays 0.
        play.findViewById(R.id.videoPauseBtn).performClick();
        touch(box, MotionEvent.ACTION_DOWN, 100);
        touch(box, MotionEvent.ACTION_MOVE, 200);
        touch(box, MotionEvent.ACTION_UP, 200);
        assertEquals(0, videoView.getCurrentPosition());
    }

    @Test
    public void deletingTheOnlyLocalVideoClosesThePlayer() throws Exception {
        File video = new File(appDir("DVRVideo"), "20261215_101400_F.mp4");
        copyAs("20261215_101400_F.mp4", video.getParentFile(), video.getName());
        ArrayList<VideoGridViewModel> list = new ArrayList<VideoGridViewModel>();
        list.add(new VideoGridViewModel(video.getPath(), video.getName()));
        GlobalState.videoUrl = "file://" + video.getPath();
        VideoPlay play = start(new Intent().putExtra("localposition", 0).putExtra("localvideourl", list));
        confirmDelete(play);
        // With no other entry left, deleting the only video finishes the player.
        assertTrue(play.isFinishing());
    }
}
