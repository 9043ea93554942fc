/*
 * Adds no behavior of its own: each of the three standard view constructors passes its arguments
 * straight to PlayProgress, which supplies everything else.
 */
package com.dorlavia.dvr;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalPlayProgress extends PlayProgress {

	public HorizontalPlayProgress(Context context) {
		super(context);
	}

	public HorizontalPlayProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalPlayProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
