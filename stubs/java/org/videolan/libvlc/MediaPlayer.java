// Stand-in for the libVLC Android library, whose native player cannot run in this host
// (Robolectric on the JVM). Only the members the app calls. It draws nothing: it keeps the
// player's state and posts to the main looper the events a player would send.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Unlike libVLC, which decodes the media natively and reports time from playback, this stub only
 * reads the media's length on a separate thread and moves the time forward by the uptime clock,
 * ending play once it reaches that length.
 */
public class MediaPlayer {
    public static class Event extends VLCEvent {
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;

        private final float mBuffering;

        Event(int type, float buffering) {
            super(type);
            mBuffering = buffering;
        }

        public float getBuffering() {
            return mBuffering;
        }
    }

    public interface EventListener extends VLCEvent.Listener<MediaPlayer.Event> {
    }

    // Player states, numbered as libvlc_state_t.
    private static final int NOTHING_SPECIAL = 0;
    private static final int OPENING = 1;
    private static final int PLAYING = 3;
    private static final int PAUSED = 4;
    private static final int STOPPED = 5;
    private static final int ENDED = 6;
    private static final int ERROR = 7;

    private static final long TICK_MS = 250;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IVLCVout mVout = new Vout();
    private EventListener mListener;
    private Media mMedia;
    private int mState = NOTHING_SPECIAL;
    private long mLength;
    private long mTime;
    private long mLastTick;
    // Raised by every change of media or stop, so results of an older open are dropped.
    private int mGeneration;
    private boolean mReleased;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            advance();
            if (0 < mLength && mTime >= mLength) {
                mTime = mLength;
                mState = ENDED;
                send(Event.TimeChanged, 0);
                send(Event.EndReached, 0);
                final int generation = mGeneration;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The ended player stops unless the listener already set a new media.
                        if (generation == mGeneration && mState == ENDED) {
                            mState = STOPPED;
                            mTime = 0;
                            dispatch(new Event(Event.Stopped, 0));
                        }
                    }
                });
            } else {
                send(Event.TimeChanged, 0);
                mHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    /**
     * The LibVLC argument is ignored here, while libVLC builds its native player from that
     * instance.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setMedia(Media media) {
        halt(NOTHING_SPECIAL);
        mMedia = media;
        mLength = 0;
    }

    /**
     * Empty in this stub, so the aspect ratio changes nothing, unlike libVLC, which applies it to
     * the shown video.
     */
    public void setAspectRatio(String aspect) {
    }

    /**
     * Empty in this stub, so the scale is ignored, unlike libVLC, which scales the shown video by
     * it.
     */
    public void setScale(float scale) {
    }

    public void play() {
        if (mReleased || mMedia == null || mState == PLAYING || mState == OPENING) {
            return;
        }
        if (mState == PAUSED) {
            startPlaying();
            return;
        }
        mState = OPENING;
        final int generation = ++mGeneration;
        final Media media = mMedia;
        Thread opener = new Thread(new Runnable() {
            @Override
            public void run() {
                long length;
                try {
                    length = media.readLength();
                } catch (IOException e) {
                    length = -1;
                }
                final long result = length;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mGeneration) {
                            return;
                        }
                        if (result < 0) {
                            mState = ERROR;
                            send(Event.EncounteredError, 0);
                        } else {
                            mLength = result;
                            startPlaying();
                            send(Event.Buffering, 100f);
                        }
                    }
                });
            }
        }, "VLC stand-in opener");
        opener.setDaemon(true);
        opener.start();
    }

    public void pause() {
        if (mState != PLAYING) {
            return;
        }
        advance();
        mHandler.removeCallbacks(mTick);
        mState = PAUSED;
        send(Event.Paused, 0);
    }

    public void stop() {
        if (mReleased) {
            return;
        }
        boolean wasStopped = mState == STOPPED;
        halt(STOPPED);
        if (!wasStopped) {
            send(Event.Stopped, 0);
        }
    }

    public void release() {
        halt(NOTHING_SPECIAL);
        mReleased = true;
    }

    public boolean isReleased() {
        return mReleased;
    }

    public boolean isPlaying() {
        return mState == PLAYING;
    }

    public int getPlayerState() {
        return mState;
    }

    public long getLength() {
        return mLength;
    }

    public long getTime() {
        if (mState == PLAYING) {
            advance();
        }
        return mTime;
    }

    public void setTime(long time) {
        if (0 < mLength && time > mLength) {
            time = mLength;
        }
        mTime = Math.max(0, time);
        mLastTick = SystemClock.uptimeMillis();
    }

    private void startPlaying() {
        mState = PLAYING;
        mLastTick = SystemClock.uptimeMillis();
        send(Event.Playing, 0);
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, TICK_MS);
    }

    private void halt(int state) {
        mGeneration++;
        mHandler.removeCallbacks(mTick);
        mState = state;
        mTime = 0;
    }

    private void advance() {
        long now = SystemClock.uptimeMillis();
        mTime += now - mLastTick;
        mLastTick = now;
    }

    private void send(int type, float buffering) {
        final Event event = new Event(type, buffering);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(event);
            }
        });
    }

    private void dispatch(Event event) {
        if (!mReleased && mListener != null) {
            mListener.onEvent(event);
        }
    }

    private static class Vout implements IVLCVout {
        private boolean mAttached;

        /**
         * The surface is ignored here, unlike libVLC, which renders video into it.
         */
        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            mAttached = true;
        }

        @Override
        public void detachViews() {
            mAttached = false;
        }

        @Override
        public boolean areViewsAttached() {
            return mAttached;
        }

        /**
         * Ignored here, unlike libVLC, which uses the window size to fit the video.
         */
        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
