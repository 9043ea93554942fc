/*
 * Shows the files a connected camera holds as a date-grouped thumbnail grid, split into normal
 * video, locked video and picture lists with front and rear tabs, and lets the user tick items and
 * start downloads. refresh and refreshInfo clear the lists and rebuild them through initList,
 * which takes entries from DownloadService, sets each one's state with checkFile against the local
 * folders and groups them into DownloadBatch objects by the date at the start of the file name.
 * The adapter lays those batches out as a header followed by its entries. A broadcast receiver
 * registered in onCreate feeds progress, pause and finish events back into the shown entries. The
 * tick counters and the total ticked size are shared by the click handlers, the select-all and
 * cancel calls from MainActivity, and the title text.
 */
package com.dorlavia.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.dorlavia.dvr.DownLoadServer.DownloadService;
import com.dorlavia.dvr.MyVideoThumbLoader.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DownloadFragment extends Fragment {

    static final String TAG = "DownloadFragment";
    public static final int MAX_DOWNLOAD_COUNT = 1;
    /**
     * Free space that must remain on external storage around a download: 524288000 bytes is 500 ×
     * 1024 × 1024, i.e. 500 MiB. checkDownSpace tests against it.
     */
    private final long REMAIN_SPACE = 524288000L;
    private RecyclerView mRecyclerView;
    private LinearLayout mModeChoiceLayout;
    private LinearLayout mFrontLayout;
    private LinearLayout mBehindLayout;
    private View mFrontUnderLine;
    private View mBehindUnderLine;
    /**
     * Folders where completed video and photo downloads are found; checkFile treats a file present
     * in either one as already downloaded.
     */
    private String mStoragePathVideo = android.os.Environment.getExternalStorageDirectory() + "/RenaultDVR/DVRVideo";
    private String mStoragePathPhoto = android.os.Environment.getExternalStorageDirectory() + "/RenaultDVR/DVRPhoto";
    private DownloadAdapterWrapper mDownloadAdapter;
    /**
     * List kind, one of the TYPE_ constants. It is first read from the "param" argument and then
     * reassigned to the constant itself by refresh, so the == comparisons in initList and the
     * click handler match.
     */
    private String mDownLoadType = null;
    /**
     * Camera tab, holding the FRONT or BEHIND constant itself; initList and the tab listeners
     * compare it by reference.
     */
    private String mMode = null;
    private TextView mFrontTextColor;
    private TextView mBehidTextColor;
    private TextView mNoFileText;
    public static final String CMD_GETCAMFILENAME = "CMD_GETCAMFILENAME";
    public static final String CMD_DELSUCCESS = "CMD_DELSUCCESS";
    public static final String CMD_ACK_GETCAMFILE = "CMD_ACK_GETCAMFILE";
    public static final String CMD_DELFAULT = "CMD_DELFAULT";
    static final String FRONT = "_F";
    static final String BEHIND = "_R";
    private static final String TYPE_NORMAL = "normal";
    private static final String TYPE_LOCK = "lock";
    private static final String TYPE_PICTURE = "picture";
    private static final int MSG_LOAD_FINISH = 0;
    private static final int MSG_DELETE_FINISH = 1;
    private static final int MSG_IMAGE_FINISH = 2;
    private static final int MSG_FILELOAD_FINISH = 3;
    /**
     * Flat list of every shown entry, in the order initList adds them. The batches in
     * mDownLoadDataList hold the same objects, so a change made through either list is seen by
     * both.
     */
    private ArrayList<DownLoadModel> mDownLoadInfoList = new ArrayList<DownLoadModel>();
    private ImageView mNoFilePic = null;
    /**
     * Count of shown entries that are not open, paused or loading. initList increments it,
     * downloadFile decrements it, and select-all copies it into mChoiceDownLoadCount.
     */
    private int mTotalUnDownLoadCount = 0;
    /**
     * Number and summed byte size of the entries the user has ticked. The click handlers,
     * reciveSelectAll and reciveCancle keep them in step, and setTitleName shows them.
     */
    private int mChoiceDownLoadCount = 0;
    private long mChoiceDownLoadSize = 0;
    /**
     * After bulkDownload, the lowest index that was ticked, or the list size if none was.
     */
    private int mCurrentDelPosition = -1;
    /**
     * True between reciveSelect and reciveCancle; refresh uses it to turn select-all and the
     * download button off in MainActivity.
     */
    private boolean mIsEdit = false;
    /**
     * Set by a tab click so the next refresh keeps the chosen tab instead of falling back to
     * front; refresh clears it again.
     */
    private boolean mIsChange = false;
    private ArrayList<DownLoadModel> mBulkDownLoadList = new ArrayList<>();
    /**
     * Date batches that drive the adapter; each batch becomes one header followed by its entries.
     */
    private List<DownloadBatch> mDownLoadDataList = new ArrayList<DownloadBatch>();
    private LinearLayout mLoadingProgress;
    /**
     * Shared loader singleton. onDestroy destroys it, and initImageLoader asks MainApplication to
     * set it up again when it is not initialised.
     */
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private ImageSize mImageSize;
    private DisplayImageOptions mOptions;
    private SocketService mSocketService = SocketService.getInstance();
    private static final String STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // When the fragment is recreated from saved state, it removes itself with a fragment
        // transaction, so a restored copy is not left in the activity.
        if (savedInstanceState != null) {
            savedInstanceState.getBoolean(STATE_SAVE_IS_HIDDEN);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        }

        initImageLoader();

        // The receiver stays registered from here until onDestroy, so list updates arrive even
        // while the fragment is hidden.
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("ACTION_UPDATE");
        intentFilter2.addAction("ACTION_PAUSE");
        intentFilter2.addAction("ACTION_FINISHED");
        intentFilter2.addAction("CMD_ACK_GET_Control_Recording_IDLE");
        intentFilter2.addAction("CMD_UPDATE_VIDEO_LIST");
        intentFilter2.addAction("CMD_UPDATE_LOCK_VIDEO_LIST");
        intentFilter2.addAction("ACTION_DOWNLOAD_FRAGMENT");
        getActivity().registerReceiver(mReceiver, intentFilter2);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores whether the fragment is hidden; onCreate reads this key back on recreation.
        outState.putBoolean(STATE_SAVE_IS_HIDDEN, isHidden());
        super.onSaveInstanceState(outState);
    }

    private void initImageLoader() {
        // Only an uninitialised loader triggers the global setup; the display options are rebuilt
        // on every call.
        if (!mImageLoader.isInited()) {
            MainApplication.getInstance().initImageLoader();
        }
        // Thumbnails are kept on disk only, not in memory, so getDiscCacheImage can decode them
        // from the disk cache when a cell is bound. An empty URI or a failed load shows the
        // no-picture drawable.
        mOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.img_nopic_01)
                .showImageOnFail(R.drawable.img_nopic_01)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    /**
     * Sets an entry's state from local files. Found in the video or photo folder means fully
     * downloaded (open, 100%); found in the temporary download folder means partly downloaded;
     * found nowhere means not downloaded. The checks run in that order, so a finished copy wins
     * over a partial one.
     */
    private void checkFile(DownLoadModel info) {
        if (findFiles(mStoragePathVideo, info)) {
            info.setFlag(false);
            info.setFinished(100);
            info.setType(DownLoadModel.TYPE_OPEN);
        } else if (findFiles(mStoragePathPhoto, info)) {
            info.setFlag(false);
            info.setFinished(100);
            info.setType(DownLoadModel.TYPE_OPEN);
        } else if (findFiles(DownloadService.tmpPath, info)) {
            if (info.getType() != DownLoadModel.TYPE_LOADING) {
                info.setType(DownLoadModel.TYPE_PAUSE);
                info.setFlag(false);
            }
        } else {
            info.setFlag(false);
            info.setFinished(0);
            info.setType(DownLoadModel.TYPE_NOCHECKED);
        }
    }

    /**
     * True only when name resolves inside baseDirName. Both paths are made canonical, so a name
     * such as ../x resolves to the parent folder and fails. The trailing separator stops a sibling
     * folder whose name merely begins with the base name, like tmp2 against tmp, from passing the
     * prefix test. A name that resolves to the base folder itself also fails. Any IOException
     * counts as outside.
     */
    private boolean isInBaseDir(String baseDirName, String name) {
        try {
            String base = new File(baseDirName).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            String target = new File(baseDirName, name).getCanonicalPath();
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true when a regular, non-xml file with the entry's name sits in baseDirName. As a
     * side effect it sets the entry's finished percentage from the file's length. Example: a
     * 50,000,000-byte file with a download size of 200,000,000 gives 50,000,000 × 100 /
     * 200,000,000 = 25.
     */
    private boolean findFiles(String baseDirName, DownLoadModel info) {
        boolean result = false;
        if (!isInBaseDir(baseDirName, info.getFileName())) {
            return false;
        }
        File baseDir = new File(baseDirName + "/" + info.getFileName());
        if (baseDir.exists() && !baseDir.isDirectory() && !info.getFileName().endsWith(".xml")) {

            // A size of 0 would divide by zero, so it reports 0% instead. The size is a string,
            // and non-numeric text throws NumberFormatException.
            if (Integer.parseInt(info.getDownloadSize()) == 0) {
                info.setFinished(0);
            } else {
                // baseDir.length() is a long, so the product with 100 does not overflow before the
                // division.
                info.setFinished((int) ((baseDir.length() * 100 / Integer.parseInt(info.getDownloadSize()))));
            }
            result = true;
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.download_layout, container, false);

        // Target size for decoding thumbnails through the image loader.
        mImageSize = new ImageSize(240, 144);
        mNoFileText = (TextView) rootView.findViewById(R.id.tv_no_file);
        mNoFilePic = (ImageView) rootView.findViewById(R.id.no_file_pic);
        // The fragment needs an arguments bundle holding a "param" string; without arguments,
        // getArguments() returns null and this call throws.
        mDownLoadType = getArguments().getString("param");
        mMode = FRONT;
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.gvPhotoMember);
        // Four columns; onAttachedToRecyclerView makes each date header span all four.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        mDownloadAdapter = new DownloadAdapterWrapper(getActivity(), mDownLoadDataList);
        mRecyclerView.setAdapter(mDownloadAdapter);

        mFrontTextColor = (TextView) rootView.findViewById(R.id.tv_front);
        mBehidTextColor = (TextView) rootView.findViewById(R.id.tv_behind);
        mFrontUnderLine = rootView.findViewById(R.id.ul_front);
        mBehindUnderLine = rootView.findViewById(R.id.ul_behind);

        mModeChoiceLayout = (LinearLayout) rootView.findViewById(R.id.ll_mode_choick);
        mFrontLayout = (LinearLayout) rootView.findViewById(R.id.ll_front);
        mBehindLayout = (LinearLayout) rootView.findViewById(R.id.ll_behind);

        mLoadingProgress = (LinearLayout) rootView.findViewById(R.id.pb);

        // Front and rear tabs are shown for video lists and hidden for pictures.
        if (mDownLoadType != TYPE_PICTURE) {
            mModeChoiceLayout.setVisibility(View.VISIBLE);
        } else {
            mModeChoiceLayout.setVisibility(View.GONE);
        }

        mFrontLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the active tab does nothing. Otherwise the highlight swaps and the
                // list reloads, with mIsChange telling refresh not to reset the tab.
                if (mMode != FRONT) {
                    mMode = FRONT;
                    mIsChange = true;
                    mBehidTextColor.setTextColor(mBehidTextColor.getResources().getColor(R.color.gray));
                    mBehindUnderLine.setVisibility(View.GONE);
                    mFrontTextColor.setTextColor(mFrontTextColor.getResources().getColor(R.color.colorAccent));
                    mFrontUnderLine.setVisibility(View.VISIBLE);
                    refresh(mDownLoadType);
                }
            }
        });

        mBehindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMode != BEHIND) {
                    mMode = BEHIND;
                    mIsChange = true;
                    mFrontTextColor.setTextColor(mFrontTextColor.getResources().getColor(R.color.gray));
                    mFrontUnderLine.setVisibility(View.GONE);
                    mBehidTextColor.setTextColor(mBehidTextColor.getResources().getColor(R.color.colorAccent));
                    mBehindUnderLine.setVisibility(View.VISIBLE);
                    refresh(mDownLoadType);
                }
            }
        });

        // The first load happens while the view is created, so every view that refresh touches has
        // already been found above.
        refresh(mDownLoadType);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(TAG, "onHiddenChanged, hidden: " + hidden);
        super.onHiddenChanged(hidden);
        if (hidden) {
            Intent intent = new Intent();
            intent.setAction("ACTION_START_RECORDING");
            getContext().sendBroadcast(intent);
            ((MainActivity) getActivity()).changeEditEnable(true);
        } else {
            refresh(mDownLoadType);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        Log.d(TAG, "整个程序停止时暂停下载");
        // Pairs with the registration in onCreate.
        getActivity().unregisterReceiver(mReceiver);
        // Destroys the shared loader, so any other user of the singleton finds it uninitialised
        // afterwards.
        if (mImageLoader.isInited()) {
            mImageLoader.destroy();
        }
        mDownLoadDataList.clear();
        mDownLoadInfoList.clear();
        mBulkDownLoadList.clear();
        super.onDestroy();
    }

    /**
     * Built with the no-argument constructor, the handler runs on the looper of the thread that
     * creates the fragment. Both handled messages only redraw the grid; MSG_DELETE_FINISH falls to
     * the default branch.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_LOAD_FINISH:
                    mDownloadAdapter.notifyDataSetChanged();
                    break;
                case MSG_FILELOAD_FINISH:
                    mDownloadAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Turns a socket message forwarded by ACTION_DOWNLOAD_FRAGMENT into a handler message, chosen
     * by its command prefix. Text matching none of the three prefixes is dropped.
     */
    private void dealSocketRevMsg(String receiveMsg) {
        Message msg = new Message();
        if (receiveMsg.startsWith(CMD_GETCAMFILENAME)) {
            msg.what = MSG_LOAD_FINISH;
            msg.obj = receiveMsg;
            mHandler.sendMessage(msg);
        } else if (receiveMsg.startsWith(CMD_DELSUCCESS)) {
            msg.what = MSG_DELETE_FINISH;
            msg.obj = receiveMsg;
            mHandler.sendMessage(msg);
        } else if (receiveMsg.startsWith(CMD_ACK_GETCAMFILE)) {
            mHandler.sendEmptyMessage(MSG_FILELOAD_FINISH);
        }
    }


    /**
     * Enters edit mode: cells show checkboxes once they are rebound with mClick true, and the tabs
     * are locked so the list cannot change while items are ticked.
     */
    public void reciveSelect(boolean isClick) {
        mIsEdit = true;
        mDownloadAdapter.mClick = isClick;
        mFrontLayout.setEnabled(false);
        mBehindLayout.setEnabled(false);
        mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * Leaves edit mode. It clears every tick and both selection counters before restoring the list
     * title and unlocking the tabs.
     */
    public void reciveCancle(boolean isClick) {
        mIsEdit = false;
        for (DownLoadModel info : mDownLoadInfoList) {
            info.setFlag(false);
        }
        mDownloadAdapter.mClick = isClick;
        mChoiceDownLoadCount = 0;
        mChoiceDownLoadSize = 0;
        setTitleName();
        mFrontLayout.setEnabled(true);
        mBehindLayout.setEnabled(true);
        mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * Ticks or unticks every entry. Paused, loading and open entries are skipped when ticking,
     * which is the same set initList leaves out of mTotalUnDownLoadCount, so copying that count
     * keeps the number in step with the ticks. The size is summed afresh from zero.
     */
    public void reciveSelectAll(boolean isSelectAll) {
        mChoiceDownLoadSize = 0;
        for (DownLoadModel info : mDownLoadInfoList) {
            if (isSelectAll) {
                if (info.getType() != DownLoadModel.TYPE_PAUSE && info.getType() != DownLoadModel.TYPE_LOADING && info.getType() != DownLoadModel.TYPE_OPEN) {
                    info.setFlag(true);
                    mChoiceDownLoadSize = mChoiceDownLoadSize + Integer.parseInt(info.getDownloadSize());
                }
            } else {
                info.setFlag(false);
            }
        }

        if (isSelectAll) {
            mChoiceDownLoadCount = mTotalUnDownLoadCount;
            // The download button turns on only when at least one entry could be ticked.
            if (mChoiceDownLoadCount > 0) {
                ((MainActivity) getActivity()).changeDownloadEnable(true);
            }
        } else {
            mChoiceDownLoadCount = 0;
            ((MainActivity) getActivity()).changeDownloadEnable(false);
        }

        setTitleName();
        mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * True only when free space on external storage exceeds the reserve, covers the selection, and
     * still exceeds the reserve after the selection is taken. Example: 1,000,000,000 bytes free
     * and 600,000,000 ticked leave 400,000,000, which is below 524,288,000, so it returns false.
     */
    public boolean checkDownSpace() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Free bytes are availableBlocks × blockSize, both longs, so large cards do not overflow
        // the product.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        Formatter.formatFileSize(getActivity(), availableBlocks * blockSize);
        Formatter.formatFileSize(getActivity(), mChoiceDownLoadSize);
        boolean flag = (availableBlocks * blockSize > REMAIN_SPACE) && ((availableBlocks * blockSize) >= mChoiceDownLoadSize) && ((availableBlocks * blockSize - mChoiceDownLoadSize) > REMAIN_SPACE);
        return flag;
    }

    /**
     * Starts every ticked entry, walking from the end of the list to the start. Each one is queued
     * in DownloadService and then started through downloadFile. mCurrentDelPosition ends at the
     * lowest ticked index.
     */
    public void bulkDownload() {
        mCurrentDelPosition = mDownLoadInfoList.size();
        for (int i = mCurrentDelPosition - 1; i > -1; i--) {
            DownLoadModel info = mDownLoadInfoList.get(i);
            if (info.getFlag()) {
                // Marked paused before queuing; downloadFile then switches it to loading.
                info.setType(DownLoadModel.TYPE_PAUSE);
                DownloadService.addToQueue(info);
                downloadFile(info, getContext());
                mCurrentDelPosition = i;
            }
        }
        mDownloadAdapter.notifyDataSetChanged();
    }


    /**
     * Prepares the temporary files, re-reads the local state, then marks the entry loading and
     * hands it to DownloadService with ACTION_START. checkFile clears the tick here, because the
     * temporary file now exists. Each call lowers mTotalUnDownLoadCount by one.
     */
    public void downloadFile(DownLoadModel info, Context context) {
        initFileAndXml(info);
        checkFile(info);


        mTotalUnDownLoadCount--;
        info.setType(DownLoadModel.TYPE_LOADING);
        info.setLoadStatus(true);
        Log.i(TAG, "downloadFile:" + info.toString());
        Intent intent = new Intent(getActivity(), DownloadService.class);
        intent.setAction("ACTION_START");
        intent.putExtra("fileInfo", info);
        // The passed context starts the service; bulkDownload supplies getContext().
        context.startService(intent);

    }

    /**
     * Sets up the temporary data file and its xml companion in DownloadService.tmpPath for a new
     * download. Nothing is done if either name resolves outside that folder, or if a partial data
     * file already exists there, so a download can resume untouched.
     */
    private void initFileAndXml(DownLoadModel info) {

        if (!isInBaseDir(DownloadService.tmpPath, info.getFileName())
                || !isInBaseDir(DownloadService.tmpPath, info.getXmlFileName())) {
            return;
        }

        if (findFiles(DownloadService.tmpPath, info)) {
            if (findFiles(DownloadService.tmpPath, info)) {
                return;
            }
        }

        // If the data file is still found here, its xml is removed; otherwise any leftover with
        // the data file's name is deleted before fresh files are made.
        if (findFiles(DownloadService.tmpPath, info)) {
            File xml = new File(DownloadService.tmpPath, info.getXmlFileName());
            if (xml.exists()) {
                xml.delete();
            }
        } else {
            File file = new File(DownloadService.tmpPath, info.getFileName());
            if (file.exists()) {
                file.delete();
            }
        }

        File xml = new File(DownloadService.tmpPath, info.getXmlFileName());
        try {
            // createNewFile returns false when the xml already exists. The existing content and
            // the data file are then left alone.
            if (!xml.createNewFile())
                return;
            // 初始化写入
            FileOutputStream fos = new FileOutputStream(xml);
            // Initial content for the xml file, written before the empty data file is created.
            String content = "0:0&";
            fos.write(content.getBytes());
            fos.close();
        } catch (IOException e) {
            System.out.println(e);
            return;
        }

        // An empty data file with the entry's name; checkFile later finds it and reports 0%,
        // because a length of 0 gives 0 × 100 / size = 0.
        File file = new File(DownloadService.tmpPath, info.getFileName());
        try {
            file.createNewFile();
        } catch (IOException e) {
            System.out.println(e);
        }
    }

    /**
     * When nothing is ticked, shows the list name for the current type. Otherwise shows the tick
     * count and total size: for example, 3 entries totalling 1,572,864 bytes read as the count 3
     * and 1.5MB. A null mDownLoadType throws in the switch.
     */
    private void setTitleName() {
        if (mChoiceDownLoadCount == 0) {
            switch (mDownLoadType) {
                case TYPE_NORMAL:
                    ((MainActivity) getActivity()).setTitleName(getResources().getString(R.string.normal_video_list));
                    break;
                case TYPE_PICTURE:
                    ((MainActivity) getActivity()).setTitleName(getResources().getString(R.string.picture_list));
                    break;
                case TYPE_LOCK:
                    ((MainActivity) getActivity()).setTitleName(getResources().getString(R.string.lock_video_list));
                    break;
                default:
                    break;
            }
        } else {
            SizeFormatter f = new SizeFormatter(mChoiceDownLoadSize);
            ((MainActivity) getActivity()).setTitleName(getResources().getString(R.string.select_count) + mChoiceDownLoadCount + getResources().getString(R.string.option) + "|"
                    + getResources().getString(R.string.total) + f.getSize() + f.getUnit());
        }
    }

    public void close() {
        // Clears the flat and bulk lists and the not-downloaded count. mDownLoadDataList is not
        // cleared here, so the batches the adapter reads stay as they were.
        Log.d(TAG, "清空列表！！！！！！！！");
        mTotalUnDownLoadCount = 0;
        mDownLoadInfoList.clear();
        mBulkDownLoadList.clear();
        mDownloadAdapter.notifyDataSetChanged();
    }

    public void refresh(String type) {
        // Rebuilds the list for type. It keeps the tab only after a tab click and asks the camera
        // for its recording state when MainActivity reports a connection. If editing, it turns
        // select-all and the download button off. It then clears all lists, the header map and the
        // counters, sets the type and title, and reloads through initList.
        Log.d(TAG, "重新刷新！！！！！！！！");
        if (mIsChange) {
            mIsChange = false;

        } else {
            mMode = FRONT;
            mBehidTextColor.setTextColor(mBehidTextColor.getResources().getColor(R.color.gray));
            mBehindUnderLine.setVisibility(View.GONE);
            mFrontTextColor.setTextColor(mFrontTextColor.getResources().getColor(R.color.colorAccent));
            mFrontUnderLine.setVisibility(View.VISIBLE);
        }
        if (((MainActivity) getActivity()).getConnectFlags()) {
            mSocketService.sendMessage("CMD_GET_Control_Recording:state", false);
        }

        if (mIsEdit) {
            ((MainActivity) getActivity()).changeSelectMode(false);
            ((MainActivity) getActivity()).changeDownloadEnable(false);
        }
        // The header map is cleared together with the batches; getContentCount refills it the next
        // time the adapter is asked for its item count.
        mDownLoadDataList.clear();
        mDownloadAdapter.mHeaderIndex.clear();
        mDownLoadInfoList.clear();
        mTotalUnDownLoadCount = 0;

        mChoiceDownLoadCount = 0;
        mChoiceDownLoadSize = 0;

        switch (type) {
            case TYPE_NORMAL:
                // The constant is assigned instead of the passed string, which keeps the == checks
                // in initList working. A null type throws NullPointerException in this switch.
                mDownLoadType = TYPE_NORMAL;

                mModeChoiceLayout.setVisibility(View.VISIBLE);
                break;
            case TYPE_LOCK:
                mDownLoadType = TYPE_LOCK;
                mModeChoiceLayout.setVisibility(View.VISIBLE);
                break;
            case TYPE_PICTURE:
                mDownLoadType = TYPE_PICTURE;
                mModeChoiceLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        setTitleName();
        Log.d(TAG, "refresh: start init list");
        initList();
        mDownloadAdapter.notifyDataSetChanged();
    }

    public void refreshInfo(String type) {
        // Same reset as refresh, but without querying the camera's recording state. The title is
        // set before the type changes, so it shows the title of the previous type.
        Log.d(TAG, " refreshInfo 重新刷新！！！！！！！！");
        if (mIsChange) {
            mIsChange = false;
        } else {
            mMode = FRONT;
            mBehidTextColor.setTextColor(mBehidTextColor.getResources().getColor(R.color.gray));
            mBehindUnderLine.setVisibility(View.GONE);
            mFrontTextColor.setTextColor(mFrontTextColor.getResources().getColor(R.color.colorAccent));
            mFrontUnderLine.setVisibility(View.VISIBLE);
        }

        if (mIsEdit) {
            ((MainActivity) getActivity()).changeSelectMode(false);
            ((MainActivity) getActivity()).changeDownloadEnable(false);
        }
        mDownLoadDataList.clear();
        mDownloadAdapter.mHeaderIndex.clear();
        mDownLoadInfoList.clear();
        mTotalUnDownLoadCount = 0;

        mChoiceDownLoadCount = 0;
        mChoiceDownLoadSize = 0;
        setTitleName();

        switch (type) {
            case TYPE_NORMAL:
                mDownLoadType = TYPE_NORMAL;

                mModeChoiceLayout.setVisibility(View.VISIBLE);
                break;
            case TYPE_LOCK:
                mDownLoadType = TYPE_LOCK;
                mModeChoiceLayout.setVisibility(View.VISIBLE);
                break;
            case TYPE_PICTURE:
                mDownLoadType = TYPE_PICTURE;
                mModeChoiceLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        initList();
        mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * Dispatches the broadcasts registered in onCreate. Progress, finish and pause events carry
     * the DownLoadModel as fileInfo and are matched to shown entries by file name. The
     * recording-idle and list-update actions end the loading state through initShowItem(true).
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive, intent.getAction(): " + intent.getAction());

            if ("ACTION_UPDATE".equals(intent.getAction())) {
                int finished = intent.getIntExtra("finished", 0);
                DownLoadModel info = (DownLoadModel) intent.getSerializableExtra("fileInfo");
                mDownloadAdapter.updateProgress(info, finished);
            } else if ("ACTION_FINISHED".equals(intent.getAction())) {
                Log.d(TAG, "下载结束");

                DownLoadModel info = (DownLoadModel) intent.getSerializableExtra("fileInfo");
                mDownloadAdapter.update(info);
                // The toast text is the file name followed by the completion string.
                HudToast.create(getActivity(), 0, info.getFileName() + " " + getActivity().getString(R.string.download_complete_msg), 0).show();
            } else if ("ACTION_PAUSE".equals(intent.getAction())) {
                final DownLoadModel info = (DownLoadModel) intent.getSerializableExtra("fileInfo");
                mDownloadAdapter.setPauseFlags(info);
            } else if ("ACTION_DOWNLOAD_FRAGMENT".equals(intent.getAction())) {
                String msg = intent.getStringExtra("msg");
                dealSocketRevMsg(msg);
            } else if ("CMD_ACK_GET_Control_Recording_IDLE".equals(intent.getAction())) {
                String msg = intent.getStringExtra("msg");
                // Only a message that itself starts with the action name ends loading.
                if (msg.startsWith("CMD_ACK_GET_Control_Recording_IDLE")) {
                    initShowItem(true);
                }
            } else if ("CMD_UPDATE_VIDEO_LIST".equals(intent.getAction()) || "CMD_UPDATE_LOCK_VIDEO_LIST".equals(intent.getAction())) {
                initShowItem(true);
            }
        }
    };

    /**
     * Adapter over the date batches. Positions run header, its entries, next header, and so on.
     * mHeaderIndex maps each batch index to its header's position and is rebuilt whenever
     * getItemCount is called. The adapter also listens for thumbnail loads, so a finished load
     * redraws the grid.
     */
    public class DownloadAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ImageLoadingListener {
        //头viewType
        private static final int TYPE_HEADER = 1;
        //内容的viewType
        private static final int TYPE_CONTENT = 2;
        private Context context;
        private List<DownloadBatch> mContent;
        /**
         * Maps batch index to the adapter position of its header; for example, batches of 3 and 2
         * entries give {0:0, 1:4}.
         */
        public HashMap mHeaderIndex = new HashMap<Integer, Integer>();
        /**
         * Placeholder shown while a thumbnail is not yet in the disk cache.
         */
        private Bitmap defultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_nopic_04);
        /**
         * True while edit mode is on. reciveSelect and reciveCancle set it, and setViewHolder
         * reads it to decide checkbox visibility.
         */
        public Boolean mClick = false;

        public DownloadAdapterWrapper(Context context, List<DownloadBatch> list) {
            this.context = context;
            mContent = list;
        }

        /**
         * 判断是否表头
         */
        private boolean isHeaderView(int position) {
            // Looks for position among the map's values, so it depends on getItemCount having
            // filled the map.
            return mHeaderIndex.containsValue(position);
        }

        /**
         * 获取HearderView的数量
         */
        private int getHeadersCount() {
            // One header per batch.
            return mContent.size();
        }

        /**
         * 计算内容数量，并记录每个表头的位置
         */
        private int getContentCount() {
            // Walks the batches, placing each header one position after the previous batch's last
            // entry. With batches of 3 and 2: header 0 at 0, entries at 1 to 3, header 1 at 4,
            // entries at 5 and 6. The method returns 5.
            int itemCount = 0;
            int headerIndex = 0;
            for (int i = 0; i < mContent.size(); i++) {
                if (i != 0) {
                    headerIndex++;
                }
                mHeaderIndex.put(i, headerIndex);
                headerIndex = headerIndex + getBatchSize(i);
                itemCount = itemCount + getBatchSize(i);
            }
            return itemCount;
        }

        private int getBatchSize(int index) {
            // Reads the fragment's mDownLoadDataList, the same list the adapter was given as
            // mContent.
            return mDownLoadDataList.get(index).mDownLoadInfoList.size();
        }

        /**
         * Reverse lookup of mHeaderIndex: the batch whose header sits at position, or 0 if no
         * header is there.
         */
        private int getBatchOfHeader(int position) {
            Iterator iter = mHeaderIndex.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Integer number = (Integer) entry.getValue();
                if (number.equals(position)) {
                    return (int) entry.getKey();
                }
            }
            return 0;
        }

        /**
         * Finds the batch of an entry position by adding each batch's size plus one for its
         * header, stopping at the first running total not below position. With batches of 3 and 2,
         * position 5 passes the total 4 and stops at 7, giving batch 1. Used for entry positions;
         * headers are resolved through getBatchOfHeader.
         */
        private int getBatchOfItem(int position) {
            int pos = 0;
            for (int i = 0; i < mContent.size(); i++) {
                pos += mContent.get(i).mDownLoadInfoList.size();
                pos++;
                if (position <= pos) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            if (isHeaderView(position)) {
                return TYPE_HEADER;
            } else {
                return TYPE_CONTENT;
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            public TextView dateText;

            public HeaderViewHolder(View itemView) {

                super(itemView);
                dateText = (TextView) itemView.findViewById(R.id.tv_download_data);
            }
        }

        class ContentViewHolder extends RecyclerView.ViewHolder {

            public TextView timeText;
            public ImageView thumbImage;
            public ProgressBar progressBar;
            public TextView progressText;
            public ImageView finishIcon;
            public CheckBox checkBox;
            public RelativeLayout itemLayout;

            public ContentViewHolder(View itemView) {
                super(itemView);
                timeText = (TextView) itemView.findViewById(R.id.tv_photo_name);
                itemLayout = (RelativeLayout) itemView.findViewById(R.id.download_item_layout);
                thumbImage = (ImageView) itemView.findViewById(R.id.ivphotoImage);
                finishIcon = (ImageView) itemView.findViewById(R.id.iv_download_finish);
                progressText = (TextView) itemView.findViewById(R.id.tv_download_progress);
                checkBox = (CheckBox) itemView.findViewById(R.id.cb_checkbox);
                progressBar = (ProgressBar) itemView.findViewById(R.id.pb_progress);
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int
                viewType) {
            if (viewType == TYPE_HEADER) {
                return new HeaderViewHolder(View.inflate(context, R.layout.download_item_head, null));
            } else {
                return new ContentViewHolder(View.inflate(context, R.layout.download_item, null));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (isHeaderView(position)) {
                // Compared against today's yyyyMMdd. date holds the first eight characters
                // of a file name, as set in initList.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                String currentDate = sdf.format(new Date());
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                // Today's batch shows the localised today string; other dates are reformatted from
                // yyyyMMdd.
                if (mContent.get(getBatchOfHeader(position)).date.equals(currentDate)) {
                    headerViewHolder.dateText.setText(getResources().getString(R.string.today));
                } else {
                    // Languages whose code ends in en get the English month-name pattern; every
                    // other language gets the year-month-day pattern with Chinese unit characters.
                    // A date that fails to parse leaves the header's previous text in place.
                    if (Locale.getDefault().getLanguage().endsWith("en")) {
                        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
                        String time;
                        try {
                            time = sdf1.format(sdf.parse(mContent.get(getBatchOfHeader(position)).date.substring(0, 8)));
                            headerViewHolder.dateText.setText(time);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy年M月d日");
                        String time;
                        try {
                            time = sdf1.format(sdf.parse(mContent.get(getBatchOfHeader(position)).date.substring(0, 8)));
                            headerViewHolder.dateText.setText(time);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                }
            } else {
                // The entry index within its batch is the position minus the header position minus
                // one. With batches of 3 and 2, position 5 has its header at 4 and maps to entry 0
                // of batch 1.
                int headerPosition = (int) mHeaderIndex.get(getBatchOfItem(position));
                DownLoadModel model = mContent.get(getBatchOfItem(position)).mDownLoadInfoList.get(position - headerPosition - 1);

                // setKeyVisible runs first because it sets whether the checkbox is enabled, and
                // setViewHolder reads that to decide the checkbox state.
                setKeyVisible(holder, model);
                setViewHolder(holder, model);
                final ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
                final DownLoadModel model1 = model;
                contentViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A visible checkbox means edit mode. A click toggles the tick on an entry
                        // that is still downloadable and updates the count, size, download button
                        // and title. Select-all in MainActivity turns on only when every
                        // not-downloaded entry is ticked.
                        if (contentViewHolder.checkBox.getVisibility() == View.VISIBLE) {
                            if (contentViewHolder.checkBox.isEnabled()) {
                                contentViewHolder.checkBox.toggle();
                                model1.setFlag(contentViewHolder.checkBox.isChecked());
                                if (model1.getFlag()) {
                                    mChoiceDownLoadCount++;
                                    ((MainActivity) getActivity()).changeDownloadEnable(true);
                                    mChoiceDownLoadSize = mChoiceDownLoadSize + Integer.parseInt(model1.getDownloadSize());
                                } else {
                                    mChoiceDownLoadCount--;
                                    mChoiceDownLoadSize = mChoiceDownLoadSize - Integer.parseInt(model1.getDownloadSize());
                                    if (mChoiceDownLoadCount == 0) {
                                        ((MainActivity) getActivity()).changeDownloadEnable(false);
                                    }
                                }
                                if (mChoiceDownLoadCount == mTotalUnDownLoadCount) {
                                    ((MainActivity) getActivity()).changeSelectMode(true);
                                } else {
                                    ((MainActivity) getActivity()).changeSelectMode(false);
                                }
                                setTitleName();
                            }
                        } else if (!mClick && mDownLoadType != TYPE_PICTURE) {
                            // Outside edit mode a video plays from the camera, stepping through
                            // the shown list.
                            GlobalState.videoUrl = model1.getFileUrl();
                            Intent intent = new Intent(getActivity(), VideoPlay.class);
                            intent.putExtra("position", mDownLoadInfoList.indexOf(model1));
                            intent.putExtra("videourl", new ArrayList<DownLoadModel>(mDownLoadInfoList));
                            startActivity(intent);
                        }
                    }
                });
                // A long press outside edit mode switches MainActivity into edit mode through
                // outsideChangeBtnEdit and ticks this entry in the same step.
                contentViewHolder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        if (contentViewHolder.checkBox.getVisibility() != View.VISIBLE) {
                            if (contentViewHolder.checkBox.isEnabled()) {
                                ((MainActivity) getActivity()).outsideChangeBtnEdit();
                                contentViewHolder.checkBox.toggle();
                                model1.setFlag(contentViewHolder.checkBox.isChecked());
                                if (model1.getFlag()) {
                                    mChoiceDownLoadCount++;
                                    ((MainActivity) getActivity()).changeDownloadEnable(true);
                                    mChoiceDownLoadSize = mChoiceDownLoadSize + Integer.parseInt(model1.getDownloadSize());
                                } else {
                                    mChoiceDownLoadCount--;
                                    if (mChoiceDownLoadCount == 0) {
                                        ((MainActivity) getActivity()).changeDownloadEnable(false);
                                    }
                                    mChoiceDownLoadSize = mChoiceDownLoadSize - Integer.parseInt(model1.getDownloadSize());
                                }
                                setTitleName();
                                // Consumed, so lifting the finger does not click the item back off.
                                return true;
                            }
                        }

                        // Returning false leaves the long press unconsumed, so the click listener
                        // still runs when the finger lifts.
                        return false;
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            // Calling getContentCount here is what refreshes mHeaderIndex before positions are
            // typed or bound.
            return getHeadersCount() + getContentCount();
        }

        /**
         * 网格布局时让表头占满整行
         */
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            // In a grid, each header takes the whole row of spans, so the entries of a date start
            // on a new row.
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            if (manager instanceof GridLayoutManager) {
                final GridLayoutManager gridLayoutManager = (GridLayoutManager) manager;
                gridLayoutManager.getSpanSizeLookup();
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                    @Override
                    public int getSpanSize(int position) {
                        int viewType = getItemViewType(position);
                        return viewType == TYPE_HEADER ? gridLayoutManager.getSpanCount() : 1;
                    }
                });

            }
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {

            // For a staggered grid, the same full-row layout is set on each header view when it is
            // attached.
            int position = holder.getLayoutPosition();
            if (isHeaderView(position)) {
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                if (lp != null
                        && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                    StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) lp;
                    p.setFullSpan(true);

                }

            }
        }

        /**
         * Binds the tick, progress, thumbnail and time. A disabled checkbox is always unticked and
         * hidden; an enabled one shows only in edit mode.
         */
        private void setViewHolder(RecyclerView.ViewHolder holder, DownLoadModel info) {
            ContentViewHolder viewHolder = (ContentViewHolder) holder;
            if (viewHolder.checkBox.isEnabled()) {
                viewHolder.checkBox.setChecked(info.getFlag());
                if (mClick) {
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.checkBox.setVisibility(View.GONE);
                }
            } else {
                viewHolder.checkBox.setChecked(false);
                viewHolder.checkBox.setVisibility(View.GONE);
            }
            viewHolder.progressText.setText(info.getFinished() + "%");
            viewHolder.progressBar.setProgress(info.getFinished());
            // On a disk-cache miss, the placeholder is shown and a load is started.
            // onLoadingComplete then redraws, and the next bind finds the file in the cache.
            Bitmap videoBitmap = getDiscCacheImage(info.getThumbUrl());
            if (videoBitmap == null) {
                if (mImageLoader.isInited()) {
                    mImageLoader.loadImage(info.getThumbUrl(),
                            mImageSize, mOptions, this);
                }
                viewHolder.thumbImage.setImageBitmap(defultBitmap);
            } else {
                viewHolder.thumbImage.setImageBitmap(videoBitmap);
            }
            // Builds the time from fixed file-name positions: characters 0-3, 4-5 and 6-7 as date
            // parts, character 8 skipped, and 9-10, 11-12 and 13-14 as time parts, giving
            // yyyy-MM-dd HH:mm:ss. Names shorter than 15 characters throw
            // StringIndexOutOfBoundsException.
            String time = info.getFileName().substring(0, 4) + "-" + info.getFileName().substring(4, 6) + "-" + info.getFileName().substring(6, 8) + " " + info.getFileName().substring(9, 11) + ":" + info.getFileName().substring(11, 13) + ":" + info.getFileName().substring(13, 15);
            viewHolder.timeText.setText(time);
        }

        /**
         * Maps the entry state to the cell. Only not-downloaded entries keep an enabled checkbox.
         * Loading and paused entries show progress. Every other state, including open, shows the
         * finish icon.
         */
        private void setKeyVisible(RecyclerView.ViewHolder holder, DownLoadModel info) {
            ContentViewHolder viewHolder = (ContentViewHolder) holder;
            if (info.getType() == DownLoadModel.TYPE_CHECKED) {
                viewHolder.progressText.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.finishIcon.setVisibility(View.GONE);
                viewHolder.checkBox.setEnabled(false);
            } else if (info.getType() == DownLoadModel.TYPE_NOCHECKED) {
                viewHolder.progressText.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.finishIcon.setVisibility(View.GONE);
                viewHolder.checkBox.setEnabled(true);
            } else if (info.getType() == DownLoadModel.TYPE_LOADING) {
                viewHolder.progressText.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.finishIcon.setVisibility(View.GONE);
                viewHolder.checkBox.setEnabled(false);
            } else if (info.getType() == DownLoadModel.TYPE_PAUSE) {
                viewHolder.progressText.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.finishIcon.setVisibility(View.GONE);
                viewHolder.checkBox.setEnabled(false);
            } else {
                viewHolder.progressText.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.finishIcon.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setEnabled(false);
            }
        }

        /**
         * Applies a progress percentage to every shown entry with the same file name and marks it
         * loading, redrawing once per match.
         */
        public void updateProgress(DownLoadModel fileinfo, int current) {
            for (DownloadBatch data : mContent) {
                for (DownLoadModel info : data.mDownLoadInfoList) {
                    if (fileinfo.getFileName().equals(info.getFileName())) {
                        info.setFinished(current);
                        info.setLoadStatus(true);
                        info.setType(DownLoadModel.TYPE_LOADING);
                        notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Marks the matching entries as downloaded: unticked, no longer loading, 100% and open.
         */
        public void update(DownLoadModel fileinfo) {
            for (DownloadBatch data : mContent) {
                for (DownLoadModel info : data.mDownLoadInfoList) {
                    if (fileinfo.getFileName().equals(info.getFileName())) {
                        info.setFlag(false);
                        info.setLoadStatus(false);
                        info.setFinished(100);
                        info.setType(DownLoadModel.TYPE_OPEN);
                        notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Only the state changes and no redraw is requested, so the cell shows paused at the next
         * redraw.
         */
        public void setPauseFlags(DownLoadModel fileinfo) {
            for (DownloadBatch data : mContent) {
                for (DownLoadModel info : data.mDownLoadInfoList) {
                    if (fileinfo.getFileName().equals(info.getFileName())) {
                        info.setType(DownLoadModel.TYPE_PAUSE);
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

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            notifyDataSetChanged();
        }

    }

    /**
     * Decodes a thumbnail straight from the loader's disk cache. Returns null when the loader is
     * not initialised, the URL is not cached, or decoding fails; BitmapFactory.decodeFile itself
     * returns null for an undecodable file.
     */
    public Bitmap getDiscCacheImage(String url) {
        Bitmap bitmap = null;
        if (mImageLoader.isInited()) {
            File file = DiskCacheUtils.findInCache(url, mImageLoader.getDiskCache());
            if (file != null) {
                try {
                    return BitmapFactory.decodeFile(file.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Fills the batches and the flat list for the current type and tab. Selector 1 is normal
     * front, 2 normal rear, 3 locked and 4 pictures, passed to DownloadService.getListByType; an
     * unknown type leaves nothing to show. The service list is walked from its last element to its
     * first, so the grid shows it in reverse.
     */
    private void initList() {
        ArrayList<DownLoadModel> fileInfos = null;
        if (mDownLoadType == TYPE_NORMAL) {
            if (mMode == FRONT) {
                fileInfos = DownloadService.getListByType(1);
            } else if (mMode == BEHIND) {
                fileInfos = DownloadService.getListByType(2);
            }
        } else if (mDownLoadType == TYPE_LOCK) {
            fileInfos = DownloadService.getListByType(3);
        } else if (mDownLoadType == TYPE_PICTURE) {
            fileInfos = DownloadService.getListByType(4);
        }
        if (fileInfos != null && fileInfos.size() > 0) {
            DownLoadModel info;
            for (int i = fileInfos.size() - 1; i >= 0; i--) {
                info = fileInfos.get(i);
                boolean otherCamera = false;

                // 加锁视频按前后摄像头过滤
                if (mDownLoadType == TYPE_LOCK) {
                    // Locked videos share one list. Names ending in R_lock.mp4 belong to the rear
                    // tab, and all others belong to the front tab.
                    if (mMode == FRONT) {
                        if (info.getFileName().endsWith("R_lock.mp4")) {
                            otherCamera = true;
                        } else {
                            otherCamera = false;
                        }
                    } else if (mMode == BEHIND) {
                        if (info.getFileName().endsWith("R_lock.mp4")) {
                            otherCamera = false;
                        } else {
                            otherCamera = true;
                        }
                    }
                }

                // Non-locked types skip this filter.
                if (mDownLoadType != TYPE_LOCK || !otherCamera) {
                    checkFile(info);
                    // The batch key is the first eight characters of the name, the yyyyMMdd part
                    // that the headers show.
                    String date = info.getFileName().substring(0, 8);
                    if (mDownLoadDataList.isEmpty()) {
                        DownloadBatch downloadBatch = new DownloadBatch();
                        ArrayList<DownLoadModel> downloadList = new ArrayList<DownLoadModel>();
                        downloadBatch.date = date;
                        downloadBatch.mDownLoadInfoList = downloadList;
                        mDownLoadDataList.add(downloadBatch);
                    } else {
                        // A new batch is added only when no existing batch has this date.
                        int j = mDownLoadDataList.size() - 1;
                        for (; j >= 0; j--) {
                            String temp = mDownLoadDataList.get(j).date;
                            if (temp.equals(date)) {
                                break;
                            }
                        }
                        if (j < 0) {
                            DownloadBatch downloadBatch = new DownloadBatch();
                            ArrayList<DownLoadModel> downloadList = new ArrayList<DownLoadModel>();
                            downloadBatch.date = date;
                            downloadBatch.mDownLoadInfoList = downloadList;
                            mDownLoadDataList.add(downloadBatch);
                        }
                    }
                    // The entry always goes into the last batch in the list.
                    mDownLoadDataList.get(mDownLoadDataList.size() - 1).mDownLoadInfoList.add(info);
                    mDownLoadInfoList.add(info);

                    mDownloadAdapter.notifyDataSetChanged();
                    // Entries that are still downloadable count toward select-all.
                    if (info.getType() != DownLoadModel.TYPE_OPEN && info.getType() != DownLoadModel.TYPE_PAUSE && info.getType() != DownLoadModel.TYPE_LOADING) {
                        mTotalUnDownLoadCount++;
                    }
                }
            }
        }
        // With nothing shown, the empty message appears, the loading view is hidden and editing is
        // turned off.
        if (mDownLoadInfoList.isEmpty()) {
            mNoFileText.setVisibility(View.VISIBLE);
            mNoFilePic.setVisibility(View.VISIBLE);
            mLoadingProgress.setVisibility(View.GONE);
            mFrontLayout.setEnabled(true);
            mBehindLayout.setEnabled(true);
            ((MainActivity) getActivity()).changeEditEnable(false);
        } else {
            mNoFileText.setVisibility(View.GONE);
            mNoFilePic.setVisibility(View.GONE);
            // Position 1 is the first entry after the first header.
            mRecyclerView.smoothScrollToPosition(1);
            ((MainActivity) getActivity()).changeEditEnable(true);
        }
    }

    /**
     * 获取当前列表的类型
     */
    public String getDownLoadType() {
        return mDownLoadType;
    }

    public void setDownLoadType(String args) {
        mDownLoadType = args;
    }

    /**
     * false shows the loading view in place of the grid and locks the tabs and edit button; true
     * reverses that. Each branch acts only when the loading view's visibility actually changes, so
     * repeated calls do nothing.
     */
    public void initShowItem(boolean isFinish) {
        if (!isFinish) {
            if (View.GONE == mLoadingProgress.getVisibility()) {
                mLoadingProgress.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                mFrontLayout.setEnabled(false);
                mBehindLayout.setEnabled(false);
                ((MainActivity) getActivity()).changeEditEnable(false);
            }
        } else {
            if (mLoadingProgress.getVisibility() == View.VISIBLE) {
                mLoadingProgress.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                mFrontLayout.setEnabled(true);
                mBehindLayout.setEnabled(true);
                ((MainActivity) getActivity()).changeEditEnable(true);
            }
        }
    }

    /**
     * Scales a byte count down to the largest unit that keeps it at or below 1024, and rounds it
     * to two decimals.
     */
    private class SizeFormatter {
        private float size;
        private String unit;

        public SizeFormatter(float size) {
            this.size = size;
            computeUnit();
        }

        private void computeUnit() {
            int flag = 0;
            this.unit = "B";
            // Example: 1,572,864 divides once to 1536 and again to 1.5, so flag 2 gives MB.
            // Exactly 1024 is not above 1024 and stays 1024 B.
            while (size > 1024) {
                size = size / 1024;
                flag++;
            }
            switch (flag) {
                case 1:
                    unit = "KB";
                    break;
                case 2:
                    unit = "MB";
                    break;
                case 3:
                    unit = "GB";
                    break;
                case 4:
                    unit = "TB";
                default:
                    break;
            }
        }

        public float getSize() {
            // Rounds to two decimals: 1.4567 becomes 145.67, which rounds to 146, giving 1.46.
            return ((float) Math.round(size * 100)) / 100;
        }

        public String getUnit() {
            return unit;
        }
    }

}
