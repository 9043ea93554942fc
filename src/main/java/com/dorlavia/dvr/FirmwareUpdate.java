/*
 * Offers three update paths: local firmware upgrade, remote firmware check and download, and app
 * update, each driven through tip screens of OperateTipActivity whose request codes
 * onActivityResult chains together. A remote check runs on a worker thread that may ping first,
 * asks the FirmwareUpdater singleton about versions, and reports its outcome as a broadcast
 * action. The auto-check toggle writes a static flag, readable through getCheckUpdateStatus, and
 * broadcasts the new status. A "type" extra at creation resumes a download or starts the transfer
 * to the card at once, and disconnect or going to background closes the screen.
 */
package com.dorlavia.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**************************************************************************/
/********************************固件更新**********************************/

public class FirmwareUpdate extends BaseActivity implements OnClickListener {

	static final String TAG = "FirmwareUpdate";
	/**
	 * Values of the "type" extra read in onCreate, together with TYPE_FIRMWARE_TRANSFER below; the
	 * first resumes a remote download, the second starts moving the package to the card.
	 */
	public static final String TYPE_FIRMWARE_UPDATE = "firmware_update";//远程更新固件
	/**
	 * Result actions broadcast by the worker thread in checkUpdate.
	 */
	static final String ACTION_CHECKED_NEW_VERSION = "ACTION_CHECKED_NEW_VERSION";
	static final String ACTION_CHECKED_SAME_VERSION = "ACTION_CHECKED_SAME_VERSION";
	static final String ACTION_CHENKED_WIFI_CAN_NOT_USE = "ACTION_CHENKED_WIFI_CAN_NOT_USE";
	static final String ACTION_UNCHECKED_NEW_VERSION = "ACTION_UNCHECKED_NEW_VERSION";

	/**
	 * Action broadcast whenever the auto-check toggle changes, carrying "status" as the string "0"
	 * when checked and "1" when unchecked.
	 */
	public static final String ACTION_MODIFY_UPDATE_CHECK_STATUS = "No_prompt";
	private LinearLayout llLocal;
	private LinearLayout llRemote;
	private LinearLayout llAppUpdate;
	private LinearLayout btn_back;

