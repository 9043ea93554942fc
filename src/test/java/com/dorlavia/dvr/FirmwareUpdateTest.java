package com.dorlavia.dvr;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends CameraTestBase {
    /**
     * The server's files, read directly to work out expected offer sizes and to compare downloaded
     * packages byte for byte.
     */
    static final File SERVER = new File("stubs/camera/update/dvr/qx700/Firmware");

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Where FirmwareUpdater keeps downloaded packages (fixed when the class loads). */
    static File firmwareDir() throws Exception {
        // Read by reflection from the static field, so tests check the same directory the updater
        // chose, not a path rebuilt here.
        return new File((String) get(FirmwareUpdater.class, "firmwareDir"));
    }

    static File tmpDir() {
        // The resume test plants a partial package here and expects the check to report an
        // unfinished download, so this path must match the one the updater uses for packages in
        // progress.
        return new File(Environment.getExternalStorageDirectory(), "CarDVR/.tmp");
    }

    /** null: no network; else the type of the connected active network. */
    static void network(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection; otherwise the info is CONNECTED,
        // of the given type, with subtype 0 and marked available.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Makes the given activity the top of the app's task, as MainActivity.isForeground reads it. */
    static void onTop(Class<?> cls) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), cls);
        // Replaces the whole task list with one task whose only set field is topActivity.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Waits for the app to start an activity that matches, dropping the others started before it. */
    static Intent started(final Predicate<Intent> wanted) throws Exception {
        // A one-element array, because the lambda may only capture effectively final locals; it
        // also keeps a match found on one evaluation for the next.
        final Intent[] found = new Intent[1];
        waitFor("a started activity", () -> {
            Intent it;
            // Each non-matching intent is taken off the queue and lost, so a later started() call
            // cannot find it; the loop stops at the first match and leaves later intents queued.
            while (found[0] == null && (it = shadowOf(app()).getNextStartedActivity()) != null) {
                if (wanted.test(it)) {
                    found[0] = it;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static Intent started(final Class<?> cls) throws Exception {
        return started(it -> it.getComponent() != null && it.getComponent().getClassName().equals(cls.getName()));
    }

    static OperateTipActivity tip(int tipType) throws Exception {
        // Matching on tipType as well skips prompts of other types started earlier; an intent
        // without the extra reads as 0, which matches none of the types used here.
        Intent it = started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(OperateTipActivity.class.getName())
                && i.getIntExtra("tipType", 0) == tipType);
        // setup() runs create, start and resume, so the tip's views exist before tests read them.
        return Robolectric.buildActivity(OperateTipActivity.class, it).setup().get();
    }

    /** Clicks yes or no and hands the result to the caller, which asked with the tip type as request code. */
    static void answer(Activity caller, OperateTipActivity tip, boolean yes) {
        tip.findViewById(yes ? R.id.yes : R.id.no).performClick();
        // Checks that the click closed the tip before its result is delivered by hand.
        assertTrue(tip.isFinishing());
        // The request code is the tip type, the same code the caller used to open the tip, so the
        // caller's onActivityResult takes the branch for that prompt.
        shadowOf(caller).callOnActivityResult(tip.getIntent().getIntExtra("tipType", 0),
                shadowOf(tip).getResultCode(), shadowOf(tip).getResultIntent());
    }

    static String text(Activity tip) {
        return ((TextView) tip.findViewById(R.id.content)).getText().toString();
    }

    static String string(int id, Object... args) {
        // Expected texts are built by filling the resource's MessageFormat arguments, e.g. "build
        // 44" into update_app_mobile_type.
        return MessageFormat.format(app().getString(id), args);
    }

    static void waitForText(final OperateTipActivity tip, final String text) throws Exception {
        // The quotes make a timeout message show the awaited text exactly.
        waitFor("\"" + text + "\"", () -> text.equals(text(tip)));
    }

    static FirmwareUpdate firmwareUpdate(Intent intent) {
        // A null intent opens the screen with no extras; the start-up firmware test passes the
        // intent MainActivity started instead.
        return Robolectric.buildActivity(FirmwareUpdate.class, intent).setup().get();
    }

    static void assertSameFile(File expected, File actual) throws Exception {
        // The file name is the failure message, so a mismatch names the package that differs.
        assertArrayEquals(actual.getName(), Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    /**
     * Waits until this test's own app check has read the server. A check left running by an
     * earlier test may prompt first, and downloadApk needs the apk name that this one reads.
     */
    static void waitForAppCheck() throws Exception {
        final Field apkName = FirmwareUpdater.class.getDeclaredField("apkName");
        apkName.setAccessible(true);
        // The private field is read on the singleton; non-null means this test's check has read
        // the apk name from the server.
        waitFor("app check", () -> apkName.get(FirmwareUpdater.getInstance()) != null);
    }

    // ---- 22: app version ----

    @Test
    public void appRowOffersTheNewAppAndDownloadsIt() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        // the main screen, below the Updates screen, hears the check's answer too
        Robolectric.buildActivity(MainActivity.class).setup();
        // The screen is opened after MainActivity, so it sits above it.
        FirmwareUpdate screen = firmwareUpdate(null);
        onTop(OperateTipActivity.class);
        screen.findViewById(R.id.app_update).performClick();
        OperateTipActivity tip = tip(24);
        waitForAppCheck();
        // The tip opens before the server answers, so its text is awaited rather than read at
        // once.
        waitForText(tip, string(R.string.update_app_mobile_type, "build 44"));
        assertEquals(View.VISIBLE, tip.findViewById(R.id.ll_yes).getVisibility());

        answer(screen, tip, true);
        // Drains every activity started since; none may be the start-up prompt (type 14), so
        // answering the row's prompt leads to no second app prompt.
        for (Intent it; (it = shadowOf(app()).getNextStartedActivity()) != null; ) {
            assertNotEquals(14, it.getIntExtra("tipType", 0));
        }
        ShadowDownloadManager dm = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        DownloadManager.Request request = dm.getRequest(0);   // ids count from 0 in each test
        // The apk name read by the check (build 44) sets both the download URL and the file name.
        assertEquals("http://m.dvr-update.example/Download/Vendor/CarDVR_44.apk", shadowOf(request).getUri().toString());
        File apk = new File(Environment.getExternalStoragePublicDirectory("CarDVR"), "CarDVR_44.apk");
        assertEquals(apk.getAbsolutePath(), shadowOf(request).getDestination().getPath());

        // the finished download is handed to the package installer
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Intent install = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        // The installer gets a FileProvider content URI, not a file path.
        assertEquals("content://com.dorlavia.dvr.fileprovider/external/CarDVR/CarDVR_44.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void startUpPromptDownloadsTheAppAndTheSwitchTurnsTheCheckOff() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        onTop(MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForAppCheck();
        OperateTipActivity tip = tip(14);
        assertEquals(string(R.string.update_app_mobile_type, "build 44"), text(tip));
        CheckBox doNotRemind = (CheckBox) tip.findViewById(R.id.isHide);
        assertEquals(View.VISIBLE, doNotRemind.getVisibility());
        // Checking "do not remind" and then answering yes both downloads and stores status 1 for
        // "app", which the switch then shows as off.
        doNotRemind.performClick();
        answer(main, tip, true);
        assertEquals(1, shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertEquals(1, MainActivity.getUpdateTipStatus("app"));

        // the switch shows the stored state and stores each change through MainActivity
        ToggleButton auto = (ToggleButton) firmwareUpdate(null).findViewById(R.id.auto_update_button);
        assertFalse(auto.isChecked());
        auto.performClick();
        // Runs work posted to the main looper before the stored status is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, MainActivity.getUpdateTipStatus("app"));
        // A freshly built screen shows the new state, so the switch reads the stored value on
        // creation.
        assertTrue(firmwareUpdate(null).<ToggleButton>findViewById(R.id.auto_update_button).isChecked());
        auto.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MainActivity.getUpdateTipStatus("app"));

        // switched off, a new start asks the update server nothing
        int sent = shadowOf(app()).getBroadcastIntents().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Long enough for a delayed start-up check to have run and sent its result; any of the
        // listed actions would mean the server was asked.
        Thread.sleep(6500);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> after = shadowOf(app()).getBroadcastIntents();
        for (Intent it : after.subList(sent, after.size())) {
            assertFalse(it.getAction(), Arrays.asList("ACTION_CAN_UPDATE_MOBILE_TYPE", "ACTION_CAM_UPDATE_APP",
                    "ACTION_CAN_NOT_UPDATE_APP", "ACTION_NO_APP_NEW_VERSION", "ACTION_CAN_UPDATE_FIRMWARE").contains(it.getAction()));
        }
    }

    @Test
    public void withoutNetworkTheChecksSayNoNetwork() throws Exception {
        network(null);
        // No MainActivity is built here, so the updater gets the application context directly.
        FirmwareUpdater.getInstance().setContext(app());
        FirmwareUpdate screen = firmwareUpdate(null);
        screen.findViewById(R.id.remote).performClick();
        // The remote row answers at once, so its tip text is read without waiting.
        assertEquals(app().getString(R.string.no_network), text(tip(20)));

        screen.findViewById(R.id.app_update).performClick();
        OperateTipActivity tip = tip(24);
        // The app row opens its tip first and fills in the no-network text afterwards.
        waitForText(tip, app().getString(R.string.no_network));
        assertTrue(tip.findViewById(R.id.no).isEnabled());
        // With no network only "no" is offered.
        assertEquals(View.GONE, tip.findViewById(R.id.ll_yes).getVisibility());
    }

    // ---- 23: firmware download ----

    static String offered() {
        long size = new File(SERVER, "Firmware.12.zip").length() + new File(SERVER, "skymcu.3.zip").length();
        // The expected offer label carries the two packages' combined size, formatted as the app
        // formats it, e.g. 8464 + 12000 bytes in the MCU test.
        return "A12_M3(" + Formatter.formatFileSize(app(), size) + ")";
    }

    /** Remote row on mobile data: tip 21, yes, tip 22 until the server has answered. */
    static OperateTipActivity checkRemote(FirmwareUpdate screen, String answer) throws Exception {
        screen.findViewById(R.id.remote).performClick();
        // On mobile data the check first asks whether to go on; only yes opens tip 22, which then
        // shows the server's answer.
        OperateTipActivity ask = tip(21);
        assertEquals(app().getString(R.string.mobile_connected), text(ask));
        answer(screen, ask, true);
        OperateTipActivity tip = tip(22);
        waitForText(tip, answer);
        return tip;
    }

    static List<Intent> broadcasts(String action, int from) {
        List<Intent> all = shadowOf(app()).getBroadcastIntents(), out = new ArrayList<Intent>();
        // Starting at from leaves out broadcasts sent before the caller's mark.
        for (Intent it : all.subList(from, all.size())) {
            if (action.equals(it.getAction())) {
                out.add(it);
            }
        }
        return out;
    }

    /** Tip 23, up a moment after the download started, shows its end: the stand-in serves the small packages at once. */
    static void assertDownloaded() throws Exception {
        Thread.sleep(400);
        OperateTipActivity tip = tip(23);
        waitForText(tip, app().getString(R.string.firmware_download_completed));
        // "No" is enabled once the download has ended, so the tip can be closed.
        assertTrue(tip.findViewById(R.id.no).isEnabled());
        assertSameFile(new File(SERVER, "Firmware.12.zip"), new File(firmwareDir(), "Firmware.12.zip"));
        assertSameFile(new File(SERVER, "skymcu.3.zip"), new File(firmwareDir(), "skymcu.3.zip"));
    }

    @Test
    public void remoteRowFindsNewFirmwareAndDownloadsIt() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        FirmwareUpdater.getInstance().setContext(app());
        FirmwareUpdate screen = firmwareUpdate(null);
        OperateTipActivity tip = checkRemote(screen, string(R.string.firmware_version_new, offered()));
        answer(screen, tip, true);
        assertDownloaded();
    }

    @Test
    public void partialDownloadIsResumedAndTheSameVersionIsNotFetchedAgain() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        FirmwareUpdater.getInstance().setContext(app());
        byte[] whole = Files.readAllBytes(new File(SERVER, "Firmware.12.zip").toPath());
        // A 1000-byte prefix of the real package, which the check reports as an unfinished
        // download.
        Files.write(new File(tmpDir(), "Firmware.12.zip").toPath(), Arrays.copyOf(whole, 1000));
        FirmwareUpdate screen = firmwareUpdate(null);
        OperateTipActivity tip = checkRemote(screen, string(R.string.firmware_not_completed, offered()));
        answer(screen, tip, true);
        assertDownloaded();

        // A second check finds complete packages of the offered version; yes then opens tip 28
        // saying the download is complete instead of fetching again.
        tip = checkRemote(screen, string(R.string.firmware_version_same, offered()));
        answer(screen, tip, true);
        assertEquals(app().getString(R.string.firmware_download_completed), text(tip(28)));
    }

    @Test
    public void mcuPackageOverTenKilobytesIsDownloadedWhole() throws Exception {
        // the update server with a 12000-byte MCU package
        File update = tmp.newFolder("update"), server = new File(update, "dvr/qx700/Firmware");
        server.mkdirs();
        Files.copy(new File(SERVER, "Firmware.12.zip").toPath(), new File(server, "Firmware.12.zip").toPath());
        Files.write(new File(server, "skymcu.3.zip").toPath(), new byte[12000]);
        String json = new String(Files.readAllBytes(new File(SERVER, "Firmware.json").toPath()), "UTF-8");
        // The manifest's size is rewritten so the server announces the 12000-byte MCU package.
        Files.write(new File(server, "Firmware.json").toPath(), json.replace("3318", "12000").getBytes("UTF-8"));
        camera.stop();
        // The camera is restarted over the new update folder, and the proxy port sends the app's
        // HTTP requests to it.
        camera = new standin.CameraStandIn(card, update, tmp.newFolder("got"), 0);
        camera.start();
        System.setProperty("http.proxyPort", String.valueOf(camera.getHttpPort()));

        network(ConnectivityManager.TYPE_MOBILE);
        FirmwareUpdater.getInstance().setContext(app());
        FirmwareUpdate screen = firmwareUpdate(null);
        // Firmware package bytes plus the new MCU package size, matching the announced offer.
        String offer = "A12_M3(" + Formatter.formatFileSize(app(), 8464 + 12000) + ")";
        answer(screen, checkRemote(screen, string(R.string.firmware_version_new, offer)), true);
        Thread.sleep(400);
        waitForText(tip(23), app().getString(R.string.firmware_download_completed));
        // A byte-for-byte match shows the 12000-byte package arrived whole.
        assertSameFile(new File(server, "skymcu.3.zip"), new File(firmwareDir(), "skymcu.3.zip"));
    }

    @Test
    public void startUpFirmwarePromptOpensTheDownload() throws Exception {
        // without a network the app check gives up and the firmware check runs
        network(null);
        onTop(MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // as in waitForAppCheck: downloadFirmware needs what this start's own check read
        waitFor("start-up check", () -> FirmwareUpdater.getInstance().getFirmwareVersion() == 12);
        OperateTipActivity tip = tip(27);
        assertEquals(string(R.string.firmware_version_new, offered()), text(tip));
        answer(main, tip, true);
        Intent open = started(FirmwareUpdate.class);
        // The type extra tells the screen to start the firmware download as soon as it opens.
        assertEquals(FirmwareUpdate.TYPE_FIRMWARE_UPDATE, open.getStringExtra("type"));
        // Building the screen from that intent is what starts the download.
        firmwareUpdate(open);
        assertDownloaded();
    }

    // ---- 25: upgrade from the card ----

    /** Puts a package on the camera's card, as a finished transfer does. */
    void packageOnCard() throws Exception {
        final SocketService socket = SocketService.getInstance();
        socket.connectTransfer();
        waitFor("package on the card", () -> {
            // Resent on each try until the camera reports a finished transfer, as the first
            // messages may go out before the transfer link is up.
            socket.sendTransferMessage("CMD_REMOTE_UPGRADE UPGRADE_FINISH", false);
            return camera.isUpgradeReceived();
        });
    }

    @Test
    public void localRowUpgradesFromThePackageOnTheCard() throws Exception {
        MainActivityTest.startConnected();
        packageOnCard();
        FirmwareUpdate screen = firmwareUpdate(null);
        screen.findViewById(R.id.local).performClick();
        OperateTipActivity tip = tip(5);
        waitForText(tip, app().getString(R.string.firmware_update_msg));
        answer(screen, tip, true);
        // Answering yes must make the camera begin the upgrade.
        waitFor("upgrade started", camera::isUpgradeStarted);
    }

    @Test
    public void localRowTellsWhyItCannotUpgrade() throws Exception {
        FirmwareUpdate screen = firmwareUpdate(null);
        screen.findViewById(R.id.local).performClick();
        // Before any connection the row shows tip 30 instead of asking the camera.
        assertEquals(app().getString(R.string.no_connect), text(tip(30)));

        MainActivityTest.startConnected();
        screen.findViewById(R.id.local).performClick();
        OperateTipActivity tip = tip(5);
        // Connected but with no package on the card, the row reports none and hides yes.
        waitForText(tip, app().getString(R.string.updata_no));
        assertEquals(View.GONE, tip.findViewById(R.id.ll_yes).getVisibility());
        // The camera's verify error replaces the tip's text, enables "no", and no upgrade starts.
        camera.push("SYSTEM UPGRADE Check Error FW_SOFT_VERIFY_ERROR");
        waitForText(tip, app().getString(R.string.updata_soft_verify_error));
        assertTrue(tip.findViewById(R.id.no).isEnabled());
        assertFalse(camera.isUpgradeStarted());
    }
}
