/*
 * Drives the downloads queue screen, opened from the album tab's downloads tile, against the
 * connected camera. The tests cover progress rows, pause and resume per row and for all, edit-mode
 * selection and delete, and partial files left by an earlier run. Downloads are slowed with an
 * HTTP chunk delay so they can be caught mid-transfer. Partial state lives in
 * DownloadService.tmpPath as a part file of downloaded bytes plus a name.xml progress file holding
 * the saved byte count; partial writes these and saved reads them. Finished files are checked in
 * the app's DVRVideo folder.
 */
package com.dorlavia.dvr;

import android.view.View;
import android.widget.ListView;

import com.dorlavia.dvr.DownLoadServer.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.Random;

import static com.dorlavia.dvr.DownloadFragmentTest.cell;
import static com.dorlavia.dvr.DownloadFragmentTest.click;
import static com.dorlavia.dvr.DownloadFragmentTest.connect;
import static com.dorlavia.dvr.DownloadFragmentTest.forward;
import static com.dorlavia.dvr.DownloadFragmentTest.fragment;
import static com.dorlavia.dvr.DownloadFragmentTest.openList;
import static com.dorlavia.dvr.DownloadFragmentTest.sent;
import static com.dorlavia.dvr.DownloadFragmentTest.settle;
import static com.dorlavia.dvr.DownloadFragmentTest.shown;
import static com.dorlavia.dvr.DownloadFragmentTest.text;
import static com.dorlavia.dvr.DownloadFragmentTest.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadingShowFragmentTest extends CameraTestBase {
    /**
     * Card file whose timestamp matches the album cell "2026-12-15 10:14:00" that the tests
     * long-click.
     */
    static final String VIDEO = "20261215_101400_F.mp4";

    /** A 240 KB recording on the card, served slowly, so a download stays in progress for a while. */
    byte[] bigVideo() throws Exception {
        byte[] data = new byte[240 * 1024];
        // A fixed seed gives the same content every run, and random bytes make any misplaced chunk
        // show up in the final byte comparison.
        new Random(2).nextBytes(data);
        Files.write(new File(card, VIDEO).toPath(), data);
        camera.setHttpChunkDelay(100);
        return data;
    }

    /** Opens the queue from the album hub's downloads tile. */
    static LoadingShowFragment openQueue(MainActivity a) {
        click(a, R.id.tab_album);
        fragment(a, AlbumFragment.class).getView().findViewById(R.id.loading_show).performClick();
        settle();
        return fragment(a, LoadingShowFragment.class);
    }

    static View row(LoadingShowFragment l, int i) {
        // Settles first so the list has laid out its rows; getChildAt counts visible children, so
        // i is a position on screen.
        settle();
        return ((ListView) l.getView().findViewById(R.id.lv_loading_list)).getChildAt(i);
    }

    static void tap(View v) {
        v.performClick();
        settle();
        forward();
    }

    /** The byte count a paused download saved in its progress file ("0:bytes&"), 0 if none yet. */
    static long saved(String name) throws Exception {
        // Worked: "0:122880&" gives substring(2, 8) = "122880", i.e. 122880 bytes saved.
        String s;
        try {
            s = new String(Files.readAllBytes(new File(DownloadService.tmpPath, name + ".xml").toPath()));
        } catch (NoSuchFileException e) {
            // A missing progress file reads as empty and so yields 0.
            s = "";
        }
        // the app creates the file, then writes it whole: caught in between, nothing is saved yet
        return s.endsWith("&") ? Long.parseLong(s.substring(2, s.length() - 1)) : 0;
    }

    /** Partial files of an earlier run: the first half of each card file, with its progress file. */
    void partial(String... names) throws Exception {
        File tmp = new File(DownloadService.tmpPath);
        tmp.mkdirs();
        for (String name : names) {
            byte[] data = Files.readAllBytes(new File(card, name).toPath());
            // Worked: a 762-byte photo gets a 381-byte part file and "0:381&", which the row shows
            // as Downloaded 50%.
            Files.write(new File(tmp, name).toPath(), Arrays.copyOf(data, data.length / 2));
            Files.write(new File(tmp, name + ".xml").toPath(), ("0:" + data.length / 2 + "&").getBytes());
        }
    }

    /** Job 12: a running download shows its progress; pause all, resume one, pause one, start all. */
    @Test
    public void pausesAndResumesARunningDownload() throws Exception {
        byte[] data = bigVideo();
        MainActivity a = connect();
        DownloadFragment f = openList(a, "normal");
        cell(f, "2026-12-15 10:14:00").performLongClick();
        click(a, R.id.btn_download);
        forward();
        LoadingShowFragment l = openQueue(a);
        View root = l.getView();
        assertEquals("Downloading", title(a));
        assertEquals(VIDEO, text(row(l, 0), R.id.tv_loading_show_name));
        // The pattern accepts 1 to 99 percent, so the row is caught mid-download, neither
        // unstarted nor done, with the pause-all control showing.
        waitFor("progress", () -> text(row(l, 0), R.id.tv_show_loaded).matches("Downloaded [1-9][0-9]?%")
                && shown(root, R.id.ll_pause_all));

        File part = new File(DownloadService.tmpPath, VIDEO);
        tap(root.findViewById(R.id.ll_pause_all));
        // Pausing writes the progress file, and until it holds a count saved returns 0.
        waitFor("pause all", () -> saved(VIDEO) > 0);
        long first = saved(VIDEO);
        // The saved count must equal the part file's length, the offset a resume starts from.
        assertEquals(first, part.length());
        assertTrue(shown(row(l, 0), R.id.iv_loading_pause) && shown(root, R.id.ll_start_all));

        tap(row(l, 0));
        // The part file growing past the saved count shows the row's tap resumed it where it
        // stopped.
        waitFor("resumed", () -> part.length() > first);
        assertFalse(shown(row(l, 0), R.id.iv_loading_pause));
        tap(row(l, 0));
        // A second tap pauses again, saving a count larger than the first pause's.
        waitFor("paused", () -> saved(VIDEO) > first);
        assertTrue(shown(row(l, 0), R.id.iv_loading_pause));

        tap(root.findViewById(R.id.ll_start_all));
        // An empty queue means the download finished; the file in DVRVideo must equal the card's
        // bytes in full despite two pauses.
        waitFor("download", () -> DownloadService.getQueueSize() == 0);
        assertArrayEquals(data, Files.readAllBytes(new File(appDir("DVRVideo"), VIDEO).toPath()));
        // With the queue empty, the no-file view shows and edit is disabled.
        assertTrue(shown(root, R.id.download_no_file));
        assertFalse(a.findViewById(R.id.btn_edit).isEnabled());
    }

    /** Job 12: partial files of an earlier run are queued; edit and delete them, the running one too. */
    @Test
    public void deletesQueuedDownloadsWithTheirPartialFiles() throws Exception {
        byte[] data = bigVideo();
        File tmp = new File(DownloadService.tmpPath);
        tmp.mkdirs();
        // 120 KB is 122880 bytes, the count in the progress file and half of the 240 KB video.
        Files.write(new File(tmp, VIDEO).toPath(), Arrays.copyOf(data, 120 * 1024));
        Files.write(new File(tmp, VIDEO + ".xml").toPath(), "0:122880&".getBytes());
        Files.write(new File(tmp, "20261215_101200_F.jpg").toPath(), new byte[381]);
        Files.write(new File(tmp, "20261215_101200_F.jpg.xml").toPath(), "0:381&".getBytes());
        MainActivity a = connect();
        // Both part files are queued on connect, before the queue screen is opened.
        assertEquals(2, DownloadService.getQueueSize());
        LoadingShowFragment l = openQueue(a);
        // Recording must stop first; at the end, once the queue is emptied, the test waits for
        // recording to start again.
        waitFor("recording stopped", () -> !camera.isRecording());
        View root = l.getView();
        assertEquals(Arrays.asList(VIDEO, "Downloaded 50%", "120KB/240KB", "20261215_101200_F.jpg", "Downloaded 50%", "381B/762B"),
                Arrays.asList(text(row(l, 0), R.id.tv_loading_show_name), text(row(l, 0), R.id.tv_show_loaded),
                        text(row(l, 0), R.id.tv_show_load_size), text(row(l, 1), R.id.tv_loading_show_name),
                        text(row(l, 1), R.id.tv_show_loaded), text(row(l, 1), R.id.tv_show_load_size)));
        // Rows restored from an earlier run start paused, with start all offered.
        assertTrue(shown(row(l, 0), R.id.iv_loading_pause) && shown(root, R.id.ll_start_all));

        tap(row(l, 0));
        // Resuming row 0 makes it the running download, which the delete below must also remove.
        waitFor("resumed", () -> new File(tmp, VIDEO).length() > 120 * 1024);
        View delete = a.findViewById(R.id.btn_delete);
        click(a, R.id.btn_edit);
        // In edit mode delete shows but stays disabled until a row is selected.
        assertTrue(delete.isShown() && !delete.isEnabled());
        row(l, 1).performClick();
        assertTrue(delete.isEnabled());
        click(a, R.id.btn_select_all);
        // Select all flips its own label to the deselect form.
        assertEquals("Deselect all", text(a.getWindow().getDecorView(), R.id.btn_select_all));
        click(a, R.id.btn_delete);
        forward();
        // Deleting removes the part and progress files of every row, the running one included.
        waitFor("partial files deleted", () -> tmp.list().length == 0);
        assertEquals(0, DownloadService.getQueueSize());
        assertTrue(shown(root, R.id.download_no_file));
        assertFalse(a.findViewById(R.id.btn_edit).isEnabled());
        waitFor("recording", camera::isRecording);
    }

    /** Job 12: a selection stays with its row when a finished download leaves the list. */
    @Test
    public void theSelectionStaysWithItsRowWhenADownloadLeaves() throws Exception {
        // A second 240 KB recording, so two slow downloads are queued along with the photo.
        Files.write(new File(card, "20261215_101500_F.mp4").toPath(), new byte[240 * 1024]);
        camera.setHttpChunkDelay(100);
        partial(VIDEO, "20261215_101500_F.mp4", "20261215_101200_F.jpg");
        MainActivity a = connect();
        LoadingShowFragment l = openQueue(a);
        click(a, R.id.btn_edit);
        // Selects the third row in edit mode, before any download has finished.
        row(l, 2).performClick();
        tap(l.getView().findViewById(R.id.ll_start_all));
        // A queue size of 2 means the first download finished and left the list, so the rows below
        // it shift up by one.
        waitFor("first download", () -> DownloadService.getQueueSize() == 2);
        assertEquals("20261215_101500_F.mp4", text(row(l, 0), R.id.tv_loading_show_name));
        click(a, R.id.btn_delete);
        forward();
        // Exactly one entry is removed, and the 101500 recording still arriving below shows it was
        // not the one deleted, so the selection moved with its row.
        assertEquals(1, DownloadService.getQueueSize());
        waitFor("the other download", () -> new File(appDir("DVRVideo"), "20261215_101500_F.mp4").exists());
    }

    /** Job 12: a file the camera no longer has is shown paused, deleting it removes its files, and the next download runs. */
    @Test
    public void aDownloadTheCameraCannotServeIsPaused() throws Exception {
        MainActivity a = connect();
        DownloadFragment f = openList(a, "normal");
        // the camera's loop recording overwrote it since it was listed
        new File(card, VIDEO).delete();
        // The cell was listed before the card file vanished, so the download asks the camera for a
        // file it no longer has.
        cell(f, "2026-12-15 10:14:00").performLongClick();
        click(a, R.id.btn_download);
        forward();
        // Waits until ACTION_PAUSE has been sent for the failed download, leaving its row paused.
        waitFor("failure reported", () -> sent("ACTION_PAUSE"));
        LoadingShowFragment l = openQueue(a);
        assertTrue(shown(row(l, 0), R.id.iv_loading_pause));
        click(a, R.id.btn_edit);
        row(l, 0).performClick();
        click(a, R.id.btn_delete);
        forward();
        // Deleting the failed entry leaves neither a part file nor a progress file behind.
        assertEquals(0, new File(DownloadService.tmpPath).list().length);
        cell(openList(a, "normal"), "2026-12-15 10:15:00").performLongClick();
        click(a, R.id.btn_download);
        forward();
        // A later download still runs, so the failed one does not block the queue.
        waitFor("next download", () -> new File(appDir("DVRVideo"), "20261215_101500_F.mp4").exists());
    }
}
