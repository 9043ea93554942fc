/*
 * Wraps a MyVideoView in a player with a title bar, seek bar, play/pause button, drag-to-seek
 * overlay, screenshot button and orientation switch. onFinishInflate builds the child views, so
 * playUrl and the getters work only after inflation. playUrl disables the controls until
 * onPrepared reads the duration, re-enables them and starts a timer that posts message 1000 every
 * second to the handler; the handler moves the seek bar, and the seek bar's change listener
 * rewrites the current time label. Screenshots of titles starting with "file" are taken on the
 * calling thread, while "http" ones are grabbed on a worker thread and written to a PNG by the
 * handler.
 */
package com.dorlavia.dvr;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CommonVideoView extends FrameLayout implements
		Animator.AnimatorListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		View.OnClickListener, View.OnTouchListener,
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Cast to Activity by the orientation button, so this view must be created with an Activity
	 * context for that button to work.
	 */
	private Context context;

	private FrameLayout videoBox;
	private MyVideoView videoView; // 视频播放控件
	private LinearLayout pauseButton;
	private LinearLayout shootButton; // 截屏按钮布局
	private LinearLayout screenStatusButton;
	private LinearLayout controllerLayout; // 播放控制表盘
	private LinearLayout titleBar; // 顶部标题栏
	private LinearLayout touchView; // 滑动时显示当前位置信息界面
	private ImageView lastImage, nextImage; // 上一个视频，下一个视频
	private ImageView touchStatusImage, pauseImage, deleteImage; // 状态图标，播放/暂停图标，删除图标
	private TextView touchTimeText, currentTimeText, totalTimeText, titleText; // 当前位置状态条，播放时间，总时间，视频的标题
	private SeekBar seekBar;
	private ProgressBar progressBar;
	private ImageView playbackImage;

	/**
	 * Raw X of the last drag step; it is moved to the current X each time a step is applied, so
	 * the next step is measured from there.
	 */
	private float touchDownX;

	/**
	 * Length in ms read in onPrepared; it is the seek bar maximum and the upper clamp for drag
	 * seeking.
	 */
	private int duration;
	/**
	 * Drag cursor in ms: loaded from the playing position on touch down, then moved one seekStep
	 * per drag step.
	 */
	private int position;
	private final int progressInterval = 1000;

	private final int screenshotMessage = 999; // handler "截取屏幕" message

	private Timer timer = new Timer();
	/**
	 * onPrepared cancels this task and schedules a repeating replacement on the same timer.
	 */
	private TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			handler.sendEmptyMessage(1000);
			timer.cancel();
		}
	};

	private int seekStep = 1000; // 每次快进、快退的步长 ms
	private int pendingSeekPosition = -1; // -1 代表无变化，其他代表滑动后的位置 ms
	private String totalTimeString; // 视频总时长
	private boolean autoHideEnabled = true;
	/**
	 * While true, the touch-up that ends a drag seek is consumed, so the same gesture does not
	 * reach onClick and toggle the controls; onAnimationEnd flips it.
	 */
	private boolean tapToggle = true;
	private boolean animating = false; // 动画中

	public CommonVideoView(Context context) {
		this(context, null);
	}

	public CommonVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CommonVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}

	/**
	 * Needs initViews to have run. The URL is also shown as the title, and the screenshot button
	 * picks its capture method from that title's prefix.
	 */
	public void playUrl(String mUrl) {
		Log.d("CommonVideoView", "start, url: " + mUrl);
		pauseButton.setEnabled(false);
		seekBar.setEnabled(false);
		videoView.setVideoURI(Uri.parse(mUrl));
		titleText.setText(mUrl);
		videoView.start();
		Log.d("CommonVideoView", "有运行到这里");
	}

	public void setFullScreen() {
		touchStatusImage.setImageResource(R.mipmap.iconfont_exit);
		// These are LinearLayout params, so the parent is expected to be a
		// LinearLayout. Normal mode uses a 400 px height.
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		videoView.requestLayout();
	}

	public void setNormalScreen() {
		touchStatusImage.setImageResource(R.mipmap.iconfont_enter_32);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 400));
		videoView.requestLayout();
	}

	@Override
	protected void onFinishInflate() {
		Log.d("CommonVideoView", "onFinishInflate");
		super.onFinishInflate();
		// Builds the player as soon as inflation ends, before callers reach playUrl or the
		// getters.
		initViews();
	}

	// The progress timer's thread and task end with the view.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		timer.cancel();
	}

	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(context);
		@SuppressLint("InflateParams")
		View view = inflater.inflate(R.layout.common_video_view, null);
		videoBox = view.findViewById(R.id.viewBox);
		videoView = view.findViewById(R.id.videoView);
		pauseButton = view.findViewById(R.id.videoPauseBtn);
		nextImage = view.findViewById(R.id.videoNextImg);
		lastImage = view.findViewById(R.id.videoLastImg);
		shootButton = view.findViewById(R.id.videoShootBtn);
		deleteImage = view.findViewById(R.id.videoDelImg);
		screenStatusButton = view.findViewById(R.id.screen_status_btn);
		controllerLayout = view.findViewById(R.id.videoControllerLayout);
		titleBar = view.findViewById(R.id.rltitle);
		touchView = view.findViewById(R.id.touch_view);
		touchStatusImage = view.findViewById(R.id.touchStatusImg);
		touchTimeText = view.findViewById(R.id.touch_time);
		currentTimeText = view.findViewById(R.id.videoCurTime);
		totalTimeText = view.findViewById(R.id.videoTotalTime);
		titleText = view.findViewById(R.id.tvtitle);
		seekBar = view.findViewById(R.id.videoSeekBar);
		pauseImage = view.findViewById(R.id.videoPauseImg);
		playbackImage = view.findViewById(R.id.playback);
		progressBar = view.findViewById(R.id.progressBar);

		pauseButton.setOnClickListener(this);
		shootButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(this);
		pauseButton.setOnClickListener(this);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		screenStatusButton.setOnClickListener(this);
		videoView.setOnErrorListener(this);
		// The box gets both listeners: onTouch's return value decides whether a tap also reaches
		// onClick.
		videoBox.setOnTouchListener(this);
		videoBox.setOnClickListener(this);
		addView(view);
	}

	public void onPrepared(MediaPlayer mp) {
		Log.d("CommonVideoView", "onPrepared");
		duration = videoView.getDuration();
		// For example 125000 ms splits into {2, 5}, shown as 02:05; the same text is kept for the
		// drag overlay.
		int[] t = splitTime(duration);
		totalTimeText.setText(String.format("%02d:%02d", t[0], t[1]));
		totalTimeString = String.format("%02d:%02d", t[0], t[1]);
		seekBar.setMax(duration);
		progressBar.setVisibility(View.GONE);
		mp.start();
		pauseButton.setEnabled(true);
		seekBar.setEnabled(true);
		shootButton.setEnabled(true);
		pauseImage.setImageResource(R.drawable.play_stop);
		// Cancelling the old task first keeps a second prepare from leaving two repeating tasks
		// running; the new one fires at once and then every progressInterval ms.
		if (timer != null) {
			if (timerTask != null)
				timerTask.cancel();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(1000);
				}
			};
			timer.schedule(timerTask, 0, progressInterval);
		}
	}

	public void onCompletion(MediaPlayer mp) {
		Log.d("CommonVideoView", "onCompletion");
		// Rewinds to the start and shows the play icon without restarting, so the user restarts
		// with the pause button.
		videoView.seekTo(0);
		seekBar.setProgress(0);
		pauseImage.setImageResource(R.drawable.play_play);
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("CommonVideoView", "onError");
		// Returning false reports the error as not handled by this listener.
		return false;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Drag seeking works only during playback; paused touches record nothing and moves are
			// ignored.
			if (videoView.isPlaying()) {
				touchDownX = event.getRawX(); // 获取触摸事件触摸位置的原始X坐标
				Log.d("FilmDetailActivity", "downX" + touchDownX);
				position = videoView.getCurrentPosition();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (videoView.isPlaying()) {
				float x = event.getRawX();
				float deltaX = x - touchDownX;
				// Each move past 1 px is one step of seekStep, whatever its size: down at x 100,
				// move to 103 gives deltaX 3, position grows by 1000 ms, and the next step is
				// measured from 103.
				if (Math.abs(deltaX) > 1) {
					if (touchView.getVisibility() != View.VISIBLE)
						touchView.setVisibility(View.VISIBLE);
					touchDownX = x;
					Log.d("FilmDetailActivity", "deltaX" + deltaX);
					if (deltaX > 1) {
						position += seekStep;
						if (position > duration) { // 控制快进在最多到视频末尾
							position = duration;
						}
						pendingSeekPosition = position;
						touchStatusImage
								.setImageResource(R.mipmap.ic_fast_forward_white_24dp);
						int[] t = splitTime(position);
						touchTimeText.setText(String.format("%02d:%02d/%s",
								t[0], t[1], totalTimeString));
					} else if (deltaX < -1) {
						position -= seekStep;
						// Rewinding is clamped at the start, as fast-forward is clamped at
						// duration.
						if (position < 0) {
							position = 0;
						}
						pendingSeekPosition = position;
						touchStatusImage
								.setImageResource(R.mipmap.ic_fast_rewind_white_24dp);
						int[] t = splitTime(position);
						touchTimeText.setText(String.format("%02d:%02d/%s",
								t[0], t[1], totalTimeString));
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Only a drag leaves a pending position: then the video seeks there, the overlay hides
			// and the marker goes back to -1. A plain tap keeps result false, so onClick still
			// runs.
			if (pendingSeekPosition != -1) {
				videoView.seekTo(pendingSeekPosition);
				touchView.setVisibility(View.GONE);
				pendingSeekPosition = -1;
				if (tapToggle) {
					result = true; // 消费触摸事件
				}
			}
			break;
		}
		return result;
	}

	/**
	 * Truncates ms to whole seconds and splits them; minutes are not wrapped into hours, so
	 * 3725000 ms gives {62, 5}.
	 */
	private int[] splitTime(int times) {
		times = times / 1000;
		return new int[] { times / 60, times % 60 }; // 0 -> 分钟， 1 -> 秒
	}

	// 更新UI的handler
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				if (videoView.isPlaying()) {
					// Setting progress calls onProgressChanged, which updates the current time
					// label.
					seekBar.setProgress(videoView.getCurrentPosition());
				}
				break;
			case screenshotMessage:
				Bitmap screenShotBitmap = (Bitmap) msg.obj;
				// Named by the time to the second, so two captures within one second write to the
				// same file.
				String screenShotPath = Environment.getExternalStorageDirectory() + "/RenaultDVR/DVRVideo/"
						+ new SimpleDateFormat("yyyyMMddHHmmss",
						Locale.US).format((new Date()))
						+ ".png";
				FileOutputStream screenShotOutputStream = null;
				try {
					screenShotOutputStream = new FileOutputStream(
							screenShotPath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// A failed capture or an unopened file ends here with nothing written and no
				// toast.
				if (screenShotBitmap == null || screenShotOutputStream == null) {
					break;
				}
				screenShotBitmap.compress(Bitmap.CompressFormat.PNG, 100,
						screenShotOutputStream);
				try {
					screenShotOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				HudToast.create(getContext(), 0, getContext()
						.getString(R.string.screen_shot_success_msg), 0).show();
				Log.d("CommonVideoView", "截取成功！！！！！！！！");
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The title bar's visibility stands for both bars, which are shown or hidden together.
		case R.id.viewBox: // 整个播放框
			if (titleBar.getVisibility() != VISIBLE) {
				showControls();
			} else {
				hideControls();
			}
			break;
		case R.id.videoPauseBtn: // 暂停与播放切换按钮
			if (videoView.isPlaying()) {
				videoView.pause();
				pauseImage.setImageResource(R.drawable.play_play);
			} else {
				videoView.start();
				pauseImage.setImageResource(R.drawable.play_stop);
			}
			break;
		case R.id.videoShootBtn:
			final String screenShotPath = Environment.getExternalStorageDirectory() + "/RenaultDVR/DVRVideo/"
					+ new SimpleDateFormat("yyyyMMddHHmmss",
					Locale.US).format((new Date()))
					+ ".png";
			if (titleText.getText().toString().startsWith("file")) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				String filepath = Environment.getExternalStorageDirectory()
						+ "/RenaultDVR/DVRVideo/";
				filepath += titleText.getText().toString()
						.split("/DVRVideo/")[1];
				Log.d("CommonVideoView", "path: " + filepath);
				Uri videoUri = Uri.parse(filepath);

				retriever.setDataSource(getContext(), videoUri);
				// getFrameAtTime takes microseconds, hence ms * 1000, in long so that positions past
				// about 36 minutes do not overflow. For example, 2500 ms becomes 2500000 µs.
				// CLOSEST_SYNC gives the nearest key frame.
				Bitmap bitmap = retriever.getFrameAtTime(
						videoView.getCurrentPosition() * 1000L,
						MediaMetadataRetriever.OPTION_CLOSEST_SYNC);// 截取
				try {
					retriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A null frame saves nothing and shows no toast; a write failure is only printed.
				if (null != bitmap) {
					FileOutputStream out;
					try {
						out = new FileOutputStream(screenShotPath);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
						HudToast.create(getContext(), 0, getContext()
								.getString(R.string.screen_shot_success_msg), 0).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (titleText.getText().toString().startsWith("http")) {
				// Remote frames are fetched on a worker thread to keep network reads off this
				// thread. The toast announces the capture, and the handler saves the result.
				HudToast.create(getContext(), 0, getContext()
						.getString(R.string.screen_shot_msg), 0).show();
				new Thread() {
					public void run() {
						Bitmap bitmap = captureFrame(
								titleText.getText().toString(), videoView);
						Message msg = new Message();
						msg.what = screenshotMessage;
						msg.obj = bitmap;
						handler.sendMessage(msg);
					}
				}.start();
			}
			break;
		case R.id.screen_status_btn:
			Configuration mConfiguration = getResources().getConfiguration();
			int ori = mConfiguration.orientation; // 获取屏幕方向
			// Flips between portrait and landscape; any other reported orientation leaves the
			// request unchanged.
			if (ori == Configuration.ORIENTATION_PORTRAIT) {
				((Activity) context)
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (ori == Configuration.ORIENTATION_LANDSCAPE) {
				((Activity) context)
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
		}
	}

	private void showControls() {
		titleBar.setVisibility(VISIBLE);
		controllerLayout.setVisibility(VISIBLE);
	}

	private void hideControls() {
		titleBar.setVisibility(GONE);
		controllerLayout.setVisibility(GONE);
	}

	@Override
	public void onAnimationStart(Animator animation) {

	}

	@Override
	public void onAnimationEnd(Animator animation) {
		animating = false;
		// Each finished animation flips whether a drag-ending touch is consumed.
		tapToggle = !tapToggle;
	}

	@Override
	public void onAnimationCancel(Animator animation) {

	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Runs for timer updates and user drags alike, so the label follows the thumb while
		// dragging.
		int[] t = splitTime(progress);
		currentTimeText.setText(String.format("%02d:%02d", t[0], t[1]));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Playback pauses while the thumb is held and resumes from the thumb's position on
		// release, with the pause icon restored to its playing state.
		videoView.pause();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		videoView.seekTo(this.seekBar.getProgress());
		videoView.start();
		pauseImage.setImageResource(R.drawable.play_stop);
	}

	/**
	 * This class sets no listeners on the images returned by these getters.
	 */
	public ImageView getPlayBack() {
		return playbackImage;
	}

	public ImageView getVideoNextImg() {
		return nextImage;
	}

	public ImageView getVideoLastImg() {
		return lastImage;
	}

	public ImageView getVideoDelImg() {
		return deleteImage;
	}

	public void stopPlayback() {
		videoView.stopPlayback();
	}

	public void requestVideoFocus() {
		videoView.requestFocus();
	}

	public TextView getTvTitle() {
		return titleText;
	}

	/**
	 * Reads the frame nearest the view's current position from a URI with an empty header map,
	 * using OPTION_CLOSEST rather than the key frame used for local files. Any
	 * IllegalArgumentException or RuntimeException leaves the result null, the retriever is always
	 * released, and a non-null frame is passed through Bitmap.createBitmap.
	 */
	public static Bitmap captureFrame(String mUri, MyVideoView videoView) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap t = null;
		try {
			retriever.setDataSource(mUri, new HashMap<String, String>());

			Log.d("CommonVideoView", "截图时间：" + videoView.getCurrentPosition()
					* 1000L);
			t = retriever.getFrameAtTime(videoView.getCurrentPosition() * 1000L,
					MediaMetadataRetriever.OPTION_CLOSEST);
		} catch (IllegalArgumentException ex) {
		} catch (RuntimeException ex) {
		} finally {
			try {
				retriever.release();
			} catch (Exception ex) {

			}
		}
		if (t != null) {
			return Bitmap.createBitmap(t);
		}
		return null;
	}
}
