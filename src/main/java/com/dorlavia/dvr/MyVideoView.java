/*
 * A VideoView that takes exactly the size its parent allows rather than matching the video's
 * shape, and sizes its drawing surface to that same area.
 */
package com.dorlavia.dvr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class MyVideoView extends VideoView {
	public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public MyVideoView(Context context) {
		super(context);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		// Fixing the surface buffer to the view size makes the video frame fill the whole view.
		getHolder().setFixedSize(width, height);
		setMeasuredDimension(width, height);
	}

}
