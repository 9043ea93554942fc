/*
 * Shows five exposure choices and marks the one given by the "param" extra with a visible check
 * image. Picking a different row broadcasts ACTION_STOP_RECORDING and then sends the matching
 * exposure command, from -2 to 2, over the shared SocketService. A receiver registered in onCreate
 * and removed in onDestroy closes the screen when the socket disconnects. When one of the SD card
 * actions arrives while the screen is in front, it opens an SD card tip, and confirming that tip
 * sends a card check command.
 */
package com.dorlavia.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**************************************************************************/
/********************************曝光设置**********************************/

public class ExposureChange extends BaseActivity implements OnClickListener {

	/**
	 * Five tappable rows, one per exposure step, in the same order as the check images mImageView1
	 * to mImageView5 and the indices 0 to 4 of the "param" extra.
	 */
	private LinearLayout mLinearLayout1;
	private LinearLayout mLinearLayout2;
	private LinearLayout mLinearLayout3;
	private LinearLayout mLinearLayout4;
	private LinearLayout mLinearLayout5;
	private LinearLayout mBackLinearLayout;
	private ImageView mImageView1;
	private ImageView mImageView2;
	private ImageView mImageView3;
	private ImageView mImageView4;
	private ImageView mImageView5;
	/**
	 * The check image now shown; its identity is the only record of the selected exposure, and
	 * onClick compares against it so a tap on the current row does nothing. It stays null when
	 * "param" is outside 0 to 4.
	 */
	private ImageView mCurrentImageView;
	private SocketService mSocketService = SocketService.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exposure_change);
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		IntentFilter filter = new IntentFilter();
		filter.addAction("SOCKET_DISCONNECT");
		filter.addAction("CMD_Control_Sdcard_Readonly");
		filter.addAction("CMD_Control_Sdcard_Error");
		filter.addAction("CMD_Control_Sdcard_Status_Readonly");
		filter.addAction("CMD_Control_Sdcard_Status_Error");
		registerReceiver(mReceiver, filter);

		mLinearLayout1 = (LinearLayout)findViewById(R.id.exposure_choice_1);
		mLinearLayout2 = (LinearLayout)findViewById(R.id.exposure_choice_2);
		mLinearLayout3 = (LinearLayout)findViewById(R.id.exposure_choice_3);
		mLinearLayout4 = (LinearLayout)findViewById(R.id.exposure_choice_4);
		mLinearLayout5 = (LinearLayout)findViewById(R.id.exposure_choice_5);
		mBackLinearLayout = (LinearLayout)findViewById(R.id.exposure_back);


		mImageView1 = (ImageView)findViewById(R.id.exposure_choice_1_imageview);
		mImageView2 = (ImageView)findViewById(R.id.exposure_choice_2_imageview);
		mImageView3 = (ImageView)findViewById(R.id.exposure_choice_3_imageview);
		mImageView4 = (ImageView)findViewById(R.id.exposure_choice_4_imageview);
		mImageView5 = (ImageView)findViewById(R.id.exposure_choice_5_imageview);

		mLinearLayout1.setOnClickListener(this);
		mLinearLayout2.setOnClickListener(this);
		mLinearLayout3.setOnClickListener(this);
		mLinearLayout4.setOnClickListener(this);
		mLinearLayout5.setOnClickListener(this);
		mBackLinearLayout.setOnClickListener(this);

		// This listener replaces the one set just above, so back taps finish the screen instead of
		// reaching onClick, which has no case for the back row.
		mBackLinearLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ExposureChange.this.finish();
			}
		});

		Intent intent = getIntent();
		// A missing extra defaults to 0, the first row; the exposure value is the index minus 2,
		// so a "param" of 3 checks row 4, which stands for exposure 1.
		int exposure = intent.getIntExtra("param", 0);
		switch (exposure) {
		case 0:
			mCurrentImageView = mImageView1;
			mImageView1.setVisibility(View.VISIBLE);
			break;
		case 1:
			mCurrentImageView = mImageView2;
			mImageView2.setVisibility(View.VISIBLE);
			break;
		case 2:
			mCurrentImageView = mImageView3;
			mImageView3.setVisibility(View.VISIBLE);
			break;
		case 3:
			mCurrentImageView = mImageView4;
			mImageView4.setVisibility(View.VISIBLE);
			break;
		case 4:
			mCurrentImageView = mImageView5;
			mImageView5.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Every changed selection first broadcasts ACTION_STOP_RECORDING and then sends the
		// exposure command; tapping the row already checked does neither.
		Intent it = new Intent();
		it.setAction("ACTION_STOP_RECORDING");
		switch(v.getId()) {
		// Row N sends CMD_ARGSETTINGExposure with N minus 3, so row 1 sends -2, row 3 sends 0 and
		// row 5 sends 2.
		case R.id.exposure_choice_1:
			if (mCurrentImageView != mImageView1) {
				mCurrentImageView.setVisibility(View.INVISIBLE);
				mImageView1.setVisibility(View.VISIBLE);
				mCurrentImageView = mImageView1;
				sendBroadcast(it);
				mSocketService.sendMessage("CMD_ARGSETTINGExposure:-2", false);
			}
			break;
		case R.id.exposure_choice_2:
			if (mCurrentImageView != mImageView2) {
				mCurrentImageView.setVisibility(View.INVISIBLE);
				mImageView2.setVisibility(View.VISIBLE);
				mCurrentImageView = mImageView2;
				sendBroadcast(it);
				mSocketService.sendMessage("CMD_ARGSETTINGExposure:-1", false);
			}
			break;
		case R.id.exposure_choice_3:
			if (mCurrentImageView != mImageView3) {
				mCurrentImageView.setVisibility(View.INVISIBLE);
				mImageView3.setVisibility(View.VISIBLE);
				mCurrentImageView = mImageView3;
				sendBroadcast(it);
				mSocketService.sendMessage("CMD_ARGSETTINGExposure:0", false);
			}
			break;
		case R.id.exposure_choice_4:
			if (mCurrentImageView != mImageView4) {
				mCurrentImageView.setVisibility(View.INVISIBLE);
				mImageView4.setVisibility(View.VISIBLE);
				mCurrentImageView = mImageView4;
				sendBroadcast(it);
				mSocketService.sendMessage("CMD_ARGSETTINGExposure:1", false);
			}
			break;
		case R.id.exposure_choice_5:
			if (mCurrentImageView != mImageView5) {
				mCurrentImageView.setVisibility(View.INVISIBLE);
				mImageView5.setVisibility(View.VISIBLE);
				mCurrentImageView = mImageView5;
				sendBroadcast(it);
				mSocketService.sendMessage("CMD_ARGSETTINGExposure:2", false);
			}
			break;
		default:
			break;
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}


	/**
	 * A disconnect closes the screen; any of the four SD card actions opens tip type 16, but only
	 * while MainActivity.isForeground reports this activity in front, so broadcasts that arrive
	 * otherwise are dropped.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("SOCKET_DISCONNECT".equals(intent.getAction())) {
				ExposureChange.this.finish();
			} else if ("CMD_Control_Sdcard_Readonly".equals(intent.getAction())
					|| "CMD_Control_Sdcard_Error".equals(intent.getAction())
					|| "CMD_Control_Sdcard_Status_Readonly".equals(intent.getAction())
					|| "CMD_Control_Sdcard_Status_Error".equals(intent.getAction())) {
				if (MainActivity.isForeground(ExposureChange.this)) {
					Intent it = new Intent(getApplication(), OperateTipActivity.class);
					it.putExtra("tipType", 16);
					startActivityForResult(it, 16);
				}
			}
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 16 with result code 3 and a true "val" extra starts the card check:
		// CMD_SYSTEM_Fsck_SDCard is sent first, then tip type 17 opens.
		if (16 == requestCode && 3 == resultCode) {
			boolean val = data.getBooleanExtra("val", false);
			if (true == val) {
				mSocketService.sendMessage("CMD_SYSTEM_Fsck_SDCard", false);
				Intent it = new Intent(getApplication(), OperateTipActivity.class);
				it.putExtra("tipType", 17);
				startActivityForResult(it, 17);
			}
		}
	}

}
