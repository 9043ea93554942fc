/*
 * Lists dashcam video files found under one external-storage folder, grouped by recording day:
 * each day is a list row holding a four-column thumbnail grid. A recursive scan fills
 * mAllVideoList and the distinct yyyyMMdd day keys in mVideoDataList. The scan is filtered by
 * video type (normal or lock) and camera side (FRONT or BEHIND). Each row's DayVideoAdapter
 * rescans the tree for files whose name contains that row's key, and the adapters are cached by
 * row position. refresh and refreshInfo clear both lists and that cache before rescanning, and
 * both do nothing while edit mode is on. Selection lives in each model's flag plus mSelectCount
 * and is reported to the hosting MainActivity; deleting removes flagged files from disk and from
 * both lists.
 */
package com.dorlavia.dvr.LocalVideo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dorlavia.dvr.GlobalState;
import com.dorlavia.dvr.MainActivity;
import com.dorlavia.dvr.MyGridView;
import com.dorlavia.dvr.MyVideoThumbLoader.MainApplication;
import com.dorlavia.dvr.R;
import com.dorlavia.dvr.VlcVideoPlay;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VideoGridViewFragment extends Fragment {
    private static final String STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN";
    private static final String BEHIND = "behind";
    private static final String FRONT = "front";
    public static final String TYPE_NORMAL = "normal";
    public static final String TYPE_LOCK = "lock";
    static final String TAG = "VideoGridViewFragment";
    /**
     * Root of every scan. DayVideoAdapter.getView cuts each item's label from the path just past
     * this prefix and its slash, so the label format expects files to sit directly in this folder.
     */
    String path = Environment.getExternalStorageDirectory() + "/RenaultDVR/DVRVideo";
    private ListView mVideoList;
    private DayListAdapter mListAdapter;
    private String mVideoType = null;
    private String mMode = null;
    /**
     * Distinct yyyyMMdd day keys, one per list row; sortList orders them newest first.
     */
    private List<String> mVideoDataList;
    /**
     * Every matching model across all days, handed to the player and used as the total when
     * checking whether everything is selected.
     */
    private List<VideoGridViewModel> mAllVideoList;
    private LinearLayout mModeChoiceLayout;
    private LinearLayout mFrontLayout;
    private LinearLayout mBehindLayout;
    private TextView mNoFileText;
    private TextView mFrontText;
    private TextView mBehindText;
    private View mFrontUnderLine;
    private View mBehindUnderLine;
    /**
     * Grid adapters keyed by row position. Each adapter's items were collected for the key at that
     * position, so the cache must be cleared whenever mVideoDataList is rebuilt.
     */
    private Map<Integer, DayVideoAdapter> mVideoAdapterList = new LinkedHashMap<>();
    private ImageView mNoFilePic = null;
    /**
     * Number of flagged items; when it equals mAllVideoList.size(), MainActivity is switched to
     * its all-selected state.
     */
    private int mSelectCount = 0;
    /**
     * Whether checkboxes are shown; each row bind copies it into that row's DayVideoAdapter.
     */
    Boolean mClick = false;
    /**
     * While true, refresh and refreshInfo return at once, so the lists are not rebuilt under an
     * active selection.
     */
    Boolean mIsEdit = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // When recreated from saved state, the fragment commits a transaction that removes itself,
        // yet it still builds and returns its view below.
        if (null != savedInstanceState) {
            savedInstanceState.getBoolean(STATE_SAVE_IS_HIDDEN);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        }
        View root = inflater.inflate(R.layout.video_list, container, false);
        // Requires arguments carrying a "mode" string; getArguments() is dereferenced without a
        // null check.
        mVideoType = getArguments().getString("mode");
        mMode = FRONT;
        mNoFileText = (TextView) root.findViewById(R.id.tv_no_video_file);
        mNoFilePic = (ImageView) root.findViewById(R.id.no_file_pic);
        mModeChoiceLayout = (LinearLayout) root.findViewById(R.id.ll_mode_choice);
        mFrontLayout = (LinearLayout) root.findViewById(R.id.ll_front);
        mBehindLayout = (LinearLayout) root.findViewById(R.id.ll_behind);
        mFrontText = (TextView) root.findViewById(R.id.tv_front);
        mBehindText = (TextView) root.findViewById(R.id.tv_behind);
        mFrontUnderLine = root.findViewById(R.id.ul_front);
        mBehindUnderLine = root.findViewById(R.id.ul_behind);
        mVideoList = (ListView) root.findViewById(R.id.lv_video_list);
        mVideoDataList = new ArrayList<>();
        mAllVideoList = new ArrayList<>();

        // The first scan runs while mListAdapter is still null, so its internal setAdapter call
        // installs null; the real adapter is set just below.
        initVideoDataList(path);
        // Besides ordering the day keys, sortList shows the empty-state views and tells
        // MainActivity whether editing is possible.
        sortList(mVideoDataList);
        mListAdapter = new DayListAdapter(getActivity());
        mVideoList.setAdapter(mListAdapter);
        mFrontLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Compared by reference against the constant; tapping the tab that is already
                // active does nothing.
                if (mMode != FRONT) {
                    mMode = FRONT;
                    mBehindText.setTextColor(mBehindText.getResources().getColor(R.color.gray));
                    mBehindUnderLine.setVisibility(View.GONE);
                    mFrontText.setTextColor(mFrontText.getResources().getColor(R.color.colorAccent));
                    mFrontUnderLine.setVisibility(View.VISIBLE);
                    // Rescans for the new side. reciveSelect disables both tabs, so this is not
                    // reached during edit mode.
                    refreshInfo(mMode);
                }

            }
        });

        mBehindLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (mMode != BEHIND) {
                    mMode = BEHIND;
                    mFrontText.setTextColor(mFrontText.getResources().getColor(R.color.gray));
                    mFrontUnderLine.setVisibility(View.GONE);
                    mBehindText.setTextColor(mBehindText.getResources().getColor(R.color.colorAccent));
                    mBehindUnderLine.setVisibility(View.VISIBLE);
                    refreshInfo(mMode);
                }

            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "本地视频刷新！");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_SAVE_IS_HIDDEN, isHidden());
        super.onSaveInstanceState(outState);
    }

    /**
     * mIsEdit becomes true whatever the argument is; the argument only sets checkbox visibility
     * through mClick. Rebinding the rows pushes mClick into every cached grid adapter.
     */
    public void reciveSelect(boolean isEdit) {
        mIsEdit = true;
        mClick = isEdit;
        mFrontLayout.setEnabled(false);
        mBehindLayout.setEnabled(false);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Leaving edit mode clears every flag through reciveSelectAll(false), which also zeroes the
     * count and disables delete in MainActivity.
     */
    public void reciveCancle(boolean isCancel) {
        mIsEdit = false;
        mClick = isCancel;
        reciveSelectAll(false);
        mFrontLayout.setEnabled(true);
        mBehindLayout.setEnabled(true);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Visits one grid adapter per day row; getDayAdapter creates and caches adapters for rows
     * never shown, so off-screen items are included.
     */
    public void reciveSelectAll(boolean isSelectAll) {
        DayVideoAdapter gridAdapter;
        for (int i = 0; i <= mVideoDataList.size() - 1; i++) {
            gridAdapter = mListAdapter.getDayAdapter(i);
            List<VideoGridViewModel> list = gridAdapter.getMemberList();
            if (isSelectAll) {
                for (int k = 0; k < list.size(); k++) {
                    // Only items not yet flagged raise the count, so it ends at the total without
                    // double counting. Example: 3 of 10 flagged gives 3 + 7 = 10.
                    if (!list.get(k).getFlag()) {
                        list.get(k).setFlag(true);
                        mSelectCount++;
                        ((MainActivity) getActivity()).changeDeleteEnable(true);
                    }

                }
                gridAdapter.notifyDataSetChanged();
            } else {
                for (int m = 0; m < list.size(); m++) {
                    list.get(m).setFlag(false);
                }

                gridAdapter.notifyDataSetChanged();
            }
        }
        // On deselect the count is reset once after the loop rather than decremented per item.
        if (!isSelectAll) {
            mSelectCount = 0;
            ((MainActivity) getActivity()).changeDeleteEnable(false);
        }
        mListAdapter.notifyDataSetChanged();
    }

    public void reciveDelete(boolean delete) {
        DayVideoAdapter gridAdapter;
        // Rows and items are walked backward, so removing by index never shifts an entry that is
        // still to be visited.
        for (int i = mVideoDataList.size() - 1; i >= 0; i--) {
            gridAdapter = mListAdapter.getDayAdapter(i);
            if (delete) {
                List<VideoGridViewModel> list = gridAdapter.getMemberList();
                for (int j = list.size() - 1; j > -1; j--) {
                    if (list.get(j).getFlag()) {
                        File file = new File(list.get(j).getPath());
                        // An item leaves the lists only if its file was actually deleted;
                        // otherwise it stays in place.
                        if (file.delete()) {
                            // The position in mAllVideoList is looked up by path before
                            // list.remove(j), since the lookup needs the model.
                            mAllVideoList.remove(getModelPosition(list.get(j)));
                            list.remove(j);
                        }

                    }
                    gridAdapter.notifyDataSetChanged();
                }
            }
        }
        // Day keys are not removed here; a day left with no items keeps its row, and getView hides
        // that row's title.
        mSelectCount = 0;
        ((MainActivity) getActivity()).changeSelectMode(false);
        ((MainActivity) getActivity()).changeDeleteEnable(false);
        // The empty state appears only when no video is left in any day.
        if (mAllVideoList.isEmpty()) {
            mNoFileText.setVisibility(View.VISIBLE);
            mNoFilePic.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).changeEditEnable(false);
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Resets to the FRONT tab with a new video type and reinitialises the image loader. Before
     * onCreateView, mListAdapter is null and nothing happens.
     */
    public void refresh(String type) {
        if (mIsEdit)
            return;
        if (mListAdapter != null) {
            MainApplication.getInstance().initImageLoader();
            mMode = FRONT;
            mBehindText.setTextColor(mBehindText.getResources().getColor(R.color.gray));
            mBehindUnderLine.setVisibility(View.GONE);
            mFrontText.setTextColor(mFrontText.getResources().getColor(R.color.colorAccent));
            mFrontUnderLine.setVisibility(View.VISIBLE);
            mSelectCount = 0;

            mVideoType = type;
            // Cached adapters hold items collected for the old day positions, so they must go
            // before the rescan.
            mVideoAdapterList.clear();
            mVideoDataList.clear();
            mAllVideoList.clear();
            initVideoDataList(path);
            sortList(mVideoDataList);
            // Sorts all videos by name in descending order, so the index passed to the player
            // follows the same order as the grids.
            Collections.sort(mAllVideoList, new NameComparator());
            mListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Performs the same rebuild as refresh but keeps the type and takes the side; tab styling is
     * left to the tab click handlers.
     */
    public void refreshInfo(String mode) {
        if (mIsEdit) {
            return;
        }
        if (mListAdapter != null) {
            mSelectCount = 0;
            mMode = mode;
            mVideoAdapterList.clear();
            mVideoDataList.clear();
            mAllVideoList.clear();
            initVideoDataList(path);
            sortList(mVideoDataList);
            Collections.sort(mAllVideoList, new NameComparator());
            mListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Walks the tree recursively. Each directory's entries are sorted ascending and visited from
     * last to first, so names are met in descending order. Regular files are classified by suffix:
     * for example "a.mp4" is normal front, "ar.mp4" normal behind, "a_lock.mp4" lock front and
     * "ar_lock.mp4" lock behind.
     */
    private void initVideoDataList(String path) {
        Boolean matched = false;

        File dir = new File(path);
        File[] files;
        // A path that is not a regular file is descended into only if it is a directory; a missing
        // path adds nothing.
        if (dir == null || !dir.isFile()) {
            if (dir != null && dir.isDirectory()) {

                files = dir.listFiles();
                // listFiles returns null when the directory cannot be read, and the scan of that
                // branch stops.
                if (files == null)
                    return;
                Arrays.sort(files);

                for (int i = files.length - 1; i >= 0; i--) {
                    initVideoDataList(files[i].getAbsolutePath());
                }
            }
        } else {
            // The mode checks compare references with ==, so mMode must hold the FRONT and BEHIND
            // constants themselves; mVideoType, which comes from the arguments or refresh, is
            // compared by value.
            if (TYPE_NORMAL.equals(mVideoType)) {
                if (mMode == FRONT) {
                    // Normal front takes any ".mp4" except the behind suffix "r.mp4" and locked
                    // files ending "lock.mp4".
                    if (path.toLowerCase().endsWith("mp4") && !path.toLowerCase().endsWith("r.mp4") && !path.toLowerCase().endsWith("lock.mp4")) {
                        matched = true;
                        mAllVideoList.add(new VideoGridViewModel(path, dir.getName()));
                    }
                } else if (mMode == BEHIND) {
                    if (path.toLowerCase().endsWith("r.mp4") || path.toLowerCase().endsWith("R.MP4")) {
                        matched = true;
                        VideoGridViewModel model = new VideoGridViewModel(path, dir.getName());
                        mAllVideoList.add(model);
                    }
                }
            } else if (TYPE_LOCK.equals(mVideoType)) {
                if (mMode == BEHIND) {
                    if (path.toLowerCase().endsWith("r_lock.mp4") || path.toLowerCase().endsWith("R_LOCK.MP4")) {
                        matched = true;
                        mAllVideoList.add(new VideoGridViewModel(path, dir.getName()));
                    }
                } else if (mMode == FRONT) {
                    if (path.toLowerCase().endsWith("lock.mp4") && !path.toLowerCase().endsWith("r_lock.mp4") && !path.toLowerCase().endsWith("R_LOCK.MP4")) {
                        matched = true;
                        mAllVideoList.add(new VideoGridViewModel(path, dir.getName()));
                    }
                }
            }
            if (matched == true) {
                // the first 8 characters of the file name (yyyyMMdd) form the day group
                String dateStr = dir.getName().substring(0, 8);
                // Adds the day key only if it is not already present; the list keeps insertion
                // order until sortList.
                if (mVideoDataList.isEmpty()) {
                    mVideoDataList.add(dateStr);
                } else {
                    int m;

                    // When no match is found the loop leaves m at -1, which triggers the add.
                    for (m = mVideoDataList.size() - 1; m >= 0; m--) {
                        if (mVideoDataList.get(m).equals(dateStr))
                            break;
                    }
                    if (m < 0) {
                        mVideoDataList.add(dateStr);
                    }
                }
            }
        }
        // Runs at every recursion level, reattaching the adapter whenever at least one day is
        // known.
        if (!mVideoDataList.isEmpty()) {
            mVideoList.setAdapter(mListAdapter);
        }

    }

    /**
     * Matches by path. The loop checks only indices up to size-2, so when none of them match it
     * returns size-1; for an empty list it returns 0. Example: with 5 entries and a match at 2 it
     * returns 2, and with no match it returns 4.
     */
    private int getModelPosition(VideoGridViewModel model) {
        int i = 0;
        for (i = 0; i < mAllVideoList.size() - 1; i++) {
            if (mAllVideoList.get(i).getPath().equals(model.getPath()))
                break;
        }
        return i;

    }

    private void sortList(List<String> list) {
        // Descending string order; yyyyMMdd keys sort chronologically this way, newest first.
        Collections.sort(list, new Comparator<String>() {
            public int compare(String arg0, String arg1) {
                return arg1.compareTo(arg0);
            }
        });

        // Casts the host to MainActivity, so the fragment must be attached to one when this runs.
        if (mVideoDataList.isEmpty()) {
            mNoFileText.setVisibility(View.VISIBLE);
            mNoFilePic.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).changeEditEnable(false);
        } else {
            mNoFileText.setVisibility(View.GONE);
            mNoFilePic.setVisibility(View.GONE);
            ((MainActivity) getActivity()).changeEditEnable(true);
        }
    }

    /**
     * Raw comparator that orders by model name in descending order; it casts both arguments, so it
     * only suits lists of VideoGridViewModel.
     */
    private class NameComparator implements Comparator {

        public int compare(Object obj1, Object obj2) {
            VideoGridViewModel temp = (VideoGridViewModel) obj1;
            VideoGridViewModel temp2 = (VideoGridViewModel) obj2;
            String str1 = temp.getName();
            String str2 = temp2.getName();

            return str2.compareTo(str1);
        }
    }

    /**
     * One row per day key; each row's grid adapter comes from mVideoAdapterList, creating it on
     * first use.
     */
    private class DayListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public DayListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mVideoDataList != null ? mVideoDataList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mVideoDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;

        }

        /**
         * Gives reciveSelectAll and reciveDelete a row's adapter even when that row has never been
         * displayed; a new adapter scans the files for that day at construction.
         */
        public DayVideoAdapter getDayAdapter(int position) {
            DayVideoAdapter gridAdapter;
            if (mVideoAdapterList.get(position) == null) {
                gridAdapter = new DayVideoAdapter(getActivity(), position);
                gridAdapter.mClick = mClick;
                mVideoAdapterList.put(position, gridAdapter);
            } else {
                gridAdapter = mVideoAdapterList.get(position);
            }
            return gridAdapter;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.video_gridview, parent, false);
            }
            final MyGridView gridView = (MyGridView) convertView.findViewById(R.id.gvVideoMember);
            gridView.setNumColumns(4);
            // Reusing the cached adapter keeps flags across row recycling, and mClick is refreshed
            // on every bind so edit-mode changes reach existing adapters.
            if (mVideoAdapterList.get(position) == null) {
                DayVideoAdapter gridAdapter = new DayVideoAdapter(getActivity(), position);
                gridAdapter.mClick = mClick;
                mVideoAdapterList.put(position, gridAdapter);
                gridView.setAdapter(gridAdapter);
            } else {
                DayVideoAdapter gridAdapter = mVideoAdapterList.get(position);
                gridAdapter.mClick = mClick;
                gridView.setAdapter(gridAdapter);

            }

            // Listeners are recreated on every bind and capture this row's position, which indexes
            // mVideoAdapterList.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> adapter, View v, int position2, long id) {
                    final CheckBox cb = (CheckBox) v.findViewById(R.id.cb_checkbox);
                    // A visible checkbox means edit mode: the tap toggles the model's flag and
                    // adjusts the count instead of playing.
                    if (cb.getVisibility() == View.VISIBLE) {
                        cb.setChecked(!cb.isChecked());
                        mVideoAdapterList.get(position).getMemberList().get(position2).setFlag(cb.isChecked());
                        if (cb.isChecked()) {
                            mSelectCount = mSelectCount + 1;
                            ((MainActivity) getActivity()).changeDeleteEnable(true);
                            if (mSelectCount == mAllVideoList.size()) {
                                ((MainActivity) getActivity()).changeSelectMode(true);
                            }
                        } else {
                            // Unchecking always leaves the all-selected state; delete is disabled
                            // only once the count reaches zero.
                            mSelectCount = mSelectCount - 1;
                            if (mSelectCount == 0) {
                                ((MainActivity) getActivity()).changeDeleteEnable(false);
                            }
                            ((MainActivity) getActivity()).changeSelectMode(false);
                        }
                    } else {
                        VideoGridViewModel itemModel = (VideoGridViewModel) adapter.getItemAtPosition(position2);
                        VideoGridViewModel listModel = mVideoAdapterList.get(position).getMemberList().get(position2);

                        GlobalState.videoUrl = "file://" + itemModel.getPath();
                        Log.d(TAG, "ConnectIP.mVideoUrl: " + GlobalState.videoUrl);
                        Intent intent = new Intent(getActivity(), VlcVideoPlay.class);
                        // The index in mAllVideoList is found by path through getModelPosition.
                        int pos = getModelPosition(listModel);
                        intent.putExtra("localposition", pos);
                        intent.putExtra("localvideourl", (Serializable) mAllVideoList);
                        startActivity(intent);
                    }
                }

            });
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> arg0, View v, int position2, long arg3) {
                    final CheckBox cb = (CheckBox) v.findViewById(R.id.cb_checkbox);
                    // A long press only acts while checkboxes are hidden, entering edit mode and
                    // pre-selecting the pressed item, and then consumes the event so no item click
                    // follows; otherwise returning false leaves the event unconsumed.
                    if (cb.getVisibility() == View.GONE) {
                        ((MainActivity) getActivity()).outsideChangeBtnEdit();
                        mVideoAdapterList.get(position).getMemberList().get(position2).setFlag(true);
                        mSelectCount = mSelectCount + 1;
                        ((MainActivity) getActivity()).changeDeleteEnable(true);
                        if (mSelectCount == mAllVideoList.size()) {
                            ((MainActivity) getActivity()).changeSelectMode(true);
                        }
                        return true;
                    }
                    return false;
                }


            });
            LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.ll_video_title);
            TextView dataTextView = (TextView) convertView.findViewById(R.id.tv_data);
            // The date title is hidden for a day whose grid has no items, for example after all of
            // its files were deleted.
            if (mVideoAdapterList.get(position) != null) {
                if (mVideoAdapterList.get(position).getMemberList().isEmpty()) {
                    linearLayout.setVisibility(View.GONE);
                } else {
                    linearLayout.setVisibility(View.VISIBLE);
                    // The row key is compared with today's date in the same yyyyMMdd format to
                    // show the "today" label.
                    SimpleDateFormat sdfOld = new SimpleDateFormat("yyyyMMdd");
                    String today = sdfOld.format(new Date());
                    if (mVideoDataList.get(position).equals(today)) {
                        dataTextView.setText(getResources().getString(R.string.today));
                    } else if (Locale.getDefault().getLanguage().endsWith("en")) {
                        SimpleDateFormat sdfNew = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
                        Date date;
                        try {
                            date = sdfOld.parse(mVideoDataList.get(position).substring(0, 8));
                            dataTextView.setText(sdfNew.format(date));
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }

                    } else {
                        SimpleDateFormat sdfNew = new SimpleDateFormat("yyyy年M月d日");
                        Date date;
                        try {
                            date = sdfOld.parse(mVideoDataList.get(position).substring(0, 8));
                            dataTextView.setText(sdfNew.format(date));
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }

                    }
                }
            }
            return convertView;
        }

    }

    /**
     * Holds one day's items, collected and sorted by name in descending order at construction;
     * selection lives in each model's flag, and thumbnails load through the shared ImageLoader.
     */
    private class DayVideoAdapter extends BaseAdapter {
        /**
         * Overwritten by DayListAdapter on every bind of the owning row.
         */
        public Boolean mClick = false;
        private LayoutInflater inflater;
        private List<VideoGridViewModel> memberList;
        private ImageLoader imageLoader;
        private DisplayImageOptions options;


        public DayVideoAdapter(Context context, int groupPosition) {
            this.inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance();
            memberList = new ArrayList<>();
            collectVideos(memberList, path, groupPosition);
            Collections.sort(memberList, new NameComparator());
            // The shared loader is initialised through the application instance if that has not
            // happened yet.
            if (!imageLoader.isInited()) {
                MainApplication.getInstance().initImageLoader();
            }

            // The placeholder covers empty or failed loads; results are cached in memory and on
            // disk, and subsampling keeps decoded thumbnails smaller.
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.img_nopic_01)
                    .showImageOnFail(R.drawable.img_nopic_01)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .build();
        }

        public List<VideoGridViewModel> getMemberList() {
            return memberList;
        }

        /**
         * Uses the same recursion and suffix rules as initVideoDataList, adding the day-key check,
         * and fills only the given list.
         */
        private void collectVideos(List<VideoGridViewModel> list, String path, int groupPosition) {
            // dayKey is this row's yyyyMMdd key; a file belongs to the day if its name contains
            // the key anywhere, not only at the start.
            String dayKey = mVideoDataList.get(groupPosition);

            File dir = new File(path);
            File[] files;
            if (dir == null || !dir.isFile()) {
                if (dir != null && dir.isDirectory()) {

                    files = dir.listFiles();
                    // A directory that cannot be read contributes no items.
                    if (files == null)
                        return;
                    Arrays.sort(files);

                    // Reverse traversal matches the descending order used for the day list.
                    for (int i = files.length - 1; i >= 0; i--) {
                        collectVideos(list, files[i].getAbsolutePath(), groupPosition);
                    }
                }
            } else {
                if (TYPE_NORMAL.equals(mVideoType)) {
                    if (mMode == FRONT && dir.getName().indexOf(dayKey) != -1) {
                        if (path.toLowerCase().endsWith("mp4") && !path.toLowerCase().endsWith("r.mp4") && !path.toLowerCase().endsWith("lock.mp4")) {
                            list.add(new VideoGridViewModel(path, dir.getName()));
                        }
                    } else if (mMode == BEHIND && dir.getName().indexOf(dayKey) != -1) {
                        if (path.toLowerCase().endsWith("r.mp4") || path.toLowerCase().endsWith("R.MP4")) {
                            VideoGridViewModel model = new VideoGridViewModel(path, dir.getName());
                            list.add(model);
                        }
                    }
                } else if (TYPE_LOCK.equals(mVideoType)) {
                    if (mMode == BEHIND && dir.getName().indexOf(dayKey) != -1) {
                        if (path.toLowerCase().endsWith("r_lock.mp4") || path.toLowerCase().endsWith("R_LOCK.MP4")) {
                            list.add(new VideoGridViewModel(path, dir.getName()));
                        }
                    } else if (mMode == FRONT && dir.getName().indexOf(dayKey) != -1) {
                        if (path.toLowerCase().endsWith("lock.mp4") && !path.toLowerCase().endsWith("r_lock.mp4") && !path.toLowerCase().endsWith("R_LOCK.MP4")) {
                            list.add(new VideoGridViewModel(path, dir.getName()));
                        }
                    }
                }
            }
        }

        public int getCount() {
            return memberList.size();
        }

        public Object getItem(int position) {
            return memberList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.video_grid_item, parent, false);
            }

            VideoGridViewModel model = memberList.get(position);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.ivvideoImage);
            CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb_checkbox);

            imageLoader.displayImage("file://" + model.getPath(), imageView, options);
            // Checkbox state is restored from the model flag, so recycled views show the correct
            // selection.
            cb.setChecked(memberList.get(position).getFlag());
            // This visibility is immediately overridden by mClick below.
            cb.setVisibility(View.VISIBLE);
            if (mClick)
                cb.setVisibility(View.VISIBLE);
            else
                cb.setVisibility(View.GONE);
            TextView textView = (TextView) convertView.findViewById(R.id.tv_video_name);
            // Strips the folder prefix, its slash and the four-character ".mp4" extension. The
            // label then reads characters 0-7 as the date and 9-14 as the time, skipping character
            // 8, so names shorter than 15 characters throw StringIndexOutOfBoundsException.
            String baseName = model.getPath().substring(path.length() + 1, model.getPath().length() - 4);
            textView.setText(baseName.substring(0, 4) + "-" + baseName.substring(4, 6) + "-" + baseName.substring(6, 8) + " " + baseName.substring(9, 11) + ":" + baseName.substring(11, 13) + ":" + baseName.substring(13, 15));
            return convertView;
        }

    }

}
