/*
 * Drives the screens opened from the settings tab against the camera kept by CameraTestBase. It
 * uses openSettings, started, show, answer and text from SettingFragmentTest to click rows, take
 * the activity started for result and build it by hand with Robolectric. Each test follows one
 * path: a row click starts a screen, the screen's clicks reach the camera, and the test polls with
 * waitFor until the camera's settings or the main screen's labels change. Camera pushes are
 * checked through OperateTipActivity requests with numbered request codes, and a fake task list
 * decides which activity counts as in front.
 */
package com.dorlavia.dvr;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Collections;

import static com.dorlavia.dvr.SettingFragmentTest.answer;
import static com.dorlavia.dvr.SettingFragmentTest.answerTip;
import static com.dorlavia.dvr.SettingFragmentTest.openSettings;
import static com.dorlavia.dvr.SettingFragmentTest.show;
import static com.dorlavia.dvr.SettingFragmentTest.started;
import static com.dorlavia.dvr.SettingFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens the settings tab opens: choices, the SD card check, about, help and the debug tests. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest extends CameraTestBase {

    /**
     * Clicks a settings row, takes the request started for the given screen with request code 0
     * and builds that screen from the same intent, so it sees the extras the settings tab passed.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(MainActivity a, int row, Class<T> screen) throws Exception {
        a.findViewById(row).performClick();
        IntentForResult r = started(a, screen, 0);
        return Robolectric.buildActivity(screen, r.intent).setup().get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void choosesLanguageCollisionExposureWhiteBalanceAndFrequency() throws Exception {
        ActivityController<MainActivity> main = openSettings();
        MainActivity a = main.get();
        // Each row lists, in order: the settings row to click, the screen it starts, the int extra
        // "param" it must carry, the choice to tap, the back button, the camera settings key, the
        // value the camera should then hold, the label on the settings tab and the text that label
        // should show.
        Object[][] screens = {
                // row, screen, its "param" for the camera's value, choice, back, key, value, text, shown
                {R.id.click_language, VoiceBroadcastLanguage.class, 1, R.id.ll_chinese, R.id.exposure_back,
                        "Language", "CN", R.id.tv_language, a.getString(R.string.chinese)},
                {R.id.collision_sensitivity, CollisionLevelChange.class, 2, R.id.collision_hight, R.id.collision_back,
                        "ColloLevel", "High", R.id.tv_collision, a.getString(R.string.hight)},
                {R.id.exposure, ExposureChange.class, 2, R.id.exposure_choice_5, R.id.exposure_back,
                        "Exposure", "2", R.id.tv_exposure, "2"},
                {R.id.white_balance, WhiteBalanceChange.class, 0, R.id.white_balance_tungsten, R.id.white_balance_back,
                        "WhiteBalance", "Tungsten", R.id.tv_white_balance, a.getString(R.string.tungsten)},
                {R.id.light_frequency, LightFrequency.class, 0, R.id.light_frequency_60hz, R.id.light_frequency_back,
                        "Frequency", "60HZ", R.id.tv_light_frequency, "60HZ"},
        };
        for (Object[] s : screens) {
            a.findViewById((Integer) s[0]).performClick();
            IntentForResult r = started(a, (Class<?>) s[1], 0);
            assertEquals(s[1] + " param", s[2], r.intent.getIntExtra("param", -1));
            // Main is paused while the choice screen is up and resumed after it closes, as on a
            // device; the label check at the end of the loop runs only after the resume.
            main.pause();
            Activity screen = Robolectric.buildActivity((Class<Activity>) s[1], r.intent).setup().get();
            screen.findViewById((Integer) s[3]).performClick();
            // The choice reaches the camera asynchronously, so the loop polls the camera's stored
            // settings until the key holds the chosen value, for example "Exposure" becoming "2".
            waitFor(s[5] + " " + s[6], () -> s[6].equals(camera.getSettings().get(s[5])));
            screen.findViewById((Integer) s[4]).performClick();
            assertTrue(screen.isFinishing());
            main.resume();
            waitFor(s[5] + " shown", () -> s[8].equals(text(a, (Integer) s[7])));
        }
        // After all five changes the camera must end up not recording.
        waitFor("recording stopped", () -> !camera.isRecording());
    }

    @Test
    public void checksTheSdCardAfterACardError() throws Exception {
        MainActivity a = openSettings().get();
        ExposureChange screen = open(a, R.id.exposure, ExposureChange.class);
        // The screen treats a card event as its own only when it is the top task, so the
        // ActivityManager shadow is given one task whose top activity is the exposure screen.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(a, ExposureChange.class);
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

        camera.push("CMD_Control_Sdcard_Readonly");
        // The read-only push makes the exposure screen ask, with request code 16, whether to check
        // the card; answering yes leads to a second tip with code 17.
        IntentForResult r16 = started(screen, OperateTipActivity.class, 16);
        OperateTipActivity ask = show(r16);
        assertEquals(a.getString(R.string.ask_fsck_sdcard), text(ask, R.id.content));
        answer(screen, r16, ask, true);
        OperateTipActivity check = show(started(screen, OperateTipActivity.class, 17));
        // While the check runs the no button stays disabled; it is enabled again once the tip
        // shows the success text.
        assertFalse(check.findViewById(R.id.no).isEnabled());
        waitFor("card checked", () -> a.getString(R.string.fsck_sdcard_ok).equals(text(check, R.id.content)));
        assertTrue(check.findViewById(R.id.no).isEnabled());

        // not in the foreground: no tip
        top.topActivity = new ComponentName(a, MainActivity.class);
        // The error push is followed by a failed check result; the open check tip still takes the
        // failure text, while no new tip is started.
        camera.push("CMD_Control_Sdcard_Error");
        camera.push("CMD_Fsck_SDCard:Fail");
        waitFor("later push", () -> a.getString(R.string.fsck_sdcard_fail).equals(text(check, R.id.content)));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void aboutDeviceAndHelp() throws Exception {
        MainActivity a = openSettings().get();
        // One-element array so the lambda can hand out the last request it saw; each retry clicks
        // the row again and replaces it.
        final IntentForResult[] about = new IntentForResult[1];
        // the Wi-Fi reply may come after the settings shown
        waitFor("about with Wi-Fi name", () -> {
            a.findViewById(R.id.about_device).performClick();
            about[0] = started(a, AboutDevice.class, 0);
            return about[0].intent.getStringExtra("wifiname") != null;
        });
        AboutDevice device = Robolectric.buildActivity(AboutDevice.class, about[0].intent).setup().get();
        // Wi-Fi name, version and capacity on the about screen come from the camera's replies;
        // only the unit of the capacity is checked.
        assertEquals("DVR-STANDIN", text(device, R.id.about_wifi_name));
        assertEquals("A11_M2", text(device, R.id.about_version));
        assertTrue(text(device, R.id.about_capacity).endsWith("GB"));

        UserHelp help = open(a, R.id.help, UserHelp.class);
        View pdf = help.findViewById(R.id.pdfView);
        // The second swipe leaves the view on page 2, so paging stops at the last page.
        assertEquals("Page 1", page(pdf));
        swipeLeft(pdf);
        assertEquals("Page 2", page(pdf));
        swipeLeft(pdf);
        assertEquals("Page 2", page(pdf));
        // a lost connection closes the screens
        camera.stop();
        waitFor("screens closed", () -> help.isFinishing() && device.isFinishing());
    }

    /**
     * Reads the current page label from the first child of the pdf view, which must be a TextView.
     */
    private static String page(View pdf) {
        return ((TextView) ((android.view.ViewGroup) pdf).getChildAt(0)).getText().toString();
    }

    private static void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        // Views that were never laid out can report width 0, so the swipe spans at least 400
        // pixels.
        int w = Math.max(v.getWidth(), 400);
        // A press near the right edge and a release at x 1 a tenth of a second later, on the same
        // row, make a leftward swipe.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 1, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 10, 0));
    }

    @Test
    public void debugBuildsOfferWifiAndSensitivityTests() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // The debug rows appear only when the app is marked debuggable, so the flag is set on the
        // shared application info before settings open.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            MainActivity a = openSettings().get();
            assertEquals(View.VISIBLE, a.findViewById(R.id.test_wifi).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.test_collision_sensitivity).getVisibility());
            a.findViewById(R.id.test_wifi).performClick();
            ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
            // The Wi-Fi test row copies a fixed iperf client command to the clipboard.
            assertEquals("iperf -c 192.168.100.1 -i 1 -t 600", clip.getPrimaryClip().getItemAt(0).getText().toString());

            TestSensitivity t = open(a, R.id.test_collision_sensitivity, TestSensitivity.class);
            EditText value = (EditText) t.findViewById(R.id.sensitivity);
            // Out of range, empty, non-numeric and too long for an int: each is refused with tip
            // 33 naming the range 0-255.
            for (String wrong : new String[]{"256", "", "12a", "12345678901"}) {
                value.setText(wrong);
                t.findViewById(R.id.button_save).performClick();
                IntentForResult r = started(t, OperateTipActivity.class, 33);
                assertTrue(wrong, r.intent.getStringExtra("msg").contains("0-255"));
            }
            value.setText("120");
            t.findViewById(R.id.button_save).performClick();
            // A valid value first asks for confirmation with tip 31; after yes the camera's
            // COLLOVALUE becomes 120 and tip 32 follows.
            answerTip(t, 31, true);
            waitFor("sensitivity sent", () -> "120".equals(camera.getSettings().get("COLLOVALUE")));
            started(t, OperateTipActivity.class, 32);

            // A collision push then raises tip 34, whose text ends with the saved value.
            camera.push("CMD_Control_Collision_Happened");
            OperateTipActivity happened = show(started(t, OperateTipActivity.class, 34));
            assertTrue(text(happened, R.id.content).endsWith("120"));
        } finally {
            // Clears the flag again even when an assertion fails, so later tests see a
            // non-debuggable app.
            info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }
}
