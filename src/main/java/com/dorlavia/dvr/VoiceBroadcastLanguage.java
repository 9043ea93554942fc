/*
 * Lets the user pick one of two device languages over the socket connection. onCreate marks the
 * row chosen by the "param" extra, and a tap on the other row moves the mark and sends a
 * CMD_ARGSETTINGLanguage command. A receiver kept for the activity's lifetime closes the screen on
 * SOCKET_DISCONNECT. For SD card broadcasts while in front, it opens a tip screen whose answer can
 * trigger an SD card check command.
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

public class VoiceBroadcastLanguage extends BaseActivity implements OnClickListener {
private  LinearLayout mBackLinearLayout;
private  LinearLayout mChineseLinearLayout;
private  LinearLayout mEnglishLinearLayout;
private  ImageView mChineseImageView;
private  ImageView mEnglishImageView;
private  ImageView mCurrentImageView;
/**
 * Fetched from SocketService.getInstance() when the activity is constructed; every command from
 * this screen goes through it.
 */
private SocketService mSocketService = SocketService.getInstance();
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.voice_broadcast_language);
	IntentFilter filter = new IntentFilter();
	filter.addAction("SOCKET_DISCONNECT");	
	filter.addAction("CMD_Control_Sdcard_Readonly");
	filter.addAction("CMD_Control_Sdcard_Error");	
	filter.addAction("CMD_Control_Sdcard_Status_Readonly");
	filter.addAction("CMD_Control_Sdcard_Status_Error");
	// Paired with unregisterReceiver in onDestroy, so broadcasts arrive from creation until
	// destruction, not only while visible.
	registerReceiver(mReceiver, filter);
	mChineseLinearLayout = (LinearLayout) findViewById(R.id.ll_chinese);
	mEnglishLinearLayout = (LinearLayout) findViewById(R.id.ll_english);
	mBackLinearLayout = (LinearLayout) findViewById(R.id.exposure_back);
	mChineseImageView = (ImageView) findViewById(R.id.chinese_imageview);
	mEnglishImageView = (ImageView) findViewById(R.id.english_imageview);	
	
	mChineseLinearLayout.setOnClickListener(this);
	mEnglishLinearLayout.setOnClickListener(this);
	mBackLinearLayout.setOnClickListener(this);
	
	// Replaces the listener set just above, so a back tap only finishes the activity and never
	// reaches onClick.
	mBackLinearLayout.setOnClickListener(new OnClickListener() {
        	  
            @Override  
            public void onClick(View v) {  
            	VoiceBroadcastLanguage.this.finish();  
            }  
	});
	
	// Mark the currently selected language passed in by the caller
	switch (getIntent().getIntExtra("param", 0)) {
	// 0 marks the Chinese row and 1 the English row, matching the CN and EN commands sent from
	// onClick.
	case 0:
		mCurrentImageView = mChineseImageView;
		mChineseImageView.setVisibility(View.VISIBLE);
		break;
	case 1:
		mCurrentImageView = mEnglishImageView;
		mEnglishImageView.setVisibility(View.VISIBLE);
		break;
	// Any other value marks no row and leaves mCurrentImageView null.
	default:
		break;
	}	
}

BroadcastReceiver mReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		if("SOCKET_DISCONNECT".equals(intent.getAction())){
			finish();
		}else if("CMD_Control_Sdcard_Readonly".equals(intent.getAction()) || 
    			"CMD_Control_Sdcard_Error".equals(intent.getAction()) ||
				"CMD_Control_Sdcard_Status_Readonly".equals(intent.getAction()) ||
		        "CMD_Control_Sdcard_Status_Error".equals(intent.getAction())){
			// The tip appears only while this activity is in front; request code 16 routes its
			// answer to onActivityResult.
			if (MainActivity.isForeground(VoiceBroadcastLanguage.this)){
				Intent operateTipActivityIntent = new Intent(getApplication(), OperateTipActivity.class);
				operateTipActivityIntent.putExtra("tipType", 16);
				startActivityForResult(operateTipActivityIntent, 16);	
				}
		}
	}
};

@Override
public void onDestroy() {
	super.onDestroy();
	unregisterReceiver(mReceiver);
}
@Override
public void onClick(View v) {
	switch (v.getId()) {
	case R.id.ll_chinese:
		// Identity check against the marked image: tapping the row already marked changes nothing
		// and sends nothing.
		if(mCurrentImageView != mChineseImageView){
			mCurrentImageView.setVisibility(View.INVISIBLE);
			mChineseImageView.setVisibility(View.VISIBLE);
			mCurrentImageView = mChineseImageView;				
			
			mSocketService.sendMessage("CMD_ARGSETTINGLanguage:CN", false);
			}
		break;
	case R.id.ll_english:
		if(mCurrentImageView != mEnglishImageView){
			mCurrentImageView.setVisibility(View.INVISIBLE);
			mEnglishImageView.setVisibility(View.VISIBLE);
			mCurrentImageView = mEnglishImageView;	
			
			// Sent only after the mark moves. For example, with param 0, an English tap hides the
			// Chinese mark, shows the English one and sends CMD_ARGSETTINGLanguage:EN.
			mSocketService.sendMessage("CMD_ARGSETTINGLanguage:EN", false);
			}
		break;

	default:
		break;
	}
}
@Override
protected void onActivityResult(final int requestCode, final int resultCode,
		final Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Only request 16 is acted on: result code 3 with extra val true sends the SD card check
	// command and opens tip 17, whose own result is not handled.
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
