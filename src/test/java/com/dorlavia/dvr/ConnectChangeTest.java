/*
 * Drives the Wi-Fi name and password screen opened from the settings tab, and checks what reaches
 * the camera server. openConnectChange uses SettingFragmentTest's helpers to open settings and
 * catch the ConnectChange intent started for result. It builds that activity and waits until the
 * fields show the camera's current name and password. Each reply of the screen is an
 * OperateTipActivity started with a request code, which started() matches. The tests read code 7
 * as the confirmation, 8 as an input error, and 9 as the prompt that closes the screen when
 * answered no.
 */
package com.dorlavia.dvr;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static com.dorlavia.dvr.SettingFragmentTest.answer;
import static com.dorlavia.dvr.SettingFragmentTest.openSettings;
import static com.dorlavia.dvr.SettingFragmentTest.show;
import static com.dorlavia.dvr.SettingFragmentTest.started;
import static com.dorlavia.dvr.SettingFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Changing the camera's Wi-Fi name and password (ConnectChange, started from the settings tab). */
@RunWith(RobolectricTestRunner.class)
public class ConnectChangeTest extends CameraTestBase {

    private ConnectChange openConnectChange() throws Exception {
        MainActivity a = openSettings().get();
        a.findViewById(R.id.connect_set).performClick();
        IntentForResult r = started(a, ConnectChange.class, 0);
        final ConnectChange c = Robolectric.buildActivity(ConnectChange.class, r.intent).setup().get();
        waitFor("Wi-Fi fields", () -> "DVR-STANDIN".equals(text(c, R.id.ap_name)) && "12345678".equals(text(c, R.id.ap_password)));
        return c;
    }

    private static void enter(ConnectChange c, String name, String password) {
        ((EditText) c.findViewById(R.id.ap_name)).setText(name);
        ((EditText) c.findViewById(R.id.ap_password)).setText(password);
        // The input is checked when save is pressed, before anything is sent to the camera.
        c.findViewById(R.id.save_button).performClick();
    }

    @Test
    public void changesTheWifiNameAndPassword() throws Exception {
        ConnectChange c = openConnectChange();
        enter(c, "MyDashCam", "secret-99");
        // Valid input first asks for confirmation with request code 7, whose text is the password
        // change hint.
        IntentForResult r7 = started(c, OperateTipActivity.class, 7);
        OperateTipActivity tip = show(r7);
        assertEquals(c.getString(R.string.password_change_hint), text(tip, R.id.content));
        answer(c, r7, tip, true);
        // Only after a yes does the camera's name change, and the change travels over the
        // connection, so it is polled.
        waitFor("camera Wi-Fi changed", () -> "MyDashCam".equals(camera.getWifiName()));
        assertEquals("secret-99", camera.getWifiPassword());

        IntentForResult r9 = started(c, OperateTipActivity.class, 9);
        // Answering no to the code 9 prompt finishes the screen.
        answer(c, r9, show(r9), false);
        assertTrue(c.isFinishing());
    }

    @Test
    public void checksTheInputBeforeAsking() throws Exception {
        ConnectChange c = openConnectChange();
        // Each row holds a name, a password and the expected message. Non-ASCII text in either
        // field is a format error, and a name must have 1 to 16 characters. A password must have 8
        // to 16, and a slash is refused in either field.
        String[][] cases = {
                {"行车记录仪", "12345678", c.getString(R.string.wrong_format)},
                {"DashCam", "密码密码密码密码", c.getString(R.string.wrong_format)},
                {"", "12345678", c.getString(R.string.device_name_hint)},
                {"ABCDEFGHIJKLMNOPQ", "12345678", c.getString(R.string.device_name_hint)},
                {"DashCam", "1234567", c.getString(R.string.password_short_hint)},
                {"DashCam", "12345678901234567", c.getString(R.string.password_short_hint)},
                {"Dash/Cam", "12345678", c.getString(R.string.can_not_use_slash)},
                {"DashCam", "1234/5678", c.getString(R.string.can_not_use_slash)},
        };
        for (String[] k : cases) {
            enter(c, k[0], k[1]);
            IntentForResult r = started(c, OperateTipActivity.class, 8);
            // The message arrives in the msg extra and is shown in the tip's content view, so both
            // are compared.
            assertEquals(k[0] + "/" + k[1], k[2], r.intent.getStringExtra("msg"));
            assertEquals(k[2], text(show(r), R.id.content));
        }
        // the longest name and the shortest and longest passwords pass
        enter(c, "ABCDEFGHIJKLMNOP", "12345678");
        started(c, OperateTipActivity.class, 7);
        enter(c, "Cam", "1234567890123456");
        started(c, OperateTipActivity.class, 7);
        // Passing input only opens the confirmation; with no answer given, the camera keeps its
        // original name.
        assertEquals("DVR-STANDIN", camera.getWifiName());
    }
}
