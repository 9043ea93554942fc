/*
 * Lets the user pick one of four levels (close, low, middle, high) for a device setting. The
 * current choice is marked with a visible image, and a matching "CMD_ARGSETTINGColloLevel:"
 * command goes out through the shared SocketService when the choice changes. The starting choice
 * comes from the launching intent. A broadcast receiver, registered in onCreate and removed in
 * onDestroy, closes the screen on socket disconnect and, for four SD card status actions, opens
 * OperateTipActivity while the app is in front. That tip's result can send an SD card check
 * command and open a second tip.
 */
package com.dorlavia.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CollisionLevelChange extends BaseActivity implements
		View.OnClickListener {

	static final String TAG = "CollisionLevelChange";
	private LinearLayout mBackLinearLayout, mCloseLinearLayout,
			mLowLinearLayout, mMiddleLinearLayout, mHightLinearLayout;
	private ImageView mCloseImageView, mLowImageView, mMiddleImageView,
			mHightImageView;
	/**
	 * Points at the one marker image that is visible. onClick hides it before showing the new one,
	 * and compares against it so that tapping the level already chosen sends nothing.
	 */
	private ImageView mCurrentImageView;

	private SocketService mSocketService = SocketService.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collision_level_change);
		IntentFilter filter = new IntentFilter();
		filter.addAction("SOCKET_DISCONNECT");
		filter.addAction("CMD_Control_Sdcard_Readonly");
		filter.addAction("CMD_Control_Sdcard_Error");
		filter.addAction("CMD_Control_Sdcard_Status_Readonly");
		filter.addAction("CMD_Control_Sdcard_Status_Error");
		registerReceiver(mReceiver, filter);
		mCloseLinearLayout = (LinearLayout) findViewById(R.id.collision_close);
		mLowLinearLayout = (LinearLayout) findViewById(R.id.collision_low);
		mMiddleLinearLayout = (LinearLayout) findViewById(R.id.collision_middle);
		mHightLinearLayout = (LinearLayout) findViewById(R.id.collision_hight);
		mCloseImageView = (ImageView) findViewById(R.id.collision_close_imageview);
		mLowImageView = (ImageView) findViewById(R.id.collision_low_imageview);
		mMiddleImageView = (ImageView) findViewById(R.id.collision_middle_imageview);
		mHightImageView = (ImageView) findViewById(R.id.collision_hight_imageview);

		mCloseLinearLayout.setOnClickListener(this);
		mLowLinearLayout.setOnClickListener(this);
		mMiddleLinearLayout.setOnClickListener(this);
		mHightLinearLayout.setOnClickListener(this);

		mBackLinearLayout = (LinearLayout) findViewById(R.id.collision_back);
		mBackLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});

		// Values 0 to 3 pick close, low, middle and high; a missing extra defaults to 0, so close.
		// Any other value makes no marker visible and leaves mCurrentImageView unset.
		int param = getIntent().getIntExtra("param", 0);
		switch (param) {
		case 0:
			mCurrentImageView = mCloseImageView;
			mCloseImageView.setVisibility(View.VISIBLE);
			break;
		case 1:
			mCurrentImageView = mLowImageView;
			mLowImageView.setVisibility(View.VISIBLE);
			break;
		case 2:
			mCurrentImageView = mMiddleImageView;
			mMiddleImageView.setVisibility(View.VISIBLE);
			break;
		case 3:
			mCurrentImageView = mHightImageView;
			mHightImageView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("SOCKET_DISCONNECT".equals(intent.getAction())) {
				finish();
			} else if ("CMD_Control_Sdcard_Readonly".equals(intent.getAction())
					|| "CMD_Control_Sdcard_Error".equals(intent.getAction())
					|| "CMD_Control_Sdcard_Status_Readonly".equals(intent
							.getAction())
					|| "CMD_Control_Sdcard_Status_Error".equals(intent
							.getAction())) {
				// All four SD card actions lead to the same tip, and only while this app is in
				// front. The tip type doubles as the request code so onActivityResult can tell
				// which tip answered.
				if (MainActivity.isForeground(CollisionLevelChange.this)) {
					int tipType = 16;
					Intent tipIntent = new Intent(getApplication(),
							OperateTipActivity.class);
					tipIntent.putExtra("tipType", tipType);
					startActivityForResult(tipIntent, tipType);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		i.setAction("ACTION_STOP_RECORDING");
				switch (v.getId()) {
		case R.id.collision_close:
			if (mCurrentImageView != mCloseImageView) {
				mCurrentImageView.setVisibility(View.INVISIBLE);
				mCloseImageView.setVisibility(View.VISIBLE);
				mCurrentImageView = mCloseImageView;
				mSocketService.sendMessage("CMD_ARGSETTINGColloLevel:Close",
						false);

			}
			break;
		case R.id.collision_low:
			if (mCurrentImageView != mLowImageView) {
				mCurrentImageView.setVisibility(View.INVISIBLE);
				mLowImageView.setVisibility(View.VISIBLE);
				mCurrentImageView = mLowImageView;
				mSocketService.sendMessage("CMD_ARGSETTINGColloLevel:Low", false);

			}
			break;

		case R.id.collision_middle:
			if (mCurrentImageView != mMiddleImageView) {
				mCurrentImageView.setVisibility(View.INVISIBLE);
				mMiddleImageView.setVisibility(View.VISIBLE);
				mCurrentImageView = mMiddleImageView;
				mSocketService.sendMessage("CMD_ARGSETTINGColloLevel:Middle", false);

			}
			break;

		case R.id.collision_hight:
			if (mCurrentImageView != mHightImageView) {
				mCurrentImageView.setVisibility(View.INVISIBLE);
				mHightImageView.setVisibility(View.VISIBLE);
				mCurrentImageView = mHightImageView;
				mSocketService.sendMessage("CMD_ARGSETTINGColloLevel:High", false);

			}
			break;

		default:
			break;
		}

	}

	/**
	 * Pairs with the registerReceiver call in onCreate so the receiver stops getting broadcasts
	 * once the screen is gone.
	 */
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the tip opened with request code 16 is acted on, and only for result code 3 with a
		// true "val" extra: then the check command goes out and tip 17 is shown, whose own result
		// falls through these checks unused.
		if (16 == requestCode) {
			if (3 == resultCode) {
				boolean val = data.getBooleanExtra("val", false);
				if (true == val) {
					mSocketService.sendMessage("CMD_SYSTEM_Fsck_SDCard", false);
					int tipType = 17;
					Intent tipIntent = new Intent(getApplication(),
							OperateTipActivity.class);
					tipIntent.putExtra("tipType", tipType);
					startActivityForResult(tipIntent, tipType);
				}
			}
		} 
	}

}
