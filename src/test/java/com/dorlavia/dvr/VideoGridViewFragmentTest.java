/*
 * Exercises the local video lists and the VlcVideoPlay player against files copied into the app's
 * DVRVideo folder. putVideos sets up files whose names carry a day, a time, a camera letter and an
 * optional lock suffix. showVideos opens the album tab and a hub tile, and names reads the time
 * labels of the grid cells in display order. The player tests pass a list of VideoGridViewModel
 * and a position in the intent while GlobalState.videoUrl names the current file, then drive next,
 * previous, pause and the seek bar and watch titles, times and toasts. answerTip plays the round
 * trip through OperateTipActivity when the player cannot open a file.
 */
package com.dorlavia.dvr;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlavia.dvr.LocalVideo.VideoGridViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dorlavia.dvr.AlbumGridFragmentTest.cells;
import static com.dorlavia.dvr.AlbumGridFragmentTest.click;
import static com.dorlavia.dvr.AlbumGridFragmentTest.copyAs;
import static com.dorlavia.dvr.AlbumGridFragmentTest.latestToast;
import static com.dorlavia.dvr.AlbumGridFragmentTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoGridViewFragmentTest extends CameraTestBase {

    /**
     * Leaves three front normal videos (10:14 and 10:15 on one day, 08:00 on the day before), one
     * rear normal video at 10:15 and one front locked video at 10:10; the earlier day's file is a
     * renamed copy of the 10:14 one.
     */
    static File putVideos() throws Exception {
        File videos = appDir("DVRVideo");
        for (String name : new String[]{"20261215_101400_F.mp4", "20261215_101500_F.mp4", "20261215_101500_R.mp4",
                "20261215_101000_F_lock.mp4"}) {
            copyAs(name, videos, name);
        }
        copyAs("20261215_101400_F.mp4", videos, "20261214_080000_F.mp4");
        return videos;
    }

    /**
     * Grid cells of all day groups in the video list, in display order.
     */
    static List<View> videoCells(MainActivity activity) {
        return cells(activity, R.id.lv_video_list, R.id.gvVideoMember);
    }

    static List<String> names(MainActivity activity) {
        return texts(videoCells(activity), R.id.tv_video_name);
    }

    /**
     * Builds a fresh MainActivity, switches to the album tab and taps the given hub tile, e.g.
     * R.id.ll_front_video for normal videos.
     */
    static MainActivity showVideos(int tile) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_album).performClick();
        activity.findViewById(tile).performClick();
        return activity;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void localVideosByDayAndCameraThenPlayOneWithPreviousNextPauseSeek() throws Exception {
        File videos = putVideos();
        MainActivity activity = showVideos(R.id.ll_front_video);
        assertEquals("Normal videos", text(activity, R.id.title_name));
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.lv_video_list);
        // Front camera normal videos come newest first across days, and the list's rows are day
        // groups, each headed by its date label.
        assertEquals(Arrays.asList("2026-12-15 10:15:00", "2026-12-15 10:14:00", "2026-12-14 08:00:00"), names(activity));
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        assertEquals(Arrays.asList("Dec 15, 2026", "Dec 14, 2026"), texts(rows, R.id.tv_data));
        // The rear tab narrows the same list to the one _R file; tapping front brings the three
        // back.
        activity.findViewById(R.id.ll_behind).performClick();
        assertEquals(Arrays.asList("2026-12-15 10:15:00"), names(activity));
        activity.findViewById(R.id.ll_front).performClick();

        // Index 1 is the 10:14 video; the player gets its path in GlobalState.videoUrl, position 1
        // and the whole front list of three.
        click(videoCells(activity).get(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VlcVideoPlay.class.getName(), intent.getComponent().getClassName());
        assertEquals("file://" + new File(videos, "20261215_101400_F.mp4").getPath(), GlobalState.videoUrl);
        assertEquals(1, intent.getIntExtra("localposition", -1));
        assertEquals(3, ((List<VideoGridViewModel>) intent.getSerializableExtra("localvideourl")).size());

        VlcVideoPlay player = Robolectric.buildActivity(VlcVideoPlay.class, intent).setup().get();
        assertEquals("20261215_101400_F.mp4", text(player, R.id.tvtitle));
        // The total time shows 01:00 only once the file has opened, which takes a wait.
        waitFor("playing", () -> "01:00".equals(text(player, R.id.videoTotalTime)));
        // Next moves from position 1 to 2, the older day's file; at the end another next only
        // toasts. Two presses of previous go back to position 0, and one more toasts again.
        player.findViewById(R.id.videoNextBtn).performClick();
        assertEquals("20261214_080000_F.mp4", text(player, R.id.tvtitle));
        player.findViewById(R.id.videoNextBtn).performClick();
        assertEquals("This is the last video.", latestToast());
        player.findViewById(R.id.videoLastBtn).performClick();
        player.findViewById(R.id.videoLastBtn).performClick();
        assertEquals("20261215_101500_F.mp4", text(player, R.id.tvtitle));
        player.findViewById(R.id.videoLastBtn).performClick();
        assertEquals("This is the first video.", latestToast());

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.videoSeekBar);
        // The user drag is played as start tracking, set progress, stop tracking; after the stop,
        // progress runs past 30000 ms and the current time reads 00:3x.
        waitFor("progress", () -> seekBar.getProgress() > 0);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(30000);
        listener.onStopTrackingTouch(seekBar);
        waitFor("seek", () -> seekBar.getProgress() > 30000);
        assertTrue(text(player, R.id.videoCurTime).startsWith("00:3"));

        // While paused the bar must not move over two idle seconds of the main looper; a second
        // press resumes and progress grows again.
        player.findViewById(R.id.videoPauseBtn).performClick();
        int paused = seekBar.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(paused, seekBar.getProgress());
        player.findViewById(R.id.videoPauseBtn).performClick();
        waitFor("resumed", () -> seekBar.getProgress() > paused);
    }

    @Test
    public void editSelectAllAndDeleteLocalVideos() throws Exception {
        File videos = putVideos();
        MainActivity activity = showVideos(R.id.ll_front_video);
        View delete = activity.findViewById(R.id.btn_delete);
        // In edit mode a tap selects rather than plays; with one cell picked, delete is enabled
        // and removes the newest front file from disk.
        activity.findViewById(R.id.btn_edit).performClick();
        click(videoCells(activity).get(0));
        assertTrue(delete.isEnabled());
        delete.performClick();
        assertFalse(new File(videos, "20261215_101500_F.mp4").exists());
        assertEquals(Arrays.asList("2026-12-15 10:14:00", "2026-12-14 08:00:00"), names(activity));

        activity.findViewById(R.id.btn_edit).performClick();
        // Select all and delete empty the front normal list: the empty text shows and edit is
        // disabled, while the rear and locked files stay on disk, so deletion covers only the
        // shown list.
        activity.findViewById(R.id.btn_select_all).performClick();
        delete.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_video_file).getVisibility());
        assertFalse(activity.findViewById(R.id.btn_edit).isEnabled());
        assertEquals(Arrays.asList("20261215_101000_F_lock.mp4", "20261215_101500_R.mp4"), Arrays.asList(sorted(videos)));

        // Back to the hub and into locked videos: the one locked file is listed and the empty text
        // is hidden again.
        activity.findViewById(R.id.btn_back).performClick();
        activity.findViewById(R.id.ll_lock_video).performClick();
        assertEquals("Locked videos", text(activity, R.id.title_name));
        assertEquals(Arrays.asList("2026-12-15 10:10:00"), names(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_video_file).getVisibility());
    }

    /**
     * File.list order is not fixed, so names are sorted before comparing; the directory must
     * exist, or list returns null and the sort throws.
     */
    static String[] sorted(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    /** Answers the player's "can't play" tip the way a user does, through OperateTipActivity. */
    static void answerTip(VlcVideoPlay player, int button) {
        // The player starts the tip for result; its tipType must be 18, and the dialog's result
        // code and intent are fed back through receiveResult as the system would deliver them.
        ShadowActivity.IntentForResult tip = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(OperateTipActivity.class.getName(), tip.intent.getComponent().getClassName());
        assertEquals(18, tip.intent.getIntExtra("tipType", 0));
        OperateTipActivity dialog = Robolectric.buildActivity(OperateTipActivity.class, tip.intent).setup().get();
        dialog.findViewById(button).performClick();
        shadowOf(player).receiveResult(tip.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    @Test
    public void vlcPlayerMovesOnAtTheEndAndAsksWhereToGoOnAnError() throws Exception {
        // Only the second list entry exists on disk.
        File videos = appDir("DVRVideo");
        copyAs("20261215_101400_F.mp4", videos, "20261215_101400_F.mp4");
        ArrayList<VideoGridViewModel> list = new ArrayList<VideoGridViewModel>();
        for (String name : new String[]{"20261215_101500_F.mp4", "20261215_101400_F.mp4"}) {
            list.add(new VideoGridViewModel(new File(videos, name).getPath(), name));
        }
        // The first file is gone (deleted after the list was made): the player can't open it.
        GlobalState.videoUrl = "file://" + list.get(0).getPath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VlcVideoPlay.class)
                .putExtra("localposition", 0).putExtra("localvideourl", list);
        VlcVideoPlay player = Robolectric.buildActivity(VlcVideoPlay.class, intent).setup().get();
        waitFor("error tip", () -> shadowOf(player).peekNextStartedActivityForResult() != null);
        // Answering no on the error tip for position 0 moves on to the next entry, which then
        // plays.
        answerTip(player, R.id.no);
        assertEquals("20261215_101400_F.mp4", text(player, R.id.tvtitle));
        waitFor("playing", () -> "01:00".equals(text(player, R.id.videoTotalTime)));

        // At the end of the last video the player stops with the bar at the end; play starts over.
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.videoSeekBar);
        // Idling 61 s on the main looper runs past the 60 s file; the pause button then starts it
        // again near 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("This is the last video.", latestToast());
        assertEquals(60000, seekBar.getProgress());
        player.findViewById(R.id.videoPauseBtn).performClick();
        waitFor("restart", () -> seekBar.getProgress() > 0 && seekBar.getProgress() < 5000);

        // Going back to the missing first entry raises the tip again; answering yes there ends
        // with the first-video toast, since nothing comes before it.
        player.findViewById(R.id.videoLastBtn).performClick();
        assertEquals("20261215_101500_F.mp4", text(player, R.id.tvtitle));
        waitFor("error tip", () -> shadowOf(player).peekNextStartedActivityForResult() != null);
        answerTip(player, R.id.yes);
        assertEquals("This is the first video.", latestToast());
    }

    @Test
    public void namesDecideCameraAndTypeInTheListsAndTheHub() throws Exception {
        File videos = putVideos();
        // Adds a rear locked video at 10:11, a front normal video with an upper-case .MP4
        // extension at 10:16, and a picture whose name has no underscores.
        copyAs("20261215_101000_F_lock.mp4", videos, "20261215_101100_R_lock.mp4");
        copyAs("20261215_101400_F.mp4", videos, "20261215_101600_F.MP4");
        copyAs("20261215_101200_F.jpg", videos, "20261216083000.png");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_album).performClick();
        // The hub counts both cameras: five normal videos and two locked ones, so the picture is
        // left out; the two locked files are copies of one source, so 552.0B means 276 bytes each.
        assertEquals("Total: 5 videos|1.35KB", text(activity, R.id.tv_front_info));
        assertEquals("Total: 2 videos|552.0B", text(activity, R.id.tv_lock_info));

        activity.findViewById(R.id.ll_front_video).performClick();
        // The .MP4 file is listed first at 10:16, so the extension check ignores case.
        assertEquals(Arrays.asList("2026-12-15 10:16:00", "2026-12-15 10:15:00", "2026-12-15 10:14:00", "2026-12-14 08:00:00"),
                names(activity));
        activity.findViewById(R.id.ll_behind).performClick();
        assertEquals(Arrays.asList("2026-12-15 10:15:00"), names(activity));
        activity.findViewById(R.id.btn_back).performClick();
        activity.findViewById(R.id.ll_lock_video).performClick();
        assertEquals(Arrays.asList("2026-12-15 10:10:00"), names(activity));
        activity.findViewById(R.id.ll_behind).performClick();
        assertEquals(Arrays.asList("2026-12-15 10:11:00"), names(activity));
    }

    @Test
    public void videosAreListedForATypeGivenAsAnEqualString() throws Exception {
        putVideos();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_album).performClick();
        // new String gives an instance equal to "lock" but not the same object, so the type must
        // be compared by content.
        activity.clickTabLocalVideoLayout(new String("lock"));
        assertEquals(Arrays.asList("2026-12-15 10:10:00"), names(activity));
    }
}
