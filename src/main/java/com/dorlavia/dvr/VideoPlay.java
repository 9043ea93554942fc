package com.dorlavia.dvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dorlavia.dvr.LocalVideo.VideoGridViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays one video first, then steps through either the downloaded list or the local list. Whether
 * GlobalState.videoUrl starts with "http" or "file" decides which list the next and previous
 * buttons use.
 */
public class VideoPlay extends Activity {
	/**
	 * The player view; it supplies the title text and the back, next, previous and delete buttons
	 * that onCreate wires up.
	 */
	private CommonVideoView videoView;

    /**
     * Replaced in onCreate by the Intent's "videourl" extra; only read when GlobalState.videoUrl
     * starts with "http".
     */
    private List<DownLoadModel> downloadList = new ArrayList<DownLoadModel>();
    /**
     * Replaced in onCreate by the Intent's "localvideourl" extra; the local delete path removes
     * entries from it.
     */
    private List<VideoGridViewModel> localList = new ArrayList<VideoGridViewModel>();

    /**
     * Index of the video now playing in downloadList; the next and previous handlers step it and
     * step it back again when it leaves the range, so it stays within 0 to size minus 1.
     */
    private int downloadPosition = 0;
    private int localPosition = 0;

    /**
     * The socket singleton, used here only to send the delete command for a remote file.
     */
    private SocketService mSocketService;

    public VideoPlay() {
        mSocketService = SocketService.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.localvideoplay);
        videoView = (CommonVideoView) findViewById(R.id.common_videoView);

        // Both positions default to 0 when the Intent carries no extra.
        downloadPosition = getIntent().getIntExtra("position", 0);
        localPosition = getIntent().getIntExtra("localposition", 0);

        downloadList = (List<DownLoadModel>) getIntent().getSerializableExtra("videourl");
        localList = (List<VideoGridViewModel>) getIntent().getSerializableExtra("localvideourl");

        // The first video comes from GlobalState.videoUrl, not from the lists; the positions
        // only matter once next or previous is pressed.
        videoView.playUrl(GlobalState.videoUrl);
        // Back ends the activity.
        videoView.getPlayBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        videoView.getVideoNextImg().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read from GlobalState.videoUrl on every click, not from the
                // video now playing, so it keeps following the URL the screen opened with.
                if (GlobalState.videoUrl.startsWith("http")) {
                    // The index is moved first and moved back if it overshoots: with 3 entries at
                    // position 2, next makes it 3, which fails 3 < 3, so it returns to 2 and the
                    // last-video toast shows.
                    downloadPosition++;
                    if (downloadPosition < downloadList.size()) {
                        videoView.stopPlayback();
                        playDownloadAt(downloadPosition);
                    } else {
                        downloadPosition--;
                        HudToast.create(VideoPlay.this, 0, getString(R.string.last_video_msg), Toast.LENGTH_SHORT).show();
                    }

                } else if (GlobalState.videoUrl.startsWith("file")) {
                    localPosition++;
                    if (localPosition < localList.size()) {
                        videoView.stopPlayback();
                        playLocalAt(localPosition);
                    } else {
                        localPosition--;
                        HudToast.create(VideoPlay.this, 0, getString(R.string.last_video_msg), Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });

        videoView.getVideoLastImg().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalState.videoUrl.startsWith("http")) {
                    // At position 0, previous makes it -1, which fails the check, so it is reset
                    // to 0 and the first-video toast shows.
                    downloadPosition--;
                    if (downloadPosition >= 0) {
                        videoView.stopPlayback();
                        playDownloadAt(downloadPosition);
                    } else {
                        downloadPosition = 0;
                        HudToast.create(VideoPlay.this, 0, getString(R.string.first_video_msg), Toast.LENGTH_SHORT).show();
                    }
                } else if (GlobalState.videoUrl.startsWith("file")) {
                    localPosition--;
                    if (localPosition >= 0) {
                        videoView.stopPlayback();
                        playLocalAt(localPosition);
                    } else {
                        localPosition = 0;
                        HudToast.create(VideoPlay.this, 0, getString(R.string.first_video_msg), Toast.LENGTH_SHORT).show();

                    }
                }

            }
        });

        videoView.getVideoDelImg().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete path follows the title shown, unlike next and previous, which read
                // GlobalState.videoUrl; a title with neither prefix makes the button do nothing.
                final String title = videoView.getTvTitle().getText().toString();
                String msgString = getString(R.string.delete_file_msg);
                String yesString = getString(R.string.yes);
                String noString = getString(R.string.no);

                if (title.startsWith("http://")) {
                    final String fileName = title.substring(title.lastIndexOf("/") + 1);
                    Log.d("VideoPlay", "videoplay.java, name: " + fileName);
                    AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlay.this);
                    builder.setMessage(msgString);
                    builder.setPositiveButton(yesString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The command is the prefix, the name and "END" run together, e.g.
                            // "CMD_DELFCAMFILENAME:clip.mp4END"; playback then stops and
                            // downloadList keeps its entry.
                            StringBuilder sb = new StringBuilder();
                            sb.append("CMD_DELFCAMFILENAME:");
                            sb.append(fileName);
                            sb.append("END");
                            mSocketService.sendMessage(sb.toString(), false);
                            videoView.stopPlayback();
                        }
                    });
                    // "No" only closes the dialog.
                    builder.setNegativeButton(noString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                } else if (title.startsWith("file")) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(VideoPlay.this);
                    builder2.setMessage(msgString);
                    builder2.setPositiveButton(yesString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The path is the external storage directory plus the title's text
                            // after its first "/DVRVideo/" and up to any second one, so the title
                            // must contain that segment.
                            String path = Environment.getExternalStorageDirectory() + "/RenaultDVR/DVRVideo/";
                            String[] lists = title.split("/DVRVideo/");
                            String name = lists[1];
                            File file = new File(path + name);
                            file.delete();
                            // localPosition names the entry being deleted; it is removed from the
                            // list whatever file.delete() returns.
                            localList.remove(localPosition);
                            videoView.stopPlayback();
                            Log.d("VideoPlay", "文件列表长度："+localList.size());
                            // After a delete the deleted entry leaves the list and the next entry,
                            // now at the same position, plays, wrapping to the first one when past
                            // the end; an empty list closes the screen.
                            if (localList.size() != 0) {
                                // Example: 3 entries, delete at 2 leaves 2 entries; 2 < 2 fails,
                                // so position 0 plays.
                                if (localPosition < localList.size()) {
                                    playLocalAt(localPosition);
                                } else {
                                    localPosition = 0;
                                    playLocalAt(localPosition);
                                }
                            } else {
                                finish();
                            }
                        }
                    });
                    builder2.setNegativeButton(noString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder2.create().show();
                }

            }
        });
    }
    @Override
    public void onDestroy() {
        Log.d("VideoPlay", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape gives full screen; any other orientation gives the normal layout.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            videoView.setFullScreen();
        } else {
            videoView.setNormalScreen();
        }
    }

    /**
     * Positions outside the list do nothing; focus is requested once the new URL is playing.
     */
    private void playDownloadAt(final int position) {
        if (downloadList.size() > position && position > -1) {
            videoView.playUrl(downloadList.get(position).getFileUrl());
            videoView.requestVideoFocus();
        }
    }

    private void playLocalAt(final int position) {
        if (localList.size() > position && position > -1) {

            String url = "file://" + localList.get(position).getPath();
            videoView.playUrl(url);
            videoView.requestVideoFocus();
        }
    }
}
