/*
 * Screen for entering a collision sensitivity between 0 and 255 and sending it to the device
 * through the shared SocketService. Save validates the text and opens OperateTipActivity with
 * tipType 33 and an error message, or with tipType 31 to confirm. When that confirmation returns
 * val true, onActivityResult stores the text, sends it as CMD_ARGSETTINGCOLLOVALUE and shows
 * tipType 32. A collision broadcast opens tipType 34 and a socket disconnect closes the screen.
 */
package com.dorlavia.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestSensitivity extends BaseActivity implements View.OnClickListener {
	private SocketService mSocketService;

	static final String TAG = "TestSensitivity";
	private LinearLayout mBackButton;
	private LinearLayout mSaveButton;
	private EditText mSensitivity;
	private String mErrorMsg;
	public final static String CMD_CONTROL_COLLISION_HAPPENED = "CMD_Control_Collision_Happened";
	/**
	 * Static, so the last confirmed value is shared by every instance and prefills the field on
	 * the next visit; it stays 0 until a save is confirmed.
	 */
	public static String mSensitivityValue = "0";
	/**
	 * Matches any character above 0xFF, e.g. a full-width digit, which the save check rejects
	 * before any numeric test.
	 */
	public final static String REGEX_DOUBLEBYTE = "[^\\x00-\\xff]";

	public TestSensitivity() {
		super();
		// Taken once at construction; every send from this screen goes through this instance.
		mSocketService = SocketService.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_sensitivity);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CMD_CONTROL_COLLISION_HAPPENED);
		intentFilter.addAction("SOCKET_DISCONNECT");
		registerReceiver(mReceiver, intentFilter);

		mSensitivity = (EditText) findViewById(R.id.sensitivity);
		mSensitivity.setText(mSensitivityValue);
		// Puts the cursor after the prefilled text.
		mSensitivity.setSelection(mSensitivityValue.length());

		mSaveButton = (LinearLayout) findViewById(R.id.button_save);
		mSaveButton.setOnClickListener(this);
		mBackButton = (LinearLayout) findViewById(R.id.test_back);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			   finish();
			}
		});
	}

	/****** BroadcastReceiver *****/
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("SOCKET_DISCONNECT".equals(intent.getAction())) {
				finish();
			} else if (CMD_CONTROL_COLLISION_HAPPENED.equals(intent.getAction())) {
				Intent intent1 = new Intent(getApplicationContext(),
						OperateTipActivity.class);
				Log.d(TAG, "my____onReceive: CMD_CONTROL_COLLISION_HAPPENED");
				intent1.putExtra("tipType", 34);

				startActivityForResult(intent1, 34);
			}
		}
	};

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.button_save:
			boolean is_ok = true;
			Pattern pDouleByte = Pattern
					.compile(REGEX_DOUBLEBYTE);

			// Checks run in order: wide characters, then empty input, then non-digits or values
			// above 255. isNumeric runs before parseDouble, so parseDouble only sees digits, however many.
			if (pDouleByte.matcher(mSensitivity.getText().toString()).find()) {
				mErrorMsg = "请输入正确的值" ;
				is_ok = false;
			} else if (0 == mSensitivity.getText().toString().length()) {
				mErrorMsg = "请输入0-255之间的数值，再点击修改完成设置" ;
				is_ok = false;
			} else if (!isNumeric(mSensitivity.getText().toString()) || ( 255 < Double.parseDouble(mSensitivity.getText().toString()))
					|| ( 0 >  Double.parseDouble(mSensitivity.getText().toString()))) {
				mErrorMsg = "请输入0-255之间的数值";
				is_ok = false;
			}

			if (is_ok) {
				intent = new Intent(this, OperateTipActivity.class);
				intent.putExtra("tipType", 31);

				startActivityForResult(intent, 31);
			} else {
				intent = new Intent(this, OperateTipActivity.class);
				intent.putExtra("tipType", 33);
				intent.putExtra("msg", mErrorMsg);

				startActivityForResult(intent, 33);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Intent intent;
		switch (requestCode) {
		// Only the confirmation of request 31 is handled; results of the error, success and
		// collision tips are ignored.
		case 31:
			boolean val = data.getBooleanExtra("val", false);
			if (true == val) {
				// The field is read when the confirmation returns, not when Save was pressed; for
				// input 128 the message sent is CMD_ARGSETTINGCOLLOVALUE:128.
				mSensitivityValue = mSensitivity.getText().toString();
				Log.d(TAG, "my___onActivityResult: ___" + mSensitivityValue + "___" + mSensitivity.getText().toString());
				mSocketService.sendMessage("CMD_ARGSETTINGCOLLOVALUE:"
						+ mSensitivity.getText().toString(), false);
				intent = new Intent(this, OperateTipActivity.class);
				intent.putExtra("tipType", 32);

				startActivityForResult(intent,
						32);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The pattern allows zero or more ASCII digits, so an empty string matches; onClick rejects
	 * empty input before calling this.
	 */
	public boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();// 匹配输入数字是否在0-9之间。
	}
}
