/*
 * Starts the camera connection and polls it every second. On the first poll that finds it
 * connected, it creates the local folders, sets the camera clock, asks for the camera settings and
 * starts DownloadService. One broadcast receiver turns socket, settings, update and list events
 * into UI changes, prompts and further broadcasts. showFragment swaps the tabs and list screens
 * and records the shown one in mCurrent. The edit, select-all, delete and download buttons act on
 * whichever fragment mCurrent is, and mEdit and mSelectAll track edit mode across those screens.
 * Results from the live view and the update prompts return through onActivityResult.
 */
package com.dorlavia.dvr;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorlavia.dvr.DownLoadServer.DownloadService;
import com.dorlavia.dvr.LocalVideo.VideoGridViewFragment;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Launcher: connects to the camera, hosts the camera, album and settings tabs and drives the
 * title bar of the list fragments.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";
    /** Prefs key of the camera address; empty means the Wi-Fi gateway. */
    public static final String PREF_CAMERA_ADDRESS = "camera_address";
    /**
     * Prefix of the Prefs keys that hold the update prompt state. The type is appended, so the app
     * check reads and writes "update_tip_app".
     */
    private static final String PREF_UPDATE_TIP = "update_tip_";

    /**
     * Static, so it is shared across instances. onResume sets it true, and only an
     * app_enter_background broadcast sets it false.
     */
    public static boolean mAppVisible = false;
    /**
     * While true, checkFirmwareTransfer returns at once. It is changed only through setUpdateFlag.
     */
    private static boolean mUpdateFlag = false;

    /**
     * Main-thread handler for the connection poll, the delayed list broadcast and the delayed
     * settings request. onDestroy clears every post on it.
     */
    private final Handler mHandler = new Handler();
    private SocketService mSocketService;
    /**
     * Set by the first poll that finds the socket connected and cleared on SOCKET_DISCONNECT. It
     * gates onConnected, so that runs once per connection.
     */
    private boolean mConnected = false;
    /**
     * True while a list screen is in edit mode. showFragment and onBackPressed both end edit mode
     * before doing anything else.
     */
    private boolean mEdit = false;
    /**
     * Mirrors the select-all button. A click toggles it, and the public changeSelectMode
     * overwrites it.
     */
    private boolean mSelectAll = false;

    private TextView mTitle, mConnectState;
    private Button mBtnBack, mBtnEdit, mBtnSelectAll, mBtnDelete, mBtnDownload, mBtnConnect, mBtnLive;
    private View mCameraPanel, mTabCamera, mTabAlbum, mTabSetting;

    private AlbumFragment mAlbumFragment;
    private LoadingShowFragment mLoadingShowFragment;
    private AlbumGridFragment mAlbumGridFragment;
    private VideoGridViewFragment mVideoGridFragment;
    private DownloadFragment mDownloadFragment;
    private SettingFragment mSettingFragment;
    /**
     * The fragment now shown, or null for the camera tab. The buttons compare it by identity with
     * the fragment fields to pick their target, and a fragment field that is still null never
     * matches a shown fragment.
     */
    private Fragment mCurrent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTitle = (TextView) findViewById(R.id.title_name);
        mConnectState = (TextView) findViewById(R.id.connect_state);
        mBtnBack = (Button) findViewById(R.id.btn_back);
        mBtnEdit = (Button) findViewById(R.id.btn_edit);
        mBtnSelectAll = (Button) findViewById(R.id.btn_select_all);
        mBtnDelete = (Button) findViewById(R.id.btn_delete);
        mBtnDownload = (Button) findViewById(R.id.btn_download);
        mBtnConnect = (Button) findViewById(R.id.btn_connect);
        mBtnLive = (Button) findViewById(R.id.btn_live);
        mCameraPanel = findViewById(R.id.camera_panel);
        mTabCamera = findViewById(R.id.tab_camera);
        mTabAlbum = findViewById(R.id.tab_album);
        mTabSetting = findViewById(R.id.tab_setting);
        for (View v : new View[]{mBtnBack, mBtnEdit, mBtnSelectAll, mBtnDelete, mBtnDownload,
                mBtnConnect, mBtnLive, mTabCamera, mTabAlbum, mTabSetting}) {
            // All these views share this activity as their listener, and onClick tells them apart
            // by view id.
            v.setOnClickListener(this);
        }

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"SOCKET_DISCONNECT", "ACTION_IPCAMERA_SETTING",
                "ACTION_CAN_UPDATE_FIRMWARE", "ACTION_CAM_UPDATE_APP", "ACTION_CAN_UPDATE_MOBILE_TYPE",
                "No_prompt", "IPCAMERASETTING_DISABLE_UI", "IPCAMERASETTING_ENABLE_UI",
                "CMD_RECORD_FINISH_ONE", "CMD_Control_Sdcard_Mount", "CHECK_RECORDING", "app_enter_background",
                "CMD_UPDATE_VIDEO_LIST", "CMD_UPDATE_LOCK_VIDEO_LIST", "CMD_UPDATE_PIC_LIST"}) {
            // Every action the receiver handles must be added here. An action left out is never
            // delivered to it.
            filter.addAction(action);
        }
        registerReceiver(mReceiver, filter);

        // first, so that the SocketService that FirmwareUpdater and the fragments also get
        // connects to the address, instead of starting an attempt without it
        connect();
        FirmwareUpdater.getInstance().setContext(getApplicationContext());
        // The app and firmware update check runs at start unless the stored prompt state is 1.
        if (1 != getUpdateTipStatus("app")) {
            FirmwareUpdater.getInstance().checkAppAndFirmwareUpdate();
        }
        // The camera tab comes first, which leaves mCurrent null.
        showCamera();
        // Polling starts at once, and the runnable reposts itself each second until onDestroy.
        mHandler.post(mConnectWatch);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAppVisible = true;
    }

    @Override
    protected void onDestroy() {
        // Clearing every pending post first means the poll and the delayed posts cannot run after
        // the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /** The camera address: the Prefs setting, else the gateway of the Wi-Fi the camera gives. */
    private String getCameraAddress() {
        // The empty default means no address is stored. The gateway of the current DHCP lease is
        // then used, formatted from its int form into dotted IPv4 text.
        String address = Prefs.getString(PREF_CAMERA_ADDRESS, "");
        if (address.isEmpty()) {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            address = Formatter.formatIpAddress(wifi.getDhcpInfo().gateway);
        }
        return address;
    }

    private void connect() {
        GlobalState.cameraAddress = getCameraAddress();
        // Each call re-reads the address into GlobalState first, so btn_connect picks up a changed
        // Prefs setting.
        mSocketService = SocketService.getInstance();
        mSocketService.setContext(getApplicationContext());
    }

    /** Polls the socket state, since SocketService tells only of a disconnect. */
    private final Runnable mConnectWatch = new Runnable() {
        @Override
        public void run() {
            // Only the change from disconnected to connected calls onConnected. After a disconnect
            // clears mConnected, the next poll that sees a connection runs it again.
            if (!mConnected && mSocketService.isConnected()) {
                onConnected();
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    private void onConnected() {
        mConnected = true;
        showConnectState();
        // Local folders for downloaded videos and photos on external storage. mkdirs simply
        // returns false when they already exist.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RenaultDVR/";
        new File(root + "DVRVideo").mkdirs();
        new File(root + "DVRPhoto").mkdirs();
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // The phone clock is sent before the settings request, formatted as yyyy-MM-dd HH:mm:ss.
        mSocketService.sendMessage("CMD_ARGSETTING_DateSet:" + now, false);
        // The reply, which starts with CMD_ACK_GET_ARGSETTING, is handled in mReceiver, and that
        // handler then checks the firmware version.
        mSocketService.sendMessage("CMD_GET_ARGSETTING", false);
        startService(new Intent(this, DownloadService.class));
        // The service registers its receiver when it is created, after this call returns.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(new Intent("ACTION_LIST_UPDATE_ALL"));
            }
        }, 500);
    }

    private void showConnectState() {
        // The label, the connect button and the live button all follow mConnected. Connect shows
        // only while disconnected, and live is enabled only while connected.
        mConnectState.setText(mConnected ? R.string.camera_connected : R.string.camera_disconnected);
        mBtnConnect.setVisibility(mConnected ? View.GONE : View.VISIBLE);
        mBtnLive.setEnabled(mConnected);
    }

    public boolean getConnectFlags() {
        return mConnected;
    }

    /**
     * Offers to send a downloaded firmware package to the camera when it is newer than the
     * version the camera reports, e.g. "A12_M3".
     */
    private void checkFirmwareTransfer(String version) {
        // Does nothing while the update flag is set or when the camera reports no Version.
        if (mUpdateFlag || version == null) {
            return;
        }
        FirmwareUpdater updater = FirmwareUpdater.getInstance();
        // Firmware and MCU are compared separately. A part missing from the camera string counts
        // as Integer.MAX_VALUE, so it never counts as older. For example, with "A12_M3", a local
        // firmware version of 13 and a local MCU version of 3, only firmware is true.
        boolean firmware = updater.getLocalFirmwareVersion() > versionPart(version, "A");
        boolean mcu = updater.getLocalMcuVersion() > versionPart(version, "M");
        if (firmware || mcu) {
            // Both flags are set every time, so a part that does not need sending is cleared for
            // this transfer.
            updater.setTransferFirmwareFlag(firmware);
            updater.setTransferMcuFlag(mcu);
            Intent intent = new Intent("ACTION_FIRMWARE_TARNSFER");
            intent.putExtra("version", updater.getLocalVersionInfo());
            sendBroadcast(intent);
        }
    }

    private static int versionPart(String version, String prefix) {
        // Takes the digits after the first occurrence of the prefix followed by digits: "A12_M3"
        // gives 12 for "A" and 3 for "M". A number too large for an int throws, and the receiver's
        // catch then skips the check.
        Matcher m = Pattern.compile(prefix + "(\\d+)").matcher(version);
        return m.find() ? Integer.parseInt(m.group(1)) : Integer.MAX_VALUE;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("SOCKET_DISCONNECT".equals(action)) {
                // The next connected poll restores the state and reruns the connection setup.
                mConnected = false;
                showConnectState();
            } else if ("ACTION_IPCAMERA_SETTING".equals(action)) {
                String msg = intent.getStringExtra("msg");
                // The JSON object follows the prefix directly. Parse errors are printed, and the
                // firmware check is skipped.
                if (msg != null && msg.startsWith("CMD_ACK_GET_ARGSETTING")) {
                    try {
                        checkFirmwareTransfer(new JSONObject(msg.substring("CMD_ACK_GET_ARGSETTING".length())).optString("Version", null));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if ("ACTION_CAN_UPDATE_FIRMWARE".equals(action) && isForeground(MainActivity.this)) {
                // This prompt opens only when this activity is the top activity of the most recent
                // task. Request code 27 is handled in onActivityResult.
                Intent tip = new Intent(MainActivity.this, OperateTipActivity.class);
                tip.putExtra("tipType", 27);
                tip.putExtra("version", intent.getStringExtra("version"));
                startActivityForResult(tip, 27);
            } else if (("ACTION_CAM_UPDATE_APP".equals(action) || "ACTION_CAN_UPDATE_MOBILE_TYPE".equals(action))
                    && isForeground(MainActivity.this)) {
                Intent tip = new Intent(MainActivity.this, OperateTipActivity.class);
                tip.putExtra("tipType", 14);
                tip.putExtra("version", intent.getStringExtra("version"));
                if ("ACTION_CAN_UPDATE_MOBILE_TYPE".equals(action)) {
                    // Only the mobile-type action adds the "type" extra. Both actions open the
                    // same prompt under request code 14.
                    tip.putExtra("type", "mobile");
                }
                startActivityForResult(tip, 14);
            } else if ("No_prompt".equals(action)) {
                // Stores the status extra as the app prompt state, which getUpdateTipStatus parses
                // at the next start.
                Prefs.saveString(PREF_UPDATE_TIP + "app", intent.getStringExtra("status"));
            } else if ("IPCAMERASETTING_DISABLE_UI".equals(action) || "IPCAMERASETTING_ENABLE_UI".equals(action)) {
                boolean enable = "IPCAMERASETTING_ENABLE_UI".equals(action);
                // All three tabs are disabled or enabled together.
                mTabCamera.setEnabled(enable);
                mTabAlbum.setEnabled(enable);
                mTabSetting.setEnabled(enable);
            } else if ("CMD_RECORD_FINISH_ONE".equals(action)) {
                // One finished recording refreshes only the video list, while an SD card mount
                // event refreshes all lists.
                sendBroadcast(new Intent("ACTION_LIST_UPDATE_VIDEO"));
            } else if ("CMD_Control_Sdcard_Mount".equals(action)) {
                sendBroadcast(new Intent("ACTION_LIST_UPDATE_ALL"));
            } else if ("CHECK_RECORDING".equals(action)) {
                // The download screens and the settings keep recording off while shown.
                if (mCurrent == null || mCurrent != mDownloadFragment && mCurrent != mLoadingShowFragment
                        && mCurrent != mSettingFragment) {
                    // Reached when the camera tab (null) or any screen other than the download,
                    // loading and settings screens is shown. Because && binds tighter than ||, all
                    // three identity checks must fail together.
                    sendBroadcast(new Intent("ACTION_START_RECORDING"));
                }
            } else if ("app_enter_background".equals(action)) {
                mAppVisible = false;
            } else if (action.startsWith("CMD_UPDATE_") && mCurrent != null && mCurrent == mDownloadFragment) {
                // the shown camera list follows the service's lists
                mDownloadFragment.refreshInfo(mDownloadFragment.getDownLoadType());
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_camera:
                showCamera();
                break;
            case R.id.tab_album:
                showAlbum();
                break;
            case R.id.tab_setting:
                if (mSettingFragment == null) {
                    mSettingFragment = new SettingFragment();
                    Bundle args = new Bundle();
                    // The connection state is passed only when the fragment is first created.
                    // Later changes are not written to its arguments.
                    args.putBoolean("param", mConnected);
                    mSettingFragment.setArguments(args);
                }
                showFragment(mSettingFragment, getString(R.string.tab_setting));
                break;
            case R.id.btn_connect:
                connect();
                break;
            case R.id.btn_live:
                Intent intent = new Intent(this, VideoPlayerActivity.class);
                intent.putExtra("url", "rtsp://" + GlobalState.cameraAddress + "/live");
                intent.putExtra("dvrname", getString(R.string.app_name));
                // Request code 1 is matched in onActivityResult: result 2 opens a camera list, and
                // result 1 returns to the camera tab.
                startActivityForResult(intent, 1);
                // asked once the live view is up, as its receiver offers the firmware transfer
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSocketService.sendMessage("CMD_GET_ARGSETTING", false);
                    }
                }, 1000);
                break;
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_edit:
                if (mEdit) {
                    cancelEdit();
                } else {
                    outsideChangeBtnEdit();
                }
                break;
            case R.id.btn_select_all:
                // Toggles the state, tells the shown list, then updates the label. On any other
                // screen only the label and the flag change.
                mSelectAll = !mSelectAll;
                if (mCurrent == mAlbumGridFragment) {
                    mAlbumGridFragment.reciveSelectAll(mSelectAll);
                } else if (mCurrent == mVideoGridFragment) {
                    mVideoGridFragment.reciveSelectAll(mSelectAll);
                } else if (mCurrent == mLoadingShowFragment) {
                    mLoadingShowFragment.reciveSelectAll(mSelectAll);
                } else if (mCurrent == mDownloadFragment) {
                    mDownloadFragment.reciveSelectAll(mSelectAll);
                }
                changeSelectMode(mSelectAll);
                break;
            case R.id.btn_delete:
                // The camera download list has no delete path. Edit mode ends after the request in
                // every case.
                if (mCurrent == mAlbumGridFragment) {
                    mAlbumGridFragment.reciveDelete(true);
                } else if (mCurrent == mVideoGridFragment) {
                    mVideoGridFragment.reciveDelete(true);
                } else if (mCurrent == mLoadingShowFragment) {
                    mLoadingShowFragment.reciveDelete(true);
                }
                cancelEdit();
                break;
            case R.id.btn_download:
                // The download button is shown only by outsideChangeBtnEdit on the camera list, so
                // mDownloadFragment exists here. When there is not enough space nothing starts,
                // but edit mode still ends.
                if (mDownloadFragment.checkDownSpace()) {
                    mDownloadFragment.bulkDownload();
                }
                cancelEdit();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Order of checks: edit mode is cancelled first. The camera tab, album and settings leave
        // the activity. The camera list returns to the camera tab, and the other lists return to
        // the album.
        if (mEdit) {
            cancelEdit();
        } else if (mCurrent == null || mCurrent == mAlbumFragment || mCurrent == mSettingFragment) {
            super.onBackPressed();
        } else if (mCurrent == mDownloadFragment) {
            showCamera();
        } else {
            showAlbum();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards to the fragments too, so SettingFragment gets the results of its screens.
        super.onActivityResult(requestCode, resultCode, data);
        // "Do not remind me again" on the start-up prompts turns the start-up check off.
        if ((14 == requestCode || 27 == requestCode) && OperateTipActivity.isHideTipChecked()) {
            Prefs.saveString(PREF_UPDATE_TIP + "app", "1");
        }
        if (1 == requestCode && 2 == resultCode && data != null) {
            // The player's "mode" extra names which camera list to open.
            openDownloadList(data.getStringExtra("mode").intern());
        } else if (1 == requestCode && 1 == resultCode) {
            showCamera();
        } else if (3 == resultCode && data != null && data.getBooleanExtra("val", false)) {
            if (27 == requestCode) {
                Intent intent = new Intent(this, FirmwareUpdate.class);
                intent.putExtra("type", "firmware_update");
                startActivity(intent);
            } else if (14 == requestCode) {
                FirmwareUpdater.getInstance().downloadApk();
            }
        }
    }

    /** Opens the camera list of a type: picture, normal or lock. */
    private void openDownloadList(String type) {
        // The type argument is used only when the fragment is first created. After that, a new
        // type reaches it only through refresh.
        if (mDownloadFragment == null) {
            mDownloadFragment = new DownloadFragment();
            Bundle args = new Bundle();
            args.putString("param", type);
            mDownloadFragment.setArguments(args);
            showFragment(mDownloadFragment, null);
        } else {
            showFragment(mDownloadFragment, null);
            mDownloadFragment.refresh(type);
        }
        // Recording stops whenever a camera list opens, and CHECK_RECORDING does not restart it
        // while that list is shown.
        sendBroadcast(new Intent("ACTION_STOP_RECORDING"));
    }

    private void showCamera() {
        // Passing null hides the current fragment and shows the camera panel instead.
        showFragment(null, getString(R.string.app_name));
        showConnectState();
    }

    private void showAlbum() {
        if (mAlbumFragment == null) {
            mAlbumFragment = new AlbumFragment();
        }
        showFragment(mAlbumFragment, getString(R.string.tab_album));
    }

    public void clickTabLoadingShowSetLayout() {
        // Only a fragment that already existed is refreshed. A new one is not refreshed here.
        boolean added = mLoadingShowFragment != null;
        if (!added) {
            mLoadingShowFragment = new LoadingShowFragment();
        }
        showFragment(mLoadingShowFragment, getString(R.string.tab_loading));
        if (added) {
            mLoadingShowFragment.refresh(false);
        }
        sendBroadcast(new Intent("ACTION_STOP_RECORDING"));
    }

    public void clickTabLocalPhotoLayout() {
        boolean added = mAlbumGridFragment != null;
        if (!added) {
            mAlbumGridFragment = new AlbumGridFragment();
        }
        showFragment(mAlbumGridFragment, getString(R.string.picture_list));
        if (added) {
            mAlbumGridFragment.refresh();
        }
    }

    public void clickTabLocalVideoLayout(String type) {
        boolean added = mVideoGridFragment != null;
        if (!added) {
            mVideoGridFragment = new VideoGridViewFragment();
            Bundle args = new Bundle();
            args.putString("mode", type);
            mVideoGridFragment.setArguments(args);
        }
        // Type "lock" gets the lock list title, and any other type gets the normal list title.
        // Only a reused fragment receives the new type, through refresh.
        showFragment(mVideoGridFragment, getString("lock".equals(type) ? R.string.lock_video_list : R.string.normal_video_list));
        if (added) {
            mVideoGridFragment.refresh(type);
        }
    }

    /** Hides the shown fragment and shows the given one, adding it the first time; null shows the camera tab. */
    private void showFragment(Fragment fragment, String title) {
        // Edit mode ends before switching, while mCurrent still points at the old fragment, so
        // cancelEdit reaches the screen that was in edit mode.
        if (mEdit) {
            cancelEdit();
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Hiding instead of removing keeps each fragment alive. Showing the same fragment again
        // neither hides it nor adds it twice.
        if (mCurrent != null && mCurrent != fragment) {
            ft.hide(mCurrent);
        }
        if (fragment != null) {
            if (fragment.isAdded()) {
                ft.show(fragment);
            } else {
                ft.add(R.id.fragment_content, fragment);
            }
        }
        // commitNow applies the transaction before returning, so isAdded and mCurrent match the
        // screen for the next call.
        ft.commitNow();
        mCurrent = fragment;
        mCameraPanel.setVisibility(fragment == null ? View.VISIBLE : View.GONE);
        // Back and edit appear only on list screens. The camera tab, album and settings hide them,
        // and every action button is reset.
        boolean list = fragment != null && fragment != mAlbumFragment && fragment != mSettingFragment;
        mBtnBack.setVisibility(list ? View.VISIBLE : View.GONE);
        mBtnEdit.setVisibility(list ? View.VISIBLE : View.GONE);
        mBtnEdit.setText(R.string.edit);
        mBtnSelectAll.setVisibility(View.GONE);
        mBtnDelete.setVisibility(View.GONE);
        mBtnDownload.setVisibility(View.GONE);
        if (title != null) {
            setTitleName(title);
        }
    }

    /**
     * Enters edit mode. The camera list gets the download button and the other lists get the
     * delete button, each disabled until changeDownloadEnable or changeDeleteEnable turns it on.
     */
    public void outsideChangeBtnEdit() {
        mEdit = true;
        mSelectAll = false;
        mBtnEdit.setText(R.string.cancel);
        mBtnSelectAll.setVisibility(View.VISIBLE);
        changeSelectMode(false);
        if (mCurrent == mDownloadFragment) {
            mBtnDownload.setVisibility(View.VISIBLE);
            changeDownloadEnable(false);
            mDownloadFragment.reciveSelect(true);
        } else {
            mBtnDelete.setVisibility(View.VISIBLE);
            changeDeleteEnable(false);
            if (mCurrent == mLoadingShowFragment) {
                mLoadingShowFragment.reciveEdit(true);
            } else if (mCurrent == mAlbumGridFragment) {
                mAlbumGridFragment.reciveSelect(true);
            } else if (mCurrent == mVideoGridFragment) {
                mVideoGridFragment.reciveSelect(true);
            }
        }
    }

    /**
     * Leaves edit mode, tells the shown list to drop its selection, and hides the action buttons.
     * mSelectAll is left unchanged until the next entry into edit mode resets it.
     */
    private void cancelEdit() {
        mEdit = false;
        if (mCurrent == mDownloadFragment) {
            mDownloadFragment.reciveCancle(false);
        } else if (mCurrent == mLoadingShowFragment) {
            mLoadingShowFragment.reciveCancle(false);
        } else if (mCurrent == mAlbumGridFragment) {
            mAlbumGridFragment.reciveCancle(false);
        } else if (mCurrent == mVideoGridFragment) {
            mVideoGridFragment.reciveCancle(false);
        }
        mBtnEdit.setText(R.string.edit);
        mBtnSelectAll.setVisibility(View.GONE);
        mBtnDelete.setVisibility(View.GONE);
        mBtnDownload.setVisibility(View.GONE);
    }

    public void changeEditEnable(boolean enable) {
        mBtnEdit.setEnabled(enable);
    }

    public void changeDeleteEnable(boolean enable) {
        mBtnDelete.setEnabled(enable);
    }

    public void changeDownloadEnable(boolean enable) {
        mBtnDownload.setEnabled(enable);
    }

    /** True when every item is selected: the button then offers to deselect them. */
    public void changeSelectMode(boolean allSelected) {
        mSelectAll = allSelected;
        mBtnSelectAll.setText(allSelected ? R.string.deselect_all : R.string.select_all);
    }

    public void setTitleName(String title) {
        mTitle.setText(title);
    }

    public static boolean isForeground(Activity activity) {
        // Compares this activity's class name with the top activity of the most recent task. A
        // null or empty task list gives false.
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks != null && !tasks.isEmpty()
                && activity.getClass().getName().equals(tasks.get(0).topActivity.getClassName());
    }

    public static void setUpdateFlag(boolean flag) {
        mUpdateFlag = flag;
    }

    /** The "don't prompt" state of an update check: 1 = off, 0 = on. */
    public static int getUpdateTipStatus(String type) {
        // A missing key reads as "0", so prompts stay on until a 1 is stored through No_prompt or
        // the hide-tip checkbox.
        return Integer.parseInt(Prefs.getString(PREF_UPDATE_TIP + type, "0"));
    }
}
