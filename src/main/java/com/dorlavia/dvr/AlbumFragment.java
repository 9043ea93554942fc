/*
 * Shows a summary of local media as counts and total sizes of normal videos, lock videos and
 * photos found under two external-storage folders, plus a panel for the file currently
 * downloading. refreshFile reloads the download queue from DownloadService, resets the totals,
 * walks both folders recursively to recount them, and then writes the summary texts. A receiver
 * registered in onCreate handles ACTION_UPDATE by redrawing the progress panel and ACTION_FINISHED
 * by adding the finished file to its category totals. The counters, memberList and the views are
 * shared by these paths, so views must be bound before any refresh runs. Taps on the four panels
 * are passed on to MainActivity.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.dorlavia.dvr.DownLoadServer.DownloadService;
import com.dorlavia.dvr.MyVideoThumbLoader.MainApplication;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own click listener for the loading panel and the three category panels.
 */
public class AlbumFragment extends Fragment implements View.OnClickListener{
    static final String TAG = "AlbumFragment";
    /**
     * TYPE_NORMAL and TYPE_LOCK are handed to MainActivity to choose which local video list opens;
     * TYPE_NORMAL is also the default for mDownLoadType.
     */
    private static final String TYPE_NORMAL = "normal";
    private static final String TYPE_LOCK = "lock";
    private static final String TYPE_PICTURE = "picture";

    public static final String CMD_DELFAULT = "CMD_DELFAULT";
    public static final String CMD_DELSUCCESS = "CMD_DELSUCCESS";
    public static final String CMD_ACK_GETCAMFILE = "CMD_ACK_GETCAMFILE";
    public static final String CMD_GETCAMFILENAME = "CMD_GETCAMFILENAME";

    private LinearLayout mEnterLoading,mNormalVideo,mLockVideo,mPicture;
    private TextView mLoadingName, mNormalInfo, mLockInfo, mPictureInfo,mDownloadCount;
    private ImageView mDisplayImage,mPictureImage,mNormalImage,mLockImage;
    /**
     * Downloads in progress; its first entry drives the progress panel. initList replaces it on
     * each refresh.
     */
    private List<DownLoadModel> memberList;
    private DisplayImageOptions options;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private LinearLayout mLoadingInfo;
    private TextView mNoLoadingInfo;
    private ProgressBar mProgress;
    private boolean  isRemoving;
    private TextView mLoaded,mLoadedSize;
    private DisplayImageOptions mOptions;

    /**
     * Both roots are scanned recursively by scanFile, and moveFile moves finished temp files into
     * them by extension.
     */
    private String VideoPath = Environment.getExternalStorageDirectory()+"/RenaultDVR/DVRVideo";
    private String PhotoPath = Environment.getExternalStorageDirectory()+"/RenaultDVR/DVRPhoto";

    /**
     * Byte totals and file counts per category, rebuilt from zero by clearFile plus scanFile and
     * raised by update when a download finishes.
     */
    private long mNormalVideoSize, mLockVideoSize, mPitureSize;
    private int mNormalVideoCount, mLockVideoCount, mPictureCount;
    /**
     * Number shown in the download badge: set to the queue size in initList, raised by addList,
     * and lowered once per finished file in update.
     */
    private int mDownloadingCount = 0;

