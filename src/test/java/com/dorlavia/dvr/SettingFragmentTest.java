/*
 * Tests the settings tab of MainActivity against the connected camera: reading its settings into
 * rows and toggles, and writing toggles back. It also covers the format, factory reset and
 * cache-clear flows through OperateTipActivity tips, and which rows show with and without a
 * connection. Tips are started for result, so started finds the wanted start, show builds the tip
 * activity, and answer clicks it and feeds the result back to MainActivity. Each camera change is
 * confirmed by waiting on camera.getSettings() or on the UI, since replies arrive on the socket
 * asynchronously.
 */
package com.dorlavia.dvr;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorlavia.dvr.DownLoadServer.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab (SettingFragment in MainActivity) against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest extends CameraTestBase {

    /** Starts MainActivity connected and opens the settings tab once it shows the camera's settings. */
    static ActivityController<MainActivity> openSettings() throws Exception {
        ActivityController<MainActivity> main = openSettingsTab();
        final MainActivity a = main.get();
        // The language row showing English marks that the camera's settings have been read into
        // the tab.
        waitFor("camera settings", () -> a.getString(R.string.english).equals(text(a, R.id.tv_language)));
        return main;
    }

    /** Starts MainActivity connected and opens the settings tab; the camera's settings come in on the next idle. */
    static ActivityController<MainActivity> openSettingsTab() throws Exception {
        // MainActivity's "don't prompt" state for app updates, so no update tip comes up meanwhile
        Prefs.saveString("update_tip_app", "1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity a = main.get();
        waitFor("connection", a::getConnectFlags);
        // MainActivity's requested service start is run by hand, since Robolectric only records
        // it.
        MainActivityTest.startRequestedService();
        a.findViewById(R.id.tab_setting).performClick();
        return main;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean checked(Activity a, int id) {
        return ((ToggleButton) a.findViewById(id)).isChecked();
    }

    /** Waits until `from` starts cls (with that "tipType" when it has one); other starts are skipped. */
    static IntentForResult started(Activity from, Class<?> cls, int tipType) throws Exception {
        // A one-element array lets the lambda store the match, as captured locals must be
        // effectively final.
        final IntentForResult[] found = new IntentForResult[1];
        waitFor(cls.getSimpleName() + " " + tipType, () -> {
            IntentForResult r;
            // Each poll drains the recorded starts, and non-matching ones are consumed, so a later
            // call cannot find them.
            while (found[0] == null && (r = shadowOf(from).getNextStartedActivityForResult()) != null) {
                if (r.intent.getComponent() != null && cls.getName().equals(r.intent.getComponent().getClassName())
                        && r.intent.getIntExtra("tipType", tipType) == tipType) {
                    found[0] = r;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static OperateTipActivity show(IntentForResult r) {
        // Builds and runs the tip from the start intent, so it reads the same extras MainActivity
        // sent.
        return Robolectric.buildActivity(OperateTipActivity.class, r.intent).setup().get();
    }

    /** Clicks yes or no on the tip and hands its result to the activity that asked for it. */
    static void answer(Activity from, IntentForResult r, OperateTipActivity tip, boolean yes) {
        tip.findViewById(yes ? R.id.yes : R.id.no).performClick();
        // The tip must finish on the click; its result code and data are then delivered to the
        // asking activity by hand, since Robolectric does not route them itself.
        assertTrue(tip.isFinishing());
        shadowOf(from).receiveResult(r.intent, shadowOf(tip).getResultCode(), shadowOf(tip).getResultIntent());
    }

    static void answerTip(Activity from, int tipType, boolean yes) throws Exception {
        IntentForResult r = started(from, OperateTipActivity.class, tipType);
        answer(from, r, show(r), yes);
    }

    private void clickAndWait(Activity a, int row, String key, String value) throws Exception {
        a.findViewById(row).performClick();
        // Waits on the camera's own stored value, e.g. DataStamp turning OFF, not on the toggle's
        // state.
        waitFor(key + " " + value, () -> value.equals(camera.getSettings().get(key)));
    }

    @Test
    public void showsTheCameraSettingsAndTogglesThem() throws Exception {
        MainActivity a = openSettings().get();
        assertEquals(a.getString(R.string.middle), text(a, R.id.tv_collision));
        assertEquals("0", text(a, R.id.tv_exposure));
        assertEquals(a.getString(R.string.auto), text(a, R.id.tv_white_balance));
        assertEquals("50HZ", text(a, R.id.tv_light_frequency));
        assertTrue(checked(a, R.id.time_watermark_bt) && checked(a, R.id.voice_broadcast_bt) && checked(a, R.id.key_voice_bt));
        assertFalse(checked(a, R.id.vibration_wakesup_bt) || checked(a, R.id.image_correction_bt));
        assertEquals(View.GONE, a.findViewById(R.id.test_wifi).getVisibility());

        // the camera records: the watermark is set once recording has stopped (Off_SYNC)
        assertTrue(camera.isRecording());
        clickAndWait(a, R.id.time_watermark, "DataStamp", "OFF");
        // The watermark write needed recording to stop, and recording stays stopped while the
        // settings tab is open.
        assertFalse(camera.isRecording());
        clickAndWait(a, R.id.voice_broadcast, "VoiceBroadcast", "OFF");
        clickAndWait(a, R.id.key_voice, "KeyTip", "OFF");
        clickAndWait(a, R.id.vibration_wakesup, "PakingMonitor", "ON");
        clickAndWait(a, R.id.recording_voice, "RecordAudio", "OFF");
        clickAndWait(a, R.id.m_3dnr, "3DNR", "OFF");
        clickAndWait(a, R.id.image_correction, "Calibration", "ON");
        // The toggles are read back from the camera after the writes, each matching the value set
        // above.
        waitFor("toggles read back", () -> !checked(a, R.id.time_watermark_bt) && checked(a, R.id.image_correction_bt)
                && !checked(a, R.id.m_3dnr_bt) && !checked(a, R.id.recording_voice_bt) && checked(a, R.id.vibration_wakesup_bt)
                && !checked(a, R.id.key_voice_bt) && !checked(a, R.id.voice_broadcast_bt));

        // leaving the settings tab lets the camera record again
        a.findViewById(R.id.tab_camera).performClick();
        waitFor("recording again", camera::isRecording);
    }

    @Test
    public void choiceRowsWaitForTheCameraSettings() throws Exception {
        MainActivity a = openSettingsTab().get();
        // These are the rows that open a choice activity once the settings are known.
        for (int row : new int[]{R.id.exposure, R.id.light_frequency, R.id.click_language, R.id.collision_sensitivity}) {
            a.findViewById(row).performClick();
        }
        // before the camera's settings have come in, the rows that open a choice do nothing
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void formatsTheSdCard() throws Exception {
        MainActivity a = openSettings().get();
        // Waits until the card's recordings are listed, so the format's clearing of the lists can
        // be seen.
        waitFor("camera lists", () -> DownloadService.getListByType(1).size() == 2);
        a.findViewById(R.id.format).performClick();
        IntentForResult r3 = started(a, OperateTipActivity.class, 3);
        // Tip 3 is the format confirmation, and its status extra tells the card state: idle while
        // a card is present.
        assertEquals("idle", r3.intent.getStringExtra("status"));
        OperateTipActivity tip3 = show(r3);
        assertEquals(a.getString(R.string.format_msg), text(tip3, R.id.content));
        answer(a, r3, tip3, true);

        // Answering yes starts tip 4, the progress tip; while it runs, the other tabs and the
        // tip's no button are disabled.
        IntentForResult r4 = started(a, OperateTipActivity.class, 4);
        OperateTipActivity tip4 = show(r4);
        assertFalse(a.findViewById(R.id.tab_camera).isEnabled() || a.findViewById(R.id.tab_album).isEnabled());
        assertFalse(tip4.findViewById(R.id.no).isEnabled());
        waitFor("format finished", () -> a.getString(R.string.format_finish_msg).equals(text(tip4, R.id.content)));
        // The format empties the camera's card folder.
        assertEquals(0, card.list().length);
        assertTrue(tip4.findViewById(R.id.no).isEnabled());
        answer(a, r4, tip4, false);

        // After tip 4 closes, the tabs are enabled again and lists 1, 3 and 4 hold nothing.
        waitFor("tabs free and empty camera lists", () -> a.findViewById(R.id.tab_camera).isEnabled()
                && a.findViewById(R.id.tab_album).isEnabled() && DownloadService.getListByType(1).isEmpty()
                && DownloadService.getListByType(3).isEmpty() && DownloadService.getListByType(4).isEmpty());
    }

    @Test
    public void formatWithoutCardOnlyTellsSo() throws Exception {
        MainActivity a = openSettings().get();
        // The card folder is emptied and then removed, so the camera reports no card.
        for (File f : card.listFiles()) {
            f.delete();
        }
        card.delete();
        a.findViewById(R.id.format).performClick();
        IntentForResult r = started(a, OperateTipActivity.class, 3);
        assertEquals("noSDcard", r.intent.getStringExtra("status"));
        OperateTipActivity tip = show(r);
        assertEquals(a.getString(R.string.format_no_sdcard), text(tip, R.id.content));
        // With no card, the tip hides its yes row and leaves only no.
        assertEquals(View.GONE, tip.findViewById(R.id.ll_yes).getVisibility());
        answer(a, r, tip, false);
        // No further tip follows and the tabs stay enabled, since no format started.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertTrue(a.findViewById(R.id.tab_camera).isEnabled());
    }

    @Test
    public void factoryResetAndClearCache() throws Exception {
        MainActivity a = openSettings().get();
        // VoiceBroadcast is set OFF first, so the reset's return to ON can be seen.
        clickAndWait(a, R.id.voice_broadcast, "VoiceBroadcast", "OFF");

        a.findViewById(R.id.recovery).performClick();
        // Tip 6 confirms the factory reset; while the reset runs, the progress bar shows and the
        // rows are disabled.
        answerTip(a, 6, true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(a.findViewById(R.id.voice_broadcast).isEnabled());
        waitFor("settings reset", () -> "ON".equals(camera.getSettings().get("VoiceBroadcast")));
        // The reset also clears the "1" saved by openSettingsTab, so the app update tip status is
        // back to 0.
        assertEquals(0, MainActivity.getUpdateTipStatus("app"));
        // Tip 11 follows the reset, and by then the progress bar is hidden and the rows are
        // enabled again.
        started(a, OperateTipActivity.class, 11);
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(a.findViewById(R.id.voice_broadcast).isEnabled());

        // A part file in the download temp folder, which clear cache must remove.
        File tmp = new File(DownloadService.tmpPath, "20261215_100000_F.mp4");
        tmp.getParentFile().mkdirs();
        Files.write(tmp.toPath(), new byte[10]);
        a.findViewById(R.id.click_management).performClick();
        // Tip 2 confirms clear cache, and tip 12 follows once it is done.
        answerTip(a, 2, true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress_bar_management).getVisibility());
        started(a, OperateTipActivity.class, 12);
        assertFalse(tmp.exists());
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar_management).getVisibility());
    }

    @Test
    public void cameraRowsFollowTheConnectionAndPushes() throws Exception {
        // The camera is stopped before the activity starts, so the tab opens with no connection,
        // hiding the camera rows but keeping about_device.
        camera.stop();
        Prefs.saveString("update_tip_app", "1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.tab_setting).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.voice_broadcast).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.format).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.about_device).getVisibility());

        camera.start();
        // Connecting by the button, then leaving and reopening the tab, brings the camera rows
        // back.
        a.findViewById(R.id.btn_connect).performClick();
        waitFor("connection", a::getConnectFlags);
        a.findViewById(R.id.tab_camera).performClick();
        a.findViewById(R.id.tab_setting).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.voice_broadcast).getVisibility());
        waitFor("camera settings", () -> a.getString(R.string.english).equals(text(a, R.id.tv_language)));

        // Pushes the camera sends unasked update the toggles without any request from the app.
        camera.push("CMD_Onkey_RecAudio:Off");
        camera.push("CMD_Thermal_Set_3dnr:Off");
        camera.push("CMD_Thermal_Set_Calibration:On");
        waitFor("pushed states", () -> !checked(a, R.id.recording_voice_bt) && !checked(a, R.id.m_3dnr_bt)
                && checked(a, R.id.image_correction_bt));
    }
}
