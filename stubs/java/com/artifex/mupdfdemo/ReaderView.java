// Stand-in for the MuPDF library, whose native renderer cannot run in this host (Robolectric on
// the JVM). Only the members the app calls. It shows the adapter's view of one page at a time; a
// horizontal swipe moves to the next or previous page.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ReaderView extends FrameLayout {
    private Adapter mAdapter;
    private int mCurrent;
    private float mDownX;

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        mCurrent = 0;
        showPage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP && mAdapter != null) {
            float dx = event.getX() - mDownX;
            if (Math.abs(dx) > getWidth() / 4) {
                int page = dx < 0 ? mCurrent + 1 : mCurrent - 1;
                if (0 <= page && page < mAdapter.getCount()) {
                    mCurrent = page;
                    showPage();
                }
            }
        }
        return true;
    }

    private void showPage() {
        View old = getChildCount() > 0 ? getChildAt(0) : null;
        removeAllViews();
        if (mAdapter != null && mCurrent < mAdapter.getCount()) {
            addView(mAdapter.getView(mCurrent, old, this));
        }
    }
}
