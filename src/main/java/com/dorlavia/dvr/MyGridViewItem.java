/*
 * A LinearLayout item whose height always follows its width, so grid cells keep the same shape at
 * any column width.
 */
package com.dorlavia.dvr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MyGridViewItem extends LinearLayout {

	public MyGridViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
	}
	
	public MyGridViewItem(Context context) {
		super(context);
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width must be measured first because the height is derived from it.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		int childWidthSize = getMeasuredWidth();
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
		
		// Keep a 16:9 aspect ratio
		int videoWidth = childWidthSize;
		// Integer arithmetic: a width of 320 gives 320 * 9 / 16 = 180, and 100 gives 56.
		int videoHeight = videoWidth * 9 / 16;
		int heightSpec =  MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightSpec);
		
	}

}
