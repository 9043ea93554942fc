/*
 * Lets the user pick one of five white balance modes over the socket connection. onCreate marks
 * the row whose index arrives in the "param" extra. Tapping an unmarked row moves the mark,
 * broadcasts ACTION_STOP_RECORDING and then sends a CMD_ARGSETTINGWhiteBalance command. A receiver
 * kept for the activity's whole lifetime finishes the screen on SOCKET_DISCONNECT. For SD card
 * broadcasts while in front, it opens a tip screen whose answer may send an SD card check command.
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

public class WhiteBalanceChange extends BaseActivity implements OnClickListener {
static final String TAG = "WhiteBalanceChange";
private  LinearLayout mAutoLinearLayout;
private  LinearLayout mDaylightLinearLayout;
private  LinearLayout mFluocrescenceLinearLayout;
private  LinearLayout mCloudyskyLinearLayout;
private  LinearLayout mTungstenLinearLayout;

private  ImageView mAutoImage;
private  ImageView mDaylightImage;
private  ImageView mFluocrescenceImage;
private  ImageView mCloudyskyImage;
private  ImageView mTungstenImage;

private  LinearLayout mBackLinearLayout;
/**
 * The image marked as current; onClick compares against it by reference to decide whether the mode
 * changed.
 */
private  ImageView mCurrentImage;
/**
 * Obtained from SocketService.getInstance() at construction; it carries every command this screen
 * sends.
 */
private SocketService mSocketService = SocketService.getInstance();

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.white_balance_change);
	IntentFilter filter = new IntentFilter();
	filter.addAction("SOCKET_DISCONNECT");	
	filter.addAction("CMD_Control_Sdcard_Readonly");
	filter.addAction("CMD_Control_Sdcard_Error");	
	filter.addAction("CMD_Control_Sdcard_Status_Readonly");
	filter.addAction("CMD_Control_Sdcard_Status_Error");
	// Registered here and removed only in onDestroy, so the receiver still fires while another
	// activity, such as the tip screen, covers this one.
	registerReceiver(mReceiver, filter);
	
	mAutoLinearLayout = (LinearLayout) findViewById(R.id.whiet_balabce_auto);
	mDaylightLinearLayout = (LinearLayout) findViewById(R.id.white_balance_daylight);
	mFluocrescenceLinearLayout = (LinearLayout) findViewById(R.id.white_balance_fluocrescence);
	mCloudyskyLinearLayout = (LinearLayout) findViewById(R.id.white_balance_cloudysky);
	mTungstenLinearLayout = (LinearLayout) findViewById(R.id.white_balance_tungsten);
	
	mAutoImage = (ImageView) findViewById(R.id.whiet_balabce_auto_image);
	mDaylightImage = (ImageView) findViewById(R.id.white_balance_daylight_image);
	mFluocrescenceImage = (ImageView) findViewById(R.id.white_balance_fluocrescence_image);
	mCloudyskyImage = (ImageView) findViewById(R.id.white_balance_cloudysky_image);
	mTungstenImage = (ImageView) findViewById(R.id.white_balance_tungsten_image);
	
	mAutoLinearLayout.setOnClickListener(this);
	mDaylightLinearLayout.setOnClickListener(this);
	mFluocrescenceLinearLayout.setOnClickListener(this);
	mCloudyskyLinearLayout.setOnClickListener(this);
	mTungstenLinearLayout.setOnClickListener(this);
	
	mBackLinearLayout = (LinearLayout) findViewById(R.id.white_balance_back);
	// The back row gets its own listener rather than this, so it finishes the activity without
	// entering the onClick switch.
	mBackLinearLayout.setOnClickListener(new OnClickListener() {
		  
        @Override  
        public void onClick(View v) {  
        	WhiteBalanceChange.this.finish();  
        }  
});
	// The param value indexes the modes as 0 Auto, 1 Daylight, 2 Fluocrescence, 3 Cloudysky and 4
	// Tungsten; any other value marks no row and leaves mCurrentImage null.
	switch (getIntent().getIntExtra("param", 0)) {
	case 0:
		mCurrentImage = mAutoImage;
		mAutoImage.setVisibility(View.VISIBLE);
		break;
	case 1:
		mCurrentImage = mDaylightImage;
		mDaylightImage.setVisibility(View.VISIBLE);
		break;
	case 2:
		mCurrentImage = mFluocrescenceImage;
		mFluocrescenceImage.setVisibility(View.VISIBLE);
		break;
	case 3:
		mCurrentImage = mCloudyskyImage;
		mCloudyskyImage.setVisibility(View.VISIBLE);
		break;
	case 4:
		mCurrentImage = mTungstenImage;
		mTungstenImage.setVisibility(View.VISIBLE);
		break;
	default:
		break;
	}
}

