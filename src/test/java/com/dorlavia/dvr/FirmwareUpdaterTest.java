/*
 * Checks how the app sends downloaded firmware and MCU packages to the camera over its transfer
 * socket. The flow runs from the offer MainActivity broadcasts when the camera's settings arrive,
 * through the FirmwareUpdate tip's progress, to the bytes the camera stores. Each test copies zips
 * from SERVER into the app's firmware folder with download, connects, and reads the offer. It then
 * runs transfer and compares what the camera received with the zip entries read by entry. Progress
 * is judged by the number of chunk broadcasts, since only their count can be told apart.
 */
package com.dorlavia.dvr;

import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import static com.dorlavia.dvr.FirmwareUpdateTest.SERVER;
import static com.dorlavia.dvr.FirmwareUpdateTest.app;
import static com.dorlavia.dvr.FirmwareUpdateTest.broadcasts;
import static com.dorlavia.dvr.FirmwareUpdateTest.firmwareDir;
import static com.dorlavia.dvr.FirmwareUpdateTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending downloaded firmware to the camera on its transfer socket (FirmwareUpdater.startUpgrade). */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdaterTest extends CameraTestBase {

    /**
     * Copies a server zip into the app's firmware folder under the name as, so the version in a
     * file's name can differ from its content, as when Firmware.12.zip is stored as
     * Firmware.11.zip.
     */
    static void download(String name, String as) throws Exception {
        firmwareDir().mkdirs();
        Files.copy(new File(SERVER, name).toPath(), new File(firmwareDir(), as).toPath());
    }

    static byte[] entry(String zip, String name) throws Exception {
        try (ZipFile z = new ZipFile(new File(SERVER, zip))) {
            // The buffer is sized from the entry's recorded size and filled by readFully, giving
            // the exact bytes the camera should end up holding.
            byte[] out = new byte[(int) z.getEntry(name).getSize()];
            new java.io.DataInputStream(z.getInputStream(z.getEntry(name))).readFully(out);
            return out;
        }
    }

    /**
     * Bytes the camera stored under name in its received folder; Files.readAllBytes throws if the
     * camera never wrote that file.
     */
    byte[] received(String name) throws Exception {
        return Files.readAllBytes(new File(camera.getReceivedDir(), name).toPath());
    }

    /** MainActivity's offer to send the packages, made when the camera's settings come in. */
    static String offer() throws Exception {
        // The offer is the first such broadcast of the run, and its version extra carries what is
        // offered, e.g. "M3(" plus the package's formatted size.
        waitFor("transfer offer", () -> !broadcasts("ACTION_FIRMWARE_TARNSFER", 0).isEmpty());
        return broadcasts("ACTION_FIRMWARE_TARNSFER", 0).get(0).getStringExtra("version");
    }

    /** Opens FirmwareUpdate as VideoPlayerActivity does after tip 25's yes; waits for tip 26's last text. */
    static OperateTipActivity transfer(String result) throws Exception {
        FirmwareUpdateTest.firmwareUpdate(new Intent(app(), FirmwareUpdate.class)
                .putExtra("type", FirmwareUpdate.TYPE_FIRMWARE_TRANSFER));
        OperateTipActivity tip = FirmwareUpdateTest.tip(26);
        final String transfering = app().getString(R.string.firmware_transfering);
        assertEquals(transfering, text(tip));
        // a full transfer takes over 10 s: wait in two steps
        waitFor("transfer under way", () -> progress() > 0 || !transfering.equals(text(tip)));
        FirmwareUpdateTest.waitForText(tip, result);
        // Once a result shows, the progress bar is hidden and the no button enabled, so the user
        // can close the tip.
        assertEquals(View.GONE, tip.findViewById(R.id.progress).getVisibility());
        assertTrue(tip.findViewById(R.id.no).isEnabled());
        return tip;
    }

    /** Progress reports sent, one a chunk. (Robolectric keeps the one Intent the app reuses, so only the count tells.) */
    static int progress() {
        return broadcasts("ACTION_FIRMWARE_TRANSFER_PROGRESS", 0).size();
    }

    @Test
    public void newerPackagesAreOfferedAndSentToTheCamera() throws Exception {
        download("Firmware.12.zip", "Firmware.12.zip");
        download("skymcu.3.zip", "skymcu.3.zip");
        MainActivityTest.startConnected();
        assertEquals(FirmwareUpdateTest.offered(), offer());   // the camera has A11_M2

        transfer(app().getString(R.string.firmware_transfer_finish));
        assertTrue(camera.isUpgradeReceived());
        assertArrayEquals(entry("Firmware.12.zip", "Firmware.img"), received("Firmware.img"));
        assertArrayEquals(entry("Firmware.12.zip", "Firmware.verify"), received("Firmware.verify"));
        assertArrayEquals(entry("skymcu.3.zip", "skymcu.bin"), received("skymcu.bin"));
        // Worked: 9000 bytes need 3 chunks (3800 + 3800 + 1400), while 4000 and 5000 bytes need 2
        // each, giving 7 reports.
        assertEquals(3 + 2 + 2, progress());   // 3800-byte chunks of 9000, 4000 and 5000 bytes
    }

    @Test
    public void onlyTheNewerPartIsSentFromWhereTheCameraStopped() throws Exception {
        // The firmware zip carries version 11 in its name, which is not newer than the camera's
        // A11, so only the MCU package is offered and sent.
        download("Firmware.12.zip", "Firmware.11.zip");
        download("skymcu.3.zip", "skymcu.3.zip");
        byte[] mcu = entry("skymcu.3.zip", "skymcu.bin");
        // Gives the camera the first 1200 bytes of skymcu.bin, so the transfer picks up at offset
        // 1200.
        Files.write(new File(camera.getReceivedDir(), "skymcu.bin").toPath(), Arrays.copyOf(mcu, 1200));
        MainActivityTest.startConnected();
        // With only the MCU package newer, the offer is M3 followed by the zip's formatted size in
        // parentheses.
        assertEquals("M3(" + Formatter.formatFileSize(app(), new File(SERVER, "skymcu.3.zip").length()) + ")", offer());

        transfer(app().getString(R.string.firmware_transfer_finish));
        assertArrayEquals(mcu, received("skymcu.bin"));
        // File.length is 0 for a file that does not exist, so this shows the firmware image was
        // never sent.
        assertEquals(0, new File(camera.getReceivedDir(), "Firmware.img").length());
        assertEquals(1, progress());   // the 3800 bytes after the 1200 the camera holds

        // nothing newer than the camera's A11_M2: no offer
        new File(firmwareDir(), "skymcu.3.zip").renameTo(new File(firmwareDir(), "skymcu.2.zip"));
        // Taking the broadcast count now lets the wait below look only at settings broadcasts sent
        // after this request.
        final int sent = shadowOf(app()).getBroadcastIntents().size();
        SocketService.getInstance().sendMessage("CMD_GET_ARGSETTING", false);
        waitFor("settings", () -> !broadcasts("ACTION_IPCAMERA_SETTING", sent).isEmpty());
        // Idling the main looper runs what the settings broadcast queued before the offers are
        // counted; the count must still be the earlier offer's 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts("ACTION_FIRMWARE_TARNSFER", 0).size());
    }

    @Test
    public void firmwareWithoutAnMcuPackageIsSent() throws Exception {
        download("Firmware.12.zip", "Firmware.12.zip");
        MainActivityTest.startConnected();
        offer();
        transfer(app().getString(R.string.firmware_transfer_finish));
        assertArrayEquals(entry("Firmware.12.zip", "Firmware.img"), received("Firmware.img"));
        assertArrayEquals(entry("Firmware.12.zip", "Firmware.verify"), received("Firmware.verify"));
    }

    @Test
    public void transferToACameraWithoutCardFails() throws Exception {
        download("Firmware.12.zip", "Firmware.12.zip");
        download("skymcu.3.zip", "skymcu.3.zip");
        MainActivityTest.startConnected();
        offer();
        // The card folder must be emptied before delete can remove it, and assertTrue checks that
        // it is gone.
        for (File f : card.listFiles()) {
            f.delete();
        }
        assertTrue(card.delete());

        transfer(app().getString(R.string.no_sdcard));
        assertFalse(camera.isUpgradeReceived());
        // Not a single chunk report: the missing card stops the transfer before any data is sent.
        assertEquals(0, progress());
    }
}
