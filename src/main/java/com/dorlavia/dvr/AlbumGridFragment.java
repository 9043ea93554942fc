/*
 * Scans a photo folder tree on external storage and shows the pictures grouped by day. A ListView
 * has one row per 8-character day key taken from the file names, and each row holds a four-column
 * grid of that day's images. initAlbumList collects the distinct keys and counts the files, and
 * sortList puts the keys newest first and switches the empty-state views. AlbumListAdapter builds
 * one PhotoGridAdapter per row on demand and caches it by row index; each grid adapter rescans the
 * whole tree for the files of its key. Selection state lives in the StoragePath flags plus
 * mSelectCount and mTotalFileCount; the host MainActivity drives edit, cancel, select-all and
 * delete through the recive methods and receives button-state calls back.
 */
package com.dorlavia.dvr;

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
import com.dorlavia.dvr.MyVideoThumbLoader.MainApplication;

import java.io.File;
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

public class AlbumGridFragment extends Fragment {
    private static final String STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN";

    private List<String> mAlbumDataList;
    /**
     * Keyed by row index, not by day key, so entries match only the current mAlbumDataList;
     * refresh clears both together. Adapters stay cached after their rows scroll away, so their
     * member lists and flags persist.
     */
    private Map<Integer, PhotoGridAdapter> mAlbumAdapterList = new LinkedHashMap<Integer, PhotoGridAdapter>();
    private TextView mNoFileText = null;
    private ImageView mNoFilePic = null;
    /**
     * Whether checkboxes are shown; each grid adapter keeps its own copy, which is refreshed only
     * when AlbumListAdapter.getView binds that row.
     */
    private Boolean mClick = false;
    /**
     * True between reciveSelect and reciveCancle; refresh does nothing while it is set, so a
     * rescan cannot drop the current flags.
     */
    private Boolean mIsEdit = false;
    private int mSelectCount = 0;//初始化选中的选项个数为0
    /**
     * Incremented for each photo the scan finds, so it covers every row whether or not its
     * adapter exists yet; reaching it with mSelectCount switches the activity into select-all mode.
     */
    private int mTotalFileCount = 0;//文件总数
    private ListView mAlbumList;
    private AlbumListAdapter mListAdapter;

    static final String TAG = "AlbumGridViewFragment";

    /**
     * Root of the photo tree the list scans; grid item labels come from the file names alone.
     */
    static final String path = Environment.getExternalStorageDirectory() + "/RenaultDVR/DVRPhoto";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            savedInstanceState.getBoolean(STATE_SAVE_IS_HIDDEN);