	private FirmwareUpdater mFirmwareUpdater = null;
	private SocketService mSocketService = SocketService.getInstance();
	public static final String TYPE_FIRMWARE_TRANSFER = "firmware_transfer";//把固件更新包传送到TF卡
	private ToggleButton mAutoCheckUpdate;
	//自动检测更新
	public static boolean mIsAutoCheckUpdate = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firmware_update);
		IntentFilter filter = new IntentFilter();
		filter.addAction("SOCKET_DISCONNECT");
		// Disconnect or the app going to background closes this screen.
		filter.addAction("app_enter_background");
		registerReceiver(mReceiver, filter);

		llLocal = (LinearLayout) findViewById(R.id.local);
		llRemote = (LinearLayout) findViewById(R.id.remote);
		llAppUpdate = (LinearLayout) findViewById(R.id.app_update);

		btn_back  = (LinearLayout)findViewById(R.id.language_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FirmwareUpdate.this.finish();
			}
		});

		mAutoCheckUpdate = (ToggleButton) findViewById(R.id.auto_update_button);
		mAutoCheckUpdate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Intent intent = new Intent();
				int status = 0;
				// The flag is static, so its value outlives this activity and is read through
				// getCheckUpdateStatus.
				if (isChecked) {
					mIsAutoCheckUpdate = true;
					Log.d(TAG, "my___onCheckedChanged: " + mIsAutoCheckUpdate);
				} else {
					mIsAutoCheckUpdate = false;
					Log.d(TAG, "my___onCheckedChanged: " + mIsAutoCheckUpdate);
					status = 1;
				}
				intent.setAction(ACTION_MODIFY_UPDATE_CHECK_STATUS);
				intent.putExtra("status", Integer.toString(status));
				sendBroadcast(intent);
			}
		});
		llLocal.setOnClickListener(this);
		llRemote.setOnClickListener(this);
		llAppUpdate.setOnClickListener(this);
		mFirmwareUpdater = FirmwareUpdater.getInstance();

		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		if (type != null) {
			// Each branch first shows its tip screen and then starts the work: tip 23 with
			// downloadFirmware, tip 26 with startUpgrade.
			if (TYPE_FIRMWARE_UPDATE.equals(type)) {//继续远程更新

				Intent it1 = new Intent(getApplication(), OperateTipActivity.class);
				it1.putExtra("tipType", 23);//正在下载中
				startActivityForResult(it1, 23);

				mFirmwareUpdater.downloadFirmware();
			} else if (TYPE_FIRMWARE_TRANSFER.equals(type)) {
				Intent it1 = new Intent(getApplication(), OperateTipActivity.class);
				it1.putExtra("tipType", 26);//正在传送固件更新包到TF卡
				startActivityForResult(it1, 26);

				mFirmwareUpdater.startUpgrade();
			}
		}
		// When the stored "app" tip status is 1 the toggle is unchecked; if it was checked, the
		// change listener fires and broadcasts status "1".
		if (1 == MainActivity.getUpdateTipStatus("app")) {
			mAutoCheckUpdate.setChecked(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.local:
			localUpdate();
			break;
		case R.id.remote:
			remoteUpdate();
			break;

		case R.id.app_update:
			// Tip 24 is shown while checkAppUpdate runs; confirming it, with result code 3 and a
			// true "val", then calls downloadApk.
			Intent it = new Intent(this, OperateTipActivity.class);

			it.putExtra("tipType", 24);
			startActivityForResult(it, 24);

			FirmwareUpdater.getInstance().checkAppUpdate();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null result intent skips every branch. Request 5 defaults "val" to true and ignores
		// the result code, while the others need result code 3 and a true "val".
		if (data != null) {
			if (5 == requestCode) {
				boolean val = data.getBooleanExtra("val", true);
				if (true == val) {
					mSocketService.sendMessage("CMD_SYSTEM_UPGRADE", false);
				}
			} else if (21 == requestCode && 3 == resultCode) {
				boolean val = data.getBooleanExtra("val", false);
				if (true == val) {
					Intent it = new Intent(this, OperateTipActivity.class);
					it.putExtra("tipType", 22);
					startActivityForResult(it, 22);

					checkUpdate(false);
				}
			} else if (22 == requestCode && 3 == resultCode) {
				boolean val = data.getBooleanExtra("val", false);
				if (true == val) {
					if (mFirmwareUpdater.isSameVersion()) {
						Log.d(TAG, "onActivityResult: ============ the same version");
						Intent it = new Intent(this, OperateTipActivity.class);
						it.putExtra("tipType", 28);
						startActivityForResult(it, 28);
					} else {
						Intent it = new Intent(this, OperateTipActivity.class);

						it.putExtra("tipType", 23);
						startActivityForResult(it, 23);

						mFirmwareUpdater.downloadFirmware();
					}
				}
			} else if (24 == requestCode && 3 == resultCode) {
				boolean val = data.getBooleanExtra("val", false);
				if (true == val) {
					FirmwareUpdater.getInstance().downloadApk();
				}
			}
		}
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("SOCKET_DISCONNECT".equals(intent.getAction()) || "app_enter_background".equals(intent.getAction())) {
				FirmwareUpdate.this.finish();
			}
		}

	};

	/**
	 * Depends on GlobalState.cameraAddress being set: tip 5 then leads to CMD_SYSTEM_UPGRADE
	 * through onActivityResult, and tip 30 is shown when it is null.
	 */
	private void localUpdate() {
		if (null != GlobalState.cameraAddress) {
			Intent it = new Intent(this, OperateTipActivity.class);
			it.putExtra("tipType", 5);// 升级软件
			startActivityForResult(it, 5);
		} else {
			Intent it = new Intent(this, OperateTipActivity.class);
			it.putExtra("tipType", 30);
			startActivityForResult(it, 30);
		}
	}

	private void remoteUpdate() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		Log.d(TAG, "onClick: ============= info " + info);
		// 网络连接
		if (info != null && info.isConnected()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {// WIFI
				Intent it = new Intent(this, OperateTipActivity.class);
				it.putExtra("tipType", 22);// 正在检查远程固件更新
				startActivityForResult(it, 22);

				checkUpdate(true);
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {// 流量
																			// /
																			// 3G
																			// /
																			// 2G
				Intent it = new Intent(this, OperateTipActivity.class);
				it.putExtra("tipType", 21);// 是否要使用流量下载
				startActivityForResult(it, 21);

			}
			// 当前无网络连接
		} else {
			if (info == null) {
				Intent it = new Intent(this, OperateTipActivity.class);
				it.putExtra("tipType", 20);// 当前无网络连接
				startActivityForResult(it, 20);
			}
		}
	}

	/**
	 * Runs one ping with a 3 second deadline and blocks until it ends; the timer kills it after
	 * 5000 ms as a fallback, and only exit status 0 counts as reachable. An I/O failure or
	 * interrupt leaves the result false.
	 */
	private boolean checkWifi() {
		boolean isConnect = false;
		try {
			final Process pingProcess = Runtime.getRuntime().exec("ping -c 1 -w 3 update.example");
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					pingProcess.destroy(); // 超时后把ping进程杀死
				}
			}, 5000);//异步执行
			// 同步执行
			int status = pingProcess.waitFor();
			// Cancelling ends the timer when ping returns before the 5000 ms fallback.
			timer.cancel();
			Log.d(TAG, "checkWifi: ===== status = " + status);
			if (status == 0) {
				isConnect = true;
			} else {
				isConnect = false;
			}

			pingProcess.destroy(); // ping进程用完记得一定要把它杀死
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return isConnect;
	}

	/**
	 * Runs on a new thread because it sleeps 3000 ms and may block in checkWifi; the outcome goes
	 * out as a broadcast, not a return value.
	 */
	private void checkUpdate(final boolean checkWifi) {

		new Thread() {

			@Override
			public void run() {
				Intent intent = new Intent();
				try {
					sleep(3000);
					// An interrupted sleep skips the ping but still runs the version check below.
					if (true == checkWifi && false == checkWifi()) {
						intent.setAction(ACTION_CHENKED_WIFI_CAN_NOT_USE);
						FirmwareUpdate.this.sendBroadcast(intent);
						return;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mFirmwareUpdater.canUpdateFirmware()) {
					// 判断版本是否最新
					if (mFirmwareUpdater.isSameVersion()) {
						intent.setAction(ACTION_CHECKED_SAME_VERSION);						
					} else {
						intent.setAction(ACTION_CHECKED_NEW_VERSION);
						
						// "isNew" is the negation of hasLocalFirmwareForRemote, so a matching
						// local package yields false.
						if (mFirmwareUpdater.hasLocalFirmwareForRemote()) {
							intent.putExtra("isNew", false);
						} else {
							intent.putExtra("isNew", true);
						}
					}					
					// The "version" extra is attached to both the same-version and the new-version
					// broadcasts.
					intent.putExtra("version", mFirmwareUpdater.getFirmwareInfo());					
					FirmwareUpdate.this.sendBroadcast(intent);
				} else {
					// 返回当前网络状况
					if (true == FirmwareUpdater.isNetworkAvailable()) {
						intent.setAction(ACTION_UNCHECKED_NEW_VERSION);
					} else {
						intent.setAction(ACTION_CHENKED_WIFI_CAN_NOT_USE);
					}
					FirmwareUpdate.this.sendBroadcast(intent);
				}

			}
		}.start();
	}

	/**
	 * Returns the static flag written by the toggle listener; it stays false until the toggle has
	 * been checked.
	 */
	public static boolean getCheckUpdateStatus(){
		return mIsAutoCheckUpdate;
	}
}