    private String mDownLoadType = null;
    private SocketService mSocketService = SocketService.getInstance();
    private static final int MSG_LOAD_FINISH = 0;
    private static final int MSG_DELETE_FINISH = 1;
    private static final int MSG_IMAGE_FINISH = 2;
    private static final int MSG_FILELOAD_FINISH = 3;
    private static final String STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // When restored from saved state, the saved hidden flag is read and the fragment then
            // schedules its own removal in a new transaction.
            if (savedInstanceState != null) {
                savedInstanceState.getBoolean(STATE_SAVE_IS_HIDDEN);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(this);
                ft.commit();
            }
            // Display options must exist before onCreateView calls refreshFile, which passes
            // mOptions to displayImage.
            initImageLoader();
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_UPDATE");
            filter.addAction("ACTION_FINISHED");
            // The receiver is registered on the activity, so it is paired with the unregister call
            // in onDestroy.
            getActivity().registerReceiver(mReceiver, filter);
            mDownLoadType = TYPE_NORMAL;

        }

        @Override
        public void onDestroy() {
            // Without this, the activity would keep delivering broadcasts to a destroyed fragment.
            getActivity().unregisterReceiver(mReceiver);
            super.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putBoolean(STATE_SAVE_IS_HIDDEN, this.isHidden());
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            Log.d(TAG, "onHiddenChanged, hidden: "+hidden);
            super.onHiddenChanged(hidden);
            // On becoming visible again, totals are recounted from disk, since files may have been
            // moved or deleted while the fragment was hidden.
            if(!hidden){
                refreshFile();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.album_fragment, container,
                    false);
            memberList = new ArrayList<DownLoadModel>();
            isRemoving = false;
            mEnterLoading = (LinearLayout)v.findViewById(R.id.loading_show);
            mNormalVideo = (LinearLayout)v.findViewById(R.id.ll_front_video);
            mLockVideo = (LinearLayout)v.findViewById(R.id.ll_lock_video);
            mPicture = (LinearLayout)v.findViewById(R.id.ll_picture);
            mLoadingName = (TextView)v.findViewById(R.id.tv_loading_name);
            mNormalInfo = (TextView)v.findViewById(R.id.tv_front_info);
            mLockInfo = (TextView)v.findViewById(R.id.tv_lock_info);
            mPictureInfo = (TextView)v.findViewById(R.id.tv_picture_info);
            mDisplayImage = (ImageView)v.findViewById(R.id.iv_loading);
            mDownloadCount = (TextView)v.findViewById(R.id.download_count);
            mLoadingInfo = (LinearLayout)v.findViewById(R.id.loading_info);
            mNoLoadingInfo = (TextView)v.findViewById(R.id.no_loading_info);
            mPictureImage = (ImageView)v.findViewById(R.id.iv_piuture);
            mNormalImage = (ImageView)v.findViewById(R.id.iv_front);
            mLockImage = (ImageView)v.findViewById(R.id.iv_lock);

            mEnterLoading.setOnClickListener(this);
            mNormalVideo.setOnClickListener(this);
            mLockVideo.setOnClickListener(this);
            mPicture.setOnClickListener(this);

            // refreshFile writes into the texts and images bound above, so it has to come after
            // all findViewById calls.
            refreshFile();

            return v;
        }
        @Override
        public void onClick(View v) {
            FragmentActivity activity = getActivity();
           switch (v.getId()) {
            case R.id.loading_show:
                if(activity instanceof MainActivity){
                    ((MainActivity) activity).clickTabLoadingShowSetLayout();
                }
                break;
            case R.id.ll_picture:
                  if (activity instanceof MainActivity) {
                      ((MainActivity) activity).clickTabLocalPhotoLayout();
                  }
                break;
            case R.id.ll_front_video:
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).clickTabLocalVideoLayout(TYPE_NORMAL);
                }
               break;
            case R.id.ll_lock_video:
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).clickTabLocalVideoLayout(TYPE_LOCK);
                }
               break;
            }
        }

        /**
         * Appends the bean only if no entry has the same file name, so repeated reports for one
         * file raise the badge once. Each added bean gets its flag set to false first. The
         * empty-list branch does the same add without the name scan.
         */
        private void addList(final DownLoadModel bean){
            if(!memberList.isEmpty()){
                int temp = 0;
                Iterator<DownLoadModel> it = memberList.iterator();
                while(it.hasNext()){
                    DownLoadModel obj = it.next();
                     if(obj.getFileName().equals(bean.getFileName())){
                        temp = 1;
                        break;
                     }
                }
                if(temp == 0){
                    bean.setFlag(false);
                    memberList.add(bean);
                    mDownloadingCount++;
                    mDownloadCount.setText(""+mDownloadingCount);
                }
            }else{
                   bean.setFlag(false);
                   memberList.add(bean);
                   mDownloadingCount++;
                   mDownloadCount.setText(""+mDownloadingCount);
             }
        }

        /**
         * Sorts a finished file by its lower-cased name: ending in "mp4" but not "lock.mp4" is
         * normal, "lock.mp4" is lock, ".jpg" is picture. For example "A_LOCK.MP4" becomes
         * "a_lock.mp4" and counts only as lock. The first file of a category sets that panel's
         * thumbnail from the disk cache, or a placeholder. The size is read with Integer.parseInt,
         * so non-numeric text throws. Other extensions change no counter but still refresh the
         * texts.
         */
        private void update(DownLoadModel bean){
            if(bean.getFileName().toLowerCase().endsWith("mp4") && !bean.getFileName().toLowerCase().endsWith("lock.mp4")){
                if(mNormalVideoCount == 0){
                    Bitmap bmp = getDiscCacheImage(bean.getThumbUrl());
                    if(bmp == null){
                        mNormalImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_nopic_04));
                    }else{
                        mNormalImage.setImageBitmap(bmp);
                    }
                }
                mDownloadingCount--;
                mNormalVideoCount++;
                mNormalVideoSize += Integer.parseInt(bean.getDownloadSize());
            }

            if(bean.getFileName().toLowerCase().endsWith("lock.mp4")){
                if(mLockVideoCount == 0){
                    Bitmap bmp = getDiscCacheImage(bean.getThumbUrl());
                    if(bmp == null){
                        mLockImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_nopic_04));
                    }else{
                        mLockImage.setImageBitmap(bmp);
                    }
                }
                mDownloadingCount--;
                mLockVideoCount++;
                mLockVideoSize += Integer.parseInt(bean.getDownloadSize());
            }

            if(bean.getFileName().toLowerCase().endsWith(".jpg")){
                if(mPictureCount == 0){
                    Bitmap bmp = getDiscCacheImage(bean.getThumbUrl());
                    if(bmp == null){
                        mPictureImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_nopic_04));
                    }else{
                        mPictureImage.setImageBitmap(bmp);
                    }
                }
                mDownloadingCount--;
                mPictureCount++;
                mPitureSize += Integer.parseInt(bean.getDownloadSize());
            }

            refreshInfo();

            // memberList is not changed here, so the panel shows whatever entry currently heads
            // it. An empty list resets the badge to zero and restores the placeholder.
            if(memberList.isEmpty()){
                mDownloadingCount = 0;
                mDisplayImage.setImageResource(R.drawable.img_nopic_01);
             }else{
                 updateProgress(memberList.get(0), memberList.get(0).getFinished());
               }
            mDownloadCount.setText(""+mDownloadingCount);
        }

        /**
         * Sets the label to the downloading count followed by the download_file_num string. It
         * loads the bean's thumbnail into the large image only once the loader is initialised.
         */
        private void updateProgress(DownLoadModel bean, int progress){
            mLoadingName.setVisibility(View.VISIBLE);
            mLoadingName.setText(mDownloadingCount+getResources().getString(R.string.download_file_num));
            FileSize bufSize = new FileSize(bean.getDownloadSize());
            // Applies the progress percentage to the size in its own unit: 2048000 bytes becomes
            // 1.95 MB, and at 40 percent that gives 0.78 after rounding half up to two places.
            BigDecimal bggSize = new BigDecimal(bufSize.getSize()*progress/(double)100);
            bggSize = bggSize.setScale(2, BigDecimal.ROUND_HALF_UP);
            double showSize = bggSize.doubleValue();
            if(mImageLoader.isInited()){
                mImageLoader.displayImage(bean.getThumbUrl(), mDisplayImage, mOptions);
            }
        }

        /**
         * Looks for a file of the same name in DownloadService.tmpPath. A name ending ".mp4" goes
         * to VideoPath and one ending ".jpg" goes to PhotoPath; these checks are case-sensitive.
         * renameTo returns false if the move cannot be done, for example when the target folder is
         * missing.
         */
        private void moveFile(DownLoadModel mFileInfo){
            try{
                File tmpNormalFile = new File(DownloadService.tmpPath , mFileInfo.getFileName());
                if(tmpNormalFile.exists()){
                    if(tmpNormalFile.getName().endsWith(".mp4") && tmpNormalFile.renameTo(new File(VideoPath, tmpNormalFile.getName()))){
                        Log.d(TAG, "Video file is moved successful!");
                    }else if(tmpNormalFile.getName().endsWith(".jpg") && tmpNormalFile.renameTo(new File(PhotoPath, tmpNormalFile.getName()))){
                        Log.d(TAG, "Photo file is moved successful!");
                    }else{
                        Log.d(TAG, "File is failed to move!");
                    }
                    // The xml file beside the download is deleted whenever the temp file existed,
                    // whether or not the move succeeded.
                    deleteFile(DownloadService.tmpPath , mFileInfo.getXmlFileName());
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        private void deleteFile(String path, String name){
              File deleteFile = new File(path,  name);
              if(deleteFile.exists()){
                 deleteFile.delete();
                }
        }

        /**
         * Zeroing the counts lets scanFile treat a count of 0 as the first file of a category,
         * which is the one whose image becomes that panel's thumbnail.
         */
        private void clearFile(){
            mNormalVideoCount = 0;
            mLockVideoCount = 0;
            mPictureCount = 0;
            mNormalVideoSize = 0;
            mLockVideoSize = 0;
            mPitureSize = 0;
            mNormalImage.setImageResource(R.drawable.img_nopic_04);
            mPictureImage.setImageResource(R.drawable.img_nopic_04);
            mLockImage.setImageResource(R.drawable.img_nopic_04);
        }

        /**
         * A regular file is counted by its lower-cased name, and its length is added to the
         * category total. A directory's children are sorted ascending by path and visited from
         * last to first. So among "a.jpg" and "b.jpg", b.jpg is reached first and supplies the
         * thumbnail.
         */
        private void scanFile(String path){
            File mFile = new File(path);
            // A path that does not exist is neither a file nor a directory, so nothing is counted
            // for it.
            if(mFile != null && mFile.isFile()){
                if(path.toLowerCase().endsWith("mp4") && !path.toLowerCase().endsWith("lock.mp4")){
                    if(mNormalVideoCount == 0){
                        if(!mImageLoader.isInited()){
                            MainApplication.getInstance().initImageLoader();
                        }
                        mImageLoader.displayImage("file://" + mFile.getPath(), mNormalImage, mOptions);
                    }
                    mNormalVideoCount++;
                    mNormalVideoSize += mFile.length();
                }else if(path.toLowerCase().endsWith("lock.mp4") || path.toLowerCase().endsWith("LOCK.MP4")){
                    if(mLockVideoCount == 0){
                        if(!mImageLoader.isInited()){
                            MainApplication.getInstance().initImageLoader();
                        }
                        mImageLoader.displayImage("file://" + mFile.getPath(), mLockImage, mOptions);
                    }
                    mLockVideoCount++;
                    mLockVideoSize += mFile.length();
                }else if(path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".JPG") ){
                    if(mPictureCount == 0){
                        if(!mImageLoader.isInited()){
                            MainApplication.getInstance().initImageLoader();
                        }
                        mImageLoader.displayImage("file://" + mFile.getPath(), mPictureImage, mOptions);
                    }
                    mPictureCount++;
                    mPitureSize += mFile.length();
                }
            }else if(mFile != null && mFile.isDirectory()){
                File [] childFiles = mFile.listFiles();
                // listFiles returns null when the directory cannot be read, and that subtree is
                // then skipped.
                if(childFiles == null){
                    return;
                }
                Arrays.sort(childFiles);
                for(int len = childFiles.length-1; len >= 0; len--){
                    scanFile(childFiles[len].getAbsolutePath());
                }
            }
        }

        /**
         * Order matters: initList sets the queue and badge, clearFile zeroes the totals so
         * scanning does not add to old values, both folders are scanned, and refreshInfo writes
         * the result last.
         */
        public void refreshFile(){
            memberList = null;
            mDownloadingCount = 0;
            mDownLoadType = TYPE_NORMAL;
            initList();
            clearFile();
            scanFile(VideoPath);
            scanFile(PhotoPath);
            refreshInfo();
        }

        /**
         * Builds each panel text as the total string, the count, the unit word, "|" and the scaled
         * size. For example, 3 normal videos totalling 5242880 bytes read as 3 videos with
         * "|5.0MB".
         */
        private void refreshInfo(){
            FileSize normalFile = new FileSize(mNormalVideoSize);
            mNormalInfo.setText(getResources().getString(R.string.total)+" "+mNormalVideoCount+" "+getResources().getString(R.string.video_count)+"|"+normalFile.getSize()+normalFile.getUnit());
            FileSize lockFile = new FileSize(mLockVideoSize);
            mLockInfo.setText(getResources().getString(R.string.total)+" "+mLockVideoCount+" "+getResources().getString(R.string.video_count)+"|"+lockFile.getSize()+lockFile.getUnit());
            FileSize pictureFile = new FileSize(mPitureSize);
            mPictureInfo.setText(getResources().getString(R.string.total)+" "+mPictureCount+" "+getResources().getString(R.string.picture_count)+"|"+pictureFile.getSize()+pictureFile.getUnit());
        }

        /**
         * Initialises the shared loader through MainApplication if needed, then sets placeholders
         * for loading and empty URIs, memory and disk caching, ARGB_8888 and sampled scaling. Disk
         * caching is what later lets getDiscCacheImage find thumbnails.
         */
        private void initImageLoader(){
            if(!mImageLoader.isInited()){
               MainApplication.getInstance().initImageLoader();
            }
            mOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.img_nopic_01)
            .showImageForEmptyUri(R.drawable.img_nopic_01)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .build();
        }

        private boolean checkFile(DownLoadModel bean){
            return findFiles(DownloadService.tmpPath, bean);
        }

        /**
         * Lists the directory and, for a regular file whose name equals the model's file name,
         * returns true. Before returning it sets the finished percentage from bytes on disk,
         * unless the name ends in ".xml". For example, 512000 bytes of an expected 2048000 gives
         * 25, and an expected size of 0 gives 0. Subdirectories are searched with the same model.
         */
        private boolean findFiles(String path,DownLoadModel mFileState) {
            boolean state = false;

            File f_path = new File(path);
            if ( f_path.exists() && f_path.isDirectory() ) {
                String files[] = f_path.list();
                for (int i=0;i<files.length;i++) {
                    File f_childFile = new File(path,files[i]);
                    if ( !f_childFile.exists() || f_childFile.isDirectory() ) {
                        if ( f_childFile.isDirectory() ) {
                            findFiles(path + "/" + files[i],mFileState);
                        }
                    } else {
                        if ( f_childFile.getName().equals(mFileState.getFileName()) ) {
                            if ( !mFileState.getFileName().endsWith(".xml"))
                            if(Integer.parseInt(mFileState.getDownloadSize()) == 0){
                                mFileState.setFinished(0);
                            }else{
                                // length() is a long, so length*100 does not overflow int before
                                // the division.
                                mFileState.setFinished((int)(f_childFile.length()*100/Integer.parseInt(mFileState.getDownloadSize())));
                            }
                            return true;
                        }
                    }
                }
            }
            return state;
        }

        // Message layout: NAME:...TYPE:...PATH:...FORM:...SIZE:...DAY:...TIME:...COUNT:...END
        private void parseMsg(String message) {
            if(message.endsWith("END") ){
                String[] nameParts = message.split("NAME:")[1].split("TYPE:");
                String fileName = nameParts[0];
                String[] typeParts = nameParts[1].split("PATH:");
                String fileType = typeParts[0];
                String[] pathParts = typeParts[1].split("FORM:");
                String filePath = pathParts[0];
                String[] formParts = pathParts[1].split("SIZE:");
                String fileForm = formParts[0];
                String[] sizeParts = formParts[1].split("DAY:");
                String fileSize = sizeParts[0];
                String[] dayParts = sizeParts[1].split("TIME:");
                String day = dayParts[0];
                String time = dayParts[1].split("COUNT:")[0];
                DownLoadModel mFileInfo = new DownLoadModel(0,memberList.size(),filePath,0,fileName,fileSize,day,time,fileType,fileForm,fileName);
                 // The parsed file is queued and shown only when a partial copy already exists in
                 // the temp folder.
                 if(checkFile(mFileInfo)){
                     addList(mFileInfo);
                     updateProgress(mFileInfo, mFileInfo.getFinished());
                 }
            }
        }

        /**
         * Takes the queue from DownloadService.getListByType(5). A non-empty queue sets the badge
         * to its size and shows its first entry in the progress panel. An empty one shows the
         * current count and the placeholder.
         */
        private void initList(){
            memberList = DownloadService.getListByType(5);
              if(!memberList.isEmpty()){
                  updateProgress(memberList.get(0), memberList.get(0).getFinished());
                  mDownloadingCount = memberList.size();
                  mDownloadCount.setText(""+mDownloadingCount);
              }else if(memberList.isEmpty()){
                  mDownloadCount.setText(""+mDownloadingCount);
                  mDisplayImage.setImageResource(R.drawable.img_nopic_01);
           }
           // The label is forced visible, since it always carries the count even when nothing is
           // downloading.
           if (mLoadingName.getVisibility() == View.GONE){
               mLoadingName.setVisibility(View.VISIBLE);
           }
           mLoadingName.setText(mDownloadingCount+getResources().getString(R.string.download_file_num));
        }

        /**
         * Looks the URL up in the loader's disk cache. It returns null when the URL is not cached
         * or, as BitmapFactory.decodeFile does, when the cached file cannot be decoded. update
         * uses it for category thumbnails.
         */
        public Bitmap getDiscCacheImage(String imageUrl){
            Bitmap bmp = null;
            File imageFile = DiskCacheUtils.findInCache(imageUrl, mImageLoader.getDiskCache());
            if(imageFile == null){
                return null;
            }
            try{
                bmp = BitmapFactory.decodeFile(imageFile.getPath());
                return bmp;
            }catch(Exception e){
               e.printStackTrace();
            }
            return bmp;
        }

        /**
         * Both actions are handled only while the fragment is added. Otherwise getResources, used
         * in the update paths, would throw IllegalStateException on a detached fragment.
         */
        BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("ACTION_UPDATE".equals(intent.getAction())) {
                    int progress = intent.getIntExtra("finished", 0);
                    DownLoadModel fileInfo = (DownLoadModel) intent.getSerializableExtra("fileInfo");
                         if(AlbumFragment.this.isAdded()){
                           updateProgress(fileInfo, progress);
                         }
                } else if ("ACTION_FINISHED".equals(intent.getAction())) {
                    DownLoadModel fileInfo = (DownLoadModel) intent.getSerializableExtra("fileInfo");
                        if(AlbumFragment.this.isAdded()){
                           update(fileInfo);
                        }
                    }
                }
            };

        // Scales a byte count to the largest fitting unit, rounded to two decimals.
        private class FileSize{
            private double size;
            private String unit;

            /**
             * Parses with Integer.parseInt, so text that is non-numeric or above Integer.MAX_VALUE
             * throws. The long constructor takes the summed totals.
             */
            public FileSize(String fileSize) {
                size = Integer.parseInt(fileSize);
                normalize();
            }

            public FileSize(long fileSize){
                size = fileSize;
                normalize();
            }

            /**
             * A zero size is reported as 0.0 MB. Otherwise it divides by 1024 while above 1024, so
             * 1536 becomes 1.5 KB while exactly 1024 stays 1024.0 B. Negative sizes skip the loop
             * and stay in bytes.
             */
            private void normalize() {
                if(0 == size){
                     unit = "MB";
                }else{
                     int index = 0;
                      unit = "B";
                      while (size > 1024) {
                              size = size / 1024;
                              index++;
                      }
                      switch (index) {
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
                      BigDecimal bggSize = new BigDecimal(size);
                      bggSize = bggSize.setScale(2, BigDecimal.ROUND_HALF_UP);
                      size = bggSize.doubleValue();
                }
            }

            public double getSize() {
                return size;
            }

            public String getUnit() {
                return unit;
            }
    }
}