            // When the fragment is recreated from saved state, it commits a transaction that
            // removes itself, but still builds and returns its view below.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
        }
        //通过LayoutInflater加载视图
        View contentView = inflater.inflate(R.layout.album_list, container, false);
        //获取要显示的数据
        mNoFileText = (TextView) contentView.findViewById(R.id.tv_no_album_file);
        mNoFilePic = (ImageView) contentView.findViewById(R.id.no_file_pic);
        mAlbumList = (ListView) contentView.findViewById(R.id.lv_album_list);

        // The list must exist before the scan fills it, and sortList needs the empty-state views
        // found above and an attached activity.
        mAlbumDataList = new ArrayList<String>();
        initAlbumList(path);
        sortList(mAlbumDataList);
        mListAdapter = new AlbumListAdapter(getActivity());
        mAlbumList.setAdapter(mListAdapter);
        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records whether the fragment is hidden so the flag is present in the bundle passed to
        // onCreateView on recreation.
        outState.putBoolean(STATE_SAVE_IS_HIDDEN, isHidden());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "本地照片刷新！");
    }

    //接收“点击编辑”信息
    public void reciveSelect(boolean isEdit) {
        // Only the list adapter is notified; rows it rebinds copy the new mClick into their grid
        // adapters.
        mClick = isEdit;//显示checkBox
        mIsEdit = true;//标志正在编辑
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    //接收“取消”信息
    public void reciveCancle(boolean isCancle) {
        mClick = isCancle;
        // Leaving edit mode clears every flag through reciveSelectAll(false), which builds the
        // adapter of each row that has none yet.
        mIsEdit = false;
        reciveSelectAll(false);
        mListAdapter.notifyDataSetChanged();
    }

    //接收删除信息
    public void reciveDelete(boolean delect) {
        // Rows and items are walked from the end so that removing index j never shifts an entry
        // not yet visited. getGridAdapter builds a missing adapter here.
        for (int i = mAlbumDataList.size() - 1; i >= 0; i--) {
            PhotoGridAdapter pga = mListAdapter.getGridAdapter(i);
            // With false, no file is touched, but the count, select mode and delete button are
            // still reset below.
            if (delect) {
                List<StoragePath> list = pga.getMemberList();
                for (int j = list.size() - 1; j > -1; j--) {
                    if (list.get(j).getFlag() == true) {
                        File file = new File(list.get(j).getPath());
                        if (file.delete()) {
                            list.remove(j);
                            // The total drops only for files actually removed from disk, so it
                            // keeps tracking the files still listed.
                            mTotalFileCount--;
                        }
                    }
                    pga.notifyDataSetChanged();
                }
            }
        }

        mSelectCount = 0;
        ((MainActivity) getActivity()).changeSelectMode(false);
        ((MainActivity) getActivity()).changeDeleteEnable(false);
        mListAdapter.notifyDataSetChanged();

        // Day keys whose grids became empty stay in mAlbumDataList; their rows survive and
        // AlbumListAdapter.getView hides their titles. The empty-state views appear only once no
        // file at all remains.
        if (mTotalFileCount == 0) {
            mNoFileText.setVisibility(View.VISIBLE);
            mNoFilePic.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).changeEditEnable(false);
        }
    }

    /**
     * Calling getGridAdapter for every row builds all day adapters, so every file can be flagged.
     */
    public void reciveSelectAll(boolean isSelectAll) {

        for (int i = 0; i <= mAlbumDataList.size() - 1; i++) {
            PhotoGridAdapter pga = mListAdapter.getGridAdapter(i);
            List<StoragePath> list = pga.getMemberList();
            if (isSelectAll) {
                for (int j = 0; j < list.size(); j++) {
                    // Only items not yet flagged are counted, so the count ends equal to the
                    // number of files. Example: 10 files with 3 already selected and mSelectCount
                    // 3 add 7, giving 10.
                    if (list.get(j).getFlag() != true) {
                        list.get(j).setFlag(true);
                        mSelectCount++;
                        ((MainActivity) getActivity()).changeDeleteEnable(true);
                    }
                }
                pga.notifyDataSetChanged();
            } else {
                for (int j = 0; j < list.size(); j++) {
                    list.get(j).setFlag(false);
                }
                pga.notifyDataSetChanged();
            }
        }

        // Deselecting sets the count straight to zero rather than decrementing per item.
        if (!isSelectAll) {
            mSelectCount = 0;
            ((MainActivity) getActivity()).changeDeleteEnable(false);

        }
        mListAdapter.notifyDataSetChanged();
    }


    //刷新图库
    public void refresh() {
        // Skipped during editing and before onCreateView has created the list adapter.
        if (!mIsEdit && mListAdapter != null) {
            MainApplication.getInstance().initImageLoader();
            mSelectCount = 0;
            mTotalFileCount = 0;
            // Cached adapters are dropped because row indices can point at different days after
            // the rescan.
            mAlbumAdapterList.clear();
            mAlbumDataList.clear();
            initAlbumList(path);
            sortList(mAlbumDataList);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Walks the tree recursively: each image file adds its day key once and bumps the file count;
     * each directory recurses into its children.
     */
    private void initAlbumList(String path) {
        File album = new File(path);
        if (album != null && album.isFile()) {
            //将文件后缀名转换成小写形式后判断
            if (path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg")
                    || path.toLowerCase().endsWith(".bmp") || path.toLowerCase().endsWith(".png")) {
                //当前文件为照片
                String fileName = album.getName();
                // The key is the first 8 characters of the name, so a shorter name throws
                // StringIndexOutOfBoundsException. Example: "12345678x123456.jpg" gives
                // "12345678".
                String dayKey = fileName.substring(0, 8);
                mTotalFileCount++;

                if (mAlbumDataList.isEmpty()) {
                    mAlbumDataList.add(dayKey);
                } else {
                    int listSize = mAlbumDataList.size();
                    int i;
                    // Searches backwards for the key; it is appended only when not found, so each
                    // key appears once.
                    for (i = listSize - 1; i >= 0; i--) {
                        if (mAlbumDataList.get(i).equals(dayKey)) {
                            break;
                        }
                    }

                    if (i < 0) {
                        mAlbumDataList.add(dayKey);
                    }
                }
            }
        } else if (album != null && album.isDirectory()) {
            //当前文件为文件夹
            File[] listFiles = album.listFiles();
            if (listFiles == null) {
                return;
            }
            // Arrays.sort orders File objects by path, and the loop walks that order from the end.
            Arrays.sort(listFiles);
            //递归遍历listFiles所有文件或文件夹
            for (int i = listFiles.length - 1; i >= 0; i--) {
                initAlbumList(listFiles[i].getAbsolutePath());
            }
        }
        if (!mAlbumDataList.isEmpty()) {
            mAlbumList.setAdapter(mListAdapter);
        }
    }

    /**
     * Grid adapter for one day row; the constructor fills memberList at once by rescanning the
     * tree for that row's key.
     */
    private class PhotoGridAdapter extends BaseAdapter {
        private List<StoragePath> memberList;
        private LayoutInflater inflater;

        /**
         * Copied from the fragment's mClick by AlbumListAdapter; it decides checkbox visibility in
         * getView.
         */
        public Boolean mClick = false;

        private ImageLoader imageLoader = ImageLoader.getInstance();
        private DisplayImageOptions options;

        public PhotoGridAdapter(Context context, int position) {
            inflater = LayoutInflater.from(context);
            memberList = new ArrayList<StoragePath>();
            // Needs mAlbumDataList to hold an entry at position, since addFiles reads the key from
            // it.
            addFiles(memberList, path, position);

            //初始化ImageLoader
            if (!imageLoader.isInited()) {
                MainApplication.getInstance().initImageLoader();
            }

            // Missing or failing images show the same placeholder; images are cached in memory and
            // on disk and scaled down by an integer sample factor.
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.img_nopic_01)
                    .showImageOnFail(R.drawable.img_nopic_01)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .build();
        }

        public List<StoragePath> getMemberList() {
            return memberList;
        }

        private void addFiles(List<StoragePath> fileList, String pathString, int position) {
            String dayKey = mAlbumDataList.get(position);
            File album = new File(pathString);
            if (album != null && album.isFile()) {
                if (pathString.toLowerCase().endsWith(".jpg") || pathString.toLowerCase().endsWith(".jpeg")
                        || pathString.toLowerCase().endsWith(".bmp") || pathString.toLowerCase().endsWith(".png")) {
                    // Matches the key anywhere in the name, not only as a prefix, so
                    // "x12345678.png" also matches key "12345678".
                    if (album.getName().indexOf(dayKey) != -1) {//文件名包含该日期
                        fileList.add(new StoragePath(pathString));
                    }
                }
            } else if (album != null && album.isDirectory()) {
                File[] listFiles = album.listFiles();
                if (listFiles == null) {
                    return;
                }
                Arrays.sort(listFiles);
                // Children are visited in reverse sorted order, so names that sort higher come
                // first in the grid.
                for (int i = listFiles.length - 1; i >= 0; i--) {
                    addFiles(fileList, listFiles[i].getAbsolutePath(), position);
                }
            }
        }

        @Override
        public int getCount() {
            return memberList.size();
        }

        @Override
        public Object getItem(int position) {
            return memberList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled views are reused; every field below is set again on each bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.album_grid_item, parent, false);
            }

            StoragePath mStoragePath = memberList.get(position);
            ImageView mImageView = (ImageView) convertView.findViewById(R.id.iv_fileImage);
            CheckBox mCheckBox = (CheckBox) convertView.findViewById(R.id.cb_checkbox);

            // When the loader is not initialised, the recycled view keeps whatever image it showed
            // before.
            if (imageLoader.isInited()) {
                imageLoader.displayImage("file://" + mStoragePath.getPath(), mImageView, options);
            }

            // The checkbox is set from the stored flag on every bind, because a recycled view may
            // carry another item's state.
            mCheckBox.setChecked(memberList.get(position).getFlag());
            mCheckBox.setVisibility(View.VISIBLE);
            // Visibility follows this adapter's copy of mClick, which AlbumListAdapter.getView
            // refreshes.
            if (mClick) {
                mCheckBox.setVisibility(View.VISIBLE);
            } else {
                mCheckBox.setVisibility(View.GONE);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.tv_album_name);
            String fileName = new File(mStoragePath.getPath()).getName();
            // The file name loses 4 characters (".jpg") from the end. The remainder is read as
            // yyyyMMdd, one skipped separator character, then HHmmss; index 8 is the skipped
            // character, and a remainder shorter than 15 characters is shown as it is.
            String baseName = fileName.substring(0, fileName.length() - 4);
            if (baseName.length() < 15) {
                tv.setText(baseName);
                return convertView;
            }
            String s1 = baseName.substring(0, 4);//年
            String s2 = baseName.substring(4, 6);//月
            String s3 = baseName.substring(6, 8);//日
            String s4 = baseName.substring(9, 11);//时
            String s5 = baseName.substring(11, 13);//分
            String s6 = baseName.substring(13, 15);//秒
            tv.setText(s1 + "-" + s2 + "-" + s3 + " " + s4 + ":" + s5 + ":" + s6);

            return convertView;
        }
    }

    /**
     * Outer list adapter: one row per day key, each row binding the grid adapter cached for its
     * index.
     */
    private class AlbumListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public AlbumListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Returns the cached adapter for a row, building and caching it on first use; mClick is
         * copied only when it is built.
         */
        public PhotoGridAdapter getGridAdapter(int position) {
            PhotoGridAdapter adapter = null;// 定义图片适配器

            if (mAlbumAdapterList.get(position) == null) {
                adapter = new PhotoGridAdapter(getActivity(), position);// 实例化图片适配器
                adapter.mClick = mClick;
                mAlbumAdapterList.put(position, adapter);
            } else {
                adapter = mAlbumAdapterList.get(position);
            }
            return adapter;
        }

        @Override
        public int getCount() {
            // Guards the window before onCreateView has created the list.
            return mAlbumDataList != null ? mAlbumDataList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mAlbumDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.album_gridview, parent, false);
            }
            MyGridView mGridView = (MyGridView) convertView.findViewById(R.id.gvPhotoMember);
            // Fixed at four columns per day row.
            mGridView.setNumColumns(4);
            // Same lazy lookup as getGridAdapter, but mClick is copied on every bind so edit-mode
            // changes reach rows already cached.
            if (mAlbumAdapterList.get(position) == null) {
                PhotoGridAdapter adapter = new PhotoGridAdapter(getActivity(), position);// 实例化图片适配器
                adapter.mClick = mClick;
                mAlbumAdapterList.put(position, adapter);
                mGridView.setAdapter(adapter);
            } else {
                PhotoGridAdapter adapter = mAlbumAdapterList.get(position);// 定义图片适配器
                adapter.mClick = mClick;
                mGridView.setAdapter(adapter);
            }

            // Listeners are created on each bind and capture the row index, so position picks the
            // day's adapter and position1 the item inside it.
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position1, long id) {
                    CheckBox cb = (CheckBox) view.findViewById(R.id.cb_checkbox);
                    // A visible checkbox means edit mode: the tap toggles selection; otherwise the
                    // tap opens the full image.
                    if (cb.getVisibility() == View.VISIBLE) {
                        cb.setChecked(!cb.isChecked());
                        // The flag is kept on the StoragePath so it survives view recycling.
                        mAlbumAdapterList.get(position).getMemberList().get(position1).setFlag(cb.isChecked());
                        if (cb.isChecked()) {//如果被选中
                            mSelectCount++;
                            ((MainActivity) getActivity()).changeDeleteEnable(true);//设置删除按钮可点击
                            //如果当前选中的数目等于记录的总数
                            if (mSelectCount == mTotalFileCount) {
                                ((MainActivity) getActivity()).changeSelectMode(true);
                            }
                        } else {

                            // Unchecking any item leaves select-all mode; the delete button is
                            // disabled only when nothing is left selected.
                            mSelectCount--;
                            if (mSelectCount == 0) {//没有选中的项目
                                ((MainActivity) getActivity()).changeDeleteEnable(false);//设置删除按钮不可点击
                            }

                            ((MainActivity) getActivity()).changeSelectMode(false);
                        }
                    } else {
                        // Opens ShowBigImage with the file's absolute path as the "url" extra.
                        StoragePath mStoragePath = (StoragePath) parent.getItemAtPosition(position1);
                        Intent intent = new Intent(getActivity(), ShowBigImage.class);

                        String path = mStoragePath.getPath();
                        Log.d("tiantian", "url: " + path);
                        intent.putExtra("url", path);

                        getActivity().startActivity(intent);
                    }
                }
            });

            mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position1, long id) {
                    //设置选中模式
                    ((MainActivity) getActivity()).outsideChangeBtnEdit();
                    // A long press enters edit mode and marks the pressed item as selected,
                    // counting it only when it was not selected yet.
                    if (!mAlbumAdapterList.get(position).getMemberList().get(position1).getFlag()) {
                        mAlbumAdapterList.get(position).getMemberList().get(position1).setFlag(true);//默认被选中
                        mSelectCount++;
                    }
                    ((MainActivity) getActivity()).changeDeleteEnable(true);
                    if (mSelectCount == mTotalFileCount) {
                        ((MainActivity) getActivity()).changeSelectMode(true);
                    }

                    // Returning true consumes the long press, so no item click follows it.
                    return true;
                }
            });

            LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.ll_album_title);
            TextView tv = (TextView) convertView.findViewById(R.id.tv_album_data);

            // The day title is hidden when the row has no files left, for example after all of its
            // files were deleted.
            if (mAlbumAdapterList.get(position) != null) {
                if (mAlbumAdapterList.get(position).getMemberList().isEmpty()) {
                    ll.setVisibility(View.GONE);
                } else {
                    ll.setVisibility(View.VISIBLE);
                    // The key is compared with today's date in the same yyyyMMdd form to show the
                    // localized "today" label.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                    String today = formatter.format(new Date());
                    if (mAlbumDataList.get(position).equals(today)) {
                        tv.setText(getResources().getString(R.string.today));
                    } else {
                        Locale locale = Locale.getDefault();
                        // English gives an abbreviated month, the day without a leading zero and
                        // the year; on a parse failure the recycled view keeps its previous text.
                        if (locale.getLanguage().endsWith("en")) {
                            SimpleDateFormat english = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
                            try {
                                tv.setText(english.format(formatter.parse(mAlbumDataList.get(position).substring(0, 8))));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Other languages use a year-month-day pattern with Chinese unit
                            // characters, formatted with the default locale.
                            SimpleDateFormat local = new SimpleDateFormat("yyyy年M月d日");
                            try {
                                tv.setText(local.format(formatter.parse(mAlbumDataList.get(position).substring(0, 8))));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * Sorts keys in descending string order; for yyyyMMdd keys that puts the newest day first. It
     * then toggles the empty-state views and the activity's edit button, so it needs an attached
     * activity.
     */
    private void sortList(List<String> listName) {
        //实现降序
        Collections.sort(listName, new Comparator<String>() {
            public int compare(String arg0, String arg1) {
                return arg1.compareTo(arg0);
            }
        });

        if (mAlbumDataList.isEmpty()) {
            mNoFileText.setVisibility(View.VISIBLE);
            mNoFilePic.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).changeEditEnable(false);
        } else {
            mNoFileText.setVisibility(View.GONE);
            mNoFilePic.setVisibility(View.GONE);
            ((MainActivity) getActivity()).changeEditEnable(true);
        }
    }
}
