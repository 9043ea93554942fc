/*
 * Shows the files queued for download from the camera as a list, and lets the user start, pause,
 * select and delete them. Rows come from DownloadService through initList, and the fragment's own
 * list object is handed to DownloadAdapter, so the two always share one backing list. Broadcasts
 * registered in onCreate move progress forward or drop finished rows, and row taps send
 * ACTION_START and ACTION_STOP intents back to the service. Edit-mode selection is tracked by
 * mSelectCount against mDownLoadCount, and MainActivity is told when deleting or select-all should
 * be enabled. onCreateView must run before refresh, initList or any receiver callback, since all
 * of them touch the views.
 */
package com.dorlavia.dvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.dorlavia.dvr.DownLoadServer.DownloadService;
import com.dorlavia.dvr.MyVideoThumbLoader.MainApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoadingShowFragment extends Fragment {
    static final String TAG = "LoadingShowFragment";
    private static final String STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN";
    private static final int MSG_LOAD_FINISH = 0;
    private static final int MSG_DELETE_FINISH = 1;
    private static final int MSG_IMAGE_FINISH = 2;
    private static final int MSG_FILELOAD_FINISH = 3;

    public static final String CMD_GETCAMFILENAME = "CMD_GETCAMFILENAME";
    public static final String CMD_DELFAULT = "CMD_DELFAULT";
    public static final String CMD_DELSUCCESS = "CMD_DELSUCCESS";
    public static final String CMD_ACK_GETCAMFILE = "CMD_ACK_GETCAMFILE";

    /**
     * The no-file text and picture are always shown and hidden together as the empty-list view.
     */
    private TextView mNoFileText;
    private ImageView mNoFilePic = null;
    private TextView mEditButton;
    /**
     * Pause-all and start-all are meant to be mutually exclusive; each handler below hides one
     * when it shows the other.
     */
    private LinearLayout mPauseAll, mStartALL;
    private LinearLayout mLoadingProgress;
    private ListView mListView;
    /**
     * The same object is passed to DownloadAdapter as its items, so adding or removing here
     * changes what the adapter shows once notifyDataSetChanged is called.
     */
    private ArrayList<DownLoadModel> mDownLoadInfoList = new ArrayList<>();
    private String mDownLoadType = null;
    private DownloadAdapter mDownloadAdapter;
    private DisplayImageOptions mOptions;
    /**
     * True while rows show their checkboxes; reciveEdit sets it and reciveCancle clears it.
     */
    private Boolean mEditMode = false;
    /**
     * Number of rows loaded through initList. Removals lower it, and it is compared with
     * mSelectCount to decide when every row counts as selected.
     */
    private int mDownLoadCount = 0;
    /**
     * Number of rows currently flagged in edit mode; when it reaches zero the activity's delete
     * action is disabled.
     */
    private int mSelectCount = 0;
    private ImageLoader mImageLoader  = ImageLoader.getInstance();

    private SocketService mSocketService = SocketService.getInstance();
    private static final String TYPE_NORMAL = "normal";
    private static final String TYPE_PICTURE = "picture";
    private static final String TYPE_LOCK = "lock";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the fragment is recreated from saved state, a transaction removes this restored
        // instance right away.
        if (savedInstanceState != null) {
            boolean isHidden = savedInstanceState.getBoolean(STATE_SAVE_IS_HIDDEN);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }

        // A download still running when the fragment is created keeps the screen awake.
        if (DownloadService.downloadingCount != 0) {
            setAutoSleep(false);
        }
        initImageLoader();
        // The receiver is registered here and unregistered in onDestroy, so updates arrive for as
        // long as the fragment exists and not only while it is visible.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE");
        filter.addAction("ACTION_FINISHED");
        filter.addAction("CMD_ACK_GET_Control_Recording_IDLE");
        filter.addAction("CMD_Control_Sdcard_Unmount");
        getActivity().registerReceiver(mReceiver, filter);
        mDownLoadType = TYPE_NORMAL;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.loading_show_fragment, container, false);
        mNoFileText = (TextView) view.findViewById(R.id.download_no_file);
        mNoFilePic = (ImageView) view.findViewById(R.id.no_file_pic);
        mListView = (ListView) view.findViewById(R.id.lv_loading_list);
        mDownloadAdapter = new DownloadAdapter(getActivity(), mDownLoadInfoList);
        mListView.setAdapter(mDownloadAdapter);

        mPauseAll = (LinearLayout) view.findViewById(R.id.ll_pause_all);
        mStartALL = (LinearLayout) view.findViewById(R.id.ll_start_all);
        mLoadingProgress = (LinearLayout) view.findViewById(R.id.pb);

        // Both bulk buttons start hidden, and initList decides which of them appears once the rows
        // are known.
        mPauseAll.setVisibility(View.GONE);
        mPauseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDownloadAdapter.pauseAll();
            }
        });

        mStartALL.setVisibility(View.GONE);
        mStartALL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDownloadAdapter.resumeLockedVideo();
            }
        });

        // initList must run after the adapter and button fields above are set, because it notifies
        // the adapter and changes button visibility.
        initList();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_SAVE_IS_HIDDEN, isHidden());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment broadcasts ACTION_START_RECORDING and re-enables the edit action;
        // showing it again only restores the screen-on flag when downloads are running.
        if (hidden) {
            Intent intent = new Intent();
            intent.setAction("ACTION_START_RECORDING");
            getContext().sendBroadcast(intent);
            ((MainActivity) getActivity()).changeEditEnable(true);
        } else {
            if (DownloadService.downloadingCount != 0) {
                setAutoSleep(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Running downloads are stopped before the receiver goes away, so no ACTION_STOP is
        // skipped when the fragment is destroyed.
        mDownloadAdapter.pauseAll();
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Leaving edit mode resets the selection count; bindItem then clears every row's flag and
     * hides its box on the next redraw.
     */
    public void reciveCancle(boolean cancle) {
        mEditMode = false;
        mSelectCount = 0;
        mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * Flags every row or none. The delete action is enabled only if there is at least one row, so
     * selecting all on an empty list leaves delete as it was.
     */
    public void reciveSelectAll(boolean selectAll) {
        for (DownLoadModel model : mDownLoadInfoList) {
            model.setFlag(selectAll);
        }
        if (selectAll) {
            mSelectCount = mDownLoadInfoList.size();
            if (mSelectCount > 0)
                ((MainActivity) getActivity()).changeDeleteEnable(true);
        } else {
            mSelectCount = 0;
            ((MainActivity) getActivity()).changeDeleteEnable(false);
        }
        mDownloadAdapter.notifyDataSetChanged();
    }

    public void reciveEdit(boolean edit) {
        mEditMode = true;
        mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * deleteSelected removes the flagged rows. When nothing is left, the empty view appears,
     * editing is disabled and recording is asked to start again.
     */
    public void reciveDelete(boolean delete) {
        mDownloadAdapter.deleteSelected();
        if (mDownLoadInfoList.isEmpty()) {
            mPauseAll.setVisibility(View.GONE);
            mStartALL.setVisibility(View.GONE);
            mNoFileText.setVisibility(View.VISIBLE);
            mNoFilePic.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).changeEditEnable(false);
            Intent intent = new Intent("ACTION_START_RECORDING");
            getContext().sendBroadcast(intent);
        }
        // deleteSelected does not touch the selection count, so it is reset here once the flagged
        // rows are gone.
        mSelectCount = 0;
        mDownloadAdapter.notifyDataSetChanged();
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive, intent.getAction(): " + intent.getAction());
            // ACTION_UPDATE carries the model and its percentage; updateProgress matches it to a
            // row by file name.
            if ("ACTION_UPDATE".equals(intent.getAction())) {
                int finished = intent.getIntExtra("finished", 0);
                DownLoadModel fileInfo = (DownLoadModel) intent
                        .getSerializableExtra("fileInfo");
                updateProgress(fileInfo, finished);
            } else if ("ACTION_FINISHED".equals(intent.getAction())) {
                DownLoadModel fileInfo = (DownLoadModel) intent
                        .getSerializableExtra("fileInfo");
                removeList(fileInfo);
            } else if ("ACTION_PAUSE".equals(intent.getAction())) {
                DownLoadModel fileInfo = (DownLoadModel) intent
                        .getSerializableExtra("fileInfo");
            } else if ("ACTION_DOWNLOAD_FRAGMENT".equals(intent.getAction())) {
                String msg = intent.getStringExtra("msg");
                dealSocketRevMsg(msg);
            } else if ("CMD_Control_Sdcard_Unmount".equals(intent.getAction())) {
                // On card unmount, the list, the counts and the type are reset together, the empty
                // view is shown and editing is disabled.
                mDownLoadCount = 0;
                mSelectCount = 0;
                mDownLoadInfoList.clear();
                mDownloadAdapter.notifyDataSetChanged();
                mDownLoadType = TYPE_NORMAL;
                mPauseAll.setVisibility(View.GONE);
                mStartALL.setVisibility(View.GONE);
                mNoFileText.setVisibility(View.VISIBLE);
                mNoFilePic.setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).changeEditEnable(false);
            }
        }
    };

    /**
     * Messages from dealSocketRevMsg arrive here on the thread that created the fragment; the two
     * handled cases only break out of the switch.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_FINISH:
                    break;
                case MSG_FILELOAD_FINISH:
                    break;
            }
        }
    };

    /**
     * The shared loader is set up through the application only if nothing has set it up yet. The
     * display options cache on disk but not in memory, and they fall back to img_nopic_01 for an
     * empty or failed uri.
     */
    private void initImageLoader(){
        if (!mImageLoader.isInited()) {
            MainApplication.getInstance().initImageLoader();
        }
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
     * Returns true only when no row has its load status set, so at most one download is meant to
     * run at a time. An empty list returns true.
     */
    public boolean judgeCanDownLoad() {
        int loadingCount = 0;
        boolean isCan = false;
        for(DownLoadModel model : mDownLoadInfoList) {
            if (model.getLoadStatus())
                loadingCount++;
        }
        if (loadingCount < 1){
            isCan = true;
        }
        return isCan;
    }

    /**
     * With showPb true, the list is emptied and only the loading spinner shows while new data is
     * fetched. With false, the spinner is hidden and the list is rebuilt from the service queue,
     * or the empty view is shown if the queue is empty.
     */
    public void refresh(boolean showPb) {
        if (showPb) {
            mDownLoadCount = 0;
            mDownLoadInfoList.clear();
            mDownloadAdapter.notifyDataSetChanged();
            mDownLoadType = TYPE_NORMAL;
            mPauseAll.setVisibility(View.GONE);
            mStartALL.setVisibility(View.GONE);
            mNoFileText.setVisibility(View.GONE);
            mNoFilePic.setVisibility(View.GONE);
            mLoadingProgress.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).changeEditEnable(true);
        } else {
            if (mLoadingProgress.getVisibility() == View.VISIBLE)
                mLoadingProgress.setVisibility(View.GONE);
            if (DownloadService.getQueueSize() == 0) {
                mPauseAll.setVisibility(View.GONE);
                mStartALL.setVisibility(View.GONE);
                mNoFileText.setVisibility(View.VISIBLE);
                mNoFilePic.setVisibility(View.VISIBLE);
                mDownLoadCount = 0;
                mDownLoadInfoList.clear();
                mDownloadAdapter.notifyDataSetChanged();
                mDownLoadType = TYPE_NORMAL;
                ((MainActivity) getActivity()).changeEditEnable(false);
            } else {
                // The list is cleared without notifying the adapter, because initList refills it
                // and notifies the adapter itself.
                mStartALL.setVisibility(View.GONE);
                mPauseAll.setVisibility(View.GONE);
                mDownLoadCount = 0;
                mDownLoadInfoList.clear();
                mDownLoadType = TYPE_NORMAL;
                initList();
                ((MainActivity) getActivity()).changeEditEnable(true);
            }
        }
    }

    /**
     * 添加前判断本地列表是否包含推送信息
     */
    private void addList(DownLoadModel model) {
        // An empty list takes the model at once. The duplicate check below then finds it by name,
        // so it is never added twice.
        if (mDownLoadInfoList.isEmpty()) {
            mDownLoadInfoList.add(model);
            mDownloadAdapter.notifyDataSetChanged();
        }
        boolean found = false;
        // Duplicates are detected by file name only; a second model with the same name is dropped
        // even if its other fields differ.
        for (DownLoadModel info : mDownLoadInfoList) {
            if (info.getFileName().equals(model.getFileName())) {
                found = true;
                break;
            }
        }

        if (!found) {
            mDownLoadInfoList.add(model);
            mDownloadAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Finds the row by file name and takes it out of the list and both counts. If it was selected,
     * the delete action is disabled once no selections remain. In edit mode, select-all is
     * switched on when the rows left are all selected.
     */
    private void removeList(DownLoadModel model) {
        if (mDownLoadInfoList != null) {
            int count = 0;
            for (DownLoadModel info : mDownLoadInfoList) {
                if (info.getFileName().equals(model.getFileName())) {
                    if (info.getFlag()) {
                        mSelectCount--;
                        if (mSelectCount == 0)
                            ((MainActivity) getActivity()).changeDeleteEnable(false);
                    }
                    info.setFinished(100);
                    // Removing inside the for-each is followed at once by break; iterating further
                    // after the structural change would throw ConcurrentModificationException.
                    mDownLoadInfoList.remove(count);
                    mDownLoadCount--;
                    if (mEditMode && mSelectCount == mDownLoadCount)
                        ((MainActivity) getActivity()).changeSelectMode(true);
                    break;
                }
                count++;
            }
            mDownloadAdapter.notifyDataSetChanged();
        }
        // This check runs even when no row matched, so a finish for an unknown name still shows
        // the empty view if the list is empty.
        if (mDownLoadInfoList.isEmpty()) {
            mStartALL.setVisibility(View.GONE);
            mPauseAll.setVisibility(View.GONE);
            mNoFileText.setVisibility(View.VISIBLE);
            mNoFilePic.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).changeEditEnable(false);
        }
    }

    /**
     * Progress is applied only to rows whose load status is set. A row the user has already paused
     * keeps its old percentage, but the adapter is still notified.
     */
    private void updateProgress(DownLoadModel model, int finished) {
        for (DownLoadModel info : mDownLoadInfoList) {
            if (info.getFileName().equals(model.getFileName())) {
                if (info.getLoadStatus()) {
                    // Any progress from an active row means something is downloading, so the
                    // buttons switch to pause-all.
                    if (mPauseAll.getVisibility() != View.VISIBLE || mStartALL.getVisibility() != View.GONE) {
                        mStartALL.setVisibility(View.GONE);
                        mPauseAll.setVisibility(View.VISIBLE);
                    }
                    info.setFinished(finished);
                    info.setType(DownLoadModel.TYPE_LOADING);
                }
                mDownloadAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns whether a partial file with the model's name exists under the service's temporary
     * directory. As a side effect it sets the model's percentage from the size on disk.
     */
    private boolean checkFile(DownLoadModel model) {
        return findFiles(DownloadService.tmpPath, model);

    }

    private boolean findFiles(String path, DownLoadModel model) {
        boolean state = false;
        File filePath = new File(path);
        if (filePath.exists() && filePath.isDirectory()) {
            String[] fileList = filePath.list();
            // Subdirectories are searched recursively for the side effect on the model. Only a
            // match in this directory itself makes the method return true.
            for (int i = 0; i < fileList.length; i++) {
                File readfile = new File(path, fileList[i]);
                if (readfile.exists() && !readfile.isDirectory()) {
                    if (readfile.getName().equals(model.getFileName())) {
                        // For a non-xml file, the percentage is the bytes on disk over the
                        // expected size. A declared size of zero gives 0 rather than a division by
                        // zero.
                        if (!model.getFileName().endsWith(".xml")) {
                            if (Integer.parseInt(model.getDownloadSize()) == 0) {
                                model.setFinished(0);
                            } else {
                                // The multiplication happens in long before the cast to int. For
                                // example, 250 bytes on disk against a size of 1000 gives 250 *
                                // 100 / 1000 = 25.
                                int size = (int) (readfile.length() * 100 / Integer.parseInt(model.getDownloadSize()));
                                model.setFinished(size);
                            }
                        }
                        state = true;
                        break;
                    }
                } else if (readfile.isDirectory()) {
                    findFiles(path + "/" + fileList[i], model);
                }
            }

        }
        return state;
    }

    /**
     * 处理发过来的消息
     */
    private void dealSocketRevMsg(String str) {
        // Dispatch is by prefix, so a message is routed by how it starts, and one that matches
        // none of the three prefixes is dropped.
        Message msg = new Message();
        if (str.startsWith(CMD_GETCAMFILENAME)) {
            msg.what = MSG_LOAD_FINISH;
            msg.obj = str;
            mHandler.sendMessage(msg);
        } else if (str.startsWith(CMD_DELSUCCESS)) {
            msg.what = MSG_DELETE_FINISH;
            msg.obj = str;
            mHandler.sendMessage(msg);
        } else if (str.startsWith(CMD_ACK_GETCAMFILE)) {
            mHandler.sendEmptyMessage(MSG_FILELOAD_FINISH);
        }
    }

    /**
     * 解析成模块
     */
    private void parseMsg(String msg) {
        DownLoadModel model = null;
        // Only a message ending in END is parsed. Fields are cut out between fixed markers in the
        // order NAME, TYPE, PATH, FORM, SIZE, DAY, TIME and COUNT. A message missing any marker
        // makes split(...)[1] throw ArrayIndexOutOfBoundsException.
        if (msg.endsWith("END")) {
            String content1 = msg.split("NAME:")[1];
            String title = content1.split("TYPE:")[0];
            String content2 = content1.split("TYPE:")[1];
            String type = content2.split("PATH:")[0];
            String content3 = content2.split("PATH:")[1];
            // For a segment such as "PATH:/t.jpgFORM:/v.mp4SIZE:2048", the thumbnail is "/t.jpg",
            // the video is "/v.mp4", and the text from "2048" up to the DAY marker is the size
            // string.
            String thumUrl = content3.split("FORM:")[0];
            String content4 = content3.split("FORM:")[1];
            String videoUrl = content4.split("SIZE:")[0];
            String content5 = content4.split("SIZE:")[1];
            String length = content5.split("DAY:")[0];
            String content6 = content5.split("DAY:")[1];
            String date = content6.split("TIME:")[0];
            String content7 = content6.split("TIME:")[1];
            String time = content7.split("COUNT:")[0];
            model = new DownLoadModel(0, mDownLoadInfoList.size(), thumUrl, 0,
                    title, length, date, time, type, videoUrl, title);
            // A parsed entry joins the list only if its partial file already exists locally. It is
            // added in the paused state with its percentage taken from disk.
            if (checkFile(model)) {
                model.setType(DownLoadModel.TYPE_PAUSE);
                model.setLoadStatus(false);
                addList(model);
                mPauseAll.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initList() {
        // Each row adds one to mDownLoadCount, so after a clear the count matches the number of
        // rows loaded.
        ArrayList<DownLoadModel> arrayList = DownloadService.getListByType(5);
        for (DownLoadModel model : arrayList) {
            mDownLoadInfoList.add(model);
            mDownLoadCount++;
            mDownloadAdapter.notifyDataSetChanged();
        }
        if (!mDownLoadInfoList.isEmpty()) {
            // Start-all appears only if pause-all is still hidden, so the two are never shown
            // together.
            if (mPauseAll.getVisibility() == View.GONE)
                mStartALL.setVisibility(View.VISIBLE);
            mNoFileText.setVisibility(View.GONE);
            mNoFilePic.setVisibility(View.GONE);
            ((MainActivity) getActivity()).changeEditEnable(true);
        } else {
            mPauseAll.setVisibility(View.GONE);
            mStartALL.setVisibility(View.GONE);
            mNoFileText.setVisibility(View.VISIBLE);
            mNoFilePic.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).changeEditEnable(false);
        }
        mPauseAll.setEnabled(true);
        mStartALL.setEnabled(true);
        mDownloadAdapter.notifyDataSetChanged();
    }

    /**
     * Adapts the fragment's shared list to rows. Row taps toggle selection in edit mode and start
     * or stop a download otherwise. Its bulk methods send the matching service intents and then
     * update the fragment's buttons and counts.
     */
    public class DownloadAdapter extends BaseAdapter {
        private Context context;
        private List<DownLoadModel> items;

        public DownloadAdapter(Context context, List<DownLoadModel> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup parent) {
            final DownLoadModel model = items.get(pos);
            ViewHolder holder;

            // Rows are recycled. A reused view keeps its holder in the tag, and bindItem
            // overwrites every field that varies, once the box's listener for the row's previous
            // model is taken off.
            if (view == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.loading_show_item, null);
                initViews(view, holder);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The old listener is removed before bindItem calls setChecked, so restoring the box
            // state cannot write into the flag of the model this view showed before.
            holder.selectBox.setOnCheckedChangeListener(null);
            bindItem(holder, model);

            final ViewHolder finalHolder = holder;
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row at 100 percent ignores taps in both modes.
                    if (model.getFinished() != 100) {
                        if (mEditMode) {
                            if (!model.getFlag()) {
                                // setChecked fires the box listener set further down, and that
                                // listener writes the flag into the model, so the model's flag and
                                // the box stay in step.
                                finalHolder.selectBox.setChecked(true);
                                ((MainActivity) getActivity()).changeDeleteEnable(true);
                                mSelectCount++;
                                if (mSelectCount == mDownLoadCount)
                                    ((MainActivity) getActivity()).changeSelectMode(true);
                            } else {
                                finalHolder.selectBox.setChecked(false);
                                mSelectCount--;
                                if (mSelectCount == 0)
                                    ((MainActivity) getActivity()).changeDeleteEnable(false);
                                ((MainActivity) getActivity()).changeSelectMode(false);
                            }
                        } else {
                            // Outside edit mode a tap toggles the download. A running item gets
                            // ACTION_STOP with the partial file kept and shows the pause icon; the
                            // buttons then switch to start-all.
                            if (model.getLoadStatus()) {
                                model.setLoadStatus(false);
                                Intent intent = new Intent(DownloadAdapter.this.context, DownloadService.class);
                                intent.setAction("ACTION_STOP");
                                intent.putExtra("fileInfo", model);
                                intent.putExtra("isDeleteFile", false);
                                DownloadAdapter.this.context.startService(intent);
                                finalHolder.statusIcon.setVisibility(View.VISIBLE);
                                model.setType(DownLoadModel.TYPE_PAUSE);
                                mPauseAll.setVisibility(View.GONE);
                                mStartALL.setVisibility(View.VISIBLE);
                                mStartALL.setEnabled(true);
                            } else {

                                model.setLoadStatus(true);

                                // Before ACTION_START is sent, the model's percentage is refreshed
                                // from the partial file on disk, so the service receives the
                                // current progress.
                                checkFile(model);

                                Intent intent = new Intent(DownloadAdapter.this.context, DownloadService.class);
                                intent.setAction("ACTION_START");
                                intent.putExtra("fileInfo", model);
                                DownloadAdapter.this.context.startService(intent);
                                finalHolder.statusIcon.setVisibility(View.GONE);
                                model.setType(DownLoadModel.TYPE_LOADING);
                                mStartALL.setVisibility(View.GONE);
                                mPauseAll.setVisibility(View.VISIBLE);
                                mPauseAll.setEnabled(true);
                            }
                        }
                    }
                }

            });
            // A long press outside edit mode asks the activity to switch to editing and selects
            // the pressed row as the first selection.
            holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!mEditMode) {
                        ((MainActivity) getActivity()).outsideChangeBtnEdit();
                        finalHolder.selectBox.setChecked(true);
                        ((MainActivity) getActivity()).changeDeleteEnable(true);
                        mSelectCount++;
                        if (mSelectCount == mDownLoadCount)
                            ((MainActivity) getActivity()).changeSelectMode(true);
                        model.setFlag(true);
                        // Consumed, so lifting the finger does not click the row back off.
                        return true;
                    }
                    // In edit mode the long press is left unconsumed and acts as a click.
                    return false;
                }
            });
            // Attached after bindItem, so only checks made after binding, from taps or long
            // presses, update the model's flag.
            holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    model.setFlag(isChecked);
                }
            });

            return view;
        }

        private void initViews(View view, ViewHolder holder) {
            holder.itemLayout = (LinearLayout) view.findViewById(R.id.ll_loading_show_item);
            holder.titleText = (TextView) view.findViewById(R.id.tv_loading_show_name);
            holder.durationText = (TextView) view.findViewById(R.id.tv_show_loaded);
            holder.sizeText = (TextView) view.findViewById(R.id.tv_show_load_size);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.loading_show_progress);
            holder.thumbImage = (ImageView) view.findViewById(R.id.iv_loading_show);
            holder.statusIcon = (ImageView) view.findViewById(R.id.iv_loading_pause);
            holder.selectBox = (CheckBox) view.findViewById(R.id.cb_select);
            // The box is disabled, so it cannot be toggled directly; selection changes only
            // through the row's click handlers.
            holder.selectBox.setEnabled(false);
        }

        private void bindItem(ViewHolder holder, DownLoadModel model) {
            holder.titleText.setText(model.getFileName());
            // Progress text and bar both use the integer percentage, so they show the same value.
            holder.durationText.setText(getResources().getString(R.string.downloaded) + model.getFinished() + "%");
            holder.progressBar.setProgress(model.getFinished());
            SizeFormatter sizeFormatter = new SizeFormatter(model.getDownloadSize());
            // The multiplication happens before the division, to keep precision in integer
            // arithmetic. For example, a size of 4 MB at 50 percent gives 4 * 50 / 100 = 2, shown
            // as "2MB/4MB".
            int currentSize = sizeFormatter.getSize() * model.getFinished() / 100;
            holder.sizeText.setText(currentSize + sizeFormatter.getUnit() + "/"
                    + sizeFormatter.getSize() + sizeFormatter.getUnit());

            if (model.getType() == DownLoadModel.TYPE_PAUSE) {
                holder.statusIcon.setVisibility(View.VISIBLE);
            } else {
                holder.statusIcon.setVisibility(View.GONE);
            }
            // Outside edit mode, each drawn row has its model's flag cleared as well as its box,
            // which drops every selection once edit mode ends.
            if (mEditMode) {
                holder.selectBox.setVisibility(View.VISIBLE);
                holder.selectBox.setChecked(model.getFlag());
            } else {
                holder.selectBox.setChecked(false);
                model.setFlag(false);
                holder.selectBox.setVisibility(View.GONE);
            }
            // The thumbnail is decoded from the image loader's disk cache on each bind. When
            // nothing can be decoded, the img_nopic_04 placeholder is used.
            Bitmap bm = getDiscCacheImage(model.getThumbUrl());
            if(bm == null){
                holder.thumbImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_nopic_04));
            }else {
                holder.thumbImage.setImageBitmap(bm);
            }
        }

        /**
         * Sends ACTION_STOP, with the file kept, for every item whose load status is set and marks
         * each as paused. The buttons then switch to start-all, with pause-all disabled.
         */
        public void pauseAll() {
            for (DownLoadModel model : items) {
                if (model.getLoadStatus()) {
                    model.setLoadStatus(false);
                    model.setType(DownLoadModel.TYPE_PAUSE);
                    Intent intent = new Intent(context, DownloadService.class);
                    intent.putExtra("fileInfo", model);
                    intent.putExtra("isDeleteFile", false);
                    intent.setAction("ACTION_STOP");
                    context.startService(intent);
                }
            }
            mDownloadAdapter.notifyDataSetChanged();
            mPauseAll.setVisibility(View.GONE);
            mStartALL.setVisibility(View.VISIBLE);
            mStartALL.setEnabled(true);
            mPauseAll.setEnabled(false);
        }

        /**
         * Uses items.get(0) as the default, so the list must not be empty when start-all is
         * tapped. Only one item is started, in keeping with judgeCanDownLoad's one-at-a-time rule.
         */
        public void resumeLockedVideo() {
            // Starts the first locked video, or the first item if there is none
            DownLoadModel temp = items.get(0);
            for (DownLoadModel model : items) {
                // Items whose name ends in "lock.mp4" take priority over the first item in the
                // list.
                if(model.getFileName().endsWith("lock.mp4")){
                    temp = model;
                    break;
                }
            }
            temp.setLoadStatus(true);
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("fileInfo", temp);
            intent.setAction("ACTION_START");
            context.startService(intent);
            temp.setType(DownLoadModel.TYPE_LOADING);
            mDownloadAdapter.notifyDataSetChanged();
            mStartALL.setVisibility(View.GONE);
            mPauseAll.setVisibility(View.VISIBLE);
            mPauseAll.setEnabled(true);
            mStartALL.setEnabled(false);
        }

        public void deleteSelected() {
            // The loop walks backwards, so removing an item does not shift the items not yet
            // visited.
            for (int i = items.size() - 1; i >= 0; i--) {
                DownLoadModel model = items.get(i);
                if (model.getFlag()) {
                    // A loading item is stopped with isDeleteFile true, leaving the service to
                    // remove its files. A paused item's partial file and its xml file are deleted
                    // here directly.
                    if (model.getType() == DownLoadModel.TYPE_LOADING) {//下载中,进入停止下载
                        Intent intent = new Intent(context, DownloadService.class);
                        intent.setAction("ACTION_STOP");
                        intent.putExtra("fileInfo", model);
                        intent.putExtra("isDeleteFile", true);
                        context.startService(intent);
                    } else if (model.getType() == DownLoadModel.TYPE_PAUSE) {
                        File file = new File(DownloadService.tmpPath, model.getFileName());
                        if (file.exists())
                            file.delete();
                        File xmlFile = new File(DownloadService.tmpPath, model.getXmlFileName());
                        if (xmlFile.exists())
                            xmlFile.delete();
                    }
                    // Each deleted item also leaves the service queue, so a later refresh or
                    // initList does not bring it back.
                    items.remove(model);
                    DownloadService.removeFromQueue(model);
                    mDownLoadCount--;
                }
            }
            if (items.isEmpty()) {
                mStartALL.setVisibility(View.GONE);
                mPauseAll.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the cached file for the uri and decodes it. Any exception while locating or
     * decoding the file is caught, and null is returned so bindItem shows the placeholder. Null is
     * also returned when the loader is not initialised.
     */
    public Bitmap getDiscCacheImage(String uri) {
        if(mImageLoader.isInited()){
            File file = DiskCacheUtils.findInCache(uri,mImageLoader.getDiskCache());
            try {
                return BitmapFactory.decodeFile(file.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;

    }

    /**
     * Turns a byte count given as a decimal string into a whole number and a unit. The string must
     * parse as an int, or the constructor throws NumberFormatException.
     */
    public class SizeFormatter {
        private long bytes;
        private String unit;

        public SizeFormatter(String bytes) {
            this.bytes = Integer.parseInt(bytes);
            scaleToUnit();
        }

        private void scaleToUnit() {
            int count = 0;
            unit = "B";
            // Division by 1024 repeats while the value exceeds 1024, truncating each time. For
            // example, 5,000,000 gives 4882 and then 4, two steps, which is shown as "4MB".
            // Exactly 1024 stays as "1024B".
            while (bytes > 1024) {
                bytes = bytes / 1024;
                count++;
            }
            // The number of divisions picks the unit from B to TB; more than four divisions leaves
            // the unit as "B".
            switch (count) {
                case 0:
                    unit = "B";
                    break;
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
                    break;
            }
        }

        public int getSize() {
            return (int) bytes;
        }

        public String getUnit() {
            return unit;
        }
    }

    /**
     * Hides the empty view and enables editing without changing the list, for use when rows are
     * about to appear.
     */
    public void hideNoFileText() {
        mNoFileText.setVisibility(View.GONE);
        mNoFilePic.setVisibility(View.GONE);
        ((MainActivity) getActivity()).changeEditEnable(true);
    }

    /**
     * 是否启动休眠
     *
     * @param allowSleep true 启动休眠, false 不休眠
     */
    public void setAutoSleep(Boolean allowSleep) {
        // Passing false keeps the screen on through FLAG_KEEP_SCREEN_ON while downloads run;
        // passing true clears the flag so the device may sleep again.
        if (allowSleep == false) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
