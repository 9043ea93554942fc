package com.dorlavia.dvr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The thumbnail strip of VideoPlayerActivity (gallery_view in both player layouts).
 */
public class GalleryView extends Gallery {

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
