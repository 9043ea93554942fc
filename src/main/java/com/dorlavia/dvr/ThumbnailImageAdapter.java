package com.dorlavia.dvr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dorlavia.dvr.MyVideoThumbLoader.MainApplication;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves one prebuilt ImageView per download and makes each thumbnail with a faded reflection
 * under it. Thumbnails are cached in thumbBitmaps by position, and it listens for image loads it
 * starts itself.
 */
public class ThumbnailImageAdapter extends BaseAdapter implements ImageLoadingListener {

	private Context mContext;
	private Bitmap[] thumbBitmaps;
	private ImageView[] thumbViews;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOptions;
	private ArrayList<DownLoadModel> downloadModels;
	private Bitmap reflectionPlaceholder;

	private int recycleThreshold = 300;
	private int loadCounter = 0;
	private int recycleRange = 20;

	private int pendingCount = 0;
	private int loadedCount = 0;
	private int lastIndex = 0;

	final int reflectionGap = 4;
	final int thumbHeight = 200;
	com.nostra13.universalimageloader.core.assist.ImageSize thumbSize = null;

	/**
	 * The view and bitmap arrays are sized from the list here, but the views are only created by
	 * prepareViews, which must run before getView.
	 */
	public ThumbnailImageAdapter(Context c, ArrayList<DownLoadModel> downloadInfos) {
		mContext = c;
		downloadModels = downloadInfos;

		initImageLoader();
		thumbViews = new ImageView[downloadModels.size()];
		thumbBitmaps = new Bitmap[downloadModels.size()];

		lastIndex = downloadModels.size() - 1;
		thumbSize = new com.nostra13.universalimageloader.core.assist.ImageSize(240, 144);
		buildPlaceholder();
	}

