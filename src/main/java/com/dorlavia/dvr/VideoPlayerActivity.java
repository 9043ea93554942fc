/*
 * Plays a dash camera's live stream and its recorded files through LibVLC, with a timeline
 * (PlayProgress) and a thumbnail gallery for picking a recording. onCreate registers a broadcast
 * receiver for device replies, binds the portrait views, builds the gallery and player and starts
 * two periodic timers; onStart attaches the surface and loads the live URL. Flags such as isLive,
 * mIsPlayback, isPlay, isFullScreen and isFrontCamera are shared by the click handler, the
 * timeline touch listener, the player event listener, the receiver and the timer tasks, and
 * playItem reads them to switch between live and a file. Timer threads mostly reach the UI by
 * posting numbered messages to mHandler. Each orientation change inflates a new layout and
 * re-binds the view fields.
 */
package com.dorlavia.dvr;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlavia.dvr.DownLoadServer.DownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Implementing View.OnClickListener lets one onClick switch serve every button registered with
 * setOnClickListener(this), in both layouts; implementing OnNewVideoLayoutListener lets the LibVLC
 * video output report size changes through onNewVideoLayout once attachViews(this) has been
 * called.
 */
public class VideoPlayerActivity extends Activity implements View.OnClickListener, IVLCVout.OnNewVideoLayoutListener {

    private static final String TAG = "VideoPlayerActivity";
    private static int mUid = 0;
    private ImageButton mFullScreenBack;
    private PlayProgress mPlayProgress;
    private PopupWindow mPopWindow;
    private FrameLayout mOverlayLayout = null;
    private SurfaceView mSurfaceView = null;
    private LinearLayout mPlayControlLayout = null;
    private LinearLayout mTitleLayout = null;
    private LinearLayout mFileSelectLayout = null;
    private LinearLayout mPlayControlBar = null;
    private LinearLayout mPlayDownPart = null;
    private LinearLayout mFillRect = null;
    private ImageButton mPortraitFullDown = null;
    private ImageButton mPortraitFullPic = null;
    private ImageButton mPortraitFullLock = null;
    private ImageView mWaitShowVideo = null;
    private RelativeLayout mRlScreenshot = null;
    private RelativeLayout mRlChangeCamera = null;
    private RelativeLayout mRlLock = null;
    private RelativeLayout mRlDownload = null;
    private RelativeLayout mAboveControlLayout = null;
    private ImageButton mPlayFullscreen = null;
    private ImageButton mPlayPlayPause = null;
    private ImageButton mPlayPrev = null;
    private ImageButton mPlayNext = null;
    private SeekBar mVideoSeekBar = null;
    private TextView mVideoRemainTime = null;
    private TextView mVideoTotalTime = null;
    private TextView mDvrName = null;
    private ImageButton mFullLock = null;
    private ImageButton mFullPic = null;
    private ImageButton mFullDown = null;
    private TextView mCurFile = null;
    private ProgressBar mProgressBar = null;
    private ImageView mRecordStatusIcon = null;
    private TextView mRecordStatusText = null;
    private ImageView mLockStatus = null;
    private ImageButton mExitPlayFillMode = null;
    private ImageButton mSwitchCamButton = null;
    private RotationObserver rotationObserver;
    private ImageView mPlayLock = null;
    private TextView mPlayLockText = null;
    private TextView mDownloadText = null;
    private TextView mTakePhotoText = null;
    private ImageView mPlayScreenshot = null;
    private ImageView mPlayDownload = null;
    private TextView mStatusView;
    /**
     * Recordings for the current camera, with duplicates by real file name dropped and entries
     * sorted by file name. refreshPlaybackList clears and refills this same object, mCurPos
     * indexes into it, and it is handed to the adapter and to PlayProgress with setInfoList after
     * each rebuild.
     */
    private ArrayList<DownLoadModel> mList = new ArrayList<DownLoadModel>();
    private boolean mpIsPrepared = false;
    private boolean mStartPlayPending = false;
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    private Media mMedia = null;
    private int mWinHeight = 0;
    private int mWinWidth = 0;
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    private int mSarNum = 0;
    private int mSarDen = 0;
    private int mVideoTrackCount = 0;
    private int mLastTouchX = 0;       //onTouch
    private String mUrl = null;
    private String mName = null;
    /**
     * True while the live stream is shown. A timeline drag sets it false, and every path back to
     * live sets it true before calling playItem, because playItem picks its live or file branch
     * from this flag alone.
     */
    private boolean isLive = true;
    private boolean timelineNormal = true;             //timeline mode (true:normal mode; false:zoom mode)
    /**
     * LibVLC command-line options; initVlcOptions fills it once in onCreate before the LibVLC
     * instance is built from it.
     */
    final ArrayList<String> options = new ArrayList<String>();
    /**
     * Display metrics, refilled in onCreate and in both layout switches; widthPixels drives every
     * 16:9 size in this class, where height is width * 9 / 16.
     */
    DisplayMetrics dm;
    private SocketService mSocketService = SocketService.getInstance();
    private boolean isFullScreen = false;                //Full- screen mode
    private boolean modifyFlag = true;
    private boolean mHasError = false;
    private int mCountErr = 0;
    /**
     * Length of the current file in milliseconds, set on the Playing event. playItem sets it to 0
     * for live, and a value of 0 or less keeps TimeChanged from touching the seek bar and
     * initSeekBar from enabling it.
     */
    private long mTotalTime = 0;
    /**
     * Playback position in milliseconds, updated by TimeChanged events and by seek bar releases.
     * Play/pause compares it with mTotalTime to decide whether a finished file should move on to
     * the next one first.
     */
    private long mCurTime = 0;
    /**
     * True from the first timeline touch event until ACTION_UP; while set, gallery selection
     * callbacks show the file name but leave mCurPos and the timeline alone, so the drag and the
     * gallery do not feed back into each other.
     */
    private boolean mScrolling = false;
    private GalleryView mGallery = null;
    private ThumbnailImageAdapter mAdapter = null;
    /**
     * Counts timeline move events; on every fifth one the drag position is pushed to the gallery
     * and the live-to-playback check runs.
     */
    private int mCountScroll = 0;
    private boolean isFrontCamera = true;                 //True: front camera; false: rear camera
    private int mCurPos = 0;                              //position of file when playbacking
    private boolean mEnteredPlayback = false;             //set once a timeline scroll has left live mode
    private boolean controlBarState = true;               //playing control bar state,true--show of ,false--dismiss
    private boolean mIsPlayback = false;                  //playback
    private boolean isPlay = false;
    String mPlaybackUrl = null;
    /**
     * Last seek bar value moved by the user, in milliseconds; applied to the player only when the
     * thumb is released.
     */
    private int mSeekTime = 0;
    private boolean mBuffering = false;
    /**
     * Starts at 3 so TimeChanged updates the seek bar at once. A seek resets it to 0, and since
     * only values above 2 update the bar, three TimeChanged events (0→1, 1→2, 2→3) are skipped
     * before the fourth moves it, keeping the thumb at the seek target while the player catches
     * up.
     */
    private int mCountTimeChange = 3;
    /**
     * Seconds without interaction while browsing thumbnails in playback; taps, gallery selections
     * and timeline touches reset it. At 3 the one-second timer posts message 6, which plays the
     * item at mCurPos.
     */
    private int mCountWating = 0;
    /**
     * Recording state of the device, set by BUSY and cleared by IDLE replies; the one-second timer
     * drives the record indicator from it.
     */
    private boolean isRecording = true;
    /**
     * Current blink phase of the record icon; message 7 flips it and the icon visibility together,
     * so one message per second gives a two-second blink cycle.
     */
    private boolean mRecordStatusFlash = false;

    /**
     * True while the device reports a locked recording in progress; it keeps the lock button
     * disabled, makes lock taps only show a toast and makes timeline touches refuse to scroll.
     */
    private boolean isVideoLocked = false;

    private boolean mRefreshingGallery = false;

    /**
     * Timer holding both periodic tasks from startTimers; onDestroy cancels it.
     */
    private Timer mWaitTimer = null;

    private boolean isFirstStart = true;                //initialization
    private HudToast mToast = null;

    /**
     * Mirrors the system auto-rotate setting. When true, every forced orientation request is
     * followed 5 s later by a request for SCREEN_ORIENTATION_SENSOR so the sensor decides again.
     */
    private boolean mAutoRotateOn = false;

    private boolean mIsStopped = false;                 //set in onStop, cleared in onResume

    /**
     * Cleared when the user leaves through a download choice in the popup, so onDestroy skips the
     * ACTION_START_RECORDING broadcast.
     */
    private boolean mShouldStartRecordingWhenDestroy = true;

    /**
     * Set when a camera switch sends CMD_GET_REAR_CAMERA_STATUS; the rear-status reply acts on the
     * switch only while it is set and clears it, and further taps send nothing until then.
     */
    private boolean mExchangingChannel = false;

    private boolean mTimelineZoomed = false;              //timeline zoomed in

    /**
     * Cleared just before the activity finishes; the screenshot thread then posts message 14
     * instead of 2, so the player is not resumed.
     */
    private boolean mIsActivityAlive = true;

    /**
     * True while a local frame capture runs in saveScreenshot; a second screenshot tap only shows
     * a wait toast, and fullscreen download taps are ignored.
     */
    private boolean mIsTakingPhoto = false;
    /**
     * These three flags record which action is waiting on a CMD_GET_Sdcard_Status reply. On a
     * mounted or writable reply the receiver handles only the first set flag in the order
     * download, photo, lock; an unmount reply clears all three.
     */
    private boolean mIsCheckingSdcard4DownloadVideo = false;
    private boolean mIsCheckingSdcard4TakingPhoto = false;
    private boolean mIsCheckingSdcard4LockVideo = false;

    private int mLastSurfaceWidth = 0;              // last seen surface width, seeded with the root view height
    private boolean widthChanged = false;

    private FileNameComparator fileNameComparator;

    private boolean mIsDownloading = false;         // screenshot blocked while recording is idle and downloads run

    /**
     * Status bar height in pixels, used in onConfigurationChanged as the timeline's left margin on
     * one device model.
     */
    private int mMargnLeft = 0;

