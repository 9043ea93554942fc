/*
 * Full-screen viewer that pages through the photos stored under a fixed external-storage folder.
 * onCreate collects the image files recursively, sorts their paths in descending order and finds
 * the path passed in the "url" extra. Each path gets one ZoomImageView inside a ViewPager whose
 * adapter decodes bitmaps on demand and recycles them when pages are removed. dispatchTouchEvent
 * turns short single taps into a delayed top-bar toggle and lets double taps cancel it.
 * TouchSwipeListener records the swipe direction so the idle-scroll handler can warn when the user
 * pulls past the first or last photo, and socket-loss or background broadcasts close the viewer.
 */
package com.dorlavia.dvr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShowBigImage extends Activity {

	private static final String path = Environment.getExternalStorageDirectory() + "/RenaultDVR/DVRPhoto";
	private FrameLayout imageBox;
	private List<ZoomImageView> imageViews;
	private List<String> imagePaths;
	/**
	 * One slot per path, indexed like imagePaths and imageViews; a slot is null until its page is
	 * instantiated and is nulled again after recycle, so every reader checks for null first.
	 */
	private Bitmap[] bitmaps;
	private ImageButton backButton;
	
	private ViewPager mViewPager;
	private PagerAdapter pagerAdapter;
	private int currentIndex;
	/**
	 * False while the user drags and true once the pager settles or goes idle; reaching idle while
	 * still false means the drag ended without a page change.
	 */
	private boolean pageSettled = false;
	/**
	 * Set by TouchSwipeListener: true when the finger ended to the right of where it started, i.e.
	 * the user pulled toward the previous photo.
	 */
	private boolean lastSwipeRight = false;
	/**
	 * Created on the first edge warning and afterwards only tested for null; later warnings go
	 * through the static HudToast.show instead.
	 */
	private HudToast toast = null; 
	
	private TextView titleText;
	private LinearLayout topBar;
	
	private int downX, upX, moveX;
	private int downY, upY, moveY;
	private long firstClickTime, secondClickTime, lastUpTime;
	
	/**
	 * Counts ACTION_DOWN events since the last reset; reaching 2 within doubleClickTimeout marks a
	 * double tap.
	 */
	private int clickCount;
	/**
	 * Milliseconds allowed both between two downs for a double tap and for a single press to still
	 * count as a tap.
	 */
	private int doubleClickTimeout = 500;
	private long downTime;
	private boolean doubleClicked = false;
	/**
	 * Delay in ms before the bar toggles, which leaves a window in which a second down can cancel
	 * it.
	 */
	private int toggleDelay = 200;
	/**
	 * Pixel distance on either axis beyond which a press counts as a drag rather than a tap.
	 */
	private int touchSlop = 50;
	
	/**
	 * Tracks whether full screen is applied, so onConfigurationChanged only edits the window when
	 * the orientation actually flips.
	 */
	private boolean isLandscape = false;
	
	private Handler handler = new Handler();
	
	// Toggles the top bar after a single tap
	private Runnable toggleBarTask = new Runnable() {
		@Override
		public void run() {
			// Reset here so the next tap starts a fresh count.
			clickCount = 0;
			if (topBar.getVisibility()==View.VISIBLE) {
				topBar.setVisibility(View.GONE);
				return;
			}
			if (View.GONE == topBar.getVisibility()) {
				topBar.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Closes the viewer on the socket-disconnect and app-background broadcasts registered in
	 * onCreate.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("SOCKET_DISCONNECT".equals(intent.getAction())
					|| "app_enter_background".equals(intent.getAction())) {
				finish();
			}
		}
	};
	
	BitmapFactory.Options decodeOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_big_image);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SOCKET_DISCONNECT");
		intentFilter.addAction("app_enter_background");
		registerReceiver(mReceiver, intentFilter);

		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inJustDecodeBounds = false;

		imagePaths = new ArrayList<>();
		// Fills imagePaths depth-first, then sortList reorders the whole list by full path,
		// descending, so the traversal order does not decide the final order.
		collectImages(imagePaths, path);
		sortList(imagePaths);
		titleText = (TextView) findViewById(R.id.showimage_name);
		topBar = (LinearLayout) findViewById(R.id.top_tab);
        imageBox = (FrameLayout) findViewById(R.id.imageBox);
		
		// This is -1 when the extra is missing or not in the list, and then the viewer closes.
		currentIndex = indexOfPath(getIntent().getStringExtra("url"));
		// Views and the bitmap array are built before the index check because the early finish
		// still leads to onDestroy, which walks imageViews and bitmaps.
		imageViews = new ArrayList<>();
		createImageViews();
		// Sized from imageViews, so it must follow createImageViews; a pager position indexes all
		// three lists alike.
		bitmaps = new Bitmap[imageViews.size()];
		clearBitmaps();
		if (currentIndex < 0) {
			finish();
			return;
		}

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Starts with full screen and layout-no-limits off; the check below switches full screen
		// on when the activity opens already in landscape.
		params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(params);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		Configuration configuration = getResources().getConfiguration();
		if (Configuration.ORIENTATION_LANDSCAPE == configuration.orientation && !isLandscape) {
			onConfigurationChanged(configuration);
		}
		if (Configuration.ORIENTATION_PORTRAIT == configuration.orientation && isLandscape) {
			onConfigurationChanged(configuration);
		}

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		// Only observes touches (it returns false), so the pager still scrolls.
		mViewPager.setOnTouchListener(new TouchSwipeListener());
		
		pagerAdapter = new PagerAdapter(){
			
			@Override
			public int getCount() {
				return imageViews.size();
			}
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself as the page key, so identity is the
				// whole test.
				return object == view;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Recycling on removal keeps only the pager's retained pages in memory; the null
				// slot makes instantiateItem decode the file again if the page comes back.
				container.removeView(imageViews.get(position));
				if (null != bitmaps[position]) {
				    bitmaps[position].recycle();
				    bitmaps[position] = null;
				}
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ZoomImageView iv = imageViews.get(position);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				File imageFile = new File(imagePaths.get(position));
				if (imageFile != null && imageFile.isFile()) {
				    // Reuses a cached bitmap, otherwise decodes the full file; a path that is no
				    // longer a file leaves the view without a new bitmap but still adds it.
				    if (null == bitmaps[position]) {
					bitmaps[position] = BitmapFactory.decodeFile(imageFile.getPath());
				    }
				    iv.setImageBitmap(bitmaps[position]);
				}
				
				container.addView(iv);
				return iv;
			}
		};
		
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setCurrentItem(currentIndex);
		// Drops the folder, its separator and the last four characters: for <folder>/clip_07.jpg
		// the title is clip_07.
		titleText.setText(imagePaths.get(currentIndex).substring(path.length()+1, imagePaths.get(currentIndex).length()-4));
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				currentIndex = position;
				titleText.setText(imagePaths.get(position).substring(path.length()+1, imagePaths.get(position).length()-4));
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					if (!pageSettled) {
						// Idle after an unsettled drag means the pager did not move. Example: at
						// index 0 a right swipe sets lastSwipeRight, the state goes DRAGGING then
						// IDLE with no SETTLING, and no_left_file is shown; a left swipe on the
						// last photo shows no_right_file.
						if (lastSwipeRight && currentIndex == 0) {
							if (null == toast) {
								toast = HudToast.create(getApplicationContext(),
										Toast.LENGTH_SHORT,
										getString(R.string.no_left_file), 100);
								toast.show();
							} else {
								HudToast.show(getApplicationContext(),
										Toast.LENGTH_SHORT,
										getString(R.string.no_left_file));
							}
						} else if (!lastSwipeRight
								&& currentIndex == imagePaths.size() - 1) {
							if (null == toast) {
								toast = HudToast.create(getApplicationContext(),
										Toast.LENGTH_SHORT,
										getString(R.string.no_right_file), 100);
								toast.show();
							} else {
								HudToast.show(getApplicationContext(),
										Toast.LENGTH_SHORT,
										getString(R.string.no_right_file));
							}
						}
					}
					pageSettled = true;
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:
					pageSettled = false;
					break;
				case ViewPager.SCROLL_STATE_SETTLING:
					pageSettled = true;
					break;
				}
			}
		});
		
		backButton = (ImageButton) findViewById(R.id.showimage_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
        // onCreate builds imageViews and bitmaps before its early finish, so this loop always has
        // both.
        recycleBitmaps();
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Sees every touch before the views do. Trace: down at 0 ms and up at 120 ms with little
		// movement post the toggle for 320 ms; a second down at 250 ms cancels it and, being
		// within 500 ms of the first, marks a double tap, so its up posts nothing.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downTime = System.currentTimeMillis();
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			clickCount++;
			// Any new press cancels a pending toggle, so a toggle only survives a tap not followed
			// by another down within toggleDelay.
			if (toggleBarTask != null) {
				handler.removeCallbacks(toggleBarTask);
			}
			if (1 == clickCount) {
				firstClickTime = System.currentTimeMillis();
			} else if (clickCount == 2) {
				secondClickTime = System.currentTimeMillis();
				if (secondClickTime - firstClickTime <= doubleClickTimeout) {
					// 双击
					doubleClicked = true;
					clickCount = 0;
					firstClickTime = 0;
					secondClickTime = 0;
					handler.removeCallbacks(toggleBarTask);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			lastUpTime = System.currentTimeMillis();
			upX = (int) ev.getX();
			upY = (int) ev.getY();
			int dx = Math.abs(upX - downX);
			int dy = Math.abs(upY - downY);
			// A press that moved beyond touchSlop, or lasted longer than doubleClickTimeout, is
			// not a tap and resets the count without toggling.
			if (dx > touchSlop || dy > touchSlop) {
				clickCount = 0;
			} else if (lastUpTime - downTime <= doubleClickTimeout) {
				if (!doubleClicked) {
					handler.postDelayed(toggleBarTask, toggleDelay);
				}
			} else {
				clickCount = 0;
			}

			// Cleared on the second tap's up so the next single tap can toggle again.
			if (doubleClicked) {
				doubleClicked = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			moveX = (int) ev.getX();
			moveY = (int) ev.getY();
			int dxm = Math.abs(moveX - downX);
			int dym = Math.abs(moveY - downY);
			// A diagonal move beyond touchSlop on both axes cancels any pending toggle; a diagonal
			// move of at least 5 pixels on both axes only resets the tap state. Movement along one
			// axis alone is left to the up check.
			if (dxm > touchSlop  && dym > touchSlop ) {
				handler.removeCallbacks(toggleBarTask);
				doubleClicked = false;
				clickCount = 0;
			}
			if (dxm >=5 && dym >= 5) {
				doubleClicked = false;
				clickCount = 0;
			}
			break;
		}

		// Always forwarded, so tap detection never consumes events the pager or zoom view need.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation && !isLandscape) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(params);
			isLandscape = true;
		} else if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation && isLandscape) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(params);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			isLandscape = false;
		}
	}
	
	private void recycleBitmaps() {
		for (int i = 0; i < imageViews.size(); i++) {
		    if (null != bitmaps[i]) {
		        bitmaps[i].recycle();
		        bitmaps[i] = null;
		    }
		}
	}

	private void clearBitmaps() {
		for (int i = 0; i < imageViews.size(); i++) {
			bitmaps[i] = null;
		}
	}
	
	private void createImageViews() {
		for (String p : imagePaths) {
			ZoomImageView iv = new ZoomImageView(this);
			imageViews.add(iv);
		}
	}

	/**
	 * Adds a file path ending in .jpg, .jpeg, .bmp or .png in any letter case and recurses into
	 * directories, visiting entries in descending name order; a missing path adds nothing and a
	 * directory whose listFiles returns null is skipped.
	 */
	private void collectImages(List<String> paths, String folder) {

		File file = new File(folder);
		if (file != null && file.isFile()) {
			if (folder.toLowerCase().endsWith(".jpg")
					|| folder.toLowerCase().endsWith(".jpeg")
					|| folder.toLowerCase().endsWith(".bmp")
					|| folder.toLowerCase().endsWith(".png")) {
				paths.add(folder);
			}
		} else if (file != null && file.isDirectory()) {
			File[] files = file.listFiles();
			if (files == null) {
				return;
			}
			Arrays.sort(files);
			for (int i = files.length - 1; i >= 0; --i) {
				collectImages(paths, files[i].getAbsolutePath());
			}
		}
	}

	/**
	 * Scans from the end and returns the last equal path, or -1 when the loop runs out; a null
	 * argument never matches, so it also gives -1.
	 */
	private int indexOfPath(String path) {

		int i;
		for (i = imagePaths.size() - 1; i >= 0; --i) {
			if (imagePaths.get(i).equals(path)) {
				break;
			}
		}
		return i;
	}

	/**
	 * Plain string comparison of whole paths, reversed: b/2.jpg comes before b/10.jpg, which comes
	 * before a/9.jpg.
	 */
	private void sortList(List<String> strings) {
		Collections.sort(strings, new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				return rhs.compareTo(lhs);
			}
		});
	}
	
	// Remembers the direction of the last swipe on the pager
	private class TouchSwipeListener implements View.OnTouchListener {
		
		/**
		 * Zero doubles as not set: it is reset after each up, and the first move fills it when no
		 * down was recorded.
		 */
		int startX = 0;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int x = (int) event.getX();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = x;
				break;
			case MotionEvent.ACTION_UP:
				// Equal start and end x leaves the previous direction unchanged.
				if (x > startX) {
					lastSwipeRight = true;
				} else if (x < startX) {
					lastSwipeRight = false;
				}
				startX = 0;
				break;
			 case MotionEvent.ACTION_MOVE:
			     if (startX == 0) {
			         startX = x;
			     }
			     break;
			}
			return false;
		}
	};
	
}
