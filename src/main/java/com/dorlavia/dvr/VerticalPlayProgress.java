/*
 * Adds no behaviour to PlayProgress; each of its three constructors passes its arguments to the
 * matching superclass constructor.
 */
package com.dorlavia.dvr;

import android.content.Context;
import android.util.AttributeSet;

public class VerticalPlayProgress extends PlayProgress{
    public VerticalPlayProgress(Context context) {
        super(context);
    }

    public VerticalPlayProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalPlayProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
