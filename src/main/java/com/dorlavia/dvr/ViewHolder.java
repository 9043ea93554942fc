/*
 * Plain holder of public references to the child views of one row, filled and read directly by the
 * code that builds that row; it has no behaviour.
 */
package com.dorlavia.dvr;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewHolder {

    public LinearLayout itemLayout;
    public TextView sizeText;
    public TextView durationText;
    public TextView titleText;
    public ImageView thumbImage;
    public ProgressBar progressBar;
    public ImageView statusIcon;
    public CheckBox selectBox;



}
