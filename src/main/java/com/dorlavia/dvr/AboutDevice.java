package com.dorlavia.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the camera's Wi-Fi name, SD card capacity and firmware version passed by SettingFragment
 * as "wifiname", "capacity" and "version". Without a connection the extras are absent and the
 * values stay empty.
 */
public class AboutDevice extends BaseActivity {
	private LinearLayout mBackLinearLayout;

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("SOCKET_DISCONNECT".equals(intent.getAction())) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_device);
		registerReceiver(mReceiver, new IntentFilter("SOCKET_DISCONNECT"));

		Intent intent = getIntent();
		((TextView) findViewById(R.id.about_wifi_name)).setText(intent.getStringExtra("wifiname"));
		((TextView) findViewById(R.id.about_capacity)).setText(intent.getStringExtra("capacity"));
		((TextView) findViewById(R.id.about_version)).setText(intent.getStringExtra("version"));

		mBackLinearLayout = (LinearLayout) findViewById(R.id.about_back);
		mBackLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
}
