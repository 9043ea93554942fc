/*
 * Lets the user choose a 50 Hz or 60 Hz lighting frequency for the connected recorder. onCreate
 * registers a receiver for socket-disconnect and SD-card-problem broadcasts and marks the current
 * choice from the "param" extra. Choosing the other option moves the check mark, broadcasts
 * ACTION_STOP_RECORDING and sends the matching frequency command through the shared SocketService.
 * An SD card problem opens OperateTipActivity; its reply can trigger a card-check command and a
 * second tip. The receiver from onCreate is released in onDestroy.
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

public class LightFrequency extends BaseActivity implements View.OnClickListener{
	static final String TAG = "LightFrequency";
	/**
	 * Points at whichever check image is showing; onClick compares it by reference, so tapping the
	 * option already selected sends nothing.
	 */
	private ImageView mCurrentImage;
	private ImageView mImage50Hz;
	private ImageView mImage60Hz;
	private SocketService mSocketService = SocketService.getInstance();
	private LinearLayout mLinearLayout50Hz;
	private LinearLayout mLinearLayout60Hz;
	private LinearLayout mBackLinearLayout;	

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if ("SOCKET_DISCONNECT".equals(intent.getAction())) {
				finish();
			} else if ("CMD_Control_Sdcard_Readonly".equals(intent.getAction()) ||
					"CMD_Control_Sdcard_Error".equals(intent.getAction()) ||
					"CMD_Control_Sdcard_Status_Readonly".equals(intent.getAction()) ||
					"CMD_Control_Sdcard_Status_Error".equals(intent.getAction())) {

				// The tip is raised only while MainActivity.isForeground reports this screen in
				// front, so a background instance opens no dialog.
				if (MainActivity.isForeground(LightFrequency.this)) {
					Intent tipIntent = new Intent(getApplication(), OperateTipActivity.class);
					// The tip type and the request code are both 16, which is how onActivityResult
					// recognizes the reply.
					tipIntent.putExtra("tipType", 16);
					startActivityForResult(tipIntent, 16);
				}
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.light_frequency);

		IntentFilter filter = new IntentFilter();
		filter.addAction("SOCKET_DISCONNECT");
		filter.addAction("CMD_Control_Sdcard_Readonly");
		filter.addAction("CMD_Control_Sdcard_Error");
		filter.addAction("CMD_Control_Sdcard_Status_Readonly");
		filter.addAction("CMD_Control_Sdcard_Status_Error");
		registerReceiver(mReceiver, filter);


		mLinearLayout50Hz = (LinearLayout) findViewById(R.id.light_frequency_50hz);
		mLinearLayout60Hz = (LinearLayout) findViewById(R.id.light_frequency_60hz);
		mImage50Hz = (ImageView)findViewById(R.id.light_frequency_50hz_imageview);
		mImage60Hz = (ImageView)findViewById(R.id.light_frequency_60hz_imageview);	
		mLinearLayout50Hz.setOnClickListener(this);
		mLinearLayout60Hz.setOnClickListener(this);	
		
		mBackLinearLayout = (LinearLayout)findViewById(R.id.light_frequency_back);
		mBackLinearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// 0 selects 50 Hz and 1 selects 60 Hz; any other value leaves both images as the layout
		// defines them and mCurrentImage unset.
		int param = getIntent().getIntExtra("param",0);
		switch(param){
		case 0:
			mCurrentImage = mImage50Hz;
			mCurrentImage.setVisibility(View.VISIBLE);
			break;
		case 1:
			mCurrentImage = mImage60Hz;
			mCurrentImage.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}


	}

	@Override
	public void onClick(View v) {


		// Built on every click but sent only when the selection really changes.
		Intent broadCastintent = new Intent();  
		broadCastintent.setAction("ACTION_STOP_RECORDING"); 
		
		switch(v.getId()){
		case R.id.light_frequency_50hz:
			if(mCurrentImage!=mImage50Hz){
				mCurrentImage.setVisibility(View.INVISIBLE);
				mImage50Hz.setVisibility(View.VISIBLE);
				mCurrentImage = mImage50Hz;
				// Recording is asked to stop before the frequency command goes out.
				sendBroadcast(broadCastintent);
				mSocketService.sendMessage("CMD_ARGSETTINGFrequency:50HZ",false);
			}
			break;
		case R.id.light_frequency_60hz:
			if(mCurrentImage!=mImage60Hz){
				mCurrentImage.setVisibility(View.INVISIBLE);
				mImage60Hz.setVisibility(View.VISIBLE);
				mCurrentImage = mImage60Hz;
				sendBroadcast(broadCastintent);
				mSocketService.sendMessage("CMD_ARGSETTINGFrequency:60HZ",false);
			}
			break;
		}
	}



	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with registerReceiver in onCreate; leaving this out would leak the receiver.
		unregisterReceiver(mReceiver);
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if(16 == requestCode){
			// The extra is read only for result code 3, so other replies never touch data.
			if(3 == resultCode){
				boolean val = data.getBooleanExtra("val", false);
				if(true == val){
					mSocketService.sendMessage("CMD_SYSTEM_Fsck_SDCard", false);

					Intent tipIntent = new Intent(getApplication(), OperateTipActivity.class);
					tipIntent.putExtra("tipType", 17);
					startActivityForResult(tipIntent, 17);
				}
			}
		} 			
	}
}
