/*
 * Displays the bundled user-help PDF. onCreate copies the asset into the app cache directory,
 * opens the copy with MuPDFCore and hands it to the ReaderView through MuPDFPageAdapter, or shows
 * a no-file toast when opening fails or the document has no pages. The receiver closes the screen
 * on socket loss or backgrounding; on SD-card error broadcasts while the app is in the foreground
 * it opens tipType 16. When that tip returns result code 3 with val true, CMD_SYSTEM_Fsck_SDCard
 * is sent and tipType 17 is shown. onDestroy releases the PDF core.
 */
package com.dorlavia.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.ReaderView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UserHelp extends BaseActivity {
	private static final String TAG = "UserHelp";
	private SocketService mSocketService;

	private ReaderView mDocView;
	private MuPDFCore mCore;
	private MuPDFPageAdapter mAdapter;

	private String mPdfFilePath;

	private LinearLayout mBackLinearLayout;
	private String mPdfName = "user_help.pdf";

	public UserHelp() {
		super();
		mSocketService = SocketService.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_help);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SOCKET_DISCONNECT");
		intentFilter.addAction("app_enter_background");
		intentFilter.addAction("CMD_Control_Sdcard_Readonly");
		intentFilter.addAction("CMD_Control_Sdcard_Error");
		intentFilter.addAction("CMD_Control_Sdcard_Status_Readonly");
		intentFilter.addAction("CMD_Control_Sdcard_Status_Error");
		registerReceiver(mReceiver, intentFilter);

		mDocView = (ReaderView) findViewById(R.id.pdfView);
		// The cache copy is the asset name plus _user.pdf, i.e. user_help.pdf_user.pdf, and is
		// rewritten on every onCreate.
		File file = new File(getCacheDir(), (mPdfName + "_user.pdf"));
		// Parent folders are only needed when the asset name contains a path separator.
		if (mPdfName.contains("/")) {
			file.getParentFile().mkdirs();
		}

		try {
			copy(this.getAssets().open(mPdfName), file);
		} catch (IOException e) {
			// A failed copy is only logged; whether a document appears is decided by the open
			// below.
			e.printStackTrace();
		}

		mPdfFilePath = file.getPath();

		RelativeLayout layout = new RelativeLayout(this);

		try {
			mCore = new MuPDFCore(this, mPdfFilePath);
		} catch (Exception e) {
			// Any exception leaves mCore null, which leads to the toast below.
			e.printStackTrace();
		}

		// A document with zero pages is treated like a failed open.
		if (mCore != null && mCore.countPages() == 0) {
			mCore = null;
		}
		if (mCore == null) {
			Toast.makeText(UserHelp.this, R.string.no_file, Toast.LENGTH_LONG).show();
		} else {
			mAdapter = new MuPDFPageAdapter(this, mCore);
			layout.setBackgroundColor(Color.BLACK);
			mDocView.setAdapter(mAdapter);
		}

		mBackLinearLayout = (LinearLayout) findViewById(R.id.user_help_back);
		mBackLinearLayout.setOnClickListener(new View.OnClickListener() {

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

			if ("SOCKET_DISCONNECT".equals(intent.getAction())
					|| "app_enter_background".equals(intent.getAction())) {
				finish();
			} else if (("CMD_Control_Sdcard_Readonly".equals(intent.getAction())
					|| "CMD_Control_Sdcard_Error".equals(intent.getAction())
					|| "CMD_Control_Sdcard_Status_Readonly".equals(intent.getAction()) || "CMD_Control_Sdcard_Status_Error"
						.equals(intent.getAction()))
					&& MainActivity.isForeground(UserHelp.this)) {
				Intent intent1 = new Intent(getApplication(), OperateTipActivity.class);
				intent1.putExtra("tipType", 16);
				startActivityForResult(intent1, 16);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		if (mCore != null) {
			mCore.onDestroy();
		}
	}

	/**
	 * Streams in 1 KB chunks until read returns -1 and closes both streams even on failure; the
	 * nested finally still closes out when closing in throws.
	 */
	public static void copy(InputStream in, File dst) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			byte[] buf = new byte[1024];
			int read;
			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Intent intent;
		switch (requestCode) {
		case 16:
			// Only result code 3 is acted on; any other code from the tip leaves the card alone.
			if (3 != resultCode) {
				break;
			}
			boolean val = data.getBooleanExtra("val", false);
			if (true == val) {
				mSocketService.sendMessage("CMD_SYSTEM_Fsck_SDCard", false);
				intent = new Intent(getApplication(), OperateTipActivity.class);
				intent.putExtra("tipType", 17);

				startActivityForResult(intent, 17);
			}
			break;
		default:
			break;
		}
	}
}
