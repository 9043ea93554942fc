/*
 * A GridView that measures tall enough for every row, so all items show at once rather than inside
 * the grid's own scroll.
 */
package com.dorlavia.dvr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGridView(Context context) {
		super(context);
	}

	public MyGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Let the grid grow to show all rows instead of scrolling
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);

		// Adding 50 raises only the size bits, because (Integer.MAX_VALUE >> 2) + 50 stays below
		// the 30-bit size field and the AT_MOST mode bits are unchanged.
		super.onMeasure(widthMeasureSpec, expandSpec + 50);
	}


}
