package com.dorlavia.dvr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.dd.processbutton.ProcessButton;

/**
 * A simple button implementation with a progress indication feature.
 */
public class SubmitProcessButton extends ProcessButton {

    public SubmitProcessButton(Context context) {
        super(context);
    }

    public SubmitProcessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubmitProcessButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Here is the place for attaching progress related code.
     *
     * @param canvas typical canvas from onDraw method
     */
    @Override
    public void drawProgress(Canvas canvas) {
        // The float cast avoids integer division. For example, progress 50 of max 100 on a 400 px
        // button gives a 200 px bar.
        float localProgressWidth = (float) getProgress() / getMaxProgress() * getMeasuredWidth();
        getProgressDrawable().setBounds(0, 0, (int) localProgressWidth, getMeasuredHeight());
        getProgressDrawable().draw(canvas);
    }
}