@Override
public void onClick(View v) {
	// One stop-recording intent is built on every tap, but it is broadcast only in a branch that
	// actually changes the mode.
	final Intent intent = new Intent();
	intent.setAction("ACTION_STOP_RECORDING");
	switch (v.getId()) {
	case R.id.whiet_balabce_auto:
		// Tapping the row already marked does nothing: there is no broadcast and no command.
		if(mCurrentImage != mAutoImage){
			mCurrentImage.setVisibility(View.INVISIBLE);
			mAutoImage.setVisibility(View.VISIBLE);
			mCurrentImage = mAutoImage;
			// In every branch, the stop-recording broadcast is issued before the setting command.
			sendBroadcast(intent);
			mSocketService.sendMessage("CMD_ARGSETTINGWhiteBalance:Auto", false);
			}
		break;
	case R.id.white_balance_daylight:
		if(mCurrentImage != mDaylightImage){
			mCurrentImage.setVisibility(View.INVISIBLE);
			mDaylightImage.setVisibility(View.VISIBLE);
			mCurrentImage = mDaylightImage;		
			sendBroadcast(intent);
			mSocketService.sendMessage("CMD_ARGSETTINGWhiteBalance:Daylight", false);
			}
		break;
	case R.id.white_balance_fluocrescence:
		if(mCurrentImage != mFluocrescenceImage){
			mCurrentImage.setVisibility(View.INVISIBLE);
			mFluocrescenceImage.setVisibility(View.VISIBLE);
			mCurrentImage = mFluocrescenceImage;		
			sendBroadcast(intent);
			mSocketService.sendMessage("CMD_ARGSETTINGWhiteBalance:Fluocrescence", false);
			}
		break;
	case R.id.white_balance_cloudysky:
		if(mCurrentImage != mCloudyskyImage){
			mCurrentImage.setVisibility(View.INVISIBLE);
			mCloudyskyImage.setVisibility(View.VISIBLE);
			mCurrentImage = mCloudyskyImage;		
			sendBroadcast(intent);
			mSocketService.sendMessage("CMD_ARGSETTINGWhiteBalance:Cloudysky", false);
			}
		break;
	case R.id.white_balance_tungsten:
		// Example: opened with param 2, a tap on Tungsten hides the Fluocrescence mark, shows the
		// Tungsten one, broadcasts ACTION_STOP_RECORDING and sends
		// CMD_ARGSETTINGWhiteBalance:Tungsten.
		if(mCurrentImage != mTungstenImage){
			mCurrentImage.setVisibility(View.INVISIBLE);
			mTungstenImage.setVisibility(View.VISIBLE);
			mCurrentImage = mTungstenImage;	
			sendBroadcast(intent);
			mSocketService.sendMessage("CMD_ARGSETTINGWhiteBalance:Tungsten", false);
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
 * Handles only the five actions filtered in onCreate; the four SD card actions share one response.
 */
BroadcastReceiver mReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		if("SOCKET_DISCONNECT".equals(intent.getAction())){
			finish();
		}else if("CMD_Control_Sdcard_Readonly".equals(intent.getAction()) || 
    			"CMD_Control_Sdcard_Error".equals(intent.getAction()) ||
				"CMD_Control_Sdcard_Status_Readonly".equals(intent.getAction()) ||
		        "CMD_Control_Sdcard_Status_Error".equals(intent.getAction())){
			// Tip 16 opens only while this activity is in front, and its request code brings the
			// answer back to onActivityResult.
			if (MainActivity.isForeground(WhiteBalanceChange.this)){
				Intent operateTipActivityIntent = new Intent(getApplication(), OperateTipActivity.class);
				operateTipActivityIntent.putExtra("tipType", 16);
				startActivityForResult(operateTipActivityIntent, 16);	
				}
		}
	}
};

@Override
protected void onActivityResult(final int requestCode, final int resultCode,
		final Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Only request 16 is acted on: result code 3 with extra val true sends CMD_SYSTEM_Fsck_SDCard
	// and opens tip 17, whose result is not handled here.
	if (16 == requestCode){
		if (3 == resultCode){
			if(true == data.getBooleanExtra("val", false)){
				mSocketService.sendMessage("CMD_SYSTEM_Fsck_SDCard", false);
				Intent operateTipActivityIntent = new Intent(getApplication(), OperateTipActivity.class);
				operateTipActivityIntent.putExtra("tipType", 17);
				startActivityForResult(operateTipActivityIntent, 17);
				}
		}
	 }
}
}
