/*
 * Exercises the album's photo grid and the full-screen photo viewer, ShowBigImage, on photos
 * copied into DVRPhoto. The helpers copy samples under new names to make extra days, and collect
 * grid cells by walking each day row of the list. They click a cell through its GridView and build
 * taps and swipes from MotionEvents sent to the activity. Helpers that read the screen idle the
 * main looper first, so posted layout and adapter work has run. The tests cover day grouping and
 * order, marking and deleting, swiping with end-of-list toasts, single versus double tap, and
 * closing on camera loss, backgrounding or a missing file.
 */
package com.dorlavia.dvr;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.dorlavia.dvr.LocalVideo.VideoGridViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumGridFragmentTest extends CameraTestBase {

    /**
     * Copying one sample under another name gives a photo with the same bytes but a different
     * timestamp in its name, and the grid labels and groups photos by that name.
     */
    static void copyAs(String sample, File dir, String name) throws Exception {
        dir.mkdirs();
        Files.copy(new File("stubs/camera/sdcard", sample).toPath(), new File(dir, name).toPath());
    }

    /** The cells of every day row of a list of day grids, in order. */
    static List<View> cells(Activity activity, int listId, int gridId) {
        // Idling runs posted main-thread work first, so the rows and cells read below reflect the
        // latest adapter state.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> cells = new ArrayList<View>();
        ViewGroup list = (ViewGroup) activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows attached as children of the list are walked, so the tests rely on every
            // day row fitting on screen.
            ViewGroup grid = (ViewGroup) list.getChildAt(i).findViewById(gridId);
            for (int j = 0; j < grid.getChildCount(); j++) {
                cells.add(grid.getChildAt(j));
            }
        }
        return cells;
    }

    static List<String> texts(List<View> views, int id) {
        List<String> texts = new ArrayList<String>();
        for (View v : views) {
            texts.add(((TextView) v.findViewById(id)).getText().toString());
        }
        return texts;
    }

    static void click(View cell) {
        // The cell's child index is passed as both position and id, which matches the adapter
        // position only while the grid shows its items from the first one.
        GridView grid = (GridView) cell.getParent();
        int position = grid.indexOfChild(cell);
        grid.performItemClick(cell, position, position);
    }

    static String latestToast() {
        // The toast's text is read from its view through R.id.message, so this works only for
        // toasts whose view holds that id.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    static MainActivity showPhotos() {
        // This follows the path a user takes to the photo grid: the album tab, then the photo
        // tile. It does not wait for any camera connection.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_album).performClick();
        activity.findViewById(R.id.ll_picture).performClick();
        return activity;
    }

    @Test
    public void photosByDayOpenOneAndDeleteSelected() throws Exception {
        File photos = appDir("DVRPhoto");
        copyAs("20261215_101200_F.jpg", photos, "20261215_101200_F.jpg");
        copyAs("20261215_101430_F.jpg", photos, "20261215_101430_F.jpg");
        // The third photo reuses the first sample's bytes under an earlier day, which gives two
        // day rows.
        copyAs("20261215_101200_F.jpg", photos, "20261214_090000_F.jpg");
        MainActivity activity = showPhotos();
        assertEquals("Photos", AlbumFragmentTest.text(activity, R.id.title_name));
        List<View> rows = new ArrayList<View>();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.lv_album_list);
        List<View> cells = cells(activity, R.id.lv_album_list, R.id.gvPhotoMember);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        // Day rows run newest first, and the cells within a day do too, as the next assertion
        // shows.
        assertEquals(Arrays.asList("Dec 15, 2026", "Dec 14, 2026"), texts(rows, R.id.tv_album_data));
        assertEquals(Arrays.asList("2026-12-15 10:14:30", "2026-12-15 10:12:00", "2026-12-14 09:00:00"),
                texts(cells, R.id.tv_album_name));

        // Outside edit mode, a tap on a cell opens ShowBigImage with that photo's file path in the
        // url extra.
        click(cells.get(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowBigImage.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(photos, "20261215_101200_F.jpg").getPath(), intent.getStringExtra("url"));

        Button delete = (Button) activity.findViewById(R.id.btn_delete);
        activity.findViewById(R.id.btn_edit).performClick();
        cells = cells(activity, R.id.lv_album_list, R.id.gvPhotoMember);
        // Edit mode starts with nothing marked, so delete stays disabled until a cell is tapped.
        assertFalse(delete.isEnabled());
        click(cells.get(1));
        assertTrue(delete.isEnabled());
        // In edit mode a tap only marks the cell; no activity is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        delete.performClick();
        // Delete removes the marked file from disk, and the grid is rebuilt without it.
        assertFalse(new File(photos, "20261215_101200_F.jpg").exists());
        assertEquals(Arrays.asList("2026-12-15 10:14:30", "2026-12-14 09:00:00"),
                texts(cells(activity, R.id.lv_album_list, R.id.gvPhotoMember), R.id.tv_album_name));

        activity.findViewById(R.id.btn_edit).performClick();
        // Select all marks the two remaining photos and turns its label to Deselect all. Delete
        // then empties the folder, the empty-state text appears, and edit is disabled because
        // nothing is left.
        activity.findViewById(R.id.btn_select_all).performClick();
        assertEquals("Deselect all", AlbumFragmentTest.text(activity, R.id.btn_select_all));
        delete.performClick();
        assertEquals(0, photos.list().length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_album_file).getVisibility());
        assertFalse(activity.findViewById(R.id.btn_edit).isEnabled());
    }

    /**
     * Sends a down, ten moves 20 ms apart and an up along y = 200, then idles one second so posted
     * page changes finish. For fromX 50 and toX 250 the moves step by 20 pixels: 70, 90, and on up
     * to 250.
     */
    static void swipe(Activity activity, int fromX, int toX) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / steps, 200, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * 20 + 10, MotionEvent.ACTION_UP, toX, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void bigImageSwipesThroughPhotosAndTellsOfTheEnds() throws Exception {
        File photos = appDir("DVRPhoto");
        copyAs("20261215_101200_F.jpg", photos, "20261215_101200_F.jpg");
        copyAs("20261215_101430_F.jpg", photos, "20261215_101430_F.jpg");
        Intent intent = new Intent().putExtra("url", new File(photos, "20261215_101430_F.jpg").getPath());
        ShowBigImage big = Robolectric.buildActivity(ShowBigImage.class, intent).setup().get();
        TextView title = (TextView) big.findViewById(R.id.showimage_name);
        // The title shows the file name without its .jpg extension.
        assertEquals("20261215_101430_F", title.getText().toString());

        // The viewer starts on the newer photo, which is first in the newest-first order. A
        // rightward swipe finds nothing before it and shows the first-picture toast.
        swipe(big, 50, 250);
        assertEquals("This is the first picture.", latestToast());
        // A leftward swipe moves to the older photo; a second leftward swipe reaches the end and
        // brings the last-picture toast.
        swipe(big, 250, 50);
        assertEquals("20261215_101200_F", title.getText().toString());
        swipe(big, 250, 50);
        assertEquals("This is the last picture.", latestToast());
        swipe(big, 50, 250);
        assertEquals("20261215_101430_F", title.getText().toString());
    }

    @Test
    public void selectionStateFollowsEachPhotoAndTheListRefreshesWhenShownAgain() throws Exception {
        File photos = appDir("DVRPhoto");
        copyAs("20261215_101200_F.jpg", photos, "20261215_101200_F.jpg");
        copyAs("20261215_101430_F.jpg", photos, "20261215_101430_F.jpg");
        copyAs("20261215_101200_F.jpg", photos, "20261214_090000_F.jpg");
        MainActivity activity = showPhotos();
        View delete = activity.findViewById(R.id.btn_delete);
        activity.findViewById(R.id.btn_edit).performClick();
        assertEquals("Cancel", AlbumFragmentTest.text(activity, R.id.btn_edit));
        List<View> cells = cells(activity, R.id.lv_album_list, R.id.gvPhotoMember);
        // Select all keeps its label until the last cell is marked, then reads Deselect all;
        // unmarking any one cell turns it back.
        for (View cell : cells) {
            assertEquals("Select all", AlbumFragmentTest.text(activity, R.id.btn_select_all));
            click(cell);
        }
        assertEquals("Deselect all", AlbumFragmentTest.text(activity, R.id.btn_select_all));
        click(cells.get(0));
        assertEquals("Select all", AlbumFragmentTest.text(activity, R.id.btn_select_all));
        assertTrue(delete.isEnabled());
        // Unmarking the other two cells leaves nothing marked, so delete is disabled again.
        click(cells.get(1));
        click(cells.get(2));
        assertFalse(delete.isEnabled());

        // Cancel clears the marks: a tap opens the photo again and nothing is deleted.
        click(cells.get(1));
        activity.findViewById(R.id.btn_edit).performClick();
        // Leaving edit mode hides the delete button entirely, not just disables it.
        assertEquals(View.GONE, delete.getVisibility());
        click(cells(activity, R.id.lv_album_list, R.id.gvPhotoMember).get(1));
        assertEquals(ShowBigImage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Edit mode is entered again with no marks, so pressing delete removes no file and all
        // three remain.
        activity.findViewById(R.id.btn_edit).performClick();
        delete.performClick();
        assertEquals(3, photos.list().length);

        activity.findViewById(R.id.btn_back).performClick();
        // Back returns to the hub, where the photo tile now totals the three photos.
        assertEquals("Total: 3 photos|2.22KB", AlbumFragmentTest.text(activity, R.id.tv_picture_info));
        // A photo added while the grid is closed shows up when the grid is opened again, at the
        // top as the newest day.
        copyAs("20261215_101430_F.jpg", photos, "20261216_070000_F.jpg");
        activity.findViewById(R.id.ll_picture).performClick();
        assertEquals(Arrays.asList("2026-12-16 07:00:00", "2026-12-15 10:14:30", "2026-12-15 10:12:00", "2026-12-14 09:00:00"),
                texts(cells(activity, R.id.lv_album_list, R.id.gvPhotoMember), R.id.tv_album_name));
    }

    /**
     * Sends a down and an up 50 ms apart at one point without idling, so the caller decides how
     * much time passes before any pending tap handling runs.
     */
    static void tap(Activity activity, int x, int y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void bigImageTapTogglesTheTopBarButADoubleTapDoesNot() throws Exception {
        File photos = appDir("DVRPhoto");
        copyAs("20261215_101200_F.jpg", photos, "20261215_101200_F.jpg");
        Intent intent = new Intent().putExtra("url", new File(photos, "20261215_101200_F.jpg").getPath());
        ShowBigImage big = Robolectric.buildActivity(ShowBigImage.class, intent).setup().get();
        View bar = big.findViewById(R.id.top_tab);
        // Right after a tap the bar is still visible, because the toggle waits; 300 ms of idle
        // lets it run and hide the bar.
        tap(big, 160, 300);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(View.GONE, bar.getVisibility());
        tap(big, 160, 300);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Two taps 100 ms apart count as a double tap, and the bar keeps its state even after 600
        // ms.
        tap(big, 160, 300);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        tap(big, 160, 300);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void albumScreensCloseWhenTheCameraIsLostOrTheAppGoesToTheBackground() throws Exception {
        File photos = appDir("DVRPhoto");
        copyAs("20261215_101200_F.jpg", photos, "20261215_101200_F.jpg");
        // The app starts connected, so stopping the camera server later counts as losing the
        // camera.
        MainActivityTest.startConnected();
        Intent intent = new Intent().putExtra("url", new File(photos, "20261215_101200_F.jpg").getPath());
        ShowBigImage big = Robolectric.buildActivity(ShowBigImage.class, intent).setup().get();
        File video = new File(appDir("DVRVideo"), "20261215_101400_F.mp4");
        copyAs("20261215_101400_F.mp4", video.getParentFile(), video.getName());
        // GlobalState.videoUrl and the player's list extra both point at the same local video.
        GlobalState.videoUrl = "file://" + video.getPath();
        ArrayList<VideoGridViewModel> list = new ArrayList<VideoGridViewModel>();
        list.add(new VideoGridViewModel(video.getPath(), video.getName()));
        VlcVideoPlay player = Robolectric.buildActivity(VlcVideoPlay.class,
                new Intent().putExtra("localposition", 0).putExtra("localvideourl", list)).setup().get();
        // Stopping the camera server ends the connection, and both screens are expected to finish.
        // That happens on the app's own threads, hence the polling.
        camera.stop();
        waitFor("screens closed", () -> big.isFinishing() && player.isFinishing());

        ShowBigImage again = Robolectric.buildActivity(ShowBigImage.class, intent).setup().get();
        // A fresh viewer that receives the app_enter_background broadcast finishes once the main
        // looper delivers it.
        again.sendBroadcast(new Intent("app_enter_background"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void bigImageClosesWhenItsPhotoIsGone() throws Exception {
        File photos = appDir("DVRPhoto");
        copyAs("20261215_101200_F.jpg", photos, "20261215_101200_F.jpg");
        // The url names a photo that was never copied, so the viewer finishes during its own
        // setup.
        Intent intent = new Intent().putExtra("url", new File(photos, "20261215_101430_F.jpg").getPath());
        assertTrue(Robolectric.buildActivity(ShowBigImage.class, intent).setup().get().isFinishing());
    }
}
