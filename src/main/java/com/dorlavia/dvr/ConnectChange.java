/*
 * Shows the device's Wi-Fi access point name and password and lets the user change them over the
 * shared socket service. onCreate registers a broadcast receiver and requests the current settings
 * with CMD_GETWIFI; the reply arrives as an ACTION_CONNECT_SETTING broadcast, is posted through
 * mHandler and parsed by dealMsg into the two text fields. Save validates the fields and opens
 * OperateTipActivity, and only when its request-7 result carries a true "val" extra is CMD_SETWIFI
 * sent. SD card broadcasts open tip 16, whose confirmed result sends a filesystem check command.
 * The receiver lives from onCreate to onDestroy.
 */
package com.dorlavia.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectChange extends BaseActivity implements View.OnClickListener{

    static final String TAG = "ConnectChange";

    /**
     * The same singleton is shared by every screen, so commands sent here go over the socket
     * connection already held by the service.
     */
    private SocketService mSocketService = SocketService.getInstance();

    public final static String CMD_WIFI_INFOWIFINAME = "CMD_WIFI_INFOWIFINAME";

    private EditText mWifiNameEditText;
    private EditText mPasswordEditText;

    private String mCurPassword;
    private String mNewPassword1;
    private String mNewPassword2;
    private String mNewWifiName;

    private LinearLayout mSaveButton, mBackButton;

    private String mApName;
    private String mApPassword;

    private final int MSG_LOAD_FINISH = 10;

    private String mErrorMsg;

    /**
     * Matches any character outside U+0000 to U+00FF, so a name or password with any character
     * beyond that range fails validation.
     */
    public static final String REGEX_DOUBLEBYTE = "[^\\x00-\\xff]";

    /**
     * Created on the main thread, so dealMsg and its text field updates run there even though the
     * data comes from a broadcast.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LOAD_FINISH:
                dealMsg(msg.obj.toString());
                break;
            default:
                break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_change);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CONNECT_SETTING");
        filter.addAction("SOCKET_DISCONNECT");
        filter.addAction("CMD_Control_Sdcard_Readonly");
        filter.addAction("CMD_Control_Sdcard_Error");
        filter.addAction("CMD_Control_Sdcard_Status_Readonly");
        filter.addAction("CMD_Control_Sdcard_Status_Error");
        this.registerReceiver(mReceiver, filter);

        // The request goes out before the fields are looked up; the reply reaches dealMsg only
        // through mHandler, which runs after onCreate returns, so the fields are set by then.
        mSocketService.sendMessage("CMD_GETWIFI", false);

        mWifiNameEditText = (EditText) findViewById(R.id.ap_name);
        mPasswordEditText = (EditText) findViewById(R.id.ap_password);

        mSaveButton = (LinearLayout) findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(this);

        mBackButton = (LinearLayout) findViewById(R.id.connect_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Drops any queued reply so dealMsg does not touch the views of a destroyed activity.
        mHandler.removeMessages(MSG_LOAD_FINISH);
        unregisterReceiver(mReceiver);
    }

    // Parses "CMD_WIFI_INFOWIFINAME:<name>WIFIPASSWORD:<password>MODE:<mode>" and fills the fields
    private void dealMsg(String msg) {
        if (msg.startsWith(CMD_WIFI_INFOWIFINAME)) {
            // For "CMD_WIFI_INFOWIFINAME:CamWIFIPASSWORD:12345678MODE:abcdef" this gives
            // "CMD_WIFI_INFOWIFINAME:Cam" and "12345678MODE:abcdef".
            String string[] = msg.split("WIFIPASSWORD:");
            if (string.length < 2) {
                Log.w(TAG, "Malformed wifi info message");
                return;
            }
            // Splitting on every colon means the name keeps only the text up to its first colon,
            // so "Cam" stays "Cam" but "a:b" would become "a".
            String[] wifiName = string[0].split(":");
            String[] wifiPassword = string[1].split("MODE:");
            // Rejects replies missing a part, and a mode part shorter than three characters,
            // before the substring below could throw.
            if (wifiName.length < 2 || wifiPassword.length < 2 || wifiPassword[1].length() < 3) {
                Log.w(TAG, "Malformed wifi info message");
                return;
            }
            mApName = wifiName[1];
            Log.d(TAG, "ApName:" + mApName);
            mApPassword = wifiPassword[0];
            Log.d(TAG, "ApPassword:" + mApPassword);
            // Drops the last three characters: "abcdef" gives "abc"; the mode is only logged.
            String mode = wifiPassword[1].substring(0, wifiPassword[1].length() - 3);
            Log.d(TAG, "MODE:" + mode);
            mWifiNameEditText.setText(mApName);
            // Puts the cursor after the loaded name.
            mWifiNameEditText.setSelection(mApName.length());
            mPasswordEditText.setText(mApPassword);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.save_button:
            // Checks stop at the first failure, in this order: wide characters in the name, then
            // in the password, name length 1 to 16, password length 8 to 16, then any slash. For
            // name "Cam" and password "1234567" the fourth check fails with password_short_hint.
            boolean validFlag = true;
            Pattern p = Pattern.compile(REGEX_DOUBLEBYTE);
            Matcher m = p.matcher(mWifiNameEditText.getText().toString());
            if (m.find()) {
                mErrorMsg = getString(R.string.wrong_format);
                validFlag = false;
            } else {
                m = p.matcher(mPasswordEditText.getText().toString());
                if (m.find()) {
                    mErrorMsg = getString(R.string.wrong_format);
                    validFlag = false;
                } else if (mWifiNameEditText.getText().toString().length() == 0
                    || mWifiNameEditText.getText().toString().length() > 16) {
                    mErrorMsg = getString(R.string.device_name_hint);
                    validFlag = false;
                } else {
                    if (mPasswordEditText.getText().toString().length() < 8
                        || mPasswordEditText.getText().toString().length() > 16) {
                        mErrorMsg = getString(R.string.password_short_hint);
                        validFlag = false;
                    } else if (mWifiNameEditText.getText().toString().contains("/")
                        || mPasswordEditText.getText().toString().contains("/")) {
                        mErrorMsg = getString(R.string.can_not_use_slash);
                        validFlag = false;
                    }
                }
            }

            if (validFlag) {
                Intent intent = new Intent(this, OperateTipActivity.class);
                intent.putExtra("tipType", 7);
                // Nothing is sent yet; onActivityResult sends the new settings only if this tip
                // returns "val" true.
                startActivityForResult(intent, 7);
            } else {
                Intent intent = new Intent(this, OperateTipActivity.class);
                intent.putExtra("tipType", 8);
                intent.putExtra("msg", mErrorMsg);
                startActivityForResult(intent, 8);
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (7 == requestCode) {
            if (true == data.getBooleanExtra("val", false)) {
                // Reads the fields again at confirm time, producing for example
                // "CMD_SETWIFI:WIFINAME:CamPASSWD:12345678".
                mSocketService.sendMessage("CMD_SETWIFI:WIFINAME:" + mWifiNameEditText.getText().toString() +
                        "PASSWD:" + mPasswordEditText.getText().toString(), false);
                Intent intent = new Intent(this, OperateTipActivity.class);
                intent.putExtra("tipType", 9);
                startActivityForResult(intent, 9);
            }
        } else if (9 == requestCode) {
            // When tip 9 returns, the screen closes whatever its result.
            finish();
        } else if (16 == requestCode) {
            // Only result code 3 with "val" true leads to the SD card check command and tip 17.
            if (3 == resultCode) {
                if (true == data.getBooleanExtra("val", false)) {
                    mSocketService.sendMessage("CMD_SYSTEM_Fsck_SDCard", false);
                    Intent intent = new Intent(getApplication(), OperateTipActivity.class);
                    intent.putExtra("tipType", 17);
                    startActivityForResult(intent, 17);
                }
            }
        }
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_CONNECT_SETTING".equals(intent.getAction())) {
                String msg = intent.getStringExtra("msg");
                // Replies without a "msg" extra are ignored, since dealMsg would fail on a null
                // message object.
                if (msg == null) {
                    return;
                }

                Message message = new Message();
                message.what = MSG_LOAD_FINISH;
                message.obj = msg;
                mHandler.sendMessage(message);
            } else if ("SOCKET_DISCONNECT".equals(intent.getAction())) {
                finish();
            } else if ("CMD_Control_Sdcard_Readonly".equals(intent.getAction())
                || "CMD_Control_Sdcard_Error".equals(intent.getAction())
                || "CMD_Control_Sdcard_Status_Readonly".equals(intent.getAction())
                || "CMD_Control_Sdcard_Status_Error".equals(intent.getAction())) {
                // Shows the SD card tip only when MainActivity.isForeground reports true for this
                // activity.
                if (MainActivity.isForeground(ConnectChange.this)) {
                    Intent tipIntent = new Intent(getApplication(), OperateTipActivity.class);
                    tipIntent.putExtra("tipType", 16);
                    startActivityForResult(tipIntent, 16);
                }
            }
        }
    };
}
