/*
 * Shows a vertically centred toast that uses the toast_hud layout, an optional icon and a message,
 * and reuses one static HudToast for every call. create makes that shared toast on first use with
 * the given context. On each call it inflates a fresh view, fills it in and attaches it. show
 * wraps create and displays the result.
 */
package com.dorlavia.dvr;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class HudToast extends Toast {
	/**
	 * Construct an empty Toast object. You must call
	 * {@link #setView} before you can call {@link #show}.
	 */
	public HudToast(Context context) {
		super(context);
	}
	
	private static HudToast sharedToast = null;
	public static HudToast create(Context context, int icon, CharSequence message, int duration) {
		if (sharedToast == null) {
			sharedToast = new HudToast(context);
		}
		
		/*inflate view*/
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.toast_hud, null);
		
		/*set all fields in the toast*/
		ImageView imageView = (ImageView) view.findViewById(R.id.ImageView);
		TextView messageView = (TextView) view.findViewById(R.id.message);
		// An icon of 0 means no icon. The image view is then set to GONE, so it takes no space.
		if(icon == 0) {
			imageView.setVisibility(View.GONE);
			
		}else {
			imageView.setImageResource(icon);
		}
		messageView.setText(message);
		sharedToast.setView(view);
		sharedToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		sharedToast.setDuration(duration);
		return sharedToast;
		
	}
	
	public static void show(Context context, int icon, String message) {
		sharedToast = create(context, icon, message, 100);
		sharedToast.show();
	}

}
