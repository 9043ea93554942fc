/*
 * Shows the connected device's settings screen and keeps it in step with the device through the
 * shared socket service. Requests go out through sendMessage from onResume, refresh and the click
 * handlers. Replies come back as broadcasts: mReceiver sorts them and posts them to mHandler,
 * where dealMsg fills the cached setting strings and toggles, and dealFormatMsg opens format
 * prompts. Format, factory reset and download cleanup run as a chain: a click opens
 * OperateTipActivity for a result, onActivityResult starts the work, and a Timer posts a message
 * back to mHandler to finish it. Which rows are shown or enabled depends on the connection flag
 * and on whether the app is debuggable.
 */
package com.dorlavia.dvr;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorlavia.dvr.DownLoadServer.DownloadService;
import com.dorlavia.dvr.MyVideoThumbLoader.MainApplication;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so every registered row shares the single onClick dispatcher
 * below.
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "SettingFragment";
    /**
     * Bundle key for isHidden(). onCreate reads it back but acts only on whether saved state
     * exists, not on the stored value.
     */
    private static final String STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN";
    /**
     * Shared singleton. Every command here goes out through it, and its replies come back to
     * mReceiver as broadcasts.
     */
    private SocketService mSocketService = SocketService.getInstance();

    /**
     * These constants also serve as broadcast action names registered in onCreate. The first three
     * carry a msg extra ending in On or Off, which sets the matching toggle.
     */
    public static final String CMD_ONKEY_RECAUDIO = "CMD_Onkey_RecAudio";
    public static final String CMD_SET_3DNR = "CMD_Thermal_Set_3dnr";
    public static final String CMD_SET_CALIBRATION = "CMD_Thermal_Set_Calibration";
    public static final String CMD_FORMAT_START ="CMD_FORMAT_START";
    public static final String CMD_ACK_WIFI_TROUGHPUT_TEST_SUCCESS = "CMD_ACK_WIFI_TROUGHPUT_TEST_SUCCESS";
    public static final String CMD_ACK_WIFI_TROUGHPUT_TEST_FAILED = "CMD_ACK_WIFI_TROUGHPUT_TEST_FAILED";

    /**
     * Clickable rows. Most of them are bound and given this fragment as click listener in
     * initLinearLayout, then dispatched by id in onClick.
     */
    private LinearLayout mClickLanguage;
    private LinearLayout mClickCollisionSensitivity;
    private LinearLayout mClickLightFrequency;
    private LinearLayout mClickExposure;
    private LinearLayout mClickWhiteBalance;
    private LinearLayout mClickFormat;
    private LinearLayout mClickRecovery;
    private LinearLayout mClickAboutDevice;
    private LinearLayout mClickManagement;

    private LinearLayout mTimeWatermark;
    private LinearLayout mVoiceBroadcast;
    private LinearLayout mRecordingVoice;
    private LinearLayout mKeyVoice;
    private LinearLayout mVibrationWakesup;
    private LinearLayout mM_3dnr;
    private LinearLayout mImageCorrection;
    private LinearLayout mClickConnectSet;
    private LinearLayout mFactorySetting;
    private LinearLayout mTestWifi;
    private LinearLayout mTestSensitivity;

    private LinearLayout mUpgrade;
    private LinearLayout mHelp;
    private LinearLayout mCommon;

    /**
     * Toggles that mirror device switches. onClick flips them first, and dealMsg and the receiver
     * later overwrite them from device replies.
     */
    private ToggleButton mTimeWatermarkButton;
    private ToggleButton mVoiceBroadcastButton;
    private ToggleButton mRecordingVoiceButton;
    private ToggleButton mKeyVoiceButton;
    private ToggleButton mVibrationWakesupButton;
    private ToggleButton mM_3dnrButton;
    private ToggleButton mImageCorrectionButton;

    /**
     * Labels filled by setShowText from the cached strings below.
     */
    private TextView mLanguageText;
    private TextView  mCollisionText;
    private TextView mExposureText;
    private TextView mWhiteBalanceText;
    private TextView mLightFrequencyText;

    /**
     * mProgressBar is shown during factory reset and mProgressBarManagement during download
     * cleanup. waiting() checks mProgressBar's visibility to decide whether to finish.
     */
    private ProgressBar mProgressBar;
    private LinearLayout mProgressBarManagement;

    private ImageLoader mImageLoader = ImageLoader.getInstance();

    /**
     * Handler message codes. dealSocketRevMsg picks among 10 to 13; onActivityResult and the Timer
     * callbacks post the rest.
     */
    private final int MSG_LOAD_FINISH = 10;
    private final int MSG_FIRMWARE_UPDATE_START = 11;
    private final int MSG_FIRMWARE_UPDATE_FINISH = 12;
    private final int MSG_FIRMWARE_UPDATE_FAULT = 13;
    private final int MSG_WAITING = 14;
    private final int MSG_UPGRADE_TIMEOUT = 15;
    private final int MSG_RECOVERY_FINISH = 16;
    private final int MSG_DEAL_MANAGEMENT = 20;
    private final int MSG_DEAL_MANAGEMENTFINISH = 21;

    /**
     * Set when the watermark row is clicked and cleared once the DataStamp command is sent. The
     * recording-state broadcasts act only while a watermark change is pending.
     */
    private boolean changeWaterMark = false;

    /**
     * Raw values from the last settings reply. They stay null until the first reply arrives, and
     * while null the matching picker click does nothing.
     */
    private String mLanguage = null;
    private String mCollision = null;
    private String mExposure = null;
    private String mWhiteBalance = null;
    private String mLightFrequency = null;

    /**
     * Filled from the settings and Wi-Fi replies. Name, capacity and version are handed to
     * AboutDevice as extras.
     */
    private String mCapacity = null;
    private String mWifiName = null;
    private String mPassword = null;
    private String mVersion = null;

    private String mmTestSensitivity = null;

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
     * the fragment. Timer tasks post here so that view changes happen back on that thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Every reply not matched as an OTA ack lands here. Both parsers see it, and each
                // acts only on its own prefixes.
                case MSG_LOAD_FINISH:
                    dealMsg(msg.obj.toString());
                    dealFormatMsg(msg.obj.toString());
                    break;
                case MSG_WAITING:
                    // obj carries the wait id as an Integer. Only 16 (factory reset, posted from
                    // onActivityResult) is handled, with a 3000 ms wait.
                    switch (Integer.parseInt(msg.obj.toString())){
                        case 16:
                            waiting(16, 3000);
                            break;
                    }
                    break;
                case MSG_RECOVERY_FINISH:
                    dealRecoveryFinish();
                    break;
                case MSG_DEAL_MANAGEMENT:
                    dealManagement();
                    break;
                case MSG_DEAL_MANAGEMENTFINISH:
                    dealManagementFinish();
                    break;
            }
        }
    };

    /**
     * Sorts a device reply by prefix and forwards the raw text in obj. An upload-success ack also
     * sends CMD_OTA_Update at once, before the message is posted.
     */
    private void dealSocketRevMsg(String msgRev){
        Message msg = new Message();
        if(msgRev.startsWith("CMD_ACK_OTA_Upload_File")){
            msg.what = MSG_FIRMWARE_UPDATE_START;
        }else if(msgRev.startsWith("CMD_ACK_OTA_Upload_Success")){
            mSocketService.sendMessage("CMD_OTA_Update",false);
            msg.what = MSG_FIRMWARE_UPDATE_FINISH;
        }else if(msgRev.startsWith("CMD_ACK_OTA_Upload_Fault")){
            msg.what = MSG_FIRMWARE_UPDATE_FAULT;
        }else{
            msg.what = MSG_LOAD_FINISH;
        }
        msg.obj = msgRev;
        mHandler.sendMessage(msg);

    }

    /**
     * Registered in onCreate without a handler, so onReceive runs on the main thread and may touch
     * views directly.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG," onReceive msg:"+intent.getStringExtra("msg"));
            // Both setting channels share one path through dealSocketRevMsg.
            if("ACTION_IPCAMERA_SETTING".equals(intent.getAction())){
                String msgRev = intent.getStringExtra("msg");
                dealSocketRevMsg(msgRev);
            }else if("ACTION_CONNECT_SETTING".equals(intent.getAction())){
                String msgRev = intent.getStringExtra("msg");
                dealSocketRevMsg(msgRev);
            }else if(CMD_ONKEY_RECAUDIO.equals(intent.getAction())){
                String msgRev = intent.getStringExtra("msg");
                // Only a value ending in On or Off changes the toggle; anything else leaves it as
                // it is.
                if(msgRev.endsWith("On")){
                    mRecordingVoiceButton.setChecked(true);
                }else if(msgRev.endsWith("Off")){
                    mRecordingVoiceButton.setChecked(false);
                }
            }else if("CMD_ACK_GET_Control_Recording_IDLE".equals(intent.getAction())){
                if(changeWaterMark){
                    dealSwitchCheckedChanged(mTimeWatermarkButton.isChecked(), "CMD_ARGSETTINGDataStamp:ON", "CMD_ARGSETTINGDataStamp:OFF");
                    changeWaterMark = false;
                }
            }else if("CMD_ACK_GET_Control_Recording_BUSY".equals(intent.getAction())){
                if(changeWaterMark){
                    Intent intentPlayer = new Intent();
                    intentPlayer.setAction("ACTION_STOP_RECORDING");
                    context.sendBroadcast(intentPlayer);
                }
            }else if("CMD_Control_Recording_Off_SYNC".equals(intent.getAction())){
                if(changeWaterMark){
                    dealSwitchCheckedChanged(mTimeWatermarkButton.isChecked(), "CMD_ARGSETTINGDataStamp:ON", "CMD_ARGSETTINGDataStamp:OFF");
                    changeWaterMark = false;
                }
            }else if(CMD_SET_3DNR.equals(intent.getAction())){
                String msgRev = intent.getStringExtra("msg");
                if(msgRev.endsWith("On")){
                    mM_3dnrButton.setChecked(true);
                }else if(msgRev.endsWith("Off")){
                    mM_3dnrButton.setChecked(false);
                }
            }else if(CMD_SET_CALIBRATION.equals(intent.getAction())){
                String msgRev = intent.getStringExtra("msg");
                if(msgRev.endsWith("On")){
                    mImageCorrectionButton.setChecked(true);
                }else if(msgRev.endsWith("Off")){
                    mImageCorrectionButton.setChecked(false);
                }
            }else if(CMD_ACK_WIFI_TROUGHPUT_TEST_SUCCESS.equals(intent.getAction())){
                try {
                    //Open "iperf" application
                    Intent i = getActivity().getPackageManager().getLaunchIntentForPackage("com.magicandroidapps.iperf");
                    SettingFragment.this.startActivity(i);
                }catch (Exception e){
                    Log.d(TAG,"onClick:   can't jump");
                }
            }else if(CMD_ACK_WIFI_TROUGHPUT_TEST_FAILED.equals(intent.getAction())){
                Log.d(TAG,"onClick:   CMD_ACK_WIFI_TROUGHPUT_TEST_FAILED");
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When restored from saved state, the fragment removes itself through a transaction.
        // Receiver registration below still runs either way, so onDestroy always has a
        // registration to undo.
        if (null != savedInstanceState) {
            savedInstanceState.getBoolean(STATE_SAVE_IS_HIDDEN);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        }

        // Every action tested in mReceiver must be added here, or its broadcasts never arrive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_IPCAMERA_SETTING");
        intentFilter.addAction("ACTION_CONNECT_SETTING");
        intentFilter.addAction("CMD_Control_Recording_Off_SYNC");
        intentFilter.addAction(CMD_ONKEY_RECAUDIO);
        intentFilter.addAction("CMD_ACK_GET_Control_Recording_IDLE");
        intentFilter.addAction("CMD_ACK_GET_Control_Recording_BUSY");
        intentFilter.addAction(CMD_SET_3DNR);
        intentFilter.addAction(CMD_SET_CALIBRATION);
        intentFilter.addAction(CMD_ACK_WIFI_TROUGHPUT_TEST_SUCCESS);
        intentFilter.addAction(CMD_ACK_WIFI_TROUGHPUT_TEST_FAILED);
        // Registered on the hosting activity, so the unregister in onDestroy must reach that same
        // activity.
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the hidden state before the base class saves the rest.
        outState.putBoolean(STATE_SAVE_IS_HIDDEN, isHidden());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be bound before initShowItem, which touches the row fields. The fragment
        // needs arguments holding a boolean named param, which is used as the connection flag.
        View v = inflater.inflate(R.layout.setting_fragment, container, false);
        initLinearLayout(v);
        initButton(v);
        initTextView(v);
        initProgressBar(v);
        initShowItem(getArguments().getBoolean("param"));
        return v;
    }

    /**
     * Binds every row and routes its clicks to onClick. In a non-debuggable build the two test
     * rows start hidden, and initShowItem re-shows them only when debuggable.
     */
    private void initLinearLayout(View v){
        mTestWifi = (LinearLayout) v.findViewById(R.id.test_wifi);
        mClickLanguage = (LinearLayout) v.findViewById(R.id.click_language);
        mClickConnectSet = (LinearLayout) v.findViewById(R.id.connect_set);
        mTimeWatermark = (LinearLayout) v.findViewById(R.id.time_watermark);
        mVoiceBroadcast = (LinearLayout) v.findViewById(R.id.voice_broadcast);
        mRecordingVoice = (LinearLayout) v.findViewById(R.id.recording_voice);
        mKeyVoice = (LinearLayout) v.findViewById(R.id.key_voice);
        mVibrationWakesup = (LinearLayout) v.findViewById(R.id.vibration_wakesup);

        mClickCollisionSensitivity = (LinearLayout) v.findViewById(R.id.collision_sensitivity);
        mClickExposure = (LinearLayout) v.findViewById(R.id.exposure);
        mClickWhiteBalance = (LinearLayout) v.findViewById(R.id.white_balance);
        mM_3dnr = (LinearLayout) v.findViewById(R.id.m_3dnr);
        mClickLightFrequency = (LinearLayout) v.findViewById(R.id.light_frequency);
        mImageCorrection = (LinearLayout) v.findViewById(R.id.image_correction);

        mClickManagement = (LinearLayout) v.findViewById(R.id.click_management);
        mClickFormat = (LinearLayout) v.findViewById(R.id.format);
        mClickRecovery = (LinearLayout) v.findViewById(R.id.recovery);
        mClickAboutDevice = (LinearLayout) v.findViewById(R.id.about_device);
        mFactorySetting = (LinearLayout) v.findViewById(R.id.factory_setting);

        mUpgrade = (LinearLayout) v.findViewById(R.id.upgrade);
        mCommon = (LinearLayout) v.findViewById(R.id.ll_common);
        mHelp = (LinearLayout) v.findViewById(R.id.help);
        mTestSensitivity = (LinearLayout)v.findViewById(R.id.test_collision_sensitivity);

        mTestWifi.setOnClickListener(this);
        mClickLanguage.setOnClickListener(this);
        mClickConnectSet.setOnClickListener(this);
        mClickCollisionSensitivity.setOnClickListener(this);
        mClickExposure.setOnClickListener(this);
        mClickWhiteBalance.setOnClickListener(this);
        mClickLightFrequency.setOnClickListener(this);

        mClickManagement.setOnClickListener(this);
        mClickFormat.setOnClickListener(this);
        mClickRecovery.setOnClickListener(this);
        mClickAboutDevice.setOnClickListener(this);
        mUpgrade.setOnClickListener(this);
        mHelp.setOnClickListener(this);
        mTestSensitivity.setOnClickListener(this);

        mTimeWatermark.setOnClickListener(this);
        mVoiceBroadcast.setOnClickListener(this);
        mRecordingVoice.setOnClickListener(this);
        mKeyVoice.setOnClickListener(this);
        mVibrationWakesup.setOnClickListener(this);
        mM_3dnr.setOnClickListener(this);
        mImageCorrection.setOnClickListener(this);

        // Empty then-branch: debuggable builds keep the layout's own visibility for the test rows.
        if(MainApplication.getInstance().isDebuggable(MainApplication.getInstance().getApplicationContext())) {
        }else {
            mTestWifi.setVisibility(View.GONE);
            mTestSensitivity.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Each resume re-reads settings and Wi-Fi info. The replies are parsed by dealMsg when
        // they arrive through mReceiver.
        mSocketService.sendMessage("CMD_GET_ARGSETTING",false);
        mSocketService.sendMessage("CMD_GETWIFI",false);
    }

    @Override
    public void onHiddenChanged(boolean hidden){
        // The host activity must be MainActivity, whose getConnectFlags decides which rows show.
        Log.d(TAG, "onHiddenChanged "+hidden+" "+((MainActivity)getActivity()).getConnectFlags());
        super.onHiddenChanged(hidden);
        if(!hidden){
            // Rows are laid out again each time the fragment is shown, and settings are re-read
            // only while connected.
            initShowItem(((MainActivity)getActivity()).getConnectFlags());
            if(((MainActivity)getActivity()).getConnectFlags()){
                refresh();
            }
        }else {
            // Leaving this screen asks recording to start again, which balances the
            // ACTION_STOP_RECORDING broadcasts that some toggles send from onClick.
            if(true == hidden){
                Intent intent = new Intent();
                intent.setAction("ACTION_START_RECORDING");
                getContext().sendBroadcast(intent);
            }
        }
    }

    /**
     * Public entry for the host to re-request the same two replies that onResume asks for.
     */
    public void refresh(){
        Log.d(TAG, "refresh");
        mSocketService.sendMessage("CMD_GET_ARGSETTING",false);
        mSocketService.sendMessage("CMD_GETWIFI",false);
    }

    private void initButton(View v){
        mTimeWatermarkButton = (ToggleButton) v.findViewById(R.id.time_watermark_bt);
        mVoiceBroadcastButton = (ToggleButton) v.findViewById(R.id.voice_broadcast_bt);
        mRecordingVoiceButton = (ToggleButton) v.findViewById(R.id.recording_voice_bt);
        mKeyVoiceButton = (ToggleButton) v.findViewById(R.id.key_voice_bt);
        mVibrationWakesupButton = (ToggleButton) v.findViewById(R.id.vibration_wakesup_bt);
        mM_3dnrButton = (ToggleButton) v.findViewById(R.id.m_3dnr_bt);
        mImageCorrectionButton = (ToggleButton) v.findViewById(R.id.image_correction_bt);
    }

    private void initTextView(View v){
        mLanguageText = (TextView)v.findViewById(R.id.tv_language);
        mCollisionText = (TextView)v.findViewById(R.id.tv_collision);
        mExposureText = (TextView)v.findViewById(R.id.tv_exposure);
        mWhiteBalanceText = (TextView)v.findViewById(R.id.tv_white_balance);
        mLightFrequencyText = (TextView)v.findViewById(R.id.tv_light_frequency);
    }

    /**
     * Both progress views start hidden; factory reset and download cleanup reveal them.
     */
    private void initProgressBar(View v){
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        mProgressBar.setVisibility(View.GONE);
        mProgressBarManagement =(LinearLayout)v.findViewById(R.id.progress_bar_management);
        mProgressBarManagement.setVisibility(View.GONE);
    }

    /**
     * Hides or shows the rows that need a connected device. Management, about device, upgrade,
     * help and the common block are not touched here, so they keep whatever state they had.
     * Example: with connected false, the format row and the toggles vanish while the help row
     * remains.
     */
    public void initShowItem(boolean connected){
        if(!connected){
            mTestWifi.setVisibility(View.GONE);
            mTestSensitivity.setVisibility(View.GONE);

            mClickLanguage.setVisibility(View.GONE);
            mClickConnectSet.setVisibility(View.GONE);
            mTimeWatermark.setVisibility(View.GONE);
            mVoiceBroadcast.setVisibility(View.GONE);
            mRecordingVoice.setVisibility(View.GONE);
            mKeyVoice.setVisibility(View.GONE);
            mVibrationWakesup.setVisibility(View.GONE);
            mClickCollisionSensitivity.setVisibility(View.GONE);
            mClickExposure.setVisibility(View.GONE);
            mClickWhiteBalance.setVisibility(View.GONE);
            mM_3dnr.setVisibility(View.GONE);
            mClickLightFrequency.setVisibility(View.GONE);
            mImageCorrection.setVisibility(View.GONE);

            mClickFormat.setVisibility(View.GONE);
            mClickRecovery.setVisibility(View.GONE);
        }else {
            // Test rows come back only in debuggable builds, matching initLinearLayout.
            if(MainApplication.getInstance().isDebuggable(MainApplication.getInstance().getApplicationContext())) {
                mTestWifi.setVisibility(View.VISIBLE);
                mTestSensitivity.setVisibility(View.VISIBLE);
            }
            mClickLanguage.setVisibility(View.VISIBLE);
            mClickConnectSet.setVisibility(View.VISIBLE);
            mTimeWatermark.setVisibility(View.VISIBLE);
            mVoiceBroadcast.setVisibility(View.VISIBLE);
            mRecordingVoice.setVisibility(View.VISIBLE);
            mKeyVoice.setVisibility(View.VISIBLE);
            mVibrationWakesup.setVisibility(View.VISIBLE);
            mClickCollisionSensitivity.setVisibility(View.VISIBLE);
            mClickExposure.setVisibility(View.VISIBLE);
            mClickWhiteBalance.setVisibility(View.VISIBLE);
            mM_3dnr.setVisibility(View.VISIBLE);
            mClickLightFrequency.setVisibility(View.VISIBLE);
            mImageCorrection.setVisibility(View.VISIBLE);

            mClickFormat.setVisibility(View.VISIBLE);
            mClickRecovery.setVisibility(View.VISIBLE);
        }
    }

    //recursively deletes the files under the given directory
    public static void deleteAllFiles(File root) {
        // Removes only files: subdirectories are walked but kept, and root itself stays. listFiles
        // returns null for a non-directory or on an I/O error, and then nothing happens.
        File files[] = root.listFiles();
        if (files != null)
            for (File f : files) {
                // An exception on one entry is swallowed so the rest of the tree is still
                // processed. Delete results are not checked.
                try {
                    if (f.isDirectory()) { // 判断是否为文件夹
                        deleteAllFiles(f);
                    } else if (f.isFile()) { // 判断是否为文件
                        if (f.exists()) { // 判断是否存在
                            f.delete();
                        }
                    }
                } catch (Exception e) {
                }
            }
    }

    /**
     * Empties both the memory and disk caches of the shared image loader.
     */
    private void clearImageLoaderCache() {
        if (null != mImageLoader) {
            mImageLoader.clearMemoryCache();
            mImageLoader.clearDiskCache();
        }
    }

    /**
     * Posts a bare message code to mHandler. The Timer task in dealManagement uses it to get back
     * onto the handler's thread.
     */
    private void dealManagementMsg(int type){
        Message msg = new Message();
        msg.what = type;
        mHandler.sendMessage(msg);
    }

    /**
     * Download cleanup. It stops downloads and clears the download list first. After 5000 ms, on a
     * Timer thread, it deletes the files under DownloadService.tmpPath and then posts
     * MSG_DEAL_MANAGEMENTFINISH.
     */
    private void dealManagement(){
        //stop download
        Intent intentDownload = new Intent("ACTION_STOP_DOWNLOAD");
        getActivity().sendBroadcast(intentDownload);

        //clear download list
        Intent intentList = new Intent();
        intentList.setAction("ACTION_CLEAR_LIST");
        intentList.putExtra("type","download");
        getContext().sendBroadcast(intentList);

        Timer timer = new Timer();
        timer.schedule(new TimerTask(){
            @Override
            public void run() {
                deleteAllFiles(new File(DownloadService.tmpPath));
                dealManagementMsg(MSG_DEAL_MANAGEMENTFINISH);
                // Cancelling ends the Timer's background thread after its single run.
                timer.cancel();
            }
        }, 5000);
    }

    /**
     * Ends the cleanup started from onActivityResult: hides its progress, re-enables the rows, and
     * shows tip 12 only while the app is in the foreground.
     */
    private void dealManagementFinish(){
        mProgressBarManagement.setVisibility(View.GONE);
        settingEnable(true);
        if(MainApplication.getInstance().inForeground){
            Intent intent = new Intent(getActivity(), OperateTipActivity.class);
            intent.putExtra("tipType", 12);
            startActivityForResult(intent, 12);
        }
    }

    /**
     * After time ms on a Timer thread, finishes the operation named by what, but only if
     * mProgressBar is still visible; if the bar was hidden in the meantime nothing is posted. Only
     * 16 maps to a code, so waiting(16, 3000) leads to dealRecoveryFinish three seconds later.
     */
    private void waiting(final int what, int time){
        Timer timer = new Timer();
        timer.schedule(new TimerTask(){
            @Override
            public void run() {
                // Visibility is read on the Timer thread; the resulting view change is posted so
                // it runs on the handler's thread.
                if(View.VISIBLE == mProgressBar.getVisibility()){
                    Message msg = new Message();
                    switch (what){
                        case 16:
                            msg.what = MSG_RECOVERY_FINISH;
                            break;
                    }
                    mHandler.sendMessage(msg);
                }
                timer.cancel();
            }
        }, time);
    }

    /**
     * Dispatches each row click by view id. Picker rows turn the cached device string into an
     * index and open the picker only when a camera address is set and a settings reply has
     * arrived. Toggle rows flip their button first and then send the command for the new state.
     */
    @Override
    public void onClick(View v) {
        // Default indices, used when the cached value matches no known option.
        int wbType = 0;/*auto*/
        int ecType = 0;/*2.0*/
        int freType = 0;/*50HZ*/
        int collisionLevelType = 0;/*collisionLevelType*/
        int languageType = 0;/*CHINESE*/
        // Shared stop-recording broadcast. Only the recording voice, 3DNR and image correction
        // rows send it, before their own command.
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_RECORDING");

        switch (v.getId()) {
            case R.id.about_device:
                // Without a camera address, AboutDevice opens with no extras.
                if(GlobalState.cameraAddress == null){
                    startActivity(new Intent(getActivity(), AboutDevice.class));
                }else {
                    Intent intentVersion = new Intent(getActivity(), AboutDevice.class);
                    intentVersion.putExtra("wifiname", mWifiName);
                    intentVersion.putExtra("capacity", mCapacity);
                    intentVersion.putExtra("version", mVersion);
                    startActivity(intentVersion);
                }
                break;
            // The index follows the order of the options below; for example, Cloudysky gives 3.
            case R.id.white_balance:
                if(GlobalState.cameraAddress == null){
                }else if (mWhiteBalance != null){
                    if (mWhiteBalance.equals("Auto")){
                        wbType = 0;
                    }else if (mWhiteBalance.equals("Daylight")){
                        wbType = 1;
                    }else if (mWhiteBalance.equals("Fluocrescence")){
                        wbType = 2;
                    }else if (mWhiteBalance.equals("Cloudysky")){
                        wbType = 3;
                    }else if (mWhiteBalance.equals("Tungsten")){
                        wbType = 4;
                    }
                    Intent intentWbc = new Intent(getActivity(), WhiteBalanceChange.class);
                    intentWbc.putExtra("param", wbType);
                    startActivity(intentWbc);
                }
                break;
            // Exposure -2 to 2 maps to index 0 to 4, so "1" gives 3.
            case R.id.exposure:
                if(GlobalState.cameraAddress == null){
                }else if (mExposure != null){
                    if (mExposure.equals("-2")){
                        ecType = 0;
                    }else if (mExposure.equals("-1")){
                        ecType = 1;
                    }else if (mExposure.equals("0")){
                        ecType = 2;
                    }else if (mExposure.equals("1")){
                        ecType = 3;
                    }else if (mExposure.equals("2")){
                        ecType = 4;
                    }
                    Intent intentExposure = new Intent(getActivity(), ExposureChange.class);
                    intentExposure.putExtra("param", ecType);
                    startActivity(intentExposure);
                }
                break;
            case R.id.format:
                // Only asks for the format status; dealFormatMsg turns the reply into a prompt.
                if(GlobalState.cameraAddress == null){
                }else {
                    mSocketService.sendMessage("CMD_GET_FORMAT_STATUS",false);
                }
                break;
            // Opens the reset prompt for a result; request code 6 is handled in onActivityResult.
            case R.id.recovery:
                Intent intentRecovery = new Intent(getActivity(), OperateTipActivity.class);
                intentRecovery.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentRecovery.putExtra("tipType", 6);
                startActivityForResult(intentRecovery, 6);
                break;
            case R.id.connect_set:
                Intent intentConnect = new Intent(getActivity(), ConnectChange.class);
                startActivity(intentConnect);
                break;
            // 50HZ gives 0 and 60HZ gives 1; any other value keeps 0.
            case R.id.light_frequency:
                if(GlobalState.cameraAddress == null){
                }else if (mLightFrequency != null){
                    if (mLightFrequency.equals("50HZ")){
                        freType = 0;
                    }else if (mLightFrequency.equals("60HZ")){
                        freType = 1;
                    }
                    Intent intentFrequency = new Intent(getActivity(), LightFrequency.class);
                    intentFrequency.putExtra("param", freType);
                    startActivity(intentFrequency);
                }
                break;
            // flag is always false here, so the create branch runs.
            case R.id.test_wifi:
                boolean flag = false;
                //show something to indicate that it is jumping to "iperf" application
                if(!flag){
                    HudToast.create(getActivity(),0,"正在跳转到iPerf",100).show();
                }else {
                    HudToast.show(getActivity(),0,"正在跳转到iPerf");
                }
                //start the test
                mSocketService.sendMessage("CMD_ARGSETTINGWIFI_TROUGHPUT_TEST",false);
                // Puts an iperf client command line on the clipboard. The success broadcast
                // handled in mReceiver then opens the other app.
                ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label","iperf -c 192.168.100.1 -i 1 -t 600");
                clipboard.setPrimaryClip(clip);
                break;
            // CN gives 0 and EN gives 1.
            case R.id.click_language:
                if(GlobalState.cameraAddress == null){
                }else if (mLanguage != null){
                    if (mLanguage.equals("CN")){
                        languageType = 0;
                    }else if (mLanguage.equals("EN")){
                        languageType = 1;
                    }
                    Intent intentLanguage = new Intent(getActivity(), VoiceBroadcastLanguage.class);
                    intentLanguage.putExtra("param", languageType);
                    startActivity(intentLanguage);
                }
                break;
            // Watermark flow, step one: flip the toggle and ask for the recording state. mReceiver
            // sends the DataStamp command once the reply shows recording is idle or has stopped.
            case R.id.time_watermark:
                changeWaterMark = true;
                mTimeWatermarkButton.setChecked(!mTimeWatermarkButton.isChecked());
                mSocketService.sendMessage("CMD_GET_Control_Recording:state",false);
                break;
            case R.id.voice_broadcast:
                mVoiceBroadcastButton.setChecked(!mVoiceBroadcastButton.isChecked());
                dealSwitchCheckedChanged(mVoiceBroadcastButton.isChecked(), "CMD_ARGSETTINGVoiceBroadcast:ON", "CMD_ARGSETTINGVoiceBroadcast:OFF");
                break;
            case R.id.recording_voice:
                mRecordingVoiceButton.setChecked(!mRecordingVoiceButton.isChecked());
                getContext().sendBroadcast(intent);
                dealSwitchCheckedChanged(mRecordingVoiceButton.isChecked(), "CMD_ARGSETTINGRecordAudio:ON", "CMD_ARGSETTINGRecordAudio:OFF");
                break;
            case R.id.key_voice:
                mKeyVoiceButton.setChecked(!mKeyVoiceButton.isChecked());
                dealSwitchCheckedChanged(mKeyVoiceButton.isChecked(), "CMD_ARGSETTINGKeyTip:ON", "CMD_ARGSETTINGKeyTip:OFF");
                break;
            case R.id.vibration_wakesup:
                mVibrationWakesupButton.setChecked(!mVibrationWakesupButton.isChecked());
                dealSwitchCheckedChanged(mVibrationWakesupButton.isChecked(), "CMD_ARGSETTINGPakingMonitor:ON", "CMD_ARGSETTINGPakingMonitor:OFF");
                break;
            // Close, Low, Middle and High map to 0 to 3.
            case R.id.collision_sensitivity:
                if(GlobalState.cameraAddress == null){
                }else if (mCollision != null){
                    if (mCollision.equals("Close")){
                        collisionLevelType = 0;
                    }else if (mCollision.equals("Low")){
                        collisionLevelType = 1;
                    }else if (mCollision.equals("Middle")){
                        collisionLevelType = 2;
                    }else if (mCollision.equals("High")){
                        collisionLevelType = 3;
                    }
                    Intent intentCollisionLevel = new Intent(getActivity(), CollisionLevelChange.class);
                    intentCollisionLevel.putExtra("param", collisionLevelType);
                    startActivity(intentCollisionLevel);
                }
                break;
            case R.id.m_3dnr:
                mM_3dnrButton.setChecked(!mM_3dnrButton.isChecked());
                getContext().sendBroadcast(intent);
                dealSwitchCheckedChanged(mM_3dnrButton.isChecked(), "CMD_ARGSETTING3DNR:ON", "CMD_ARGSETTING3DNR:OFF");
                break;
            case R.id.image_correction:
                mImageCorrectionButton.setChecked(!mImageCorrectionButton.isChecked());
                getContext().sendBroadcast(intent);
                dealSwitchCheckedChanged(mImageCorrectionButton.isChecked(), "CMD_ARGSETTINGCalibration:ON", "CMD_ARGSETTINGCalibration:OFF");
                break;
            case R.id.help:
                Intent intentHelp = new Intent(getActivity(), UserHelp.class);
                startActivity(intentHelp);
                break;
            case R.id.test_collision_sensitivity:
                Intent intentTestSensitivity = new Intent(getActivity(), TestSensitivity.class);
                startActivity(intentTestSensitivity);
                break;
            // Opens the cleanup prompt; request 2 with result 3 then starts dealManagement.
            case R.id.click_management:
                Intent intentManagement = new Intent(getActivity(), OperateTipActivity.class);
                intentManagement.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentManagement.putExtra("tipType", 2);
                startActivityForResult(intentManagement, 2);
                break;
            // Both branches of the address check are empty, so FirmwareUpdate opens either way.
            case R.id.upgrade:
                if(GlobalState.cameraAddress == null){
                }else {}
                Intent intentUpdate = new Intent(getActivity(), FirmwareUpdate.class);
                startActivity(intentUpdate);
                break;
            default:
                break;
        }
    }
    /**
     * Parses the two device replies that carry state; other prefixes pass through untouched.
     */
    private void dealMsg(String msg) {
        if(msg.startsWith("CMD_ACK_GET_ARGSETTING")){
            // The payload after the prefix is wrapped in brackets so it parses as a JSON array.
            // For example, CMD_ACK_GET_ARGSETTING{...} becomes [{...}], and several
            // comma-separated objects become several elements.
            String receiveMsg = "["+msg.substring("CMD_ACK_GET_ARGSETTING".length())+"]";
            try{
                JSONArray array = new JSONArray(receiveMsg);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    // getString throws when a key is missing. That aborts the loop into the catch
                    // below, and fields assigned before the throw keep their new values.
                    mLanguage = jsonObject.getString("Language");
                    String dataStamp = jsonObject.getString("DataStamp");
                    String voiceBroadcast = jsonObject.getString("VoiceBroadcast");
                    String recordAudio = jsonObject.getString("RecordAudio");
                    String keyTip = jsonObject.getString("KeyTip");
                    String pakingMonitor = jsonObject.getString("PakingMonitor");
                    mCollision = jsonObject.getString("ColloLevel");
                    mExposure = jsonObject.getString("Exposure");
                    mWhiteBalance = jsonObject.getString("WhiteBalance");
                    String threeDnr = jsonObject.getString("3DNR");
                    mLightFrequency = jsonObject.getString("Frequency");
                    String calibration = jsonObject.getString("Calibration");
                    mCapacity = jsonObject.getString("SDCapacity");
                    String times = jsonObject.getString("Time");
                    mVersion = jsonObject.getString("Version");
                    Log.d(TAG, "=="+mLanguage+"===="+dataStamp+"===="+voiceBroadcast+"===="+recordAudio+"===="+keyTip+"===="+pakingMonitor+"===="+mCollision+"===="+mExposure+"===="+mWhiteBalance+"===="+threeDnr+"===="+mLightFrequency+"===="+calibration+"===="+mCapacity+"===="+times+"===="+mVersion);
                    // Only ON or OFF changes a toggle; any other value leaves it as it is.
                    if (recordAudio.equals("ON")) {
                        mRecordingVoiceButton.setChecked(true);
                    }else if (recordAudio.equals("OFF")) {
                        mRecordingVoiceButton.setChecked(false);
                    }
                    if (threeDnr.equals("ON")) {
                        mM_3dnrButton.setChecked(true);
                    }else if (threeDnr.equals("OFF")) {
                        mM_3dnrButton.setChecked(false);
                    }
                    if (dataStamp.equals("ON")) {
                        mTimeWatermarkButton.setChecked(true);
                    }else if (dataStamp.equals("OFF")) {
                        mTimeWatermarkButton.setChecked(false);
                    }
                    if (voiceBroadcast.equals("ON")) {
                        mVoiceBroadcastButton.setChecked(true);
                    }else if (voiceBroadcast.equals("OFF")) {
                        mVoiceBroadcastButton.setChecked(false);
                    }
                    if (keyTip.equals("ON")) {
                        mKeyVoiceButton.setChecked(true);
                    }else if (keyTip.equals("OFF")) {
                        mKeyVoiceButton.setChecked(false);
                    }
                    if (pakingMonitor.equals("ON")) {
                        mVibrationWakesupButton.setChecked(true);
                    }else if (pakingMonitor.equals("OFF")) {
                        mVibrationWakesupButton.setChecked(false);
                    }
                    if (calibration.equals("ON")) {
                        mImageCorrectionButton.setChecked(true);
                    }else if (calibration.equals("OFF")) {
                        mImageCorrectionButton.setChecked(false);
                    }
                    // Runs after all five cached strings are assigned for this object, so none of
                    // them is null inside setShowText.
                    setShowText();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(msg.startsWith("CMD_WIFI_INFO")){
            // Expects the markers WIFINAME:, WIFIPASSWORD: and MODE: in that order. For example,
            // WIFINAME:aWIFIPASSWORD:bMODE:c gives name a, password b and mode c. A missing marker
            // makes an array index go out of bounds, and this branch has no catch.
            String[] wifiName = msg.split("WIFINAME:")[1].split("WIFIPASSWORD:");
            mWifiName = wifiName[0];
            String[] password = wifiName[1].split("MODE:");
            mPassword = password[0];
            String mode = password[1];
            Log.d(TAG, "== WifiName: "+ mWifiName +" == Password: "+ mPassword +" == Mode: "+ mode);
        }
    }

    /**
     * Maps each cached string to its label; an unknown value leaves the previous label in place.
     * Exposure and frequency are shown as their raw text.
     */
    private void setShowText(){
        if (mLanguage.equals("CN")){
            mLanguageText.setText(R.string.chinese);
        }else if (mLanguage.equals("EN")){
            mLanguageText.setText(R.string.english);
        }

        if (mCollision.equals("Close")){
            mCollisionText.setText(R.string.close);
        }else if (mCollision.equals("Low")){
            mCollisionText.setText(R.string.low);
        }else if (mCollision.equals("Middle")){
            mCollisionText.setText(R.string.middle);
        }else if (mCollision.equals("High")){
            mCollisionText.setText(R.string.hight);
        }

        if (mExposure.equals("-2")){
            mExposureText.setText("-2");
        }else if (mExposure.equals("-1")){
            mExposureText.setText("-1");
        }else if (mExposure.equals("0")){
            mExposureText.setText("0");
        }else if (mExposure.equals("1")){
            mExposureText.setText("1");
        }else if (mExposure.equals("2")){
            mExposureText.setText("2");
        }

        if (mWhiteBalance.equals("Auto")){
            mWhiteBalanceText.setText(R.string.auto);
        }else if (mWhiteBalance.equals("Daylight")){
            mWhiteBalanceText.setText(R.string.Daylight);
        }else if (mWhiteBalance.equals("Fluocrescence")){
            mWhiteBalanceText.setText(R.string.fluocrescence);
        }else if (mWhiteBalance.equals("Cloudysky")){
            mWhiteBalanceText.setText(R.string.cloudysky);
        }else if (mWhiteBalance.equals("Tungsten")){
            mWhiteBalanceText.setText(R.string.tungsten);
        }

        if (mLightFrequency.equals("50HZ")){
            mLightFrequencyText.setText("50HZ");
        }else if (mLightFrequency.equals("60HZ")){
            mLightFrequencyText.setText("60HZ");
        }
    }

    /**
     * Turns the format status reply into OperateTipActivity tip 3 with a status extra, always
     * under request code 3. Only the idle case sets FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void dealFormatMsg(String msg) {
        if(msg.startsWith("CMD_GET_ACK_FORMAT_STATUS_IDLE")){
            Intent intent = new Intent(getActivity(), OperateTipActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tipType", 3);
            intent.putExtra("status", "idle");
            startActivityForResult(intent, 3);
        }else if(msg.startsWith("CMD_GET_ACK_FORMAT_STATUS_BUSY")){
            Intent intent = new Intent(getActivity(), OperateTipActivity.class);
            intent.putExtra("tipType", 3);
            intent.putExtra("status", "busy");
            startActivityForResult(intent, 3);
        }else if(msg.startsWith("CMD_GET_ACK_FORMAT_STATUS_NOSDCard")){
            Intent intent = new Intent(getActivity(), OperateTipActivity.class);
            intent.putExtra("tipType", 3);
            intent.putExtra("status", "noSDcard");
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Sends the command for the toggle's new state, then re-requests all settings so that dealMsg
     * resets the toggles to what the device reports.
     */
    private void dealSwitchCheckedChanged(boolean isChecked, String checkedMsg, String unCheckedMsg){
        if (isChecked) {
            mSocketService.sendMessage(checkedMsg, false);
        }else {
            mSocketService.sendMessage(unCheckedMsg, false);
        }
        mSocketService.sendMessage("CMD_GET_ARGSETTING", true);
    }

    /**
     * Ends the factory reset: hides the progress bar, re-enables the rows, and shows tip 11 only
     * while the app is in the foreground.
     */
    private void dealRecoveryFinish(){
        mProgressBar.setVisibility(View.GONE);
        settingEnable(true);
        if(MainApplication.getInstance().inForeground){
            Intent intent = new Intent(getActivity(), OperateTipActivity.class);
            intent.putExtra("tipType", 11);
            startActivityForResult(intent, 11);
        }
    }

    /**
     * Enables or disables rows and toggles together around long operations. The test rows are
     * touched only in debuggable builds, and the help, connect-set and common rows are never
     * changed here.
     */
    private void settingEnable(boolean status){
        if(MainApplication.getInstance().isDebuggable(MainApplication.getInstance().getApplicationContext())) {
            mTestWifi.setEnabled(status);
            mTestSensitivity.setEnabled(status);
        }
        mClickLanguage.setEnabled(status);
        mTimeWatermark.setEnabled(status);
        mVoiceBroadcast.setEnabled(status);
        mRecordingVoice.setEnabled(status);
        mKeyVoice.setEnabled(status);
        mVibrationWakesup.setEnabled(status);
        mClickCollisionSensitivity.setEnabled(status);
        mClickExposure.setEnabled(status);
        mClickWhiteBalance.setEnabled(status);
        mM_3dnr.setEnabled(status);
        mClickLightFrequency.setEnabled(status);
        mImageCorrection.setEnabled(status);

        mClickManagement.setEnabled(status);
        mClickFormat.setEnabled(status);
        mClickRecovery.setEnabled(status);
        mClickAboutDevice.setEnabled(status);
        mFactorySetting.setEnabled(status);

        mUpgrade.setEnabled(status);

        mTimeWatermarkButton.setEnabled(status);
        mVoiceBroadcastButton.setEnabled(status);
        mRecordingVoiceButton.setEnabled(status);
        mKeyVoiceButton.setEnabled(status);
        mVibrationWakesupButton.setEnabled(status);
        mM_3dnrButton.setEnabled(status);
        mImageCorrectionButton.setEnabled(status);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without an intent is ignored entirely, including for request 4 below.
        if(data == null){
            return;
        }
        // Cleanup confirmed: show its progress, lock the rows, and post MSG_DEAL_MANAGEMENT so
        // dealManagement runs on the handler's thread.
        if((2 == requestCode) && (3 == resultCode)){
            if (true == data.getBooleanExtra("val", false)) {
                mProgressBarManagement.setVisibility(View.VISIBLE);
                settingEnable(false);
                dealManagementMsg(MSG_DEAL_MANAGEMENT);
            }
        }
        // Format confirmed: stop downloads and image loading, stop the camera file listing,
        // disable the other UI, show tip 4, then send the format command after 3000 ms.
        if((3 == requestCode) && (3 == resultCode)){
            if (true == data.getBooleanExtra("val", false)) {

                //stop download
                Intent intentDownload = new Intent("ACTION_STOP_DOWNLOAD");
                getActivity().sendBroadcast(intentDownload);

                mImageLoader.stop();

                // socketServer to stop get file list
                mSocketService.setFilterCameraFile(true);
                mSocketService.sendMessage("CMD_COMPLETELY_EXIT_GETFCAMFILE",false);

                //disable the other UI
                Intent intentFinish = new Intent("IPCAMERASETTING_DISABLE_UI");
                getActivity().sendBroadcast(intentFinish);

                Intent formatTip = new Intent(getActivity(), OperateTipActivity.class);
                formatTip.putExtra("tipType", 4);
                startActivityForResult(formatTip, 4);
                //delay 3 seconds then start format
                Timer timer = new Timer();
                timer.schedule(new TimerTask(){
                    @Override
                    public void run() {
                        // Runs on the Timer thread, so getActivity must still return the activity
                        // three seconds later.
                        Intent intent = new Intent(CMD_FORMAT_START);
                        getActivity().sendBroadcast(intent);
                        mSocketService.sendMessage("CMD_ARGSETTINGFormat:Format",false);
                        timer.cancel();
                    }
                }, 3000);
            }
        }
        // Tip 4 closed with val false or absent (the default is false). This undoes the format
        // setup: the loader is re-initialised, file listing and the other UI are re-enabled, and
        // the normal file list is requested.
        if((4 == requestCode) && !data.getBooleanExtra("val", false)){
            //socketServer to start get file list
            initImageLoader();

            mProgressBar.setVisibility(View.GONE);

            mSocketService.setFilterCameraFile(false);

            //enable the other UI
            Intent intentFinish = new Intent("IPCAMERASETTING_ENABLE_UI");
            getActivity().sendBroadcast(intentFinish);

            Intent intent = new Intent("ACTION_RESET_FIRST_VAL");
            getContext().sendBroadcast(intent);

            mSocketService.sendMessage("CMD_GETFCAMFILETYPE:normal",false);
        }
        // The default is true, so a result with no val extra also starts the factory reset.
        // Posting MSG_WAITING with 16 arranges dealRecoveryFinish after 3000 ms, provided the
        // progress bar is still showing.
        if((6 == requestCode)){
            if (true == data.getBooleanExtra("val", true)) {
                mSocketService.sendMessage("CMD_ARGSETTINGReset_factory",false);
                mProgressBar.setVisibility(View.VISIBLE);
                settingEnable(false);
                Message msg = new Message();
                // Boxed to Integer; the handler reads it back through toString and parseInt.
                msg.obj = 16;
                msg.what = MSG_WAITING;
                mHandler.sendMessage(msg);
                Intent intent = new Intent();
                intent.setAction("No_prompt");
                intent.putExtra("status","0");
                getContext().sendBroadcast(intent);
            }
        }
        // Both outcomes re-enable the rows. Only val true, or a missing val, sends
        // CMD_SYSTEM_UPGRADE.
        if((5 == requestCode)){
            if (true == data.getBooleanExtra("val", true)) {
                mSocketService.sendMessage("CMD_SYSTEM_UPGRADE", false);
                settingEnable(true);
            }else if(false == data.getBooleanExtra("val", true)){
                settingEnable(true);
            }
        }
    }

    /**
     * Initialises the shared loader through the application only if it is not yet initialised, as
     * after mImageLoader.stop during a format.
     */
    private void initImageLoader(){
        if(!mImageLoader.isInited()){
            MainApplication.getInstance().initImageLoader();
        }
    }
}
