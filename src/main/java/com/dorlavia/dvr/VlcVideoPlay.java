/*
 * Plays a URL with LibVLC on a SurfaceView, with a seek bar, play/pause, previous and next
 * buttons, and a title bar that a tap shows or hides. onCreate builds the LibVLC instance and
 * player, binds the views and reads the Intent extras that choose download or local mode; onStart
 * attaches the surface and plays playUrl, and onStop stops and detaches. Player events keep the
 * seek bar and pause icon in step, and end of media or the result of the error tip screen moves
 * along the chosen list. The surface and its container are resized from the video geometry the
 * output reports, using the fit rule picked by scaleMode. A disconnect or background broadcast
 * closes the screen.
 */
package com.dorlavia.dvr;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlavia.dvr.LocalVideo.VideoGridViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VlcVideoPlay extends Activity implements View.OnClickListener, View.OnTouchListener,
SeekBar.OnSeekBarChangeListener,
IVLCVout.OnNewVideoLayoutListener {

    /**
     * Picks the fit rule in updateVideoLayout: 0 fits the whole video in the window, 1 fills the
     * window, 3 and 4 force 16:9 and 4:3, 5 uses the video's own visible size, other values keep
     * the window size; nothing here assigns it, so it stays 0.
     */
    private static int scaleMode = 0;

    /**
     * Container around the surface; a tap on it toggles the controls, and updateVideoLayout sizes
     * it to the display area.
     */
    private FrameLayout viewBox = null;

    private SurfaceView surfaceView = null;

    /**
     * Main-thread handler used to merge layout changes into one updateVideoLayout call.
     */
    private final Handler mHandler = new Handler();
    /**
     * Created in onStart and removed and cleared in onStop; null means no listener is registered.
     */
    private View.OnLayoutChangeListener layoutChangeListener = null;
    /**
     * The player and LibVLC instance are created in onCreate and released in onDestroy.
     */
    private LibVLC libVlc = null;
    private MediaPlayer mediaPlayer = null;

    /**
     * The media set on the player; the old one is released before each replacement and again in
     * onDestroy.
     */
    private Media mMedia = null;

    /* Media Player object video size */
    private int videoHeight = 0;
    /**
     * These stay 0 until the first onNewVideoLayout, and a zero video size makes updateVideoLayout
     * fall back to MATCH_PARENT.
     */
    private int videoWidth = 0;
    private int visibleHeight = 0;
    private int visibleWidth = 0;
    /**
     * Sample aspect ratio as numerator over denominator; equal values mean square pixels.
     */
    private int sarNum = 0;
    private int sarDen = 0;

    /**
     * URL used by onStart and playMedia; it starts as GlobalState.videoUrl and playNext and
     * playPrevious replace it, so a later onStart replays the entry last chosen.
     */
    private String playUrl = null;

    /**
     * Only readIntentExtras and local-mode navigation set it, so download mode shows no title.
     */
    private String title = null;

    /**
     * Passed to the LibVLC constructor, so addVlcOptions must fill it first.
     */
    final ArrayList<String> vlcOptions = new ArrayList<>();

    /**
     * Set when the Intent has a "position" extra; playNext and playPrevious check it before
     * isLocalMode.
     */
    private boolean isDownloadMode = false;

    private boolean isLocalMode = false;

    /**
     * -1 means the Intent carried no position.
     */
    private int downloadPosition = -1;

    private int localPosition = -1;

    private List<DownLoadModel> downloadList = new ArrayList<DownLoadModel>();

    private List<VideoGridViewModel> localList = new ArrayList<VideoGridViewModel>();

    private ImageButton btnLast = null;

    private ImageButton btnPause = null;

    private ImageButton btnNext = null;

    private ImageButton btnPlayback = null;

    /**
     * Set by playMedia just before a stop it causes itself, so the Stopped event leaves the seek
     * bar alone; that event clears it again.
     */
    private boolean skipStopProgress = false;

    /* top title for video */
    private TextView titleView = null;
    private LinearLayout titleBar = null;
    private LinearLayout controllerLayout = null;

    /**
     * Media length in milliseconds, used as the seek bar maximum; progress equal to it marks the
     * end of media.
     */
    private int totalLength = 0;
    private String totalTimeText = null;

    private TextView curTimeView = null;
    private TextView totalTimeView = null;
    private SeekBar seekBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vlc_vedio_player);

        // Keeps the screen on while the activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        IntentFilter filter = new IntentFilter();
        filter.addAction("SOCKET_DISCONNECT");
        filter.addAction("app_enter_background");

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, filter);

        playUrl = GlobalState.videoUrl;
        Log.d("VlcVideoPlay", "mUrl: " + playUrl);
        // An empty URL only shows a toast; onStart still parses and plays it.
        if (TextUtils.isEmpty(playUrl)) {
            HudToast.create(this, 0, getString(R.string.uri_invalid_msg), Toast.LENGTH_SHORT).show();
        }

        addVlcOptions();
        // Create a new media player
        libVlc = new LibVLC(this, vlcOptions);
        mediaPlayer = new MediaPlayer(libVlc);
        // media player event
        mediaPlayer.setEventListener(playerEventListener);
        bindViews();
        // Runs after bindViews so that titleView exists for the next line.
        readIntentExtras();

        titleView.setText(title);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The surface is attached before play so the video has somewhere to render; attachViews
        // also registers this activity for onNewVideoLayout.
        final IVLCVout vlcVout = mediaPlayer.getVLCVout();
        vlcVout.setVideoView(surfaceView);
        vlcVout.attachViews(this);

        // Playback restarts from the beginning of playUrl each time the activity becomes visible;
        // the media of the previous start is released first.
        if (mMedia != null) {
            mMedia.release();
        }
        mMedia = new Media(libVlc, Uri.parse(playUrl));
        mediaPlayer.setMedia(mMedia);
        mediaPlayer.play();

        // removeCallbacks before post means a burst of layout changes leads to a single
        // updateVideoLayout on the next loop pass.
        if (layoutChangeListener == null) {
            layoutChangeListener = new View.OnLayoutChangeListener() {
                private final Runnable mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateVideoLayout();
                    }
                };

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                    }
                }
            };
        }
        viewBox.addOnLayoutChangeListener(layoutChangeListener);
    }

    @Override
    protected void onDestroy()
    {
        Log.d("VlcVideoPlay", "onDestroy");

        // Media and player are released before the LibVLC instance that created them.
        unregisterReceiver(mReceiver);

        if (mMedia != null) {
            mMedia.release();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (libVlc != null) {
            libVlc.release();
        }

        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        Log.d("VlcVideoPlay", "onStop");

        if (layoutChangeListener != null) {
            // Orientation goes back to portrait whenever onStop finds the listener registered.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            viewBox.removeOnLayoutChangeListener(layoutChangeListener);
            layoutChangeListener = null;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        // Detaching here lets the next onStart attach the surface again.
        mediaPlayer.getVLCVout().detachViews();

        super.onStop();
    }

    @TargetApi(17)
    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height,
            int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // The values are stored and the layout is updated with them at once.
        this.videoWidth = width;
        this.videoHeight = height;
        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;
        this.sarNum = sarNum;
        this.sarDen = sarDen;
        updateVideoLayout();
    }

    /**
     * Missing extras read as -1, so a mode is enabled only by its own extra, and both are set if
     * both positions are given; a local position requires the "localvideourl" list to hold that
     * index.
     */
    private void readIntentExtras() {
        downloadPosition = getIntent().getIntExtra("position", -1);
        localPosition = getIntent().getIntExtra("localposition", -1);

        downloadList = (List<DownLoadModel>) getIntent().getSerializableExtra("videourl");
        localList = (List<VideoGridViewModel>) getIntent().getSerializableExtra("localvideourl");

        if (downloadPosition != -1) {
            isDownloadMode = true;
        }

        if (localPosition != -1) {
            isLocalMode = true;
            VideoGridViewModel model = localList.get(localPosition);
            title = model.getName();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 18 is the request code used when the error tip screen opens; "val" true steps back,
        // while false or no data steps forward.
        if (18 == requestCode) {
            boolean isResume = false;
            if(null != data){isResume = data.getBooleanExtra("val", false);}

            if(true == isResume){
                playPrevious();
            }else{
                playNext();
            }
        }
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("SOCKET_DISCONNECT".equals(intent.getAction()) ||
                    "app_enter_background".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Milliseconds become mm:ss, e.g. 75500 is 75 s, shown as "01:15"; this runs for drags and for
     * TimeChanged updates alike.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int[] timeCols = splitTime(progress);
        curTimeView.setText(String.format("%02d:%02d", timeCols[0], timeCols[1]));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d("VlcVideoPlay", "onStartTrackingTouch");
        // Pausing while dragging keeps TimeChanged events from moving the thumb under the finger.
        mediaPlayer.pause();
        btnPause.setBackgroundResource(R.drawable.icon_play);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d("VlcVideoPlay", "onStopTrackingTouch");
        Log.d("VlcVideoPlay", "mSeekBar.getProgress(): " + this.seekBar.getProgress());
        // Seeks to the thumb position in milliseconds and resumes.
        mediaPlayer.setTime(this.seekBar.getProgress());
        Log.d("VlcVideoPlay", "getTime(): " + mediaPlayer.getTime());
        mediaPlayer.play();
        btnPause.setBackgroundResource(R.drawable.icon_pause);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.viewBox:
                if (titleBar.getVisibility() != View.VISIBLE){
                    showControls();
                }
                else {
                    hideControls();
                }
                break;
            case R.id.videoLastBtn:
                playPrevious();
                break;
            case R.id.videoPauseBtn:
                Log.d("VlcVideoPlay", "videoPauseBtn");
                 // After the end of media the Stopped event leaves progress at totalLength, so the
                 // button first reloads playUrl and then runs the toggle below.
                 int progress = seekBar.getProgress();
                if (progress == totalLength){
                    Log.d("VlcVideoPlay", "videoPauseBtn :" +totalLength);
                    playMedia(playUrl);
                }
                if (mediaPlayer.isPlaying()) {
                    Log.d("VlcVideoPlay", "isPlaying");
                    mediaPlayer.pause();
                    btnPause.setBackgroundResource(R.drawable.icon_play);
                } else {
                    Log.d("VlcVideoPlay", "isPlaying else");
                    mediaPlayer.play();
                    btnPause.setBackgroundResource(R.drawable.icon_pause);
                }
                break;

            case R.id.videoNextBtn:
                playNext();
                break;
            case R.id.playbackBtn:
                finish();
                break;
        }
    }

    private void addVlcOptions() {
        // Standard VLC options: "-vvvv" gives the most verbose logging and "--network-caching=180"
        // buffers network input for 180 ms.
        vlcOptions.add("-vvvv");
        vlcOptions.add("--network-caching=180");
    }

    private void bindViews() {
        viewBox = (FrameLayout) findViewById(R.id.viewBox);
        surfaceView = (SurfaceView) findViewById(R.id.videoView);
        btnPause = (ImageButton) findViewById(R.id.videoPauseBtn);
        btnLast = (ImageButton) findViewById(R.id.videoLastBtn);
        btnNext = (ImageButton) findViewById(R.id.videoNextBtn);
        btnPlayback = (ImageButton) findViewById(R.id.playbackBtn);
        titleBar = (LinearLayout) findViewById(R.id.rltitle);
        controllerLayout = (LinearLayout) findViewById(R.id.videoControllerLayout);
        /* top title for video */
        titleView = (TextView) findViewById(R.id.tvtitle);

        curTimeView = (TextView) findViewById(R.id.videoCurTime);
        totalTimeView = (TextView) findViewById(R.id.videoTotalTime);
        seekBar = (SeekBar) findViewById(R.id.videoSeekBar);
        viewBox.setOnTouchListener(this);
        viewBox.setOnClickListener(this);
        btnPause.setOnClickListener(this);
        btnLast.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnPlayback.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(0);

        // Runs once from bindViews, so the folders exist before any playback starts.
        createMediaDirs();
    }

    /**
     * Creates the photo and video folders under the storage root when they do not exist yet.
     */
    private void createMediaDirs() {
        String path = MediaUtils.getStorageRoot() + "/RenaultDVR/DVRPhoto/";
        File savePath = new File(path);
        if (!savePath.exists()) {
            savePath.mkdirs();
        }

        path = MediaUtils.getStorageRoot() + "/RenaultDVR/DVRVideo/";
        savePath = new File(path);
        if (!savePath.exists()) {
            savePath.mkdirs();
        }
    }

    private void showControls() {
        titleBar.setVisibility(View.VISIBLE);
        controllerLayout.setVisibility(View.VISIBLE);
    }

    private void hideControls() {
        titleBar.setVisibility(View.GONE);
        controllerLayout.setVisibility(View.GONE);
    }

    /**
     * Runs on each Playing event; e.g. a length of 125000 ms gives max 125000 and "02:05".
     */
    private void initSeekBar() {
        Log.d("VlcVideoPlay", "initSeekBar");
        totalLength = (int) mediaPlayer.getLength();
        seekBar.setMax(totalLength);
        int[] timeCols = splitTime(totalLength);
        totalTimeText = String.format("%02d:%02d", timeCols[0], timeCols[1]);
        totalTimeView.setText(totalTimeText);
    }

    /**
     * Integer division drops the milliseconds, and minutes are not capped at 60: 3725000 ms gives
     * 62 and 5.
     */
    private int[] splitTime(int progress) {
        int[] data = new int[2];
        int seconds = progress / 1000;
        data[0] = seconds / 60;
        data[1] = seconds % 60;
        return data;
    }

    private final MediaPlayer.EventListener playerEventListener = new MediaPlayer.EventListener() {

        @Override
        public void onEvent(MediaPlayer.Event event) {
            handleEvent(event);
        }

        public void handleEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.Playing:
                    Log.d("VlcVideoPlay", "MediaPlayer.Event.Playing");
                    Log.d("VlcVideoPlay", "mMediaPlayer.getLength(): " + mediaPlayer.getLength());
                    seekBar.setEnabled(true);
                    btnPause.setBackgroundResource(R.drawable.icon_pause);
                    initSeekBar();
                    break;
                case MediaPlayer.Event.Paused:
                    Log.d("VlcVideoPlay", "MediaPlayer.Event.Paused");
                    break;
                case MediaPlayer.Event.Stopped:
                    Log.d("VlcVideoPlay", "MediaPlayer.Event.Stopped");
                    Log.d("VlcVideoPlay", "stop, getTime(): " + mediaPlayer.getTime());
                    btnPause.setBackgroundResource(R.drawable.icon_play);
                    // The end-of-media case jumps the thumb to the end; a stop caused by playMedia
                    // only clears the flag, leaving the progress of 0 that playMedia set.
                    if (!skipStopProgress) {
                        seekBar.setProgress(totalLength);
                    } else {
                        skipStopProgress = false;
                    }
                    seekBar.setEnabled(false);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    Log.d("VlcVideoPlay", "EncounteredError error");
                    // Opens the tip screen with type and request code 18; onActivityResult then
                    // moves to the next or previous entry.
                    Intent intent = new Intent(getApplicationContext(), OperateTipActivity.class);
                    intent.putExtra("tipType",18);
                    startActivityForResult(intent, 18);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    // Moving the thumb calls onProgressChanged, which updates the current-time
                    // text.
                    seekBar.setProgress((int) mediaPlayer.getTime());
                    break;
                case MediaPlayer.Event.EndReached:
                    // End of media advances automatically; at the last entry only the toast shows.
                    playNext();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Order matters: progress resets, any running playback stops with the flag set, the old media
     * is released, then the new media is set and played.
     */
    private void playMedia(String playUrl) {
        seekBar.setProgress(0);
        if (mediaPlayer.isPlaying()) {
            skipStopProgress = true;
            mediaPlayer.stop();
        }
        if (mMedia != null) {
            mMedia.release();
            mMedia = null;
        }
        titleView.setText(title);
        mMedia = new Media(libVlc, Uri.parse(playUrl));
        mediaPlayer.setMedia(mMedia);
        mediaPlayer.play();

    }

    /**
     * The bound is checked before incrementing: with 3 entries at position 2, 2 < 2 fails and only
     * the toast shows; in download mode the title stays unchanged.
     */
    private void playNext() {
        Log.d("VlcVideoPlay", "play next video");
        if (isDownloadMode) {
            Log.d("VlcVideoPlay", "mDownloadPosition: " + downloadPosition);
            Log.d("VlcVideoPlay", "mDownloadList.size(): " + downloadList.size());
            if (downloadPosition < downloadList.size() - 1) {
                downloadPosition++;
                playUrl = downloadList.get(downloadPosition).getFileUrl();
                playMedia(playUrl);
            } else {
                HudToast.create(VlcVideoPlay.this, 0, getString(R.string.last_video_msg), Toast.LENGTH_SHORT).show();
            }
        } else if (isLocalMode) {
            Log.d("VlcVideoPlay", "mLocalPosition: " + localPosition);
            Log.d("VlcVideoPlay", "mLocalList.size(): " + localList.size());
            if (localPosition < localList.size() - 1) {
                localPosition++;
                playUrl = "file://" + localList.get(localPosition).getPath();
                title = localList.get(localPosition).getName();
                playMedia(playUrl);
            } else {
                HudToast.create(VlcVideoPlay.this, 0, getString(R.string.last_video_msg), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void playPrevious() {
        Log.d("VlcVideoPlay", "play last video");
        if (isDownloadMode) {
            Log.d("VlcVideoPlay", "mDownloadPosition: " + downloadPosition);
            Log.d("VlcVideoPlay", "mDownloadList.size(): " + downloadList.size());
            // Stepping back needs a position above 0, so an index of 0 or -1 only shows the toast.
            if (downloadPosition > 0) {
                downloadPosition--;
                playUrl = downloadList.get(downloadPosition).getFileUrl();
                playMedia(playUrl);
            } else {
                HudToast.create(VlcVideoPlay.this, 0, getString(R.string.first_video_msg), Toast.LENGTH_SHORT).show();
            }
        } else if (isLocalMode) {
            Log.d("VlcVideoPlay", "mLocalPosition: " + localPosition);
            Log.d("VlcVideoPlay", "mLocalList.size(): " + localList.size());
            if (localPosition > 0) {
                localPosition--;
                playUrl = "file://" + localList.get(localPosition).getPath();
                title = localList.get(localPosition).getName();
                playMedia(playUrl);
            } else {
                HudToast.create(VlcVideoPlay.this, 0, getString(R.string.first_video_msg), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void updateVideoLayout() {
        int sw;
        int sh;

        // get screen size
        sw = getWindow().getDecorView().getWidth();
        sh = getWindow().getDecorView().getHeight();

        // sanity check
        if (sw * sh == 0) {
            Log.e("VlcVideoPlay", "Invalid surface size");
            return;
        }

        mediaPlayer.getVLCVout().setWindowSize(sw, sh);

        android.view.ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        // With no video size yet, surface and container fill the parent.
        if (videoWidth * videoHeight == 0) {
            lp.width  = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            surfaceView.setLayoutParams(lp);
            lp = viewBox.getLayoutParams();
            lp.width  = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            viewBox.setLayoutParams(lp);
            return;
        }

        // While the surface is at MATCH_PARENT, VLC's own aspect and scaling are cleared so the
        // layout params alone place the video.
        if (lp.width == lp.height && lp.width == android.view.ViewGroup.LayoutParams.MATCH_PARENT) {
            /* We handle the placement of the video using Android View LayoutParams */
            mediaPlayer.setAspectRatio(null);
            mediaPlayer.setScale(0);
        }

        double dw = sw;
        double dh = sh;
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // Width and height are swapped when the window's shape disagrees with the reported
        // orientation, so dw is the width in the current orientation.
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            dw = sh;
            dh = sw;
        }

        // compute the aspect ratio
        double ar, vw;
        // Equal sarNum and sarDen mean square pixels, so ar is visibleWidth over visibleHeight.
        if (sarDen == sarNum) {
            /* No distortion */
            vw = visibleWidth;
            ar = (double) visibleWidth / visibleHeight;
        } else {
            // Example: visibleWidth 720, sar 4/3 gives vw 960, and with visibleHeight 576 ar is
            // about 1.667.
            vw = (double) visibleWidth * sarNum / sarDen;
            ar = vw / visibleHeight;
        }

        // compute the display ratio
        double dar = dw / dh;

        // Mode 0 example: a 1920x1080 window has dar 1.778; for ar 1.333, dar is not below ar, so
        // dw becomes 1080 * 1.333 = 1440 and the video is 1440x1080.
        switch (scaleMode) {
        case 0:
            if (dar < ar) {
                dh = dw / ar;
            } else {
                dw = dh * ar;
            }
            break;
        case 1:
            if (dar >= ar) {
                dh = dw / ar;
            } else {
                dw = dh * ar;
            }
            break;
        case 3:
            if (dar < 16.0 / 9.0) {
                dh = dw / (16.0 / 9.0);
            } else {
                dw = dh * (16.0 / 9.0);
            }
            break;
        case 4:
            if (dar < 4.0 / 3.0) {
                dh = dw / (4.0 / 3.0);
            } else {
                dw = dh * (4.0 / 3.0);
            }
            break;
        case 5:
            dh = visibleHeight;
            dw = vw;
            break;
        default:
            break;
        }

        // set video size
        lp.width  = (int) Math.ceil(dw * videoWidth / visibleWidth);
        lp.height = (int) Math.ceil(dh * videoHeight / visibleHeight);
        surfaceView.setLayoutParams(lp);

        // set container size
        lp = viewBox.getLayoutParams();
        // The container is floored to the display area, so it clips any extra rows or columns of
        // the surface.
        lp.width  = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        viewBox.setLayoutParams(lp);

        surfaceView.invalidate();
    }
}