    /**
     * Set by the timeline drag after it has already stopped the player; consumed by the next
     * playItem call.
     */
    private boolean mSkipNextStop = false;
    /**
     * Receives LibVLC player events; handleEvent does all the work.
     */
    private final MediaPlayer.EventListener mPlayerListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            handleEvent(event);
        }

        public void handleEvent(MediaPlayer.Event event) {
            // Live mode ignores every event, errors and end of stream included; only file playback
            // reacts.
            if (!isLive) {
                switch (event.type) {
                    case MediaPlayer.Event.Playing:
                        Log.d(TAG, "MediaPlayer.Event.Playing");
                        Log.d(TAG, "mMediaPlayer.getLength(): " + mMediaPlayer.getLength());
                        // The length is only known once playing starts. A positive length sets up
                        // the seek bar; zero or less is handled like an error: a toast, then after
                        // 3 s message 12 moves to the next file.
                        mTotalTime = mMediaPlayer.getLength();
                        if (0 < mTotalTime) {
                            initSeekBar();
                        } else {
                            if (mToast == null) {
                                mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.video_error), 300);
                                mToast.show();
                            } else {
                                mToast.show(getApplicationContext(), 0, getString(R.string.video_error));
                            }

                            // The Timer thread must not touch views, so it posts message 12 and
                            // mHandler runs playNext on the main thread.
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Message m = new Message();
                                    m.what = 12;
                                    mHandler.sendMessage(m);
                                }
                            }, 3000);
                        }
                        break;
                    case MediaPlayer.Event.Stopped:
                        Log.d(TAG, "MediaPlayer.Event.Stopped");
                        break;
                    case MediaPlayer.Event.Paused:
                        Log.d(TAG, "MediaPlayer.Event.Paused");
                        break;
                    // A playback error shows a toast and, 3 s later, skips to the next file; from
                    // the last file playNext returns to live.
                    case MediaPlayer.Event.EncounteredError:
                        Log.d(TAG, "MediaPlayer.Event.EncounteredError");
                        if (mToast == null) {
                            mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.video_error), 300);
                            mToast.show();
                        } else {
                            mToast.show(getApplicationContext(), 0, getString(R.string.video_error));
                        }

                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Message m = new Message();
                                m.what = 12;
                                mHandler.sendMessage(m);
                            }
                        }, 3000);
                        break;
                    case MediaPlayer.Event.Buffering:
                        // Below 100 % the spinner is shown once, guarded by mBuffering, and not
                        // when the position has already reached the end. At 100 % the spinner
                        // hides and message 16 re-applies the user's play or pause choice to the
                        // player.
                        if ((!mBuffering) && 100.0f > event.getBuffering()
                                && mCurTime < mTotalTime) {
                            mBuffering = true;
                            mProgressBar.setVisibility(View.VISIBLE);
                        } else if (100.0f <= event.getBuffering()) {
                            mBuffering = false;
                            mProgressBar.setVisibility(View.GONE);
                            Message m = new Message();
                            m.what = 16;
                            mHandler.sendMessage(m);
                        }

                        Log.d(TAG, "MediaPlayer.Event.Buffering " + event.getBuffering());
                        break;
                    // At the end of a file playback moves on to the next one, or back to live
                    // after the last.
                    case MediaPlayer.Event.EndReached:
                        playNext();
                        break;
                    case MediaPlayer.Event.TimeChanged:
                        Log.d(TAG, "jmarlow13456 kleo mMediaPlayer.getTime(): " + mMediaPlayer.getTime() + " mCountTimeChange: " + mCountTimeChange);
                        // Position updates need a known length. For example, getTime 65000 gives
                        // splitTime {1, 5}, shown as "01:05" with the seek bar at 65000, which
                        // matches because initSeekBar set the bar maximum to the length in
                        // milliseconds.
                        if (0 < mTotalTime) {
                            if (2 < mCountTimeChange) {
                                mCurTime = mMediaPlayer.getTime();
                                if (0 <= mCurTime) {
                                    int[] time = splitTime((int) mCurTime);
                                    String strCurTime = String.format("%02d:%02d", time[0], time[1]);
                                    mVideoRemainTime.setText(strCurTime);
                                    mVideoSeekBar.setProgress((int) mCurTime);
                                }
                            } else {
                                mCountTimeChange++;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };
    private Handler mHandlerHiden = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Main-thread handler for all numbered messages: 1 pauses for a frame capture, 2 and 14 end a
     * capture (2 also resumes), 6 plays mCurPos, 7 to 11 drive the record indicator, 12 plays the
     * next file, 13 reads the auto-rotate setting, 15 hides the wait image, and 16 re-applies play
     * or pause after buffering.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Ends a frame capture that was playing: resume, and re-enable the download button
                // that the screenshot tap disabled.
                case 2:
                    mMediaPlayer.play();
                    mProgressBar.setVisibility(View.GONE);
                    mDownloadText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_333333));
                    mPlayDownload.setImageResource(R.drawable.icon_download1);
                    mRlDownload.setEnabled(true);
                    break;
                // Start of a frame capture: the player pauses and the spinner shows while the
                // frame is extracted.
                case 1:
                    mMediaPlayer.pause();
                    mProgressBar.setVisibility(View.VISIBLE);
                    break;
                // Posted by the idle countdown while browsing thumbnails.
                case 6:
                    playItem(mCurPos);
                    break;
                case 7:
                    if (mRecordStatusFlash) {
                        mRecordStatusIcon.setVisibility(View.GONE);
                        mRecordStatusFlash = false;
                    } else {
                        mRecordStatusIcon.setVisibility(View.VISIBLE);
                        mRecordStatusFlash = true;
                    }
                    break;
                case 8:
                    mRecordStatusIcon.setVisibility(View.VISIBLE);
                    break;
                case 9:
                    mRecordStatusIcon.setVisibility(View.GONE);
                    break;
                case 10:
                    mRecordStatusText.setVisibility(View.VISIBLE);
                    break;
                case 11:
                    mRecordStatusText.setVisibility(View.GONE);
                    break;
                case 12:
                    playNext();
                    break;
                // Posted once, 1 s after onStart; the null check stops a later start from
                // registering a second observer. A setting of 0 means auto-rotate is off and the
                // requested orientation stays as it is; any other value hands the orientation to
                // the sensor.
                case 13:
                    if (null == rotationObserver) {
                        try {
                            int rotation = Settings.System.getInt(getApplicationContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
                            if (rotation == 0) {
                                mAutoRotateOn = false;
                            } else {
                                mAutoRotateOn = true;
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            }
                        } catch (Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                        }
                        rotationObserver = new RotationObserver(mHandler);
                        rotationObserver.register();
                    }
                    break;
                case 14:
                    mProgressBar.setVisibility(View.GONE);
                    mDownloadText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_333333));
                    mPlayDownload.setImageResource(R.drawable.icon_download1);
                    mRlDownload.setEnabled(true);
                    break;
                // Posted by hideWaitAfterDelay once the stream has had time to show a frame.
                case 15:
                    mProgressBar.setVisibility(View.GONE);
                    mWaitShowVideo.setVisibility(View.INVISIBLE);
                    break;
                // After buffering completes, a paused user choice pauses the player again;
                // otherwise a file that has reached its end moves to the next one before play
                // resumes.
                case 16:
                    if (!isPlay) {
                        mMediaPlayer.pause();
                        mPlayPlayPause.setBackgroundResource(R.drawable.icon_play);
                    } else {
                        if (mTotalTime == mCurTime) {
                            playNext();
                        }
                        mMediaPlayer.play();
                        mPlayPlayPause.setBackgroundResource(R.drawable.icon_pause);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);
        Log.d(TAG, "jmarlow test onCreate");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Actions the device socket layer and other screens broadcast; mReceiver dispatches on
        // these names.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_VIDEO_PLAYER_ACTIVITY");
        filter.addAction("SOCKET_DISCONNECT");
        filter.addAction("CMD_ACK_GET_Control_Recording_IDLE");
        filter.addAction("CMD_ACK_GET_Control_Recording_BUSY");
        filter.addAction("CMD_Control_Lockvideo_Start");
        filter.addAction("CMD_Control_Lockvideo_OK");
        filter.addAction("CMD_Control_Lockvideo_Error");
        filter.addAction("CMD_Control_Photograph_OK");
        filter.addAction("CMD_Control_Photograph_Error");
        filter.addAction("CMD_ACK_START_TS_LIVE");
        filter.addAction("CMD_GET_Control_Lockvideo_Status");
        filter.addAction("CMD_UPDATE_VIDEO_LIST");
        filter.addAction("CMD_Control_Sdcard_Unmount");
        filter.addAction("CMD_Control_Sdcard_Readonly");
        filter.addAction("CMD_Control_Sdcard_Error");
        filter.addAction("CMD_Control_Sdcard_Status_Readonly");
        filter.addAction("CMD_Control_Sdcard_Status_Error");
        filter.addAction("CMD_Control_Sdcard_Status_Mount");
        filter.addAction("CMD_Control_Sdcard_Status_RW");
        filter.addAction("CMD_Control_Sdcard_Status_Unmount");
        filter.addAction("CMD_GET_ACK_REAR_CAMERA_STATUS");
        filter.addAction("ACTION_FIRMWARE_TARNSFER");
        registerReceiver(mReceiver, filter);

        // Asks the device for its recording and lock states; the answers arrive as the BUSY/IDLE
        // and lock-status broadcasts registered above.
        mSocketService.sendMessage("CMD_GET_Control_Recording:state", false);
        mSocketService.sendMessage("CMD_GET_Control_Lockvideo_Status", false);

        mUrl = getIntent().getStringExtra("url");
        Log.d(TAG, "mUrl: " + mUrl);
        // An empty URL only shows a toast; setup continues, and onStart still builds the live
        // media from mUrl.
        if (TextUtils.isEmpty(mUrl)) {
            if (mToast == null) {
                mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.uri_invalid_msg), 100);
                mToast.show();
            } else {
                mToast.show(getApplicationContext(), 0, getString(R.string.uri_invalid_msg));
            }
        }

        fileNameComparator = new FileNameComparator();

        mName = getIntent().getStringExtra("dvrname");

        initViews();
        initGallery();
        refreshPlaybackList();
        // Starts at the last entry after sorting by file name; an empty list gives -1, which is
        // clamped to 0.
        mCurPos = mList.size() - 1;

        if (0 > mCurPos) {
            mCurPos = 0;
        }

        mPlayProgress.setInfoList(mList);
        mPlayProgress.setCurPosition(mCurPos);

        initVlcOptions();
        mLibVLC = new LibVLC(this, options);

        mMediaPlayer = new MediaPlayer(mLibVLC);
        mMediaPlayer.setEventListener(mPlayerListener);
        // Starts the one-second indicator task and the two-second state polling.
        startTimers();
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Views are attached on every start because onDestroy is the only place that detaches them for
     * good. The live media, aspect ratio and front-stream request are set only on the first start.
     */
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        vlcVout.setVideoView(mSurfaceView);
        vlcVout.attachViews(this);

        // isFirstStart is true only until the first onStart, so the live media and the
        // front-stream request are set up once per instance. Later starts only reattach the views.
        if (isFirstStart) {
            mMedia = new Media(mLibVLC, Uri.parse(mUrl));
            mMediaPlayer.setMedia(mMedia);
            mMediaPlayer.setAspectRatio("16:9");
            mMediaPlayer.setScale(0);
            mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Front", false);
            mSurfaceView.post(new Runnable() {
                @Override
                public void run() {
                    mWinWidth = dm.widthPixels;
                    // Runs after layout; the window gets the screen width and a 16:9 height, e.g.
                    // 1080 px wide gives 1080 * 9 / 16 = 607 px (integer division drops the .5).
                    mWinHeight = mWinWidth * 9 / 16;
                    mMediaPlayer.getVLCVout().setWindowSize(mWinWidth, mWinHeight);
                }
            });
            isFirstStart = false;
        }

        // One-shot timer: posts message 13 after 1 s, then cancels itself so its thread ends.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message m = new Message();
                m.what = 13;
                mHandler.sendMessage(m);
                timer.cancel();
            }
        }, 1000);
        hideWaitAfterDelay(2000);
    }

    /**
     * After onStop the surface may have been detached, so the views are attached again if needed,
     * and a file is resumed only if the user had it playing. An orientation change that arrived
     * while stopped was skipped by onConfigurationChanged, so a mismatch between the orientation
     * and isFullScreen is applied here.
     */
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "jmarlow test onResume" + " " + mMediaPlayer.getPlayerState() + " " + isPlay + " " + mIsStopped);

        if (mIsStopped) {
            final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
            if (!vlcVout.areViewsAttached()) {
                vlcVout.setVideoView(mSurfaceView);
                vlcVout.attachViews(this);
            }
            mIsStopped = false;

            if (isPlay) {
                mMediaPlayer.play();
            }
        }

        Configuration config = getResources().getConfiguration();
        int ori = config.orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE && !isFullScreen) {
            onConfigurationChanged(config);
        }
        if (ori == Configuration.ORIENTATION_PORTRAIT && isFullScreen) {
            onConfigurationChanged(config);
        }
    }

    /**
     * Unless the user left through a download choice, the device is told to record again. Release
     * goes stop, detach views, media, player, then the LibVLC instance they were built from.
     */
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        if (mShouldStartRecordingWhenDestroy) {
            Intent mIntent = new Intent();
            mIntent.setAction("ACTION_START_RECORDING");
            getApplicationContext().sendBroadcast(mIntent);
        }

        if (mWaitTimer != null) {
            mWaitTimer.cancel();
        }

        unregisterReceiver(mReceiver);
        if (mOnLayoutChangeListener != null) {
            mOverlayLayout.removeOnLayoutChangeListener(mOnLayoutChangeListener);
            mOnLayoutChangeListener = null;
        }
        mMediaPlayer.stop();
        final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        vlcVout.detachViews();

        mMedia.release();
        mMediaPlayer.release();
        mLibVLC.release();
        isFirstStart = true;

        if (rotationObserver != null) {
            rotationObserver.unregister();
        }

        mAdapter.removeViews();

        super.onDestroy();
    }

    /**
     * Requests portrait so the next start begins in the portrait layout. mIsStopped makes
     * onConfigurationChanged skip layout work until onResume, and only file playback is paused;
     * the live stream keeps running.
     */
    protected void onStop() {
        Log.d(TAG, "jmarlow test onStop");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onStop();

        mIsStopped = true;
        if (!isLive && isPlay) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Reports result 1 to the caller before the default back handling finishes the activity.
     */
    public void onBackPressed() {
        Log.d(TAG, " === === === onBackPressed");
        setResult(1);

        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.d(TAG, "onKeyDown:     KEYCODE_BACK");
            if (isLive) {
                if (isFullScreen) {             //full screen
                    // The forced portrait takes effect first; 5 s later, if auto-rotate is on, the
                    // sensor is given control again.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mAutoRotateOn) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            }
                        }
                    }, 5000);
                } else {                        //not full screen
                    mMediaPlayer.stop();
                    mIsActivityAlive = false;
                    mSocketService.sendMessage("CMD_RTP_TS_TRANS_STOP", false);
                    setResult(1);
                    finish();
                }
            } else {
                // Setting isLive first makes playItem take its live branch, where the position
                // argument is only range-checked and mCurPos is reset to the last entry. The
                // stream itself starts playing once the device acknowledges the start command
                // (CMD_ACK_START_TS_LIVE).
                isLive = true;
                controlBarState = true;
                playItem(0);

                mProgressBar.setVisibility(View.VISIBLE);
                if (isFrontCamera) {
                    mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Front", false);
                } else {
                    mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Rear", false);
                }
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Stores the window size, visible video size and sample aspect ratio that LibVLC reports for
     * the current video.
     */
    @TargetApi(17)
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        mWinWidth = width;
        mWinHeight = height;
        mVideoVisibleWidth = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mSarNum = sarNum;
        mSarDen = sarDen;
    }

    /**
     * Converts milliseconds to {minutes, seconds}, e.g. 125500 ms → 125 s → {2, 5}. Minutes do not
     * wrap at 60, so 3725000 ms gives {62, 5}, shown as "62:05".
     */
    private int[] splitTime(int milliseconds) {
        int ret[] = new int[2];
        int totalSecond = milliseconds / 1000;

        int minute = totalSecond / 60;
        int second = totalSecond % 60;

        ret[0] = minute;
        ret[1] = second;
        return ret;
    }

    /**
     * The front camera takes list type 1 plus type 3 entries whose names do not end in
     * "_R_lock.mp4"; the rear camera takes type 2 plus the type 3 entries that do. The
     * LinkedHashMap keyed by real file name keeps the first entry seen, so a type 1 or 2 entry
     * wins over a type 3 entry with the same real name.
     */
    private void refreshPlaybackList() {
        Map<String, DownLoadModel> tempSet = new LinkedHashMap<>();
        mList.clear();

        if (isFrontCamera) {
            for (DownLoadModel m : DownloadService.getListByType(1)) {
                String key = m.getRealFileName();
                if (tempSet.get(key) == null) {
                    tempSet.put(key, m);
                    mList.add(m);
                }
            }
            for (DownLoadModel m : DownloadService.getListByType(3)) {
                if (!m.getFileName().endsWith("_R_lock.mp4")) {
                    String key = m.getRealFileName();
                    if (tempSet.get(key) == null) {
                        tempSet.put(key, m);
                        mList.add(m);
                    }
                }
            }
        } else {
            for (DownLoadModel m : DownloadService.getListByType(2)) {
                String key = m.getRealFileName();
                if (tempSet.get(key) == null) {
                    tempSet.put(key, m);
                    mList.add(m);
                }
            }
            for (DownLoadModel m : DownloadService.getListByType(3)) {
                if (m.getFileName().endsWith("_R_lock.mp4")) {
                    String key = m.getRealFileName();
                    if (tempSet.get(key) == null) {
                        tempSet.put(key, m);
                        mList.add(m);
                    }
                }
            }
        }
        tempSet.clear();

        // Ordinal String comparison of file names: characters compare one by one, so "10" sorts
        // before "9" and uppercase before lowercase.
        Collections.sort(mList, fileNameComparator);
        mAdapter.setInfoList(mList);
    }

    /**
     * Only file playback with a known length gets an enabled seek bar; its maximum is the length
     * in milliseconds, so progress values equal player times.
     */
    private void initSeekBar() {                             //Initialization SeekBar
        Log.d(TAG, "initSeekBar " + mIsPlayback);
        if (mIsPlayback && (0 < mTotalTime)) {                  //playback moed
            mVideoSeekBar.setEnabled(true);
            mVideoSeekBar.setMax((int) mTotalTime);

            int[] time = splitTime((int) mTotalTime);
            String strTotalTime = String.format("%02d:%02d", time[0], time[1]);
            mVideoTotalTime.setText(strTotalTime);
            // The text layout exists only after the view is laid out, so the check runs in a post;
            // if the last line is ellipsized the text drops to 10 sp.
            mVideoTotalTime.post(new Runnable() {
                @Override
                public void run() {
                    Layout layout = mVideoTotalTime.getLayout();
                    if (layout != null) {
                        final int line = layout.getLineCount();
                        if (line > 0) {
                            if (layout.getEllipsisCount(line - 1) > 0) {
                                mVideoTotalTime.setTextSize(10f);
                            }
                        }
                    }
                }
            });

            int[] time0 = splitTime((int) mCurTime);
            String strCurTime = String.format("%02d:%02d", time0[0], time0[1]);
            mVideoRemainTime.setText(strCurTime);
            mVideoRemainTime.post(new Runnable() {
                @Override
                public void run() {
                    Layout layout = mVideoRemainTime.getLayout();
                    if (layout != null) {
                        final int line = layout.getLineCount();
                        if (line > 0) {
                            if (layout.getEllipsisCount(line - 1) > 0) {
                                mVideoRemainTime.setTextSize(10f);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Moves to the next entry and keeps the timeline and gallery on it. On the last entry,
     * playback returns to live and asks the device for the current camera's stream; in live mode
     * nothing happens.
     */
    private void playNext() {
        if ((mList.size() - 1) > mCurPos) {
            mCurPos = mCurPos + 1;

            mPlayProgress.setCurPosition(mCurPos);
            mGallery.setSelection(mCurPos);
            playItem(mCurPos);
        } else {
            if (!isLive) {
                isLive = true;
                controlBarState = true;
                playItem(0);
                mProgressBar.setVisibility(View.VISIBLE);
                if (isFrontCamera) {
                    mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Front", false);
                } else {
                    mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Rear", false);
                }
            }
        }
    }

    /**
     * Stops at the first entry; there is no wrap-around.
     */
    private void playPrevious() {
        if (0 < mCurPos) {
            mCurPos--;

            mPlayProgress.setCurPosition(mCurPos);
            mGallery.setSelection(mCurPos);
            playItem(mCurPos);
        }
    }

    /**
     * Central switch between live and file playback: it tears down the current media, resets the
     * playback-entry flag and then either rebuilds the live view or opens mList[position], keeping
     * the views of the current layout in step with isLive and isFullScreen.
     */
    private void playItem(int position) {
        // A released player or a negative position leaves everything unchanged.
        if (mMediaPlayer.isReleased() || 0 > position || mList.size() < position) {
            return;
        }

        // Choosing something to play closes the thumbnail gallery.
        if (View.VISIBLE == mGallery.getVisibility()) {
            mGallery.setVisibility(View.GONE);
        }

        // mSkipNextStop is set by the timeline drag after it has already stopped the player.
        // This call then skips the stop once, still releasing the media, and clears the flag, so
        // the next call stops normally.
        if (!mSkipNextStop) {
            mMediaPlayer.stop();
            mMedia.release();
        } else {
            mMedia.release();
            mSkipNextStop = false;
        }

        // Cleared so the next timeline drag can run the live-to-playback change again.
        mEnteredPlayback = false;

        // In portrait the screenshot button is re-enabled; playback browsing and running downloads
        // disable it.
        if (!isFullScreen) {
            if (!mRlScreenshot.isEnabled()) {
                mPlayScreenshot.setImageResource(R.drawable.icon_screenshot);
                mTakePhotoText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_333333));
                mRlScreenshot.setEnabled(true);
            }
        }

        if (isLive) {
            // Live has no length, so the seek bar stays idle; mCurPos goes to the last entry, and
            // 3000 px is more than scrollTimeline allows, so it moves the timeline tip as far
            // right as the clamp permits.
            mTotalTime = 0;
            mCurPos = mList.size() - 1;
            mGallery.setSelection(mCurPos);

            mPlayProgress.setNormalDraw(true);
            mPlayProgress.setCurPosition(mCurPos);
            scrollTimeline(3000);
            mMoveTipPic.setVisibility(View.GONE);
            mMoveTipText.setText(R.string.left_move_playback);
            mDvrName.setText(R.string.main_back);

            // The live media is only set here. Play happens when the device acknowledges the
            // stream start (CMD_ACK_START_TS_LIVE), which the callers request right after this
            // method returns.
            mMedia = new Media(mLibVLC, Uri.parse(mUrl));//Live Url
            mMediaPlayer.setMedia(mMedia);
            mpIsPrepared = false;
            mProgressBar.setVisibility(View.GONE);

            Intent intent = new Intent();
            intent.setAction("ACTION_START_RECORDING");
            getApplicationContext().sendBroadcast(intent);

            if (!isFullScreen) {
                mDvrName.setText(R.string.main_back);
                mTakePhotoText.setText(R.string.take_photo);

                mPlayFullscreen.setVisibility(View.VISIBLE);
                if (isRecording) {
                    mRecordStatusText.setVisibility(View.VISIBLE);
                } else {
                    // While the device is not recording and the download queue is not empty, the
                    // screenshot button stays disabled.
                    if (DownloadService.getQueueSize() != 0) {
                        mPlayScreenshot.setImageResource(R.drawable.icon_screenshot_grey);
                        mTakePhotoText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_808080));
                        mRlScreenshot.setEnabled(false);
                    }
                }

                if (!isVideoLocked) {
                    mPlayLock.setImageResource(R.drawable.icon_lock);
                    mPlayLockText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_333333));
                    mRlLock.setEnabled(true);
                }
            } else {
                if (isFrontCamera) {
                    mStatusView.setText(R.string.front_rtp);
                } else {
                    mStatusView.setText(R.string.rear_rtp);
                }
                mFullLock.setVisibility(View.VISIBLE);
                mFullDown.setVisibility(View.VISIBLE);
                mFullPic.setImageResource(R.drawable.icon_play_screenshot);
                mFullPic.setVisibility(View.VISIBLE);
            }
            mCurFile.setVisibility(View.GONE);
            mPlayControlBar.setVisibility(View.GONE);
            mFileSelectLayout.setVisibility(View.VISIBLE);
            controlBarState = true;

            mIsPlayback = false;
            // Asks for the recording state so the indicator matches the device right after
            // returning to live.
            mSocketService.sendMessage("CMD_GET_Control_Recording:state", false);
        } else {
            // File playback starts at once and counts as playing, so play/pause and message 16
            // keep it running until the user pauses.
            DownLoadModel model = mList.get(position);
            mDvrName.setText(R.string.exit_playback);
            mPlaybackUrl = model.getFileUrl();

            mMedia = new Media(mLibVLC, Uri.parse(mPlaybackUrl));
            mMediaPlayer.setMedia(mMedia);
            mMediaPlayer.play();
            mCurTime = 0;
            mIsPlayback = true;
            isPlay = true;
            mPlayPlayPause.setBackgroundResource(R.drawable.icon_pause);

            showFileName(model.getFileName());

            if (isFrontCamera) {
                mStatusView.setText(R.string.front_playbacking);
            } else {
                mStatusView.setText(R.string.rear_playbacking);
            }
            // The bar restarts at 0; its maximum is set when the Playing event reports the length.
            mVideoSeekBar.setProgress(0);

            // In fullscreen the controls follow controlBarState, the visibility the user last
            // toggled with a surface tap; the lock button is live-only.
            if (isFullScreen) {
                if (!controlBarState) {                 //control bar dismiss
                    mStatusView.setVisibility(View.GONE);
                    mFullPic.setVisibility(View.GONE);
                    mFullDown.setVisibility(View.GONE);
                    mPlayControlBar.setVisibility(View.GONE);
                } else {
                    mStatusView.setVisibility(View.VISIBLE);
                    mFullPic.setImageResource(R.drawable.icon_crossscreen);
                    mFullPic.setVisibility(View.VISIBLE);
                    mFullDown.setVisibility(View.VISIBLE);
                    mPlayControlBar.setVisibility(View.VISIBLE);
                }
                mFullLock.setVisibility(View.GONE);
            } else {
                mTakePhotoText.setText(R.string.screenshot);

                mRecordStatusIcon.setVisibility(View.GONE);
                mRecordStatusText.setVisibility(View.GONE);

                mPlayControlBar.setVisibility(View.VISIBLE);
            }

            // If another activity is on top, the file is loaded but paused at once.
            if (!isForeground(this)) {
                mMediaPlayer.pause();
            }
        }
    }

    @Override
    public void onClick(View view) {
        mCountWating = 0;
        switch (view.getId()) {
            case R.id.dvr_name:
            case R.id.play_back:
                if (isLive) {
                    if (isFullScreen) {             //full screen
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mAutoRotateOn) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                }
                            }
                        }, 5000);
                    } else {                        //not full screen
                        mMediaPlayer.stop();
                        mIsActivityAlive = false;
                        mSocketService.sendMessage("CMD_RTP_TS_TRANS_STOP", false);
                        setResult(1);
                        finish();
                    }
                } else {
                    isLive = true;
                    controlBarState = true;
                    playItem(0);
                    mProgressBar.setVisibility(View.VISIBLE);
                    if (isFrontCamera) {
                        mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Front", false);
                    } else {
                        mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Rear", false);
                    }
                }
                break;
            // Fullscreen download is ignored while a frame capture runs. Otherwise the SD card
            // state is requested; the mounted reply opens a tip screen (request 15) whose
            // confirmation opens the download popup.
            case R.id.rl_download:
            case R.id.full_down:
                if ((R.id.full_down != view.getId()) || (!mIsTakingPhoto)) {
                    mIsCheckingSdcard4DownloadVideo = true;
                    mSocketService.sendMessage("CMD_GET_Sdcard_Status", false);
                }
                break;
            // In live mode the device takes the photo after an SD card check, unless downloads
            // block it. In playback a local frame is captured unless the video is still buffering;
            // the download button is disabled for the capture and messages 2 and 14 re-enable it.
            case R.id.rl_screenshot:
            case R.id.full_pic:
                if (isLive) {
                    if (mIsDownloading) {
                        if (mToast == null) {
                            mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.dowaloading), 100);
                            mToast.show();
                        } else {
                            mToast.show(getApplicationContext(), 0, getString(R.string.dowaloading));
                        }
                    } else {
                        mIsCheckingSdcard4TakingPhoto = true;
                        mSocketService.sendMessage("CMD_GET_Sdcard_Status", false);
                    }
                } else {
                    if (mBuffering) {
                        if (mToast == null) {
                            mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.loading_video), 100);
                            mToast.show();
                        } else {
                            mToast.show(getApplicationContext(), 0, getString(R.string.loading_video));
                        }
                    } else {
                        mDownloadText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_808080));
                        mPlayDownload.setImageResource(R.drawable.icon_download_gray);
                        mRlDownload.setEnabled(false);

                        if (!mIsTakingPhoto) {
                            mIsTakingPhoto = true;
                            if (mToast == null) {
                                mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.start_screenshot), 100);
                                mToast.show();
                            } else {
                                mToast.show(getApplicationContext(), 0, getString(R.string.start_screenshot));
                            }

                            saveScreenshot();
                        } else {
                            if (mToast == null) {
                                mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.screenshot_wait), 100);
                                mToast.show();
                            } else {
                                mToast.show(getApplicationContext(), 0, getString(R.string.screenshot_wait));
                            }
                        }
                    }
                }
                break;
            // Locking is only offered in live mode and when not already locked; any other tap
            // shows the locking toast, playback included.
            case R.id.rl_lock:
            case R.id.full_lock:
                if (!isVideoLocked && isLive) {
                    mIsCheckingSdcard4LockVideo = true;
                    mSocketService.sendMessage("CMD_GET_Sdcard_Status", false);
                } else {
                    if (mToast == null) {
                        mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.locking), 100);
                        mToast.show();
                    } else {
                        mToast.show(getApplicationContext(), 0, getString(R.string.locking));
                    }
                }
                break;
            // The switch only starts after the rear camera status reply; the flag stops repeated
            // taps from sending more queries meanwhile.
            case R.id.rl_camera_change:
            case R.id.camera_change:
                if (!mExchangingChannel) {
                    mExchangingChannel = true;
                    mSocketService.sendMessage("CMD_GET_REAR_CAMERA_STATUS", false);
                }
                break;
            // Toggles between the normal and zoomed timeline and updates the tip icon and text;
            // with no recordings only a warning appears.
            case R.id.move_tip:
                if (0 >= mList.size()) {
                    if (mToast == null) {
                        mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.playback_warning), 100);
                        mToast.show();
                    } else {
                        mToast.show(getApplicationContext(), 0, getString(R.string.playback_warning));
                    }
                } else {
                    if (View.GONE == mMoveTipPic.getVisibility()) {
                        mMoveTipPic.setVisibility(View.VISIBLE);
                    }
                    if (true == timelineNormal) {
                        mMoveTipPic.setImageResource(R.drawable.icon_downsize);
                        mMoveTipPic.setScaleType(ImageView.ScaleType.CENTER);
                        mMoveTipText.setText(R.string.recover_timeline);
                        timelineNormal = false;
                        mTimelineZoomed = true;
                    } else {
                        mMoveTipPic.setImageResource(R.drawable.icon_amplification);
                        mMoveTipText.setText(R.string.amplification_timeline);
                        timelineNormal = true;
                        mTimelineZoomed = false;
                    }
                    mPlayProgress.setNormalDraw(timelineNormal);
                }
                break;
            // Only the orientation is requested here; the layout switch itself happens in
            // onConfigurationChanged.
            case R.id.exit_fullscreen:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mAutoRotateOn) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }
                }, 5000);
                break;
            case R.id.play_fullscreen:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mAutoRotateOn) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    }
                }, 5000);
                break;
            // Resuming a file whose position equals its length first moves to the next file, so
            // play does not restart a finished file.
            case R.id.play_play_pause:
                if (isPlay) {
                    mMediaPlayer.pause();
                    isPlay = false;
                    mPlayPlayPause.setBackgroundResource(R.drawable.icon_play);
                } else {
                    if (mTotalTime == mCurTime) {
                        playNext();
                    }
                    mMediaPlayer.play();
                    isPlay = true;
                    mPlayPlayPause.setBackgroundResource(R.drawable.icon_pause);
                }
                break;
            case R.id.play_prev:
                playPrevious();
                break;
            case R.id.play_next:
                playNext();
                break;
            // In fullscreen a surface tap toggles the overlay controls. The lock button comes back
            // only in live mode; the file name and control bar come back only during file
            // playback.
            case R.id.main_surface:
                Log.d(TAG, "jmarlow12344321 " + isFullScreen);
                if (isFullScreen) {
                    if (controlBarState) {
                        mFullLock.setVisibility(View.GONE);
                        mFullPic.setVisibility(View.GONE);
                        mFullDown.setVisibility(View.GONE);
                        mPlayDownPart.setVisibility(View.GONE);
                        mMoveTipLayout.setVisibility(View.GONE);
                        mExitPlayFillMode.setVisibility(View.GONE);
                        mAboveControlLayout.setVisibility(View.GONE);
                        mCurFile.setVisibility(View.GONE);
                        if (mIsPlayback) {
                            mPlayControlBar.setVisibility(View.GONE);
                        }
                        controlBarState = false;
                    } else {
                        if (isLive) {
                            mFullLock.setVisibility(View.VISIBLE);
                        }
                        mFullDown.setVisibility(View.VISIBLE);
                        mFullPic.setVisibility(View.VISIBLE);
                        mPlayDownPart.setVisibility(View.VISIBLE);
                        mMoveTipLayout.setVisibility(View.VISIBLE);
                        mExitPlayFillMode.setVisibility(View.VISIBLE);
                        mAboveControlLayout.setVisibility(View.VISIBLE);
                        if (mIsPlayback) {
                            mCurFile.setVisibility(View.VISIBLE);
                            mPlayControlBar.setVisibility(View.VISIBLE);
                        }
                        controlBarState = true;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * LibVLC command-line options: most verbose logging, 300 ms file and stream-output mux
     * caching, and dropping or skipping late frames. Calling this again would append duplicates.
     */
    private void initVlcOptions() {
        options.add("-vvv");
        options.add("--file-caching=300");
        options.add("--sout-mux-caching=300");
        options.add("--drop-late-frames");
        options.add("--skip-frames");
    }

    private void refreshGallery() {
        // refreshGallery runs on the main thread, and while it rebuilds the adapter
        // mRefreshingGallery makes TimelineTouchListener ignore touches.
        mRefreshingGallery = true;

        // prepareViews runs before notifyDataSetChanged so the gallery redraws from freshly
        // prepared adapter state.
        mAdapter.prepareViews();
        mAdapter.notifyDataSetChanged();

        mRefreshingGallery = false;
    }

    /**
     * Runs on create and after every layout switch, because each layout holds its own GalleryView.
     * A new adapter is built each time over mList, and in portrait the gallery is sized to 16:9
     * once laid out.
     */
    private void initGallery() {
        mGallery = (GalleryView) findViewById(R.id.gallery_view);

        if (!isFullScreen) {
            mGallery.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.MarginLayoutParams linearParams = (ViewGroup.MarginLayoutParams) mGallery.getLayoutParams();
                    linearParams.width = dm.widthPixels;
                    linearParams.height = linearParams.width * 9 / 16;
                    mGallery.setLayoutParams(linearParams);
                }
            });
        }

        mAdapter = new ThumbnailImageAdapter(this, mList);
        mAdapter.prepareViews();
        mGallery.setAdapter(mAdapter);
        // In live mode the selection goes to the last entry, with -1 clamped to 0 for an empty
        // list.
        if (isLive) {
            mCurPos = mList.size() - 1;
            if (0 > mCurPos) {
                mCurPos = 0;
            }
        }
        mGallery.setSelection(mCurPos);
        mPlayProgress.setCurPosition(mCurPos);

        // Selecting an item always shows its file name; outside a timeline drag it also moves the
        // timeline and the adapter to that item and scrolls the timeline tip to follow.
        mGallery.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DownLoadModel model = mList.get(position);
                if (null != model) {
                    showFileName(model.getFileName());
                }
                if (!mScrolling) {
                    mPlayProgress.setCurPosition(position);
                    mAdapter.onPositionChanged(position);
                    mCurPos = position;
                    syncTimelineScroll();
                }
                mCountWating = 0;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mCountWating = 0;
            }
        });


        // A tap selects the item and plays it 1 s later on the main thread.
        mGallery.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                mGallery.setSelection(position);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playItem(position);
                    }
                }, 1000);
            }
        });
    }

    /**
     * Binds the portrait layout's views; switchToPortrait runs it again after inflating a new
     * layout, so every field points at the current views. The lock, screenshot and timeline-tip
     * looks are restored from isVideoLocked, mIsDownloading, isLive and mTimelineZoomed.
     */
    private void initViews() {       //Initialization the view control
        mOverlayLayout = (FrameLayout) findViewById(R.id.video_player_overlay);
        mSurfaceView = (SurfaceView) findViewById(R.id.main_surface);
        mLastSurfaceWidth = mSurfaceView.getRootView().getHeight();

        mWaitShowVideo = (ImageView) findViewById(R.id.wait_show_video);

        mPlayControlLayout = (LinearLayout) findViewById(R.id.play_control);
        mTitleLayout = (LinearLayout) findViewById(R.id.rl_title);

        mVideoSeekBar = (SeekBar) findViewById(R.id.video_seekbar);
        initSeekBarListener();
        mVideoTotalTime = (TextView) findViewById(R.id.video_total_time);
        mVideoRemainTime = (TextView) findViewById(R.id.video_remain_time);

        mRlDownload = (RelativeLayout) findViewById(R.id.rl_download);
        mRlDownload.setOnClickListener(this);
        mDownloadText = (TextView) findViewById(R.id.text_download);
        mPlayDownload = (ImageView) findViewById(R.id.play_download);

        mRlScreenshot = (RelativeLayout) findViewById(R.id.rl_screenshot);
        mRlScreenshot.setOnClickListener(this);

        mRlLock = (RelativeLayout) findViewById(R.id.rl_lock);
        mRlLock.setOnClickListener(this);

        mPlayLock = (ImageView) findViewById(R.id.play_lock);
        mPlayLockText = (TextView) findViewById(R.id.play_lock_text);
        if (isVideoLocked) {
            mRlLock.setEnabled(false);
            mPlayLock.setImageResource(R.drawable.icon_lock_grey);
            mPlayLockText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_808080));
        }

        mRlChangeCamera = (RelativeLayout) findViewById(R.id.rl_camera_change);
        mRlChangeCamera.setOnClickListener(this);

        mFullScreenBack = (ImageButton) findViewById(R.id.play_back);
        mFullScreenBack.setOnClickListener(this);

        mPlayProgress = (PlayProgress) findViewById(R.id.play_progress);
        mPlayProgress.setOnTouchListener(new TimelineTouchListener());
        mPlayProgress.setInfoList(mList);

        mFillRect = (LinearLayout) findViewById(R.id.fill_rect);
        mPortraitFullDown = (ImageButton) findViewById(R.id.full_down);
        mPortraitFullLock = (ImageButton) findViewById(R.id.full_lock);
        mPortraitFullPic = (ImageButton) findViewById(R.id.full_pic);
        mStatusView = (TextView) findViewById(R.id.text_view);
        mPlayDownPart = (LinearLayout) findViewById(R.id.play_down_part);

        mMoveTipLayout = (LinearLayout) findViewById(R.id.move_tip);
        mMoveTipLayout.setOnClickListener(this);
        mMoveTipText = (TextView) findViewById(R.id.text_move_tip);
        mMoveTipPic = (ImageView) findViewById(R.id.pic_move_tip);
        if (!isLive) {
            if (View.GONE == mMoveTipPic.getVisibility()) {
                mMoveTipPic.setVisibility(View.VISIBLE);
            }
            if (mTimelineZoomed) {
                mMoveTipText.setText(R.string.recover_timeline);
                mMoveTipPic.setImageResource(R.drawable.icon_downsize);
            } else {
                mMoveTipText.setText(R.string.amplification_timeline);
                mMoveTipPic.setImageResource(R.drawable.icon_amplification);
            }
        }

        mPlayFullscreen = (ImageButton) findViewById(R.id.play_fullscreen);
        mPlayFullscreen.setOnClickListener(this);

        mRecordStatusIcon = (ImageView) findViewById(R.id.record_status);
        mRecordStatusText = (TextView) findViewById(R.id.text_record_status);

        mLockStatus = (ImageView) findViewById(R.id.lock_statue);

        mDvrName = (TextView) findViewById(R.id.dvr_name);
        mDvrName.setOnClickListener(this);

        mPlayScreenshot = (ImageView) findViewById(R.id.play_screenshot);
        mTakePhotoText = (TextView) findViewById(R.id.text_take_photo);
        if (mIsDownloading) {
            mPlayScreenshot.setImageResource(R.drawable.icon_screenshot_grey);
            mTakePhotoText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_808080));
            mRlScreenshot.setEnabled(false);
        }

        mFileSelectLayout = (LinearLayout) findViewById(R.id.file_select);

        mPlayControlBar = (LinearLayout) findViewById(R.id.play_control);
        mPlayPlayPause = (ImageButton) findViewById(R.id.play_play_pause);
        mPlayPlayPause.setOnClickListener(this);
        mPlayPrev = (ImageButton) findViewById(R.id.play_prev);
        mPlayPrev.setOnClickListener(this);
        mPlayNext = (ImageButton) findViewById(R.id.play_next);
        mPlayNext.setOnClickListener(this);

        mCurFile = (TextView) findViewById(R.id.cur_file);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_tip);

        mWaitShowVideo.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);

        // Controls sit below the 16:9 video: a width of 1080 px gives 607 px. With density 3, the
        // download row goes 43 dp = 129 px lower, at 736 px; the control bar and fullscreen button
        // go 13 dp lower and the timeline tip 86 dp lower.
        int initPlaySelectTop = dm.widthPixels * 9 / 16;

        float DENSITY = this.getResources().getDisplayMetrics().density;
        // Posted because the layout params only exist once the new layout is attached and
        // measured.
        mSurfaceView.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams linearParams = (ViewGroup.MarginLayoutParams) mSurfaceView.getLayoutParams();
                linearParams.width = dm.widthPixels;
                linearParams.height = linearParams.width * 9 / 16;
                mSurfaceView.setLayoutParams(linearParams);

                ViewGroup.MarginLayoutParams linearParams2 = (ViewGroup.MarginLayoutParams) mPlayDownPart.getLayoutParams();
                linearParams2.topMargin = (int) (initPlaySelectTop + 43 * DENSITY);
                mPlayDownPart.setLayoutParams(linearParams2);

                ViewGroup.MarginLayoutParams linearParams3 = (ViewGroup.MarginLayoutParams) mPlayControlLayout.getLayoutParams();
                linearParams3.topMargin = (int) (initPlaySelectTop + 13 * DENSITY);
                mPlayControlLayout.setLayoutParams(linearParams3);

                ViewGroup.MarginLayoutParams linearParams4 = (ViewGroup.MarginLayoutParams) mMoveTipLayout.getLayoutParams();
                linearParams4.topMargin = (int) (initPlaySelectTop + 86 * DENSITY);
                mMoveTipLayout.setLayoutParams(linearParams4);

                ViewGroup.MarginLayoutParams linearParams5 = (ViewGroup.MarginLayoutParams) mPlayFullscreen.getLayoutParams();
                linearParams5.topMargin = (int) (initPlaySelectTop + 13 * DENSITY);
                mPlayFullscreen.setLayoutParams(linearParams5);
            }
        });

        mWaitShowVideo.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mWaitShowVideo.getLayoutParams();
                layoutParams.height = dm.widthPixels * 9 / 16;      //height = width *9 / 16
                mWaitShowVideo.setLayoutParams(layoutParams);
            }
        });

        // The photo directory must exist before saveScreenshot writes into it.
        createDvrDirectories();
    }

    /**
     * Only user moves are stored. On release, a value from 0 to the length seeks the player and
     * updates the bar and label at once, and mCountTimeChange is reset so the next three
     * TimeChanged events do not pull the thumb back.
     */
    private void initSeekBarListener() {       //listener SeekBar
        mVideoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mSeekTime = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "jmarlow13456 onStopTrackingTouch mSeekTime: " + mSeekTime + " mTotalTime: " + mTotalTime + " mCountTimeChange " + mCountTimeChange);
                mCountTimeChange = 0;
                if (mIsPlayback) {
                    if (0 <= mSeekTime && mTotalTime >= mSeekTime) {
                        mMediaPlayer.setTime(mSeekTime);
                        mVideoSeekBar.setProgress(mSeekTime);
                        mCurTime = mSeekTime;
                        int[] time = splitTime(mSeekTime);
                        String strCurTime = String.format("%02d:%02d", time[0], time[1]);
                        mVideoRemainTime.setText(strCurTime);
                    }
                }
            }
        });
    }

    /**
     * Uses getCurScale as an x coordinate in the same pixels as the tip block's edges. With the
     * block at left 0, it moves only when the scale lies outside it, e.g. edges 0..200 and scale
     * 350 scroll by 150; otherwise it always aligns the right edge with the scale, e.g. edges
     * 100..300 and scale 300 scroll by 0.
     */
    private void syncTimelineScroll() {
        int scale = mPlayProgress.getCurScale();
        int scrollStart = mMoveTipLayout.getLeft();
        int scrollEnd = mMoveTipLayout.getRight();
        int screenWidth = dm.widthPixels;

        int scrollWidth = scrollEnd - scrollStart;
        if (0 == scrollStart) {
            if ((scale < scrollStart) || (scale > scrollEnd)) {
                scrollTimeline(scale - scrollEnd);
            }
        } else {
            scrollTimeline(scale - scrollEnd);
        }
    }

    /**
     * Portrait only. Negative shifts are limited so the left edge stops at 0, e.g. left 30 and -50
     * become -30. Positive shifts are limited so the right edge stays on screen, e.g. width 1080,
     * right 1000 and +200 become +80. A block at left 0 instead moves so its width ends at the
     * current scale.
     */
    private void scrollTimeline(int scrollX) {                            //timeline scroll
        int scrollStart = mMoveTipLayout.getLeft();
        int scrollEnd = mMoveTipLayout.getRight();
        int screenWidth = dm.widthPixels;

        if (!isFullScreen) {
            if (0 >= scrollX) {
                if (scrollStart < -scrollX) {
                    scrollX = -scrollStart;
                }
            } else {
                if (0 == scrollStart) {
                    if (mPlayProgress.getCurScale() > scrollEnd - scrollStart) {
                        scrollX = mPlayProgress.getCurScale() - (scrollEnd - scrollStart);
                    } else {
                        scrollX = 0;
                    }
                } else {
                    if ((screenWidth - scrollEnd) < scrollX) {
                        scrollX = screenWidth - scrollEnd;
                    }
                }
            }

            ViewGroup.MarginLayoutParams mLayoutParams = (ViewGroup.MarginLayoutParams) mMoveTipLayout.getLayoutParams();
            if (null != mLayoutParams) {
                // Adding to the left margin and removing the same from the right margin moves the
                // block without changing its width.
                mLayoutParams.leftMargin += scrollX;
                mLayoutParams.rightMargin -= scrollX;
                mMoveTipLayout.setLayoutParams(mLayoutParams);
            }
        }
    }

    /**
     * Creates the photo and video folders under MediaUtils.getStorageRoot(); the mkdirs results
     * are not checked.
     */
    private void createDvrDirectories() {
        File photoDir = new File(MediaUtils.getStorageRoot() + "/RenaultDVR/DVRPhoto/");
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }

        File videoDir = new File(MediaUtils.getStorageRoot() + "/RenaultDVR/DVRVideo/");
        if (!videoDir.exists()) {
            videoDir.mkdirs();
        }

    }

    /**
     * These timeline-tip fields exist in both layouts and are re-bound by initViews and
     * switchToLandscape.
     */
    private TextView mMoveTipText = null;                 //timeline mode status
    private ImageView mMoveTipPic = null;
    private LinearLayout mMoveTipLayout = null;

    /**
     * Inflates the landscape layout and re-binds the fields it contains. Fields that exist only in
     * the portrait layout, such as mRlLock and mPlayScreenshot, are not reassigned here.
     */
    private void switchToLandscape() {
        setContentView(R.layout.video_player_landscape);

        mSurfaceView = (SurfaceView) findViewById(R.id.main_surface);
        mSurfaceView.setOnClickListener(this);

        mWaitShowVideo = (ImageView) findViewById(R.id.wait_show_video);
        mWaitShowVideo.setVisibility(View.VISIBLE);
        // Width tracking runs only in the landscape layout, where the time labels may need
        // resizing.
        observeLayoutWidth();

        mFullLock = (ImageButton) findViewById(R.id.full_lock);
        mFullLock.setOnClickListener(this);

        mFullPic = (ImageButton) findViewById(R.id.full_pic);
        mFullPic.setOnClickListener(this);

        mFullDown = (ImageButton) findViewById(R.id.full_down);
        mFullDown.setOnClickListener(this);

        mFullScreenBack = (ImageButton) findViewById(R.id.play_back);
        mFullScreenBack.setOnClickListener(this);

        mMoveTipLayout = (LinearLayout) findViewById(R.id.move_tip);
        mMoveTipLayout.setOnClickListener(this);
        mMoveTipText = (TextView) findViewById(R.id.text_move_tip);
        mMoveTipPic = (ImageView) findViewById(R.id.pic_move_tip);
        if (!isLive) {
            if (View.GONE == mMoveTipPic.getVisibility()) {
                mMoveTipPic.setVisibility(View.VISIBLE);
            }
            if (mTimelineZoomed) {
                mMoveTipText.setText(R.string.recover_timeline);
                mMoveTipPic.setImageResource(R.drawable.icon_downsize);
            } else {
                mMoveTipText.setText(R.string.amplification_timeline);
                mMoveTipPic.setImageResource(R.drawable.icon_amplification);
            }
        }

        mDvrName = (TextView) findViewById(R.id.dvr_name);
        mDvrName.setOnClickListener(this);
        mStatusView = (TextView) findViewById(R.id.statue_view);
        if (isFrontCamera) {
            mStatusView.setText(R.string.front_rtp);
        } else {
            mStatusView.setText(R.string.rear_rtp);
        }
        mPlayDownPart = (LinearLayout) findViewById(R.id.play_down_part);
        mPlayProgress = (PlayProgress) findViewById(R.id.play_progress);
        mPlayProgress.setInfoList(mList);
        mPlayProgress.setOnTouchListener(new TimelineTouchListener());

        mPlayControlBar = (LinearLayout) findViewById(R.id.play_control);
        mPlayPlayPause = (ImageButton) findViewById(R.id.play_play_pause);
        mPlayPlayPause.setOnClickListener(this);
        mPlayPrev = (ImageButton) findViewById(R.id.play_prev);
        mPlayPrev.setOnClickListener(this);
        mPlayNext = (ImageButton) findViewById(R.id.play_next);
        mPlayNext.setOnClickListener(this);

        mVideoSeekBar = (SeekBar) findViewById(R.id.video_seekbar);
        initSeekBarListener();
        mVideoTotalTime = (TextView) findViewById(R.id.video_total_time);
        mVideoRemainTime = (TextView) findViewById(R.id.video_remain_time);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_tip);
        mCurFile = (TextView) findViewById(R.id.cur_file);

        mExitPlayFillMode = (ImageButton) findViewById(R.id.exit_fullscreen);
        mExitPlayFillMode.setOnClickListener(this);
        mAboveControlLayout = (RelativeLayout) findViewById(R.id.above_play_control);

        mRecordStatusIcon = (ImageView) findViewById(R.id.record_status);
        mRecordStatusText = (TextView) findViewById(R.id.text_record_status);

        mSwitchCamButton = (ImageButton) findViewById(R.id.camera_change);
        mSwitchCamButton.setOnClickListener(this);

        mLockStatus = (ImageView) findViewById(R.id.lock_statue);

        mProgressBar.setVisibility(View.VISIBLE);

        // isFullScreen is already true here, so initGallery skips the 16:9 sizing and the
        // landscape gallery keeps its layout size.
        initGallery();
        // The video output is moved from the old surface to the new one, and the window gets the
        // full display size.
        final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        vlcVout.detachViews();
        vlcVout.setVideoView(mSurfaceView);
        vlcVout.attachViews(this);

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Log.d(TAG, "jmarlow test1 " + dm.widthPixels + " " + dm.heightPixels);

        mMediaPlayer.getVLCVout().setWindowSize(dm.widthPixels, dm.heightPixels);
    }

    /**
     * isFullScreen is already false here, so initGallery sizes the gallery to 16:9; the video
     * window is set to full width and a 16:9 height after layout.
     */
    private void switchToPortrait() {
        setContentView(R.layout.video_player);

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        initViews();
        initGallery();

        final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        vlcVout.setVideoView(mSurfaceView);
        vlcVout.detachViews();
        vlcVout.attachViews(this);

        mSurfaceView.post(new Runnable() {
            @Override
            public void run() {
                mWinWidth = dm.widthPixels;
                mWinHeight = mWinWidth * 9 / 16;
                mMediaPlayer.getVLCVout().setWindowSize(mWinWidth, mWinHeight);
            }
        });
    }

    /**
     * Rebuilds the screen for the new orientation: stop and release the media, swap layouts when
     * the orientation disagrees with isFullScreen, restore the state-dependent views, then load
     * the media again. Live reloads the stream URL; a file reloads at its saved position.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "jmarlow test onConfigurationChanged " + newConfig.orientation + " " + mIsStopped);
        if (mIsStopped) {                                  //skipped while stopped, onResume re-applies it
            return;
        }

        // Stopped before the layout swap because the surface the player draws into is about to be
        // replaced; this also happens when no swap follows.
        mMediaPlayer.stop();
        mMedia.release();

        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation && !isFullScreen) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);

            // On one device model, the system status bar height resource becomes the timeline's
            // left margin.
            if (Build.MODEL.equals("ONEPLUS A6000")) {
                int resourceId = getApplicationContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    mMargnLeft = getApplicationContext().getResources().getDimensionPixelSize(resourceId);
                    Log.d(TAG, "onConfigurationChanged: mMargnLeft==" + mMargnLeft);
                    mPlayProgress.post(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            linearParams.setMargins(mMargnLeft, 0, 0, 0);
                            mPlayProgress.setLayoutParams(linearParams);
                        }
                    });
                }
            }

            // The current adapter's views are dropped because initGallery builds a new adapter for
            // the new layout.
            mAdapter.removeViews();

            isFullScreen = true;
            switchToLandscape();

            if (isVideoLocked) {
                mLockStatus.setVisibility(View.VISIBLE);
            }
            if (!isLive) {
                if (!mIsPlayback) {                     //browsing thumbnails
                    mGallery.setVisibility(View.VISIBLE);
                    mFullPic.setVisibility(View.GONE);
                    mFullDown.setVisibility(View.GONE);
                } else {
                    mPlayControlBar.setVisibility(View.VISIBLE);
                    mFullPic.setImageResource(R.drawable.icon_crossscreen);
                    mFullPic.setVisibility(View.VISIBLE);

                    initSeekBar();
                    mFullDown.setVisibility(View.VISIBLE);
                }

                controlBarState = true;
                mFullLock.setVisibility(View.GONE);

                mStatusView.setVisibility(View.VISIBLE);
                if (isFrontCamera) {
                    mStatusView.setText(R.string.front_playbacking);
                } else {
                    mStatusView.setText(R.string.rear_playbacking);
                }
                mDvrName.setText(R.string.exit_playback);
            } else {
                mStatusView.setVisibility(View.VISIBLE);
                if (isFrontCamera) {
                    mStatusView.setText(R.string.front_rtp);
                } else {
                    mStatusView.setText(R.string.rear_rtp);
                }
                mDvrName.setText(R.string.main_back);
                mFullLock.setVisibility(View.VISIBLE);
            }
        } else if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation && isFullScreen) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(params);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            isFullScreen = false;

            mAdapter.removeViews();

            switchToPortrait();

            if (isVideoLocked) {
                mLockStatus.setVisibility(View.VISIBLE);
            }
            if (!isLive) {
                mTakePhotoText.setText(R.string.screenshot);

                if (isFrontCamera) {
                    mStatusView.setText(R.string.front_playbacking);
                } else {
                    mStatusView.setText(R.string.rear_playbacking);
                }
                mDvrName.setText(R.string.exit_playback);

                mRlLock.setEnabled(false);
                mPlayLock.setImageResource(R.drawable.icon_lock_grey);
                mPlayLockText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_808080));

                if (!mIsPlayback) {                 //browsing thumbnails
                    mRlScreenshot.setEnabled(false);
                    mPlayScreenshot.setImageResource(R.drawable.icon_screenshot_grey);
                    mTakePhotoText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_808080));

                    mGallery.setVisibility(View.VISIBLE);
                    controlBarState = true;
                } else {
                    mPlayControlBar.setVisibility(View.VISIBLE);

                    initSeekBar();
                }
            } else {
                mTakePhotoText.setText(R.string.take_photo);
                mDvrName.setText(R.string.main_back);

                if (isFrontCamera) {
                    mStatusView.setText(R.string.front_rtp);
                } else {
                    mStatusView.setText(R.string.rear_rtp);
                }
            }
        }

        // Runs after the new layout is laid out: it restores the gallery selection and, in
        // playback, the current file name.
        mGallery.post(new Runnable() {
            @Override
            public void run() {
                mGallery.setSelection(mCurPos);
                if (!isLive) {
                    DownLoadModel model = mList.get(mCurPos);
                    showFileName(model.getFileName());
                    mCurFile.setVisibility(View.VISIBLE);
                }
            }
        });
        mPlayProgress.post(new Runnable() {
            @Override
            public void run() {
                mPlayProgress.setNormalDraw(timelineNormal);
                mPlayProgress.setCurPosition(mCurPos);
                if (!isFullScreen) {
                    syncTimelineScroll();
                }
            }
        });

        if (isLive) {
            mMedia = new Media(mLibVLC, Uri.parse(mUrl));
            mMediaPlayer.setMedia(mMedia);
            mMediaPlayer.play();
        } else {
            if (mIsPlayback) {
                // The position is read before play, because TimeChanged rewrites mCurTime; after 1
                // s the file is open and the seek lands. For example, paused at 42000 ms: the file
                // restarts, the bar shows 42000, then setTime(42000) and pause.
                long pos = mCurTime;
                mMedia = new Media(mLibVLC, Uri.parse(mPlaybackUrl));
                mMediaPlayer.setMedia(mMedia);
                mMediaPlayer.play();

                if (!isPlay) {
                    mPlayPlayPause.setBackgroundResource(R.drawable.icon_play);
                }
                mVideoSeekBar.setProgress((int) pos);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "jmarlow test setTime " + mCurTime);
                        mMediaPlayer.setTime(pos);
                        if (!isPlay) {
                            mMediaPlayer.pause();
                        }
                    }
                }, 1000);
            }
        }
        hideWaitAfterDelay(2000);
    }

    /**
     * Opens the file a second time through MediaMetadataRetriever at the VLC player's current
     * time, turned from milliseconds to microseconds, e.g. 12345 ms → 12345000 µs; a negative time
     * falls back to 500 ms. OPTION_CLOSEST_SYNC picks the nearest sync frame, which may not be the
     * frame on screen. Any runtime failure returns null.
     */
    public Bitmap captureFrame(String path) throws IOException {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            Map<String, String> headers = new HashMap<String, String>();
            mmr.setDataSource(path, headers);
            long time = mMediaPlayer.getTime();
            if (0 > time) {
                time = 500;
            }
            bitmap = mmr.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (IllegalArgumentException ex) {
        } catch (RuntimeException ex) {
        } finally {
            try {
                mmr.release();
            } catch (RuntimeException ex) {
            }
        }
        Bitmap dest = null;
        if (null != bitmap) {
            dest = Bitmap.createBitmap(bitmap);
        }
        return dest;
    }

    /**
     * Runs on a worker thread. Message 1 pauses the player for the capture; the image is saved as
     * a JPEG at quality 100 in the photo folder, named by timestamp with _F or _R for the camera;
     * an empty result deletes the file. Message 2 then resumes play, or message 14 only re-enables
     * download.
     */
    private void saveScreenshot() {
        Log.d(TAG, "screenShot");

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message m = new Message();
                m.what = 1;
                mHandler.sendMessage(m);
                FileOutputStream fos = null;

                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String fileName;
                    if (isFrontCamera) {
                        fileName = sdf.format(new Date()) + "_F.jpg";
                    } else {
                        fileName = sdf.format(new Date()) + "_R.jpg";
                    }

                    String strPath = MediaUtils.getStorageRoot() + "/RenaultDVR/DVRPhoto/";
                    File file = new File(strPath + fileName);

                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    fos = new FileOutputStream(file);

                    Bitmap bitmap = captureFrame(mPlaybackUrl);

                    if (null != bitmap) {
                        boolean compress = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                        fos.flush();
                        fos.close();

                        if (compress) {
                            if (mToast == null) {
                                mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.screenshot_success), 100);
                                mToast.show();
                            } else {
                                mToast.show(getApplicationContext(), 0, getString(R.string.screenshot_success));
                            }
                        }
                    } else {
                        if (mToast == null) {
                            mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.screenshot_failed), 100);
                            mToast.show();
                        } else {
                            mToast.show(getApplicationContext(), 0, getString(R.string.screenshot_failed));
                        }
                        fos.close();
                        file.delete();
                    }

                    mIsTakingPhoto = false;

                    if (mIsActivityAlive && isPlay) {
                        Message m1 = new Message();
                        m1.what = 2;
                        mHandler.sendMessage(m1);
                    } else {
                        Message m1 = new Message();
                        m1.what = 14;
                        mHandler.sendMessage(m1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed save ends the capture as a finished one does.
                    mIsTakingPhoto = false;
                    mHandler.sendEmptyMessage(mIsActivityAlive && isPlay ? 2 : 14);
                } finally {
                    try {
                        if (null != fos) {
                            fos.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * The whole list is rebuilt; if it shrank below mCurPos, the position moves to the last index,
     * e.g. mCurPos 7 with 5 entries becomes 4.
     */
    void onVideoListChanged() {
        mAdapter.removeViews();

        refreshPlaybackList();
        refreshGallery();
        mPlayProgress.setInfoList(mList);
        if (mCurPos >= mList.size()) {
            mCurPos = mList.size() - 1;
            mPlayProgress.setCurPosition(mCurPos);
            mAdapter.onPositionChanged(mCurPos);
        }
        Log.d(TAG, "jmarlow test doListChange " + mList.size());
    }

    /**
     * Orders entries by plain String comparison of their file names.
     */
    private class FileNameComparator implements Comparator<DownLoadModel> {
        @Override
        public int compare(DownLoadModel model1, DownLoadModel model2) {
            return model1.getFileName().compareTo(model2.getFileName());
        }
    }

    /**
     * Finishes with result 1; used after a socket disconnect and before a firmware update screen.
     */
    private void close() {
        setResult(1);
        finish();
    }

    /**
     * Turns drags on the timeline into position changes. Every touch event first rebuilds the list
     * and the gallery, then refuses with a toast if there are no recordings or a video is being
     * locked. Drag steps move the timeline, and the move handler switches from live to playback
     * browsing.
     */
    private class TimelineTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // mRefreshingGallery is raised only while refreshGallery rebuilds the adapter. Touches
            // in that window are consumed without effect.
            if (!mRefreshingGallery) {
                // The rebuild runs on every event, so each move sees the latest list.
                mAdapter.removeViews();
                refreshPlaybackList();

                if (0 >= mList.size()) {
                    if (mToast == null) {
                        mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.playback_warning), 100);
                        mToast.show();
                    } else {
                        mToast.show(getApplicationContext(), 0, getString(R.string.playback_warning));
                    }
                    return true;
                }

                if (isVideoLocked) {
                    if (mToast == null) {
                        mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.locking), 100);
                        mToast.show();
                    } else {
                        mToast.show(getApplicationContext(), 0, getString(R.string.locking));
                    }
                    return true;
                }

                mPlayProgress.setInfoList(mList);
                refreshGallery();

                mCountWating = 0;
                mScrolling = true;

                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Example: DOWN at x=400 stores 400; a MOVE to 390 applies -10 and stores
                        // 390; the next MOVE to 370 applies -20.
                        mLastTouchX = x;
                        break;
                    case MotionEvent.ACTION_UP:
                        // The drag's end applies its last step and takes the final position from
                        // PlayProgress.
                        mPlayProgress.setScaleChange(x - mLastTouchX);
                        mCurPos = mPlayProgress.getCurPosition();
                        mScrolling = false;
                        break;
                    // mLastTouchX is moved to the current x at the end of each move event, so
                    // setScaleChange receives the step since the previous event, not since
                    // ACTION_DOWN. ACTION_UP applies the last step the same way.
                    case MotionEvent.ACTION_MOVE:
                        mPlayProgress.setScaleChange(x - mLastTouchX);

                        syncTimelineScroll();

                        // Only every fifth move pushes the position to the gallery and runs the
                        // live check, which limits gallery work during a drag.
                        mCountScroll++;
                        if (5 <= mCountScroll) {
                            int pos = mPlayProgress.getCurPosition();
                            mGallery.setSelection(pos);
                            mAdapter.onPositionChanged(pos);
                            mCurPos = pos;
                            mCountScroll = 0;

                            // The change to playback runs only when getCurScale differs from the
                            // PlayProgress width, and only once until playItem clears
                            // mEnteredPlayback again.
                            if (mPlayProgress.getCurScale() != mPlayProgress.getWidth()) {
                                if (!mEnteredPlayback) {                  //from live to playback
                                    if (mIsPlayback) {
                                        mIsPlayback = false;

                                        // A file that was playing is stopped here, and
                                        // mSkipNextStop tells the next playItem not to stop it a
                                        // second time.
                                        mSkipNextStop = true;
                                        mMediaPlayer.stop();

                                        mPlayControlBar.setVisibility(View.GONE);
                                    }
                                    // Leaving live tells the device to stop recording and stop the
                                    // stream.
                                    if (isLive) {
                                        Intent intent = new Intent();
                                        intent.setAction("ACTION_STOP_RECORDING");
                                        getApplication().sendBroadcast(intent);

                                        mSocketService.sendMessage("CMD_RTP_TS_TRANS_STOP", false);
                                    }
                                    // Live is now off, so the one-second timer starts counting
                                    // idle seconds and auto-plays mCurPos after 3. The controls
                                    // switch to playback: lock, photo and fullscreen actions are
                                    // hidden or greyed.
                                    isRecording = false;
                                    isLive = false;
                                    mEnteredPlayback = true;

                                    mDvrName.setText(R.string.exit_playback);
                                    if (mTimelineZoomed) {
                                        mMoveTipText.setText(R.string.recover_timeline);
                                    } else {
                                        mMoveTipText.setText(R.string.amplification_timeline);
                                    }
                                    mMoveTipPic.setVisibility(View.VISIBLE);

                                    mLockStatus.setVisibility(View.GONE);
                                    if (isFrontCamera) {
                                        mStatusView.setText(R.string.front_playbacking);
                                    } else {
                                        mStatusView.setText(R.string.rear_playbacking);
                                    }
                                    mCurFile.setVisibility(View.VISIBLE);

                                    mRecordStatusIcon.setVisibility(View.GONE);
                                    mRecordStatusText.setVisibility(View.GONE);
                                    if (isFullScreen) {
                                        mFullLock.setVisibility(View.GONE);
                                        mFullPic.setVisibility(View.GONE);
                                        mFullDown.setVisibility(View.GONE);
                                    } else {
                                        mPlayLock.setImageResource(R.drawable.icon_lock_grey);
                                        mRlLock.setEnabled(false);
                                        mPlayLockText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_808080));

                                        mPlayScreenshot.setImageResource(R.drawable.icon_screenshot_grey);
                                        mTakePhotoText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_808080));
                                        mRlScreenshot.setEnabled(false);
                                    }

                                    refreshGallery();
                                    mGallery.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        mLastTouchX = x;
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    }

    /**
     * Watches the system ACCELEROMETER_ROTATION setting. Built with mHandler, so onChange runs on
     * the main thread; message 13 registers it once and onDestroy unregisters it.
     */
    private class RotationObserver extends ContentObserver {
        ContentResolver mResolver;

        public RotationObserver(Handler handler) {
            super(handler);
            mResolver = getContentResolver();
        }

        //Override the method of receiving changes of the system rotation Settings oberver
        @Override
        public void onChange(boolean selfChange) {
            // A setting of 0 disables the sensor outright (NOSENSOR); any other value hands
            // orientation to the sensor.
            super.onChange(selfChange);

            try {
                int rotation = Settings.System.getInt(getApplicationContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
                if (rotation == 0) {
                    mAutoRotateOn = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                } else {
                    mAutoRotateOn = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        public void register() {
            mResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this);
        }

        public void unregister() {
            mResolver.unregisterContentObserver(this);
        }
    }

    /**
     * Dispatches device and app broadcasts by action name. The socket layer's replies update the
     * recording, lock, SD card and camera state, and the handlers can switch back to live, start
     * tip screens or finish the activity.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "jmarlow1234 onReceive " + intent.getAction());

            if ("CMD_ACK_GET_Control_Recording_BUSY".equals(intent.getAction())) {
                // A BUSY reply sets isRecording. If it was clear before and the player is live, the
                // screenshot button is enabled again and the download block is lifted.
                if (!isRecording) {
                    if (isLive) {
                        mPlayScreenshot.setImageResource(R.drawable.icon_screenshot);
                        mTakePhotoText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_333333));
                        mRlScreenshot.setEnabled(true);
                        mIsDownloading = false;
                    }
                }
                isRecording = true;
            } else if ("CMD_ACK_GET_Control_Recording_IDLE".equals(intent.getAction())) {
                // An IDLE reply clears isRecording. If it was set before and the player is live,
                // screenshots are blocked while downloads are both queued and running.
                if (isRecording) {
                    if (isLive) {
                        if (0 != DownloadService.getQueueSize() && 0 != DownloadService.downloadingCount) {
                            mPlayScreenshot.setImageResource(R.drawable.icon_screenshot_grey);
                            mTakePhotoText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_808080));
                            mRlScreenshot.setEnabled(false);
                            mIsDownloading = true;
                        }
                    }
                }
                isRecording = false;
            } else if ("CMD_Control_Lockvideo_Start".equals(intent.getAction())) {
                mLockStatus.setVisibility(View.VISIBLE);
                mRlLock.setEnabled(false);
                mPlayLock.setImageResource(R.drawable.icon_lock_grey);
                mPlayLockText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_808080));
                if (!isLive) {
                    isLive = true;
                    controlBarState = true;
                    playItem(0);

                    mProgressBar.setVisibility(View.VISIBLE);
                    if (isFrontCamera) {
                        mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Front", false);
                    } else {
                        mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Rear", false);
                    }
                }
                if (!isVideoLocked) {
                    mLockStatus.setVisibility(View.VISIBLE);
                    if (mToast == null) {
                        mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.start_lock_video), 100);
                        mToast.show();
                    } else {
                        mToast.show(getApplicationContext(), 0, getString(R.string.start_lock_video));
                    }
                }
                isVideoLocked = true;
            } else if ("CMD_Control_Lockvideo_Error".equals(intent.getAction())) {
                isVideoLocked = false;
                mPlayLock.setImageResource(R.drawable.icon_lock);
                mPlayLockText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_333333));
                mRlLock.setEnabled(true);
                if (mToast == null) {
                    mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.lock_video_failed), 100);
                    mToast.show();
                } else {
                    mToast.show(getApplicationContext(), 0, getString(R.string.lock_video_failed));
                }
            } else if ("CMD_Control_Lockvideo_OK".equals(intent.getAction())) {
                isVideoLocked = false;
                mLockStatus.setVisibility(View.GONE);
                mPlayLock.setImageResource(R.drawable.icon_lock);
                mPlayLockText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_333333));
                mRlLock.setEnabled(true);
            } else if ("SOCKET_DISCONNECT".equals(intent.getAction())) {
                mSocketService.sendMessage("CMD_RTP_TS_TRANS_STOP", false);
                mMediaPlayer.stop();
                mIsActivityAlive = false;
                close();
            } else if ("CMD_Control_Photograph_OK".equals(intent.getAction())) {
                if (isLive) {
                    mTakePhotoText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_333333));
                    mRlScreenshot.setEnabled(true);
                }
                if (mToast == null) {
                    mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.successed_camera_msg), 100);
                    mToast.show();
                } else {
                    mToast.show(getApplicationContext(), 0, getString(R.string.successed_camera_msg));
                }
            } else if ("CMD_Control_Photograph_Error".equals(intent.getAction())) {
                mTakePhotoText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_333333));
                mRlScreenshot.setEnabled(true);
                if (mToast == null) {
                    mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.failed_camera_msg), 100);
                    mToast.show();
                } else {
                    mToast.show(getApplicationContext(), 0, getString(R.string.failed_camera_msg));
                }
            } else if ("CMD_UPDATE_VIDEO_LIST".equals(intent.getAction())) {
                onVideoListChanged();
            } else if ("CMD_Control_Sdcard_Unmount".equals(intent.getAction())) {
                if (isLive) {
                    if (mGallery.getVisibility() == View.VISIBLE) {
                        isLive = true;
                        controlBarState = true;
                        playItem(0);

                        mProgressBar.setVisibility(View.VISIBLE);
                        if (isFrontCamera) {
                            mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Front", false);
                        } else {
                            mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Rear", false);
                        }
                    }
                } else {
                    isLive = true;
                    controlBarState = true;
                    playItem(0);

                    mProgressBar.setVisibility(View.VISIBLE);
                    if (isFrontCamera) {
                        mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Front", false);
                    } else {
                        mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Rear", false);
                    }
                }
            } else if ("CMD_GET_Control_Lockvideo_Status".equals(intent.getAction())) {
                // The reply text comes in the "msg" extra and is matched by prefix; IDLE clears
                // the lock state and BUSY sets it and disables the button.
                String msg = intent.getStringExtra("msg");
                Log.d(TAG, "onReceive: " + msg);
                if (msg.startsWith("CMD_GET_Control_Lockvideo_Status_IDLE")) {
                    isVideoLocked = false;
                    mLockStatus.setVisibility(View.GONE);
                } else if (msg.startsWith("CMD_GET_Control_Lockvideo_Status_BUSY")) {
                    isVideoLocked = true;
                    mLockStatus.setVisibility(View.VISIBLE);
                    mRlLock.setEnabled(false);
                    mPlayLock.setImageResource(R.drawable.icon_lock_grey);
                    mPlayLockText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_808080));
                }
            } else if ("CMD_Control_Sdcard_Status_Mount".equals(intent.getAction())
                    || "CMD_Control_Sdcard_Status_RW".equals(intent.getAction())) {
                // Only one pending action runs per reply, the first set flag in the order
                // download, photo, lock. Download opens tip type 15, handled in onActivityResult.
                // Photo sends the device command, greys the button and calls scheduleAckTimeout
                // with 5000 ms; lock sends its command with 65000 ms.
                if (mIsCheckingSdcard4DownloadVideo) {
                    Intent intent1 = new Intent(getApplicationContext(), OperateTipActivity.class);
                    intent1.putExtra("tipType", 15);
                    startActivityForResult(intent1, 15);
                    mIsCheckingSdcard4DownloadVideo = false;
                } else if (mIsCheckingSdcard4TakingPhoto) {
                    mSocketService.sendMessage("CMD_Control_Photograph", false);
                    mSocketService.scheduleAckTimeout("ACTION_PHOTOGRAPH_START", 5000);
                    mTakePhotoText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_808080));
                    mRlScreenshot.setEnabled(false);
                    mIsCheckingSdcard4TakingPhoto = false;
                } else if (mIsCheckingSdcard4LockVideo) {
                    mSocketService.sendMessage("CMD_Control_Lockvideo", false);
                    mSocketService.scheduleAckTimeout("CMD_Control_Lockvideo_Start", 65000);
                    mIsCheckingSdcard4LockVideo = false;
                }
            } else if ("CMD_Control_Sdcard_Status_Unmount".equals(intent.getAction())) {
                // No card: any pending action is dropped with a toast.
                if (mIsCheckingSdcard4DownloadVideo || mIsCheckingSdcard4TakingPhoto || mIsCheckingSdcard4LockVideo) {
                    if (mToast == null) {
                        mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.no_card), 100);
                        mToast.show();
                    } else {
                        mToast.show(getApplicationContext(), 0, getString(R.string.no_card));
                    }
                    mIsCheckingSdcard4TakingPhoto = false;
                    mIsCheckingSdcard4DownloadVideo = false;
                    mIsCheckingSdcard4LockVideo = false;
                }
            } else if ("CMD_Control_Sdcard_Readonly".equals(intent.getAction())
                    || "CMD_Control_Sdcard_Error".equals(intent.getAction())
                    || "CMD_Control_Sdcard_Status_Readonly".equals(intent.getAction())
                    || "CMD_Control_Sdcard_Status_Error".equals(intent.getAction())) {
                // Card problems open tip type 16 only when this activity is on top; a confirmed
                // result asks the device to check the card.
                if (isForeground(VideoPlayerActivity.this)) {
                    Intent mIntent = new Intent(getApplication(), OperateTipActivity.class);
                    mIntent.putExtra("tipType", 16);
                    startActivityForResult(mIntent, 16);
                }
            } else if ("CMD_GET_ACK_REAR_CAMERA_STATUS".equals(intent.getAction())) {
                String msg = intent.getStringExtra("msg");
                // "On" with a switch pending: in live the stream moves to the other camera and the
                // list is rebuilt for it. In playback the camera changes only if the other
                // camera's list type (1 front, 2 rear, as refreshPlaybackList reads them) has
                // recordings, else a toast. The 2-second poll also lands here, but does nothing
                // without a pending switch.
                if (msg.startsWith("CMD_GET_ACK_REAR_CAMERA_STATUS:On")) {
                    if (mExchangingChannel) {
                        if (isLive) {
                            playItem(0);
                            mProgressBar.setVisibility(View.VISIBLE);
                            mWaitShowVideo.setVisibility(View.VISIBLE);
                            if (isFrontCamera) {
                                mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Rear", false);
                                isFrontCamera = false;
                            } else {
                                mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Front", false);
                                isFrontCamera = true;
                            }

                            refreshPlaybackList();

                            mPlayProgress.setInfoList(mList);
                            mAdapter.removeViews();
                            mAdapter.setInfoList(mList);
                            mAdapter.prepareViews();
                        } else {
                            if ((!isFrontCamera && 0 != DownloadService.getListByType(1).size()) ||
                                    (isFrontCamera && 0 != DownloadService.getListByType(2).size())) {
                                if (isFrontCamera) {
                                    isFrontCamera = false;
                                    mStatusView.setText(R.string.rear_playbacking);
                                } else {
                                    isFrontCamera = true;
                                    mStatusView.setText(R.string.front_playbacking);
                                }

                                mAdapter.removeViews();
                                refreshPlaybackList();
                                mPlayProgress.setInfoList(mList);
                                mAdapter.setInfoList(mList);
                                mAdapter.prepareViews();

                                // The other camera's list may be shorter, so the position is
                                // clamped to its last index.
                                if (mCurPos >= mList.size()) {
                                    mCurPos = mList.size() - 1;
                                }
                                DownLoadModel model = mList.get(mCurPos);
                                showFileName(model.getFileName());

                                refreshGallery();

                                if (mIsPlayback) {
                                    mPlayProgress.setCurPosition(mCurPos);
                                    mGallery.setSelection(mCurPos);
                                    playItem(mCurPos);
                                }
                                mPlayProgress.setNormalDraw(timelineNormal);
                            } else {
                                if (mToast == null) {
                                    mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.single_mode), 100);
                                    mToast.show();
                                } else {
                                    mToast.show(getApplicationContext(), 0, getString(R.string.single_mode));
                                }
                            }
                        }

                        mExchangingChannel = false;
                    }
                } else if (msg.startsWith("CMD_GET_ACK_REAR_CAMERA_STATUS:Off")) {
                    // "Off": a pending switch ends with a toast. Without one, a rear live view or
                    // playback falls back to the front camera's live stream, so the poll handles a
                    // rear camera disconnect.
                    if (mExchangingChannel) {
                        if (null == mToast) {
                            mToast = HudToast.create(getApplicationContext(), 0, getString(R.string.rear_camera_disconnect), 100);
                            mToast.show();
                        } else {
                            mToast.show(getApplicationContext(), 0, getString(R.string.rear_camera_disconnect));
                        }
                        mExchangingChannel = false;
                    } else if (!isFrontCamera) {
                        isLive = true;
                        controlBarState = true;
                        isFrontCamera = true;
                        playItem(0);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Front", false);
                    }
                } else if (msg.startsWith("CMD_GET_ACK_REAR_CAMERA_STATUS:Error")) {
                    if (mExchangingChannel) {
                        mExchangingChannel = false;
                    }
                }
            } else if ("CMD_ACK_START_TS_LIVE".equals(intent.getAction())) {
                String msg = intent.getStringExtra("msg");
                // The device refused because its time is not set; the start request for the
                // current camera is sent again after 200 ms. Any other reply means the stream is
                // up, so the player starts and the wait image hides after 2 s.
                if (msg.startsWith("CMD_ACK_START_TS_LIVE_ERROR:NoSetTime")) {
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (isFrontCamera) {
                                mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Front", false);
                            } else {
                                mSocketService.sendMessage("CMD_RTP_TS_TRANS_START:Rear", false);
                            }
                        }
                    }, 200);
                } else {
                    if (isFrontCamera) {
                        mStatusView.setText(R.string.front_rtp);
                    } else {
                        mStatusView.setText(R.string.rear_rtp);
                    }

                    if (null != mMediaPlayer) {
                        mMediaPlayer.play();
                    }
                    hideWaitAfterDelay(2000);
                }
            } else if ("ACTION_FIRMWARE_TARNSFER".equals(intent.getAction())) {
                // A firmware transfer opens tip type 25 with the version extra, but only when this
                // activity is on top.
                if (isForeground(VideoPlayerActivity.this)) {
                    Intent mIntent = new Intent(getApplication(), OperateTipActivity.class);
                    mIntent.putExtra("tipType", 25);
                    mIntent.putExtra("version", intent.getStringExtra("version"));
                    startActivityForResult(mIntent, 25);
                }
            }
        }
    };

    /**
     * Both tasks share one Timer thread. The first runs every second from 1 s on; the second runs
     * every 2 s from 2 s on.
     */
    private void startTimers() {
        mWaitTimer = new Timer();
        // Runs every second on the Timer thread and only posts handler messages. In live mode it
        // drives the record indicator from isRecording: blink icon and show text when set,
        // otherwise a steady icon and no text.
        mWaitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isLive) {
                    if (isRecording) {
                        if (View.GONE == mRecordStatusText.getVisibility()) {
                            Message m = new Message();
                            m.what = 10;
                            mHandler.sendMessage(m);
                        }
                        Message m = new Message();
                        m.what = 7;
                        mHandler.sendMessage(m);
                    } else {
                        if (mRecordStatusText.getVisibility() == View.VISIBLE) {
                            Message m = new Message();
                            m.what = 11;
                            mHandler.sendMessage(m);
                        }
                        if (View.GONE == mRecordStatusIcon.getVisibility()) {
                            Message m = new Message();
                            m.what = 8;
                            mHandler.sendMessage(m);
                        }
                    }
                } else {
                    // While browsing thumbnails without a file open, each tick adds one idle
                    // second; from 3, with a valid mCurPos, message 6 plays that item.
                    if (!mIsPlayback) {
                        mCountWating++;
                        Log.d(TAG, "jmarlow5435 mWaitTimer " + mCountWating);
                        if ((3 <= mCountWating) && (0 < mList.size()) && 0 <= mCurPos && mList.size() > mCurPos) {
                            Message m = new Message();
                            m.what = 6;
                            mHandler.sendMessage(m);
                        }
                    }
                }
            }
        }, 1000, 1000);

        // In live mode the recording state is polled; the rear camera status is polled in every
        // mode, so a rear disconnect is noticed within about 2 s.
        mWaitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isLive) {
                    mSocketService.sendMessage("CMD_GET_Control_Recording:state", false);
                }
                mSocketService.sendMessage("CMD_GET_REAR_CAMERA_STATUS", false);
            }
        }, 2000, 2000);
    }

    /**
     * Shows three download choices and a cancel. Each download choice stops the stream, returns
     * result 2 with a "mode" extra (picture, normal or lock), finishes and skips the recording
     * broadcast in onDestroy; cancel only closes the popup. The window behind is dimmed while it
     * shows.
     */
    public void showPopupWindow() {
        View popView = LayoutInflater.from(this).inflate(R.layout.download_popup_window, null);
        mPopWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopWindow.setContentView(popView);
        LinearLayout downloadImage = (LinearLayout) popView.findViewById(R.id.ll_download_image);
        LinearLayout downloadVideo = (LinearLayout) popView.findViewById(R.id.ll_download_video);
        LinearLayout downloadVideoLock = (LinearLayout) popView.findViewById(R.id.ll_download_video_lock);
        LinearLayout cancle = (LinearLayout) popView.findViewById(R.id.ll_cancle);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                switch (v.getId()) {
                    case R.id.ll_download_image:
                        mSocketService.sendMessage("CMD_RTP_TS_TRANS_STOP", false);

                        intent.putExtra("mode", "picture");
                        setResult(2, intent);

                        mPopWindow.dismiss();
                        finish();
                        mShouldStartRecordingWhenDestroy = false;
                        break;
                    case R.id.ll_download_video:
                        mSocketService.sendMessage("CMD_RTP_TS_TRANS_STOP", false);

                        intent.putExtra("mode", "normal");
                        setResult(2, intent);

                        mPopWindow.dismiss();
                        finish();

                        mShouldStartRecordingWhenDestroy = false;
                        break;
                    case R.id.ll_download_video_lock:
                        mSocketService.sendMessage("CMD_RTP_TS_TRANS_STOP", false);

                        intent.putExtra("mode", "lock");
                        setResult(2, intent);

                        mPopWindow.dismiss();
                        finish();

                        mShouldStartRecordingWhenDestroy = false;
                        break;
                    case R.id.ll_cancle:
                        mPopWindow.dismiss();
                        break;
                    default:
                        break;
                }

            }
        };
        downloadImage.setOnClickListener(listener);
        downloadVideo.setOnClickListener(listener);
        downloadVideoLock.setOnClickListener(listener);
        cancle.setOnClickListener(listener);

        mPopWindow.setBackgroundDrawable(new ColorDrawable());
        mPopWindow.setFocusable(true);

        darkenBackground(0.2f);

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.video_player, null);
        mPopWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                darkenBackground(1f);
                restoreBackground();
            }
        });
    }

    /**
     * Sets the window alpha and FLAG_DIM_BEHIND; 0.2 makes the window mostly transparent, and 1
     * restores it.
     */
    private void darkenBackground(float alpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = alpha;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
    }

    /**
     * Only the flag is cleared here; the caller resets the alpha first with darkenBackground(1f).
     */
    private void restoreBackground() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public boolean isForeground(Activity context) {
        return isForeground(context, context.getClass().getName());
    }

    /**
     * Compares the class name with the top activity of the first task from getRunningTasks(1); a
     * null context, an empty name or an empty task list gives false.
     */
    public boolean isForeground(Context context, String className) {
        if (context == null || TextUtils.isEmpty(className))
            return false;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            if (className.equals(cpn.getClassName()))
                return true;
        }

        return false;
    }

    /**
     * Request 15 opens the download popup if the tip returned "val" true. Request 16 with result 3
     * and "val" true asks the device to check its SD card and opens tip 17. Request 25 with result
     * 3 sets MainActivity's update flag from "val", and when true opens FirmwareUpdate and closes
     * this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (15 == requestCode) {                   //dialog entry
            boolean isEnter = false;
            if (null != data) {
                isEnter = data.getBooleanExtra("val", false);
            }
            if (true == isEnter) {
                showPopupWindow();
            }
        } else if (16 == requestCode) {
            if (3 == resultCode) {                                  //destination activity entry
                boolean isEnter = data.getBooleanExtra("val", false);
                if (true == isEnter) {                             //check sdcard
                    Log.d(TAG, "onActivityResult: ==== send fsck sdcard ");
                    mSocketService.sendMessage("CMD_SYSTEM_Fsck_SDCard", false);

                    Intent mIntent = new Intent(getApplication(), OperateTipActivity.class);
                    mIntent.putExtra("tipType", 17);
                    startActivityForResult(mIntent, 17);
                }
            }
        } else if (25 == requestCode) {
            if (3 == resultCode) {
                boolean isUpdate = data.getBooleanExtra("val", false);
                if (true == isUpdate) {
                    MainActivity.setUpdateFlag(true);

                    Intent intent = new Intent(this, FirmwareUpdate.class);
                    intent.putExtra("type", "firmware_transfer");
                    startActivity(intent);

                    close();
                } else {
                    MainActivity.setUpdateFlag(false);
                }
            }
        }
    }

    /**
     * Needs a name of at least 15 characters and drops the character at index 8. For example,
     * "12345678_901234_F.mp4" becomes "12345678 90:12:34"; a shorter name makes substring throw.
     */
    private void showFileName(String name) {  //video name
        String showName = name.substring(0, 8) + " " + name.substring(9, 11) + ":" + name.substring(11, 13) + ":" + name.substring(13, 15);
        mCurFile.setText(showName);
    }

    /**
     * Added each time the landscape layout is built, on the new surface's tree observer, so the
     * time labels are resized when the fullscreen surface width changes.
     */
    private void observeLayoutWidth() {
        mSurfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // mLastSurfaceWidth holds the last surface width seen. A change of width while
                // fullscreen shrinks the time labels to 10 sp if they are ellipsized and the view
                // got narrower, or 12 sp if it got wider. Then the new width is stored.
                int currentWidth = mSurfaceView.getWidth();
                if (mLastSurfaceWidth != currentWidth) {
                    widthChanged = true;
                }

                if (isFullScreen && widthChanged) {
                    if (mLastSurfaceWidth != currentWidth) {
                        mVideoTotalTime.post(new Runnable() {
                            @Override
                            public void run() {
                                Layout layout = mVideoTotalTime.getLayout();
                                if (layout != null) {
                                    final int line = layout.getLineCount();
                                    if (line > 0) {
                                        if (layout.getEllipsisCount(line - 1) > 0) {
                                            if (mLastSurfaceWidth > currentWidth) {
                                                mVideoTotalTime.setTextSize(10f);
                                                mVideoRemainTime.setTextSize(10f);
                                            } else {
                                                mVideoTotalTime.setTextSize(12f);
                                                mVideoRemainTime.setTextSize(12f);
                                            }
                                        }
                                    }
                                }
                            }
                        });

                        mLastSurfaceWidth = currentWidth;
                        widthChanged = false;
                    }
                }
            }
        });
    }

    /**
     * Each call starts its own Timer thread that posts message 15 once after delayTime ms, hiding
     * the spinner and the wait image, and then ends.
     */
    private void hideWaitAfterDelay(int delayTime) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message m = new Message();
                m.what = 15;
                mHandler.sendMessage(m);
                timer.cancel();
            }
        }, delayTime);
    }
}