	private void initImageLoader() {
		if (!mImageLoader.isInited()) {
			MainApplication.getInstance().initImageLoader();
		}
		// RGB_565 uses 2 bytes per pixel instead of 4, which halves the memory of each decoded
		// image.
		mOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.img_nopic_01)
				.showImageOnFail(R.drawable.img_nopic_01).cacheInMemory(false).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
	}

	/**
	 * Returns null when the loader is not inited, no file is found or decoding fails. The caller
	 * owns the returned bitmap.
	 */
	public Bitmap getDiscCacheImage(String url) {
		Bitmap localBitmap = null;
		File file = null;
		Log.d("ImageAdapter", "mImageLoader is inited____" + mImageLoader.isInited());
		if(mImageLoader.isInited()) {
			file = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(url, 
					mImageLoader.getDiskCache());
		}
		if (file != null) {
			try {
				localBitmap = BitmapFactory.decodeFile(file.getPath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return localBitmap;
	}
	
	/**
	 * Builds the shared "no picture" bitmap returned for every position whose thumbnail is not on
	 * disk yet. It is never put in thumbBitmaps, so eviction and removeViews never recycle it.
	 */
	private void buildPlaceholder() {
		Bitmap original = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.img_nopic_04);
		int width = original.getWidth();
		int originalHeight = original.getHeight();

		// Scales to a height of 200. For a 144-pixel-tall source the scale is about 1.389.
		float scale = ((float) thumbHeight / (float) originalHeight);

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		Bitmap resizeBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(),
				original.getHeight(), matrix, true);
		original.recycle();
		original = null;

		width = resizeBitmap.getWidth();
		int height = resizeBitmap.getHeight();

		// Create a Matrix for reflection
		Matrix matrix2 = new Matrix();
		matrix2.preScale(1, -1);

		// Create the reflection bitmap
		Bitmap reflectionBitmap = Bitmap.createBitmap(resizeBitmap, 0,
				height / 2, width, height / 2, matrix2, false);

		// Create a new bitmap with same width but taller to fit
		// reflection
		Bitmap finalBitmap = Bitmap.createBitmap(width, (height + height / 2),
				Bitmap.Config.RGB_565);

		// Create a new Canvas with the bitmap that's big enough for
		// the image plus gap plus reflection
		Canvas canvas = new Canvas(finalBitmap);
		// Draw in the original image
		canvas.drawBitmap(resizeBitmap, 0, 0, null);
		// Draw in the blank gap
		Paint defaultPaint = new Paint();
		canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);
		// Draw in the reflection
		canvas.drawBitmap(reflectionBitmap, 0, height + reflectionGap, null);

		// Create a shader that is a linear gradient that covers the
		// reflection
		Paint paint = new Paint();
		// DST_IN keeps what is already drawn, weighted by the gradient's alpha: 0x70 at the top of
		// the reflection down to 0 at its bottom.
		LinearGradient shader = new LinearGradient(0, resizeBitmap.getHeight(),
				0, finalBitmap.getHeight() + reflectionGap, 0x70ffffff,
				0x00ffffff, Shader.TileMode.CLAMP);
		// Set the paint to use this shader (linear gradient)
		paint.setShader(shader);
		// Set the Transfer mode to be porter duff and destination in
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// Draw a rectangle using the paint with our linear gradient
		canvas.drawRect(0, height, width, finalBitmap.getHeight()
				+ reflectionGap, paint);

		resizeBitmap.recycle();
		reflectionBitmap.recycle();

		reflectionPlaceholder = finalBitmap;
	}
	
	/**
	 * Rebuilds every item view on each call. Cached bitmaps are kept only if the list size is
	 * unchanged, otherwise they are recycled with the old array. Always returns true.
	 */
	public boolean prepareViews() {
		Log.d("devuser ", " test list size "
				+ downloadModels.size());
		if (downloadModels.size() != thumbViews.length) {
			thumbViews = new ImageView[downloadModels.size()];
			for (int i = 0; i < thumbBitmaps.length; i++) {
				if (thumbBitmaps[i] != null) {
					thumbBitmaps[i].recycle();
					thumbBitmaps[i] = null;
				}
			}
			thumbBitmaps = new Bitmap[downloadModels.size()];
		}

		// This bitmap only gives the item size. 240x144 scaled by 200/144 gives about 333x200, so
		// each item is 333 wide and 200*3/2+4 = 304 tall.
		Bitmap bitmap = Bitmap.createBitmap(240, 144, Bitmap.Config.RGB_565);

		int width = bitmap.getWidth();
		int originalHeight = bitmap.getHeight();

		float scale = ((float) thumbHeight / (float) originalHeight);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		int height = resizeBitmap.getHeight();

		bitmap.recycle();
		bitmap = null;

		resizeBitmap.recycle();
		resizeBitmap = null;

		for (int i = 0; i < downloadModels.size(); i++) {
			ImageView view = new ImageView(mContext);
			view.setImageBitmap(null);

			/**
			 * How big will our version of the image be?
			 */
			view.setLayoutParams(new Gallery.LayoutParams((int) (width * scale),
					(int) (height * 3 / 2.0 + reflectionGap)));
			view.setScaleType(ImageView.ScaleType.MATRIX);
			/**
			 * Save the image view for getItem()
			 */
			thumbViews[i] = view;

		}
		return true;
	}

	/**
	 * Returns null when position is past the list or the array, a cached bitmap on a hit, or the
	 * placeholder while the thumbnail is still loading.
	 */
	private Bitmap createOneImage(int position) {
		Bitmap bitmap = null;
		if (position >= downloadModels.size() || position >= thumbBitmaps.length) {
			return bitmap;
		}

		if (thumbBitmaps[position] != null) {
			bitmap = thumbBitmaps[position];
		} else {
			// After 300 loads, recycles cached bitmaps more than 10 positions away from the
			// requested one. Every bitmap kept counts again toward loadCounter, so the next sweep
			// comes sooner.
			if (loadCounter >= recycleThreshold) {
				Log.d("ImageAdapter", "createOneImage: ==== recycle bitmap");
				loadCounter = 0;
				int mpos = 0;
				for (int i = 0; i < downloadModels.size(); i++) {
					if(thumbBitmaps.length > i) {
						mpos = i;
					} else {
						continue;
					}
					if (thumbBitmaps[mpos] != null) {
						if (Math.abs(mpos - position) > 10) {
							thumbBitmaps[mpos].recycle();
							thumbBitmaps[mpos] = null;
						} else {
							loadCounter++;
						}
					}
				}
			}
			loadCounter++;

			DownLoadModel info = downloadModels.get(position);
			Bitmap originBitmap = getDiscCacheImage(info.getThumbUrl());
			// On a miss it starts a load and shows the placeholder without caching it. The next
			// getView after onLoadingComplete tries the disk again.
			if (originBitmap == null){
				if (mImageLoader.isInited()) {
					mImageLoader.loadImage(info.getThumbUrl(), mOptions,
							this);
				}
				Log.d("ImageAdapter", "createOneImage " + position + " can not find bitmap" + info.getThumbUrl());
				bitmap = reflectionPlaceholder;
			} else {
				Log.d("ImageAdapter", "createOneImage " + position + " can find bitmap" + info.getThumbUrl());
				int originalWidth = originBitmap.getWidth();
				int originalHeight = originBitmap.getHeight();

				float scale = ((float) thumbHeight / (float) originalHeight);
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);

				Bitmap resizeBitmap = Bitmap.createBitmap(originBitmap, 0, 0,
						originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
				// The disk bitmap is recycled once scaled. Only the composed bitmap lives on.
				originBitmap.recycle();
				originBitmap = null;

				int resizedWidth = resizeBitmap.getWidth();
				int resizedHeight = resizeBitmap.getHeight();

				// Create a Matrix for reflection
				Matrix matrix2 = new Matrix();
				matrix2.preScale(1, -1);

				// Create the reflection bitmap
				Bitmap reflectionBitmap = Bitmap.createBitmap(resizeBitmap, 0,
						resizedHeight / 2, resizedWidth, resizedHeight / 2,
						matrix2, false);

				// Create a new bitmap with same width but taller to fit
				// reflection
				bitmap = Bitmap.createBitmap(resizedWidth, (resizedHeight + resizedHeight / 2),
						Bitmap.Config.RGB_565);

				// Create a new Canvas with the bitmap that's big enough for
				// the image plus gap plus reflection
				Canvas canvas = new Canvas(bitmap);
				// Draw in the original image
				canvas.drawBitmap(resizeBitmap, 0, 0, null);
				// Draw in the blank gap
				Paint defaultPaint = new Paint();
				canvas.drawRect(0, resizedHeight,
						resizedWidth, resizedHeight + reflectionGap, defaultPaint);
				// Draw in the reflection
				canvas.drawBitmap(reflectionBitmap, 0, resizedHeight + reflectionGap, null);

				// Create a shader that is a linear gradient that covers the
				// reflection
				Paint paint = new Paint();
				LinearGradient shader = new LinearGradient(0,
						resizeBitmap.getHeight(), 0, bitmap.getHeight()
								+ reflectionGap, 0x70ffffff, 0x00ffffff,
						Shader.TileMode.CLAMP);
				// Set the paint to use this shader (linear gradient)
				paint.setShader(shader);
				// Set the Transfer mode to be porter duff and destination in
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				// Draw a rectangle using the paint with our linear gradient
				canvas.drawRect(0, resizedHeight,
						resizedWidth, bitmap.getHeight()
								+ reflectionGap, paint);

				// Only fills an empty slot, so a bitmap already cached for this position is not
				// replaced.
				if(thumbBitmaps.length > position && 
						thumbBitmaps[position] == null) {
					thumbBitmaps[position] = bitmap;
				}

				resizeBitmap.recycle();
				reflectionBitmap.recycle();

			}
		}
		return bitmap;
	}

	public int getCount() {
		return downloadModels.size();
	}

	/**
	 * Returns the item view, not the DownLoadModel.
	 */
	public Object getItem(int position) {
		return thumbViews[position];
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * convertView is ignored. Each position always gets its own ImageView from thumbViews.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Bitmap bitmap = createOneImage(position);
		if(null != bitmap)
			thumbViews[position].setImageBitmap(bitmap);

		return thumbViews[position];
	}

	/**
	 * Only swaps the list. The arrays keep their old size until prepareViews runs.
	 */
	public void setInfoList(ArrayList<DownLoadModel> infos) {
		downloadModels = infos;
	}

	public void onPositionChanged(int position) {
	}

	/**
	 * Called before the gallery is rebuilt. The views stay with the adapter, since an AdapterView
	 * cannot remove its children; only their cached bitmaps are freed.
	 */
	public void removeViews() {
		for (int i = 0; i < downloadModels.size(); i++) {
			if(thumbBitmaps.length > i ) {
				if (thumbBitmaps[i] != null) {
					thumbBitmaps[i].recycle();
					thumbBitmaps[i] = null;
					thumbViews[i].setImageBitmap(null);
				}
			}
		}
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {

	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

	}

	/**
	 * The loaded bitmap is not used. notifyDataSetChanged makes getView run again, and the file is
	 * then read through getDiscCacheImage.
	 */
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		notifyDataSetChanged();
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {

	}

}
