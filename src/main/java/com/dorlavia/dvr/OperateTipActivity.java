/*
 * Shows a modal tip dialog whose text and buttons are chosen by the integer "tipType" extra, then
 * keeps changing that dialog in response to broadcasts while a camera-side operation runs (SD card
 * format or check, firmware check, download or transfer, app update check). onCreate registers
 * mReceiver and sets up the views for the given tipType. mReceiver rewrites the text, re-enables
 * the disabled close button or drives the progress bar, and many of its branches act only when
 * tipType matches the flow that is running. onClick returns result code 3 with a boolean "val"
 * extra and finishes. The static hideTipChecked and pendingVersion fields keep the checkbox state
 * and the offered version readable after the activity has ended.
 */
package com.dorlavia.dvr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.MessageFormat;

/**
 * Both the yes and no buttons share this class's onClick, and the receiver registered in onCreate
 * must be unregistered in onDestroy.
 */
public class OperateTipActivity extends Activity implements View.OnClickListener{
    private TextView yesButton = null;
    private TextView noButton = null;
    private TextView contentText = null;
    /**
     * The code makes this checkbox visible only for tipType 14, tipType 27 and the mobile-network
     * app update prompt.
     */
    private CheckBox mCheckBox = null;
    private LinearLayout noLayout = null, yesLayout = null;
    /**
     * Made visible for firmware download (23) and transfer (26), and fed from the "finished" extra
     * of the matching progress broadcasts.
     */
    private ProgressBar mProgress = null;
    /**
     * Read once in onCreate with a default of 1. The receiver branches on it, so it fixes which
     * later broadcasts this dialog reacts to.
     */
    private int tipType = 0;
    private String message = null;
    /**
     * The reply handlers for the upgrade check set this to true, and the 8-second timer started
     * for tipType 5 reads it to decide whether to show the failure text.
     */
    private boolean upgradeChecked = false;
    /**
     * sdcardUnmounted records that the card is missing, so a later disconnect during the format
     * prompt does not replace the text with the format-failure message.
     */
    private boolean canFormat = true, sdcardUnmounted = false;
    /**
     * The socket service singleton is fetched once when the activity object is built and is used
     * to send the upgrade query and reset the file filter.
     */
    private SocketService mSocketService = SocketService.getInstance();
    /**
     * Static so the launching code can still read the checkbox state after this activity has
     * finished. Every prompt that shows the checkbox first resets it to false, so a tick from an
     * earlier prompt does not carry over.
     */
    public static boolean hideTipChecked = false;
    /**
     * Holds the firmware version last offered, set by tipType 27 (the full extra) and tipType 25
     * (the part before the first "(").
     */
    public static String pendingVersion = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.operate_tip_activity);
		
		// These action strings must match the literals compared in onReceive exactly, including
		// the trailing colon in "CMD_Fsck_SDCard:".
		IntentFilter filter = new IntentFilter();
		filter.addAction("SOCKET_DISCONNECT");
		filter.addAction("app_enter_background");
		filter.addAction("ACTION_IPCAMERA_SETTING");
		filter.addAction("CMD_Control_Sdcard_Unmount");
		filter.addAction("CMD_Control_Sdcard_Status_Unmount");
		filter.addAction("CMD_FORMAT_START");
		filter.addAction("CMD_Fsck_SDCard:");
		filter.addAction("ACTION_CHECKED_NEW_VERSION");
		filter.addAction("ACTION_UNCHECKED_NEW_VERSION");
		filter.addAction("ACTION_CHECKED_SAME_VERSION");
		filter.addAction("ACTION_CHENKED_WIFI_CAN_NOT_USE");
		
        filter.addAction("ACTION_CAM_UPDATE_APP");
        filter.addAction("ACTION_CAN_UPDATE_MOBILE_TYPE");
        filter.addAction("ACTION_CAN_NOT_UPDATE_APP");
        filter.addAction("ACTION_NO_APP_NEW_VERSION");
        
        filter.addAction("ACTION_UPDATE_FIRMWARE_DOWNLOAD_PROGRESS");
        filter.addAction("ACTION_UPDATE_FIRMWARE_DOWNLOAD_FINISHED");
        filter.addAction("ACTION_FIRMWARE_TRANSFER_PROGRESS");
        filter.addAction("ACTION_FIRMWARE_TRANSFER_FINISHED");
        filter.addAction("ACTION_FIRMWARE_TRANSFER_FAILED");
		// From API 33 a runtime receiver must declare whether it is exported.
		// RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions, and older versions
		// use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
		
		noLayout = (LinearLayout) findViewById(R.id.ll_no);
		yesLayout = (LinearLayout) findViewById(R.id.ll_yes);
		mCheckBox = (CheckBox) findViewById(R.id.isHide);
		// Mirrors the checkbox into the static flag on every change, unticking as well as ticking.
		mCheckBox.setOnCheckedChangeListener(new  CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    hideTipChecked = true;
                }
                else{
                    hideTipChecked = false;
                } 
            }
        });
		yesButton = (TextView) findViewById(R.id.yes);
		yesButton.setOnClickListener(this);
		
		noButton = (TextView)findViewById(R.id.no);
		noButton.setOnClickListener(this);
		
		mProgress = (ProgressBar)findViewById(R.id.progress);
		contentText = (TextView) findViewById(R.id.content);
		
		// A missing extra gives 1, which is the disconnect question.
		tipType = getIntent().getIntExtra("tipType", 1);
		// Single-button tips hide yesLayout and relabel the no button as OK or close. Pressing it
		// still returns val=false through onClick.
		if(1 == tipType){
			contentText.setText(R.string.do_disconnect);
		}else if(2 == tipType){
			contentText.setText(R.string.clear_cache_msg);
		}else if(12 == tipType){
			contentText.setText(R.string.clear_cache_finish);
			noButton.setText(R.string.yes);
			yesLayout.setVisibility(View.GONE);
		}else if(3 == tipType){
			// The status extra picks the format question ("idle"), an in-progress notice ("busy")
			// or a no-card notice. Any other value keeps the layout's default text and both
			// buttons.
			String status = getIntent().getStringExtra("status");
			switch (status) {
			case "idle":
				contentText.setText(R.string.format_msg);
				break;
			case "busy":
				contentText.setText(R.string.formating_msg);
				noButton.setText(R.string.close);
				yesLayout.setVisibility(View.GONE);
				break;
			case "noSDcard":
				contentText.setText(R.string.format_no_sdcard);
				// Marks the card as missing up front, so the SOCKET_DISCONNECT handler clears the
				// flag instead of showing the format failure.
				sdcardUnmounted = true;
				noButton.setText(R.string.close);
				yesLayout.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}else if(4 == tipType){
			// The OK button starts grayed and disabled. The receiver enables it on a format
			// finish, a format failure or a card unmount report.
			canFormat = true;
			contentText.setText(R.string.formating_msg);
			noButton.setText(R.string.yes);
			noButton.setTextColor(getResources().getColor(R.color.gray));
			noButton.setEnabled(false);
			yesLayout.setVisibility(View.GONE);
		}else if(6 == tipType){
			contentText.setText(R.string.recovery_msg);
		}else if(11 == tipType){
			contentText.setText(R.string.exit_apk_msg);
			noButton.setText(R.string.yes);
			yesLayout.setVisibility(View.GONE);
		}else if(7 == tipType){
			contentText.setText(R.string.password_change_hint);
		}else if(8 == tipType){
			message = getIntent().getStringExtra("msg");
			contentText.setText(message);
			noButton.setText(R.string.yes);
			yesLayout.setVisibility(View.GONE);
		}else if(9 == tipType){
			contentText.setText(R.string.password_change_success);
			noButton.setText(R.string.yes);
			yesLayout.setVisibility(View.GONE);
		}else if(5 == tipType){
			// Sends the upgrade-status query, then waits 8000 ms. If no "SYSTEM UPGRADE Check"
			// reply has set upgradeChecked by then, it shows the failure text and enables the
			// close button. The Handler is created on the UI thread here, so the runnable may
			// touch the views.
			upgradeChecked = false;
			contentText.setText(R.string.updating_check);
			noButton.setText(R.string.close);
			noButton.setTextColor(getResources().getColor(R.color.gray));
			noButton.setEnabled(false);
			yesLayout.setVisibility(View.GONE);
			mSocketService.sendMessage("CMD_SYSTEM_GET_UPGRADE_STATUS", false);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!upgradeChecked){
						contentText.setText(R.string.updata_fail);
						noButton.setTextColor(getResources().getColor(R.color.colorAccent));
						noButton.setEnabled(true);
					}
				}
			}, 8000);
		}else if(13 == tipType){
			contentText.setText(R.string.delete_file_msg);
		}else if(14 == tipType){  //提示是否更新app
		    // Clears any earlier tick before the checkbox appears for this prompt.
		    hideTipChecked = false;
		    mCheckBox.setVisibility(View.VISIBLE);
		    String type = getIntent().getStringExtra("type");
	        String newVersion = getIntent().getStringExtra("version");
	        String content = "";
	        // A "mobile" type picks the mobile-network wording. MessageFormat puts newVersion into
	        // the resource's {0} placeholder, so a pattern "Update to {0}?" with version "2.1"
	        // yields "Update to 2.1?". Single quotes in the pattern are treated as MessageFormat
	        // quoting.
	        if(type != null && type.equals("mobile")){
	            content = MessageFormat.format(getResources().getString(R.string.update_app_mobile_type), newVersion);
	        }else{
	            content = MessageFormat.format(getResources().getString(R.string.update_app), newVersion);
	        }
	        contentText.setText(content);
		}else if(27 == tipType){  //提示是否更新固件
		    hideTipChecked = false;
            mCheckBox.setVisibility(View.VISIBLE);
            // The chained assignment also stores the offered version in the static pendingVersion.
            String newVersion = pendingVersion = getIntent().getStringExtra("version");
            String content = MessageFormat.format(getResources().getString(R.string.firmware_version_new), newVersion);
            contentText.setText(content);
        }else if(15 == tipType){  //下载提示
		    contentText.setText(R.string.download_notice);
		}else if(16 == tipType){  //是否检测
		    contentText.setText(R.string.ask_fsck_sdcard);
		}else if(17 == tipType){  //正在检测SDCard
		    contentText.setText(R.string.fscking_sdcard);
		    noButton.setText(R.string.yes);
            noButton.setTextColor(getResources().getColor(R.color.gray));
            noButton.setEnabled(false);
            yesLayout.setVisibility(View.GONE);
		}else if(18 == tipType){  //视频播放失败
		    // Hides the status bar for this tip. The two buttons are relabeled previous/next, so
		    // val=true means previous video and val=false means next.
		    this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		    contentText.setText(R.string.video_can_not_play);
		    yesButton.setText(R.string.previous_video);
		    noButton.setText(R.string.next_video);
		}else if(20 == tipType){  //当前无网络
		    contentText.setText(R.string.no_network);
		    noButton.setText(R.string.close);
		    yesLayout.setVisibility(View.GONE);
		}else if(21 == tipType){
		    contentText.setText(R.string.mobile_connected);
		    // Swaps the usual colors so the yes button is the highlighted one.
		    yesButton.setTextColor(getResources().getColor(R.color.colorAccent));
		    noButton.setTextColor(getResources().getColor(R.color.black));
		}else if(22 == tipType){  //固件升级检查
		    // tipType 22, 23, 24 and 26 open with a disabled close button that only the matching
		    // result broadcast re-enables.
		    contentText.setText(R.string.updating_check);
	        noButton.setText(R.string.close);
	        noButton.setTextColor(getResources().getColor(R.color.gray));
            noButton.setEnabled(false);
            yesLayout.setVisibility(View.GONE);
		}else if(23 == tipType){  //下载固件
		    contentText.setText(R.string.firmware_downloading);
		    noButton.setText(R.string.close);
            noButton.setTextColor(getResources().getColor(R.color.gray));
            noButton.setEnabled(false);
            yesLayout.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
		}else if(25 == tipType){  //提示是否传送固件
		    String newVersion = getIntent().getStringExtra("version");
		    // Keeps only the text before the first "(", so a version "2.0.5(b7)" is shown and
		    // stored as "2.0.5".
		    String version = pendingVersion = newVersion.substring(0, newVersion.indexOf("("));
		    String content = MessageFormat.format(getResources().getString(R.string.firmware_transfera_ask), version);
		    contentText.setText(content);
		}else if(35 == tipType){  //不支持软件更新
            contentText.setText(R.string.not_support_software_update);
            noButton.setText(R.string.close);
            noButton.setTextColor(getResources().getColor(R.color.gray));
            // Unlike the in-progress states, the close button here is enabled at once.
            noButton.setEnabled(true);
            yesLayout.setVisibility(View.GONE);
        }else if(24 == tipType){  //更新app
            contentText.setText(R.string.updating_check);
            noButton.setText(R.string.close);
            noButton.setTextColor(getResources().getColor(R.color.gray));
            noButton.setEnabled(false);
            yesLayout.setVisibility(View.GONE);
        }else if(26 == tipType){  //传送固件
            contentText.setText(R.string.firmware_transfering);
            noButton.setText(R.string.close);
            noButton.setTextColor(getResources().getColor(R.color.gray));
            noButton.setEnabled(false);
            yesLayout.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
		}else if(28 == tipType){  //固件下载完成
		    contentText.setText(R.string.firmware_download_completed);
		    yesLayout.setVisibility(View.GONE);
            noButton.setText(R.string.close);
            noButton.setTextColor(getResources().getColor(R.color.colorAccent));
		}else if(30 == tipType){  //未连接
		    contentText.setText(R.string.no_connect);
		    yesLayout.setVisibility(View.GONE);
            noButton.setText(R.string.close);
            noButton.setTextColor(getResources().getColor(R.color.colorAccent));
		}else if(31 == tipType){  //是否确认设置灵敏度
            contentText.setText("确认设置灵敏度");
        }else if(32 == tipType){  //灵敏度参数已设置
            contentText.setText("灵敏度参数已设置");
            noButton.setText(R.string.yes);
            yesLayout.setVisibility(View.GONE);
        }else if(33 == tipType){
            message = getIntent().getStringExtra("msg");
            contentText.setText(message);
            noButton.setText(R.string.yes);
            yesLayout.setVisibility(View.GONE);
        }else if(34 == tipType){  //发生碰撞，当前灵敏度
            // The sensitivity value is read once at creation and is not refreshed afterwards.
            contentText.setText("发生碰撞，当前灵敏度为：" + TestSensitivity.mSensitivityValue);
            noButton.setText(R.string.yes);
            yesLayout.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Yes returns val=true and no returns val=false, both with result code 3, which the launching
	 * activity receives when this one finishes.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.yes:
			intent.putExtra("val", true);
			break;
		case R.id.no:
			intent.putExtra("val", false);
			break;
		}
		setResult(3, intent);
		finish();
	}
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			// During the format prompt with a card present, a disconnect shows the format failure.
			// Otherwise it clears the unmount flag. In both cases the dialog resets the service's
			// camera file filter and closes 2000 ms later.
			if("SOCKET_DISCONNECT".equals(i.getAction())){
			    if(3 == tipType && !sdcardUnmounted){
			        contentText.setText(R.string.format_fail_msg);
			    }else{
			        sdcardUnmounted = false;
			    }
			    new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSocketService.setFilterCameraFile(false);
                        finish();
                    }
                }, 2000);
			}else if("CMD_FORMAT_START".equals(i.getAction())){
			    canFormat = false;
			}else if("CMD_Control_Sdcard_Unmount".equals(i.getAction()) 
					|| "CMD_Control_Sdcard_Status_Unmount".equals(i.getAction()) ){
				sdcardUnmounted = true;
				if(tipType == 4){
					contentText.setText(R.string.no_sdcard);
					noButton.setText(R.string.yes);
					noButton.setTextColor(getResources().getColor(R.color.colorAccent));
					noButton.setEnabled(true);
					yesLayout.setVisibility(View.GONE);
				}else if(tipType == 3){
					finish();
				}else if(26 == tipType && "CMD_Control_Sdcard_Unmount".equals(i.getAction())){
				    contentText.setText(R.string.no_sdcard);
                    noButton.setText(R.string.yes);
                    noButton.setTextColor(getResources().getColor(R.color.colorAccent));
                    noButton.setEnabled(true);
                    mProgress.setVisibility(View.GONE);
                    yesLayout.setVisibility(View.GONE);
				}
			}else if("ACTION_IPCAMERA_SETTING".equals(i.getAction())){
				Log.d("OperateTipActivity", "======= deal ACTION_IPCAMERA_SETTING");
				// A null msg becomes "", so every prefix test below simply fails instead of
				// dereferencing null.
				String msg = i.getStringExtra("msg");
				if(msg == null){
				    msg = "";
				}
				// These format branches do not check tipType. Both finish and failure broadcast
				// ACTION_LIST_UPDATE_ALL after enabling the OK button.
				if(msg.startsWith("CMD_GET_ACK_FORMAT_STATUS_FINISH")){
				    contentText.setText(R.string.format_finish_msg);
					noButton.setText(R.string.yes);
					noButton.setTextColor(getResources().getColor(R.color.colorAccent));
					noButton.setEnabled(true);
					yesLayout.setVisibility(View.GONE);
					Intent in = new Intent();
					in.setAction("ACTION_LIST_UPDATE_ALL");
					context.sendBroadcast(in);
				}else if(msg.startsWith("CMD_GET_ACK_FORMAT_STATUS_TIMEOUT") || 
						msg.startsWith("CMD_GET_ACK_FORMAT_STATUS_FAILED")){
					contentText.setText(R.string.format_fail_msg);
					noButton.setText(R.string.yes);
					noButton.setTextColor(getResources().getColor(R.color.colorAccent));
					noButton.setEnabled(true);
					yesLayout.setVisibility(View.GONE);
					Intent in = new Intent();
					in.setAction("ACTION_LIST_UPDATE_ALL");
					context.sendBroadcast(in);
				}else if(msg.startsWith("SYSTEM UPGRADE Check OK")){
					upgradeChecked = true;
					contentText.setText(R.string.firmware_update_msg);
					noButton.setEnabled(true);
					noButton.setText(R.string.no);
					noButton.setTextColor(getResources().getColor(R.color.black));
					yesLayout.setVisibility(View.VISIBLE);
				}else if(msg.startsWith("SYSTEM UPGRADE Check Error")){ //固件升级检查出错
				    // A reply ending in FW_SOFT_VERIFY_ERROR gets its own message, and any other
				    // check error shows the generic no-update text.
				    if(msg.endsWith("FW_SOFT_VERIFY_ERROR")){
				        contentText.setText(R.string.updata_soft_verify_error);
				    }else{ 
				        contentText.setText(R.string.updata_no);
				    }
					upgradeChecked = true;
					noButton.setText(R.string.close);
					noButton.setTextColor(getResources().getColor(R.color.colorAccent));
					noButton.setEnabled(true);
					yesLayout.setVisibility(View.GONE);
				}
			}else if("CMD_Fsck_SDCard:".equals(i.getAction())){  
			    String msg = i.getStringExtra("msg");
			    if(msg == null){
			        msg = "";
			    }
			    // Either result re-enables the OK button that tipType 17 disabled, and a msg with
			    // neither prefix changes nothing.
			    if(msg.startsWith("CMD_Fsck_SDCard:OK")){
			        contentText.setText(R.string.fsck_sdcard_ok);
			        noButton.setTextColor(getResources().getColor(R.color.colorAccent));
	                noButton.setEnabled(true);
			    }else if(msg.startsWith("CMD_Fsck_SDCard:Fail")){
			        contentText.setText(R.string.fsck_sdcard_fail);
                    noButton.setTextColor(getResources().getColor(R.color.colorAccent));
                    noButton.setEnabled(true);
			    }
			}else if("app_enter_background".equals(i.getAction())){
				// Going to the background closes the dialog immediately, without setting a result.
				finish();
			}else if("ACTION_CHENKED_WIFI_CAN_NOT_USE".equals(i.getAction())){  //当前无网路
                contentText.setText(R.string.no_network);
                noButton.setTextColor(getResources().getColor(R.color.colorAccent));
                noButton.setEnabled(true);
            }else if("ACTION_UNCHECKED_NEW_VERSION".equals(i.getAction())){  //未发现新版本
                contentText.setText(R.string.no_new_version);
                noButton.setTextColor(getResources().getColor(R.color.colorAccent));
                noButton.setEnabled(true);
            }else if("ACTION_CHECKED_SAME_VERSION".equals(i.getAction())){ //固件版本与当前版本一致
                // Shows the current version and brings back the yes button, so the user can still
                // choose to proceed.
                String current = i.getStringExtra("version");
                String content = MessageFormat.format(getResources().getString(R.string.firmware_version_same), current);
                yesLayout.setVisibility(View.VISIBLE);
                contentText.setText(content);
                noButton.setText(R.string.no);
                noButton.setTextColor(getResources().getColor(R.color.black));
                noButton.setEnabled(true);
            }else if("ACTION_CHECKED_NEW_VERSION".equals(i.getAction())){
                String newVersion = i.getStringExtra("version");
                // A missing isNew counts as true. false picks the firmware_not_completed wording
                // for the same version.
                boolean isNew = i.getBooleanExtra("isNew", true);
                String content;
                if(isNew){
                    content = MessageFormat.format(getResources().getString(R.string.firmware_version_new), newVersion);
                }else{
                    content = MessageFormat.format(getResources().getString(R.string.firmware_not_completed), newVersion);
                }
                yesLayout.setVisibility(View.VISIBLE);
                contentText.setText(content);
                noButton.setText(R.string.no);
                noButton.setTextColor(getResources().getColor(R.color.black));
                noButton.setEnabled(true);
            }else if("ACTION_UPDATE_FIRMWARE_DOWNLOAD_PROGRESS".equals(i.getAction())){  //下载升级包
                if(23 == tipType){
                    // The "finished" value goes straight into setProgress with 0 as the default,
                    // and any tipType other than 23 ignores it.
                    int progress = i.getIntExtra("finished", 0);
                    mProgress.setProgress(progress);
                }
            }else if("ACTION_UPDATE_FIRMWARE_DOWNLOAD_FINISHED".equals(i.getAction())){
                if(23 == tipType){
                    String type = i.getStringExtra("type");
                    // A type other than "success" or "failed" leaves the text unchanged, but still
                    // hides the progress bar and enables close.
                    if("success".equals(type)){
                        contentText.setText(R.string.firmware_download_completed);
                    }else if("failed".equals(type)){
                        contentText.setText(R.string.download_failed);
                    }
                    mProgress.setVisibility(View.GONE);
                    noButton.setText(R.string.close);
                    noButton.setTextColor(getResources().getColor(R.color.colorAccent));
                    noButton.setEnabled(true);
                }
            }else if("ACTION_CAM_UPDATE_APP".equals(i.getAction())){  //有新版本app
                // Acts only when MainActivity.isForeground returns true and the dialog is the
                // app-update check (24), then turns it into a yes/no update prompt.
                if(MainActivity.isForeground(OperateTipActivity.this)){
                    if(24 == tipType){
                        String newVersion = i.getStringExtra("version");
                        String content = MessageFormat.format(getResources().getString(R.string.update_app), newVersion);
                        contentText.setText(content);
                        yesLayout.setVisibility(View.VISIBLE);
                        noButton.setText(R.string.no);
                        noButton.setTextColor(getResources().getColor(R.color.black));
                        noButton.setEnabled(true);
                    }
                }
            }else if("ACTION_CAN_UPDATE_MOBILE_TYPE".equals(i.getAction())){
                if(MainActivity.isForeground(OperateTipActivity.this)){
                    if(24 == tipType){
                        // The mobile-network variant also resets and shows the checkbox, unlike
                        // the plain update branch above.
                        hideTipChecked = false;
                        mCheckBox.setVisibility(View.VISIBLE);
                        String newVersion = i.getStringExtra("version");
                        String content = MessageFormat.format(getResources().getString(R.string.update_app_mobile_type), newVersion);
                        contentText.setText(content);
                        yesLayout.setVisibility(View.VISIBLE);
                        noButton.setText(R.string.no);
                        noButton.setTextColor(getResources().getColor(R.color.black));
                        noButton.setEnabled(true);
                    }
                }
            }else if("ACTION_CAN_NOT_UPDATE_APP".equals(i.getAction())){  //当前无网路
                if(24 == tipType){
                    contentText.setText(R.string.no_network);
                    noButton.setText(R.string.close);
                    noButton.setTextColor(getResources().getColor(R.color.colorAccent));
                    noButton.setEnabled(true);
                }
            }else if("ACTION_NO_APP_NEW_VERSION".equals(i.getAction())){  //未发现新版本
                if(24 == tipType){
                    contentText.setText(R.string.no_new_version);
                    noButton.setText(R.string.close);
                    noButton.setTextColor(getResources().getColor(R.color.colorAccent));
                    noButton.setEnabled(true);
                }
            }else if("ACTION_FIRMWARE_TRANSFER_PROGRESS".equals(i.getAction())){
                if(26 == tipType){
                    int progress = i.getIntExtra("finished", 0);
                    mProgress.setProgress(progress);
                }
            }else if("ACTION_FIRMWARE_TRANSFER_FINISHED".equals(i.getAction())){  //传送固件完成
                if(26 == tipType){
                    // A finished transfer clears MainActivity's update flag unconditionally, while
                    // the failure branch below clears it only when MainActivity.mAppVisible is
                    // true.
                    MainActivity.setUpdateFlag(false);
                    contentText.setText(R.string.firmware_transfer_finish);
                    mProgress.setVisibility(View.GONE);
                    noButton.setText(R.string.close);
                    noButton.setTextColor(getResources().getColor(R.color.colorAccent));
                    noButton.setEnabled(true);
                }
            }else if("ACTION_FIRMWARE_TRANSFER_FAILED".equals(i.getAction())){  //传送固件失败
                if(26 == tipType){
                    if(MainActivity.mAppVisible){
                        MainActivity.setUpdateFlag(false);
                    }
                    String error = i.getStringExtra("error");
                    // A null error becomes "". Prefixes are tested in order, the first match picks
                    // the message, and an unmatched error shows the generic transfer failure.
                    if(error == null){
                        error = "";
                    }
                    if(error.startsWith("ERRNO_CRC_ERROR")){
                        contentText.setText(R.string.crc_error);
                    }else if(error.startsWith("ERRNO_SD_NO")){
                        contentText.setText(R.string.no_sdcard);
                    }else if(error.startsWith("ERRNO_SD_ERROR")){
                        contentText.setText(R.string.sdcard_error);
                    }else if(error.startsWith("ERRNO_SD_READONLY")){
                        contentText.setText(R.string.sd_readonly);
                    }else{
                        contentText.setText(R.string.firmware_transfer_failed);
                    }
                    mProgress.setVisibility(View.GONE);
                    noButton.setText(R.string.close);
                    noButton.setTextColor(getResources().getColor(R.color.colorAccent));
                    noButton.setEnabled(true);
                }
            }
		}
	};
	
	@Override
	public void onDestroy() {
		// Unregisters before super.onDestroy, pairing with the registration in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// 屏蔽返回键
	}

    /**
     * Static accessor for the checkbox flag, usable after this activity has finished.
     */
    public static boolean isHideTipChecked() {
        return hideTipChecked;
    }

}
