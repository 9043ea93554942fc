/*
 * Keeps in-memory lists of the files a remote camera reports over SocketService (front videos,
 * rear videos, lock videos, pictures) plus a download queue, and runs at most one DownloadTask at
 * a time. Broadcasts drive it: list-update actions send a CMD_GETFCAMFILETYPE request, and the
 * replies come back as "msg" extras that are routed to mHandler and parsed into the lists. On
 * first load, each completion reply triggers the next file type in turn; the last one rebuilds the
 * queue from partial files in the tmp folder and prunes the thumbnail cache. ACTION_START goes
 * through MSG_INIT, which starts, preempts or parks a task. ACTION_FINISHED moves the finished
 * file out of tmp and starts the next one, preferring lock videos.
 */
package com.dorlavia.dvr.DownLoadServer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.dorlavia.dvr.DownLoadModel;
import com.dorlavia.dvr.MyVideoThumbLoader.MainApplication;
import com.dorlavia.dvr.R;
import com.dorlavia.dvr.SocketService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadService extends Service {
	private String TAG = "DownloadService";
	/**
	 * Final folders for finished files; moveFile renames a finished video or photo from tmpPath
	 * into one of them.
	 */
	private static final String mStoragePathVideo = Environment.getExternalStorageDirectory() + "/RenaultDVR/DVRVideo";
    private static final String mStoragePathPhoto = Environment.getExternalStorageDirectory() + "/RenaultDVR/DVRPhoto";
	/**
	 * Holds in-progress downloads and their companion xml files; scanLocalFiles rebuilds the queue
	 * from what it finds here and deletes whatever no queued entry claims.
	 */
	public static final String tmpPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RenaultDVR" + "/.tmp";

	/**
	 * The lists are static, so every instance of the service and the static accessors at the end
	 * of the class share the same objects.
	 */
	private static ArrayList<DownLoadModel> frontVideoList = new ArrayList<DownLoadModel>(); 
	private static ArrayList<DownLoadModel> rearVideoList = new ArrayList<DownLoadModel>();
	private static ArrayList<DownLoadModel> lockVideoList = new ArrayList<DownLoadModel>();
	private static ArrayList<DownLoadModel> pictureList = new ArrayList<DownLoadModel>();
	private static ArrayList<DownLoadModel> downloadQueue = new ArrayList<DownLoadModel>();

	/**
	 * Acts as a single-slot gate: MSG_INIT starts a task directly only while this is below 1. Each
	 * path that decrements it (finish, stop, pause) checks that it is above zero first.
	 */
	public static int downloadingCount = 0;//当前正在下载的任务数
    /**
     * Name of the file whose task was started most recently. It is null until the first MSG_INIT,
     * and it is the key used to find the task to preempt or stop.
     */
    private String currentFileName;

	/**
	 * While true, each CMD_ACK_GETCAMFILE reply chains to the next type (normal, then lock, then
	 * picture); the picture pass clears it.
	 */
	private boolean firstLoad = true;//首次加载时依次获取所有类型的文件，并清理缩略图缓存
	/**
	 * Records which type was last requested, because the completion reply does not say which list
	 * it finished.
	 */
	public String mDownLoadType = "normal";

	/**
	 * Set lazily to 240x144 by ensureImageLoader.
	 */
	ImageSize thumbSize = null;
	private DisplayImageOptions mOptions;
	/**
	 * Keyed by file name, so a name has at most one task; restarting a file replaces its entry.
	 */
	private Map<String, DownloadTask> downloadTasks = new LinkedHashMap<String, DownloadTask>(); //存放下载任务

	private SocketService mSocketService = SocketService.getInstance();
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    
    /**
     * Every action handled here must also be added to the IntentFilter in onCreate, or it never
     * arrives.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Camera replies arrive as a "msg" extra and are passed to dealSocketRevMsg, which
			// posts them to mHandler by prefix.
			if ("ACTION_DOWNLOAD_FRAGMENT".equals(intent.getAction())) {
				String msg = intent.getStringExtra("msg");
                Log.d("jdoe4321", " " + msg);
				dealSocketRevMsg(msg);
			}else if ("CMD_CAMFILE_RENAME".equals(intent.getAction())) {
				String msg = intent.getStringExtra("msg");
				dealSocketRevMsg(msg);
			}else if ("ACTION_LIST_UPDATE_VIDEO".equals(intent.getAction())) {
			    // Clearing the confirm flags first lets removeUnconfirmed drop any entry the
			    // camera does not report again before its completion reply.
			    resetConfirmStatus(frontVideoList);
				resetConfirmStatus(rearVideoList);

				//获取录像列表
				mDownLoadType = "normal";
				mSocketService.sendMessage("CMD_GETFCAMFILETYPE:normal", false);
			}else if ("ACTION_LIST_UPDATE_LOCK_VIDEO".equals(intent.getAction())) {
			    resetConfirmStatus(lockVideoList);
                //获取锁定录像列表
				mDownLoadType = "lock";
				mSocketService.sendMessage("CMD_GETFCAMFILETYPE:lock",false);
			}else if("ACTION_LIST_UPDATE_PIC".equals(intent.getAction())){
			    resetConfirmStatus(pictureList);
				//获取照片列表
				mDownLoadType = "picture";
				mSocketService.sendMessage("CMD_GETFCAMFILETYPE:picture", false);
			}else if ("ACTION_FINISHED".equals(intent.getAction())) {
				//单个文件下载完成，更新下次队列，下载下个
				Log.d(TAG , "==== download finish one, download next");
				// The order matters: removeFinishedFromQueue lowers downloadingCount before
				// downloadNext posts MSG_INIT, so the next file passes the gate instead of being
				// parked.
				DownLoadModel fileInfo = (DownLoadModel) intent.getSerializableExtra("fileInfo");

				markFinished(fileInfo);//将下载任务相关列表中的状态标记为完成
				removeFinishedFromQueue(fileInfo);

				downloadNext(context);//下载队列中的下一个任务
			}else if("ACTION_LIST_UPDATE_ALL".equals(intent.getAction())){
				Log.d(TAG , "==== update all file");
                // Setting firstLoad makes the completion chain request lock and picture after
                // normal, so all four lists are refreshed.
                firstLoad = true;
                resetConfirmStatus(frontVideoList);
				resetConfirmStatus(rearVideoList);
				resetConfirmStatus(lockVideoList);
				resetConfirmStatus(pictureList);

				mDownLoadType = "normal";
				mSocketService.sendMessage("CMD_GETFCAMFILETYPE:normal", false);
			}else if ("ACTION_RESET_FIRST_VAL".equals(intent.getAction())) {
				firstLoad = true;
				mDownLoadType = "normal";
			}else if ("ACTION_START_RECORDING".equals(intent.getAction())) {//下载完成以后开启后台录制
				// Recording is turned back on only when no queued entry is still marked as
				// loading.
				if(isAllIdle()){
					mSocketService.sendMessage("CMD_Control_Recording:on", false);
					mSocketService.sendMessage("CMD_Control_Lock_Record_Respond:Off", false);
				}
			}else if("ACTION_STOP_RECORDING".equals(intent.getAction())){
				mSocketService.sendMessage("CMD_Control_Recording:off", false);
				mSocketService.sendMessage("CMD_Control_Lock_Record_Respond:On", false);
			}else if ("ACTION_PAUSE".equals(intent.getAction())) {
				//下载失败而停止时，标记暂停并释放当前下载
				DownLoadModel fileInfo = (DownLoadModel) intent.getSerializableExtra("fileInfo");
				// The count is decremented only when the paused file is the current one and its
				// task is already flagged stopped. A pause for any other file, or a repeated pause
				// once the count is zero, leaves the count alone.
				DownloadTask task = downloadTasks.get(fileInfo.getFileName());
				if (task != null && task.stopped && fileInfo.getFileName().equals(currentFileName) && downloadingCount > 0) {
					downloadingCount--;
					pauseInQueue(fileInfo);
				}
			}else if ("ACTION_STOP_DOWNLOAD".equals(intent.getAction())) {
				stopCurrentDownload();
			}else if ("ACTION_CLEAR_LIST".equals(intent.getAction())) {
				String type = intent.getStringExtra("type");
				Log.d(TAG, "onReceive: "+type);
				// Prefix match: "init" clears the three video lists but keeps pictures and the
				// queue, "all" clears everything, and "download" clears only the queue.
				if (type.startsWith("init")) {
					frontVideoList.clear();
					rearVideoList.clear();
					lockVideoList.clear();
				}else if (type.startsWith("all")) {
					frontVideoList.clear();
					rearVideoList.clear();
					lockVideoList.clear();
					pictureList.clear();
					downloadQueue.clear();
				}else if (type.startsWith("download")) {
					downloadQueue.clear();					
				}
			}
		}
	};
	@Override
	public void onCreate() {
		super.onCreate();
		// Actions registered here and dispatched in mReceiver must stay in step; the receiver is
		// unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_DOWNLOAD_FRAGMENT");
		filter.addAction("ACTION_LIST_UPDATE_VIDEO");
		filter.addAction("ACTION_LIST_UPDATE_PIC");
		filter.addAction("ACTION_LIST_UPDATE_LOCK_VIDEO");
		filter.addAction("ACTION_FINISHED");
		filter.addAction("ACTION_RESET_FIRST_VAL");
		filter.addAction("ACTION_LIST_UPDATE_ALL");
		filter.addAction("ACTION_STOP_RECORDING");
		filter.addAction("ACTION_START_RECORDING");
		filter.addAction("ACTION_STOP_DOWNLOAD");
		filter.addAction("ACTION_PAUSE");
		filter.addAction("ACTION_CLEAR_LIST");
		filter.addAction("CMD_CAMFILE_RENAME");
		registerReceiver(mReceiver, filter);

		// Sets up image options and forces the full completion chain on the first list request.
		initImageLoader();
		firstLoad =true;
	}
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        frontVideoList.clear();
		rearVideoList.clear();
		pictureList.clear();
        downloadQueue.clear();
        unregisterReceiver(mReceiver);
    }
    private void initImageLoader() {
        // The global loader is initialised through the application object only if it is not
        // already set up. The options then show one placeholder drawable for loading, empty and
        // failed images, cache on disk only, and decode as RGB_565.
        if(!mImageLoader.isInited())
        MainApplication.getInstance().initImageLoader();
        mOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_nopic_01)
                .showImageForEmptyUri(R.drawable.img_nopic_01)
                .showImageOnFail(R.drawable.img_nopic_01)
                .cacheInMemory(false)  
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }
    /**
     * Only four prefixes are recognised; any other message is dropped. Posting to mHandler runs
     * all list parsing on the looper thread the handler was created on, in arrival order.
     */
    private void dealSocketRevMsg(String msg) {
		Message message = new Message();
		if (msg.startsWith("CMD_GETCAMFILENAME")) {
			message.what = HANDLER_MSG_PARSE_MSG;
			message.obj = msg;
			mHandler.sendMessage(message);
		}else if (msg.startsWith("CMD_CAMFILE_RENAME")) {//重命名
			message.what = HANDLER_MSG_PARSE_RENAME_FILE;
			message.obj = msg;
			mHandler.sendMessage(message);
		}else if (msg.startsWith("CMD_DELSUCCESS")) {//删除
			message.what = HANDLER_MSG_DEL_SUCCESS;
			message.obj = msg;
			mHandler.sendMessage(message);
		}else if(msg.startsWith("CMD_ACK_GETCAMFILE")){
		    message.what = HANDLER_MSG_GET_FILE_COMPLETE;
			message.obj = msg;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Returns true when no queue entry has its load status set, which includes an empty queue.
	 */
	private boolean isAllIdle() {
		for (DownLoadModel downLoadModel : downloadQueue) {
			if (downLoadModel.getLoadStatus()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a system restart of the service, skips all work.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		// mkdir creates only the last folder level, so this relies on the parent folder already
		// existing.
		File file = new File(tmpPath);
		if (!file.exists()) {
		    file.mkdir();
		}
		if ("ACTION_START".equals(intent.getAction())) {			
		    DownLoadModel fileInfo = (DownLoadModel) intent.getSerializableExtra("fileInfo");
		    Log.i(TAG, "Start:" + fileInfo.toString());
		    // The start request is handed to MSG_INIT so that it runs in order with the other
		    // handler work.
		    mHandler.obtainMessage(MSG_INIT, fileInfo).sendToTarget();			
		}else if ("ACTION_STOP".equals(intent.getAction())) {
		    DownLoadModel fileInfo = (DownLoadModel) intent.getSerializableExtra("fileInfo");
		    Log.i(TAG, "Stop:" + fileInfo.toString());
			// Stop affects only a file that already has a task. isDeleteFile is read as a Boolean,
			// so the intent must carry it, or unboxing a missing extra throws.
			DownloadTask task = downloadTasks.get(fileInfo.getFileName());
			if (task != null) {
				task.cancelled = (Boolean)intent.getSerializableExtra("isDeleteFile");	
				task.stopped = true;
				fileInfo.setLoadStatus(false);
				fileInfo.setType(DownLoadModel.TYPE_PAUSE);
				// The count drops only for the current file; stopping a parked task does not free
				// the slot.
				if(fileInfo.getFileName().equals(currentFileName)){
					if(downloadingCount>0)downloadingCount--;
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	private static final int MSG_INIT 		= 0;
	private static final int HANDLER_MSG_PARSE_MSG = 1;
	private static final int HANDLER_MSG_DEL_SUCCESS = 2;
    private static final int HANDLER_MSG_UPDATE_VIDEO_LIST = 5;
	private static final int HANDLER_MSG_UPDATE_LOCK_VIDEO_LIST = 6;
	private static final int HANDLER_MSG_UPDATE_PIC_LIST = 7;
	private static final int HANDLER_MSG_GET_FILE_COMPLETE   = 8;
    private static final int HANDLER_MSG_PARSE_RENAME_FILE   = 9;

	/**
	 * Handler that serialises task start-up, message parsing, list-change broadcasts and the
	 * completion chain.
	 */
	private Handler mHandler = new Handler() {
        
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INIT:
				 Log.d(TAG, "MSG_INIT "+ "download count:"+String.valueOf(downloadingCount));
				 DownLoadModel fileInfo = (DownLoadModel) msg.obj;
				 // Free slot: any old task under this name is discarded and a fresh one is started
				 // and recorded as current.
				 if (downloadingCount < 1) {
				    downloadingCount++;

	                DownloadTask downloadTask = downloadTasks.get(fileInfo.getFileName());
	                if (downloadTask != null) {
	                	downloadTasks.remove(fileInfo.getFileName());
	                }
	                
	                downloadTask = new DownloadTask(DownloadService.this,fileInfo,1);
	                downloadTask.stopped = false;
	                downloadTask.startDownload();
	                downloadTasks.put(fileInfo.getFileName(), downloadTask);
	                currentFileName = fileInfo.getFileName();
				 }else{
					 // Busy slot, three cases. If the requested file already has a task entry, the
					 // current task is stopped and marked paused in the queue, and the requested
					 // one starts. Otherwise, a lock video preempts a current non-lock download.
					 // In the remaining case a stopped task is parked under its name. The count is
					 // not changed because one task stops as another starts. Example: downloading
					 // "A.mp4" with "B.mp4" parked; a request for B stops A, pauses A's queue
					 // entry and starts B, and the count stays 1.
					 DownloadTask downloadTask = downloadTasks.get(fileInfo.getFileName());
					 if (downloadTask != null) {
						 //停止当前下载的线程，开启新的
						downloadTask = downloadTasks.get(currentFileName);
	                	if (downloadTask != null) {
	                		downloadTask.stopped = true;
		                	for (DownLoadModel downLoadModel : downloadQueue) {
								if(downLoadModel.getFileName().equals(currentFileName)){
									downLoadModel.setLoadStatus(false);
									downLoadModel.setType(DownLoadModel.TYPE_PAUSE);
								}
							}
	                	}
	                	downloadTasks.remove(fileInfo.getFileName());
	                	
	                	downloadTask = new DownloadTask(DownloadService.this,fileInfo,1);
						downloadTask.stopped = false;
						downloadTask.startDownload();
						downloadTasks.put(fileInfo.getFileName(), downloadTask);		
		                currentFileName = fileInfo.getFileName();
					 }else if(fileInfo.getFileName().endsWith("lock.mp4") && !currentFileName.endsWith("lock.mp4")){
						 //锁定文件优先下载
	            		 downloadTask = downloadTasks.get(currentFileName);
	            		 if (downloadTask != null) {
		            		downloadTask.stopped = true;
	                		for (DownLoadModel downLoadModel : downloadQueue) {
								if(downLoadModel.getFileName().equals(currentFileName)){
									downLoadModel.setLoadStatus(false);
									downLoadModel.setType(DownLoadModel.TYPE_PAUSE);
								}
							}
	                		
	                		downloadTask = new DownloadTask(DownloadService.this,fileInfo,1);
							downloadTask.stopped = false;
							downloadTask.startDownload();
							currentFileName = fileInfo.getFileName();
						    downloadTasks.put(fileInfo.getFileName(), downloadTask);
	            		 }
					 }else{
	            		 // Parking leaves the model paused and its task recorded, so a later
	            		 // request for this name takes the first busy-slot branch and preempts the
	            		 // current download.
	            		 downloadTask = new DownloadTask(DownloadService.this,fileInfo,1);
	            		 pauseInQueue(fileInfo);
	            		 downloadTask.stopped = true;		                	
	                	 downloadTasks.put(fileInfo.getFileName(), downloadTask);	
					 }
				 }
				 break;
			case HANDLER_MSG_PARSE_MSG:
				parseMsg(msg.obj.toString());
				break;
            case HANDLER_MSG_UPDATE_VIDEO_LIST:
               Intent intent = new Intent();
               intent.setAction("CMD_UPDATE_VIDEO_LIST");
               getApplicationContext().sendBroadcast(intent);
                break;
            case HANDLER_MSG_UPDATE_LOCK_VIDEO_LIST:
                Intent intent1 = new Intent();
                intent1.setAction("CMD_UPDATE_LOCK_VIDEO_LIST");
                getApplicationContext().sendBroadcast(intent1);
                break;
            case HANDLER_MSG_UPDATE_PIC_LIST:
                Intent intent2 = new Intent();
                intent2.setAction("CMD_UPDATE_PIC_LIST");
                getApplicationContext().sendBroadcast(intent2);
                break;
            case HANDLER_MSG_GET_FILE_COMPLETE:
                //文件信息获取完成
                if(mDownLoadType == "normal") {
                	removeUnconfirmed(frontVideoList);
					removeUnconfirmed(rearVideoList);
                    mHandler.sendEmptyMessage(HANDLER_MSG_UPDATE_VIDEO_LIST);
                    if (firstLoad) {
						mSocketService.sendMessage("CMD_GETFCAMFILETYPE:lock", false);
						mDownLoadType = "lock";
					}else{
						// The queue is emptied before scanLocalFiles refills it from the current
						// list objects that have partial files in tmp.
						downloadQueue.clear();
                        scanLocalFiles();
					}
                }else if(mDownLoadType == "lock"){
                	removeUnconfirmed(lockVideoList);
                    mHandler.sendEmptyMessage(HANDLER_MSG_UPDATE_LOCK_VIDEO_LIST);
					if (firstLoad) {
						mSocketService.sendMessage("CMD_GETFCAMFILETYPE:picture", false);
						mDownLoadType = "picture";
					}else{
						mSocketService.sendMessage("CMD_GETFCAMFILETYPE:normal", false);
						mDownLoadType = "normal";
					}
                }else if(mDownLoadType == "picture"){
                	removeUnconfirmed(pictureList);
                	downloadQueue.clear();
                    scanLocalFiles();

                    mHandler.sendEmptyMessage(HANDLER_MSG_UPDATE_PIC_LIST);
					if (firstLoad) {
						// Pruning runs once per full load, after all four lists are filled, so
						// cached thumbnails of every listed file are kept.
						cleanThumbnailCache();
						firstLoad = false;
					}
                }
                break;
            case HANDLER_MSG_PARSE_RENAME_FILE:
                //处理重命名消息
                handleRenameMsg(msg.obj.toString());
                break;
			}
		}
	};
	
	//重置所有文件，用于判断是否是新流程，文件是否失效
	void resetConfirmStatus(ArrayList<DownLoadModel> list){
		for (DownLoadModel item : list) {
			item.setConfirmStatus(false);
		}
	}
	void removeUnconfirmed(ArrayList<DownLoadModel> list) {
		// The loop runs backwards so that a removal does not shift entries that have not been
		// visited yet.
		for (int i = list.size()-1; i >=0; i--) {
			DownLoadModel item = list.get(i);
			if(item.getConfirmStatus() == false){
				Log.d(TAG, "jdoe rm file: "+item.getFileName());
				list.remove(i);
			}
		}
	}
    /**
     * Adds the entry as confirmed, then re-sorts the whole list by name, which costs a full sort
     * on every add.
     */
    void addToList(ArrayList<DownLoadModel> list , DownLoadModel fileInfo){
    	fileInfo.setConfirmStatus(true);
        list.add(fileInfo);
        //初始化ImageLoader
        ensureImageLoader(fileInfo);
		Collections.sort(list, new FileNameComparator());
	}
	/**
	 * Plain lexicographic String order on file names, so names with a fixed-width date prefix come
	 * out in time order.
	 */
	private class FileNameComparator implements Comparator {
		public int compare(Object o, Object p) {
			DownLoadModel first = (DownLoadModel)o;
			DownLoadModel second = (DownLoadModel)p;
			return first.getFileName().compareTo(second.getFileName());
		}
	}
	
	//解析获取到的文件信息
	private void parseMsg(String msg) {
		// Expects
		// "...NAME:<name>TYPE:<type>PATH:<path>FORM:<form>SIZE:<size>DAY:<day>TIME:<time>COUNT:...END".
		// Each marker is split off with index 1, so a message missing a marker throws. Example:
		// "NAME:X_R.mp4TYPE:normalPATH:/pFORM:fSIZE:0DAY:dTIME:tCOUNT:1END" gives name "X_R.mp4",
		// type "normal" and size "0".
		if (msg.endsWith("END")) {
			String name = msg.split("NAME:")[1];
			String[] arry = name.split("TYPE:");
			name = arry[0];
			String origName = name;
			arry = arry[1].split("PATH:");
			String type = arry[0];
			arry = arry[1].split("FORM:");
			String path = arry[0];
			arry = arry[1].split("SIZE:");
			String form = arry[0];
			arry = arry[1].split("DAY:");
			String size = arry[0];
			arry = arry[1].split("TIME:");
			String day = arry[0];

			arry = arry[1].split("COUNT:");
			String time  = arry[0];
			
			if (type.equals("normal")) {
				// A rear lock name has its last "_" part dropped: "X_R_lock.mp4" becomes
				// "X_R.mp4", so it matches the normal entry. origName keeps the reported name.
				if (name.endsWith("_R.mp4") || name.endsWith("_R_lock.mp4")) { //后置摄像头
					if (name.endsWith("_lock.mp4")) {
						name = name.substring(0, name.lastIndexOf("_")) + ".mp4";
					}
					
					// A missing or zero size is replaced by a placeholder: 48*1024*1024 = 50331648
					// for rear video. A non-numeric size makes parseInt throw.
					if (Integer.parseInt(size) <= 0) {
						size = String.valueOf(48 * 1024 * 1024);
					}
					// For a name already present, existsInList refreshes that entry's progress and
					// confirmation instead of adding a duplicate.
					if (!existsInList(rearVideoList, name)) {
						DownLoadModel downLoadModel = new DownLoadModel(0, rearVideoList.size(), path, 0, name, size, day, time, type,form, origName);
						addToList(rearVideoList, downLoadModel);
					}
				}else{//前置摄像头
					if (name.endsWith("_lock.mp4")) {
						name = name.substring(0, name.lastIndexOf("_")) + ".mp4";
					}
					
					if (Integer.parseInt(size) <= 0) {
						size = String.valueOf(120 * 1024 * 1024);
					}
					if (!existsInList(frontVideoList, name)) {
						DownLoadModel downLoadModel = new DownLoadModel(0, frontVideoList.size(), path, 0, name, size, day, time, type,form, origName);
						 addToList(frontVideoList, downLoadModel);
					}
				}
			}else if (type.equals("lock")) {
				// Lock entries keep the full "_lock.mp4" name. Reported names without that suffix
				// are ignored, and the placeholder size depends on whether the name is a rear one.
				if (name.endsWith("lock.mp4")) {
					if (Integer.parseInt(size) <= 0) {
						if (name.endsWith("_R_lock.mp4")) {
							size = String.valueOf(48 * 1024 * 1024);
						}else{
							size = String.valueOf(120 * 1024 * 1024);
						}
					}
					if (!existsInList(lockVideoList, name)) {
						DownLoadModel downLoadModel = new DownLoadModel(0, lockVideoList.size(), path, 0, name, size, day, time, type,form, origName);
						addToList(lockVideoList, downLoadModel);
					}
				}
			}else if (type.equals("picture")){
				// Only .jpg names are accepted as pictures; a missing size defaults to 3 MiB.
				if (name.endsWith(".jpg")) {
					if (Integer.parseInt(size) <= 0) {
							size = String.valueOf(3 * 1024 * 1024);
					}
					if (!existsInList(pictureList, name)) {
						DownLoadModel downLoadModel = new DownLoadModel(0, pictureList.size(), path, 0, name, size, day, time, type,form, origName);
						addToList(pictureList, downLoadModel);
					}
				}
			}
		}
	}

    /**
     * 处理重命名
     * @param msg
     */
    private void handleRenameMsg(String msg){
    	String addtype = null;
    	String deltype = null;
        if(msg.endsWith("END")){
            String name = msg.split("DELETE:")[1];
            String[] arr = name.split("ADD:");
            String delmsg = arr[0];
            String addmsg = arr[1].split("END")[0];
            if(!delmsg.contains("NULL")){
                String filename = delmsg.split("NAME:")[1];
                arr = filename.split("TYPE:");
                String name1 = arr[0];
                arr = arr[1].split("PATH:");
                String type = arr[0];
                arr = arr[1].split("FORM:");
                String path = arr[0];
                arr = arr[1].split("SIZE:");
                String format = arr[0];
                String size = arr[1].split("COUNT:")[0];
                Log.d(TAG, "parseRenameFile: 111");
                // A name ending "_lock.mp4" always goes to the lock list, including rear lock
                // files, because that suffix is excluded here first.
                if (name1.endsWith(".mp4") && !name1.endsWith("_lock.mp4")) {
                    if (name1.endsWith("_R.mp4")) { //后置摄像头
                        removeFileFromList(rearVideoList, name1 , "rear");
                    }else{//前置摄像头
                        removeFileFromList(frontVideoList, name1 , "front");
                    }
                    deltype = "normal";
                } else if (name1.endsWith("_lock.mp4")) {
                    removeFileFromList(lockVideoList,  name1 , "lock");
                    deltype = "lock";
                } else if (name1.endsWith(".jpg")){
                    removeFileFromList(pictureList, name1 , "picture");
                    deltype = "picture";
                }
            }
            if(!addmsg.contains("NULL")){
                String filename = addmsg.split("NAME:")[1];
                arr = filename.split("TYPE:");
                String name1 = arr[0];
                arr = arr[1].split("PATH:");
                String type = arr[0];
                arr = arr[1].split("FORM:");
                String path = arr[0];
                arr = arr[1].split("SIZE:");
                String format = arr[0];
				String size = arr[1].split("COUNT:")[0];
                if (name1.endsWith(".mp4") && !name1.endsWith("_lock.mp4")) {
                    if (name1.endsWith("_R.mp4")) { //后置摄像头
                        DownLoadModel downLoadModel = new DownLoadModel(0, rearVideoList.size(), path, 0, name1, size, null, null, type,format, name1);
                        addFileToList(rearVideoList, downLoadModel , "rear");
                    }else{//前置摄像头
                        DownLoadModel downLoadModel = new DownLoadModel(0, frontVideoList.size(), path, 0, name1, size, null, null, type,format, name1);
                        addFileToList(frontVideoList, downLoadModel , "front");
                    }
                    addtype = "normal";
                } else if (name1.endsWith("_lock.mp4")) {
                    DownLoadModel downLoadModel = new DownLoadModel(0, lockVideoList.size(), path, 0, name1, size, null, null, type,format, name1);
                    addFileToList(lockVideoList, downLoadModel , "lock");
                    addtype = "lock";
                } else if (name1.endsWith(".jpg")){
                    DownLoadModel downLoadModel = new DownLoadModel(0, pictureList.size(), path, 0, name1, size, null, null, type,format, name1);
                    addFileToList(pictureList, downLoadModel , "picture");
                    addtype = "picture";
                }
            }
            if((addtype != null  && addtype.equals("normal")) || (deltype !=null && deltype.equals("normal"))){
                mHandler.sendEmptyMessage(HANDLER_MSG_UPDATE_VIDEO_LIST);
            }
            if((addtype != null  && addtype.equals("lock")) || (deltype !=null && deltype.equals("lock"))){
                mHandler.sendEmptyMessage(HANDLER_MSG_UPDATE_LOCK_VIDEO_LIST);
            }
            if((addtype != null  && addtype.equals("picture")) ||(deltype !=null &&deltype.equals("picture"))){
                mHandler.sendEmptyMessage(HANDLER_MSG_UPDATE_PIC_LIST);
            }
        }
    }
    
    /**
     * here just add a file,not checked the list whether there are the same file
     */
    private void addFileToList(ArrayList<DownLoadModel> fileList,DownLoadModel fileInfo, String type){
        // Unlike addToList, there is no duplicate check; a repeated rename message adds the same
        // name twice.
        if(fileInfo != null){
        	Log.d(TAG, "addOneFile: fiel :"+fileInfo.getFileName()) ;
        	fileInfo.setConfirmStatus(true);
			fileList.add(fileInfo);
			Collections.sort(fileList, new FileNameComparator());
        }
    }
    /**
     * just delete
     */
    private void removeFileFromList(ArrayList<DownLoadModel> fileList,String name , String type) {
        // Removes the first matching name from the list, then from the queue. The queue is touched
        // only when the list is non-empty.
        if(fileList != null && !fileList.isEmpty()){
	        for(int i = 0; i < fileList.size(); i++){
	            if(fileList.get(i).getFileName().equals(name)){
	                fileList.remove(i);
	                Log.d(TAG, "deleteOneFile: fiel :"+name) ;
	                break;
	            }
	        }
	        if(downloadQueue !=null && !downloadQueue.isEmpty()){
	        	for (int i = 0; i < downloadQueue.size(); i++) {
					if (downloadQueue.get(i).getFileName().equals(name)) {
						downloadQueue.remove(i);
						break;
					}
				}
	        }
        }
        
    }
	/**
	 * On a name match, checks the final storage folder (photos for pictureList, videos otherwise).
	 * If the file is absent, the entry is reset to unchecked with zero progress; if present,
	 * findFiles has already set its progress. Either way it counts as confirmed for this refresh.
	 */
	private boolean existsInList(ArrayList<DownLoadModel> list , String name) {
		if(list != null){
			Iterator<DownLoadModel> iterator = list.iterator();
			while (iterator.hasNext()) {

				DownLoadModel item = iterator.next();
				if (item.getFileName().equals(name)) {
					if (findFiles(list == pictureList ? mStoragePathPhoto : mStoragePathVideo, item)) {
						//文件存在
					} else {//文件不存在
						item.setLoadStatus(false);
						item.setFinished(0);
						item.setType(DownLoadModel.TYPE_NOCHECKED);
					}
					//无论是否下载完成，都参与这次一致性检查
					item.setConfirmStatus(true);
					return true;
				}
			}
		}
		return false;
	}
    /**
     * 初始化ImageLoader
     * @param fileInfo
     */
    private void ensureImageLoader(DownLoadModel fileInfo) {
        // Re-initialises the image loader if something has torn it down since onCreate.
        if(!mImageLoader.isInited()){
            initImageLoader();
        }
        if(thumbSize == null)
        thumbSize = new ImageSize(240, 144);
    }
    /**
     * 查找tmp文件夹中是否有相应的临时文件
     */
	private void scanLocalFiles() {
		for (DownLoadModel item : frontVideoList) {
			if (checkFile(item)) {
				item.setFlag(false);
				item.setType(DownLoadModel.TYPE_PAUSE);
				item.setLoadStatus(false);
                downloadQueue.add(item);
			}
		}
		
		for (DownLoadModel item : rearVideoList) {
			if (checkFile(item)) {
				item.setFlag(false);
				item.setType(DownLoadModel.TYPE_PAUSE);
				item.setLoadStatus(false);
				downloadQueue.add(item);
			}
		}
		
		for (DownLoadModel item : lockVideoList) {
			if (checkFile(item)) {
				item.setFlag(false);
				item.setType(DownLoadModel.TYPE_PAUSE);
				item.setLoadStatus(false);
				downloadQueue.add(item);
			}
		}
		
		for (DownLoadModel item : pictureList) {
			if (checkFile(item)) {
				item.setFlag(false);
				item.setType(DownLoadModel.TYPE_PAUSE);
				item.setLoadStatus(false);
				downloadQueue.add(item);
			}
		}
        // With nothing to resume, every file under tmp is deleted (folders stay). Otherwise only
        // the files no queued entry claims by name or xml name are deleted.
        if(downloadQueue.isEmpty()){
            File file = new File(tmpPath);
            deleteAllFiles(file);
        }else {
            deleteUnusedFiles(tmpPath);
        }
	}
	
	/**
	 * 查找tmp中的临时文件，如果有则认为需要加入下载队列，反之则不添加
	 * @param downLoadModel
	 */
	private boolean checkFile(DownLoadModel downLoadModel) {
		// The result depends only on findFiles. The xml first line is read and discarded, and a
		// missing xml is only logged.
		boolean findFile = false;
		
		findFile = findFiles(tmpPath, downLoadModel);
		if (findFile) {
            try {
                FileReader read = new FileReader(tmpPath + "/" + downLoadModel.getXmlFileName());
                BufferedReader bre=new BufferedReader(read);    
    			bre.readLine();
    			bre.close();    
    			read.close();
            } catch (Exception e) {
				e.printStackTrace();
            }
		} else {
			return false;
		}
		
		return true;
	}
	/**
	 * Sets progress as a percentage of the expected size when the file exists. Example: 62914560
	 * bytes of a 125829120-byte front video gives 62914560*100/125829120 = 50. The multiply is
	 * done in long because 6291456000 overflows int.
	 */
	private boolean findFiles(String path, DownLoadModel downLoadModel) {
		boolean isFind = false;
		
		//查找文件是否存在
		File videoFile = new File(path+"/" + downLoadModel.getFileName());
		// Names ending ".xml" are never treated as found, so companion files cannot count as
		// media.
		if (videoFile.exists() && !videoFile.isDirectory() && !downLoadModel.getFileName().endsWith(".xml")) {
			if (Integer.parseInt(downLoadModel.getDownloadSize()) == 0) {
				downLoadModel.setFinished(0);
			}else{
				downLoadModel.setFinished((int)(videoFile.length() * 100L / Integer.parseInt(downLoadModel.getDownloadSize())));
			}
			
			isFind = true;
		}
		return isFind;
	}
    /**
     * Recurses into subfolders but deletes only files, so the folder tree remains. Errors on
     * single files are swallowed so the walk continues.
     */
    private void deleteAllFiles(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                try {
                    if (f.isDirectory()) {
                        deleteAllFiles(f);
                    } else if (f.isFile()) {
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }   	
    /**
     * 删除多余的文件
     */
    private void deleteUnusedFiles(String path){
        File file = new File(path);
        if(file != null && file.isFile()){//是文件
            if(!isFileInQueue(file)){
                file.delete();
            }
        }else if(file != null && file.isDirectory()){
            File[] files = file.listFiles();
            for(File f:files){
                deleteUnusedFiles(f.getAbsolutePath());
            }
            
        }
    }
    /**
     * 检查文件是否在队列中或队列的附属文件
     * @param file
     * @return
     */
    private boolean isFileInQueue(File file){
         
        // Matches by bare file name, so a file at any depth under tmp is kept if a queued entry
        // claims its name.
        for (DownLoadModel downLoadModel : downloadQueue) {
            if(downLoadModel.getFileName().equals(file.getName()) || downLoadModel.getXmlFileName().equals(file.getName())){
                return true;
            }
        }
        return false;
    }
    private void removeFinishedFromQueue(DownLoadModel fileInfo) {
    	// The slot is freed and the file is moved only if the finished name is still queued. A
    	// finish for a name already removed changes nothing.
    	for (int i = downloadQueue.size() - 1; i >= 0; i--) {
			if (downloadQueue.get(i).getFileName().equals(fileInfo.getFileName())) {
				Log.d(TAG , "==== remove file:"+fileInfo.getFileName());
				
				downloadQueue.remove(i);
				if(downloadingCount>0) downloadingCount--;
				moveFile(fileInfo);
				break;
			}
		}
    }
    private void moveFile(DownLoadModel downLoadModel) {
    	try {
    		File file = new File(tmpPath, downLoadModel.getFileName());
    		// The file name is resolved against tmp, and any name that resolves outside it (for
    		// example one containing "..") is refused.
    		if (!isInsideFolder(tmpPath, file)) {
    			Log.d(TAG , "Error,"+downLoadModel.getFileName() + " is not in the tmp folder!");
    			return;
    		}
    		if (!file.exists()) {
    			Log.d(TAG , "Error,"+downLoadModel.getFileName() + " does not exist!");
    			return;
    		}
            // The destination is chosen by extension. renameTo returns false rather than throwing,
            // for example when the destination folder is missing, and only a log records that.
            if (file.getName().endsWith(".mp4") && file.renameTo(new File(mStoragePathVideo,file.getName()))) {
                Log.d(TAG , "Video file is moved successful!");
            }else if (file.getName().endsWith(".jpg") && file.renameTo(new File(mStoragePathPhoto,file.getName()))) {
                Log.d(TAG , "Photo file is moved successful!");
            }else {
                Log.d(TAG , "File is failed to move!");
            }
            
            // The xml companion is deleted even when the move failed.
            deleteFile(tmpPath, downLoadModel.getXmlFileName());
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	private void deleteFile(String path, String fileName) {
		File file = new File(path, fileName);
		if (!isInsideFolder(path, file)) {
			return;
		}
		if (file.exists()) {
			file.delete();
		}
	}
	/**
	 * Compares canonical paths and requires the folder plus a separator as prefix. A sibling such
	 * as ".tmpX" therefore does not match ".tmp", and the folder itself is not counted as inside.
	 */
	private static boolean isInsideFolder(String folder, File file) {
		try {
			String basePath = new File(folder).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Picks the first queued lock video, else the head of the queue. Example: [A.mp4, B_lock.mp4,
	 * C.jpg] gives B_lock.mp4. It marks the entry as loading before posting MSG_INIT.
	 */
	private void downloadNext(Context context) {
		if (!downloadQueue.isEmpty()) {
		    DownLoadModel downLoadModel =null;
		    int i;
		    for(i = 0; i< downloadQueue.size(); i++){
		        downLoadModel = downloadQueue.get(i);
	            if(downLoadModel.getFileName().endsWith("lock.mp4")){
	                break;
	            }
		    }
	       if(i == downloadQueue.size())
	       downLoadModel = downloadQueue.get(0);
			
			downLoadModel.setLoadStatus(true);
			Log.d(TAG , "=== download next file:"+downLoadModel.getFileName());
			mHandler.obtainMessage(MSG_INIT,downLoadModel).sendToTarget();
		}else if(isAllIdle()){ 
            Intent intent = new Intent("CHECK_RECORDING");
            getBaseContext().sendBroadcast(intent);
		}
	}
	/**
	 * Searches the lists in the order front, rear, lock, pictures and stops after the first list
	 * that has a match. Every matching entry in that list is set to open with 100% progress.
	 */
	private void markFinished(DownLoadModel fileInfo) {
		boolean flag = false;
		for (DownLoadModel item : frontVideoList) {
			if (item.getFileName().equals(fileInfo.getFileName())) {
				item.setFlag(false);
				item.setType(DownLoadModel.TYPE_OPEN);
				item.setLoadStatus(false);
				item.setFinished(100);
				flag = true;
				
			}
		}
		if (!flag) {
			for (DownLoadModel item : rearVideoList) {
				if (item.getFileName().equals(fileInfo.getFileName())) {
					item.setFlag(false);
					item.setType(DownLoadModel.TYPE_OPEN);
					item.setLoadStatus(false);
					item.setFinished(100);
					flag = true;
					
				}
			}
		}
		if (!flag) {
			for (DownLoadModel item : lockVideoList) {
				if (item.getFileName().equals(fileInfo.getFileName())) {
					item.setFlag(false);
					item.setType(DownLoadModel.TYPE_OPEN);
					item.setLoadStatus(false);
					item.setFinished(100);
					flag = true;
					
				}
			}
		}
		if (!flag) {
			for (DownLoadModel item : pictureList) {
				if (item.getFileName().equals(fileInfo.getFileName())) {
					item.setFlag(false);
					item.setType(DownLoadModel.TYPE_OPEN);
					item.setLoadStatus(false);
					item.setFinished(100);
				}
			}
		}
	}	
	private void stopCurrentDownload() {
		// Only a running task is stopped, so repeated stop broadcasts do not lower the count
		// twice.
		DownloadTask task = downloadTasks.get(currentFileName);
		if(task != null && !task.stopped){
			task.stopped = true;
			if(downloadingCount>0) downloadingCount--;	//当前下载停止，下载个数减一
		}
	}
	/**
	 * Marks each queue entry with this name as paused and not loading; the task itself is left
	 * alone.
	 */
	private void pauseInQueue(DownLoadModel fileInfo) {
		for (DownLoadModel downLoadModel : downloadQueue) {
			if (downLoadModel.getFileName().equals(fileInfo.getFileName())) {
				downLoadModel.setLoadStatus(false);
				downLoadModel.setType(DownLoadModel.TYPE_PAUSE);
			}
		}
	}	
	private void cleanThumbnailCache(){
	    // Runs off the handler thread. It collects the disk-cache files belonging to any local
	    // photo or video and to each list entry's thumbnail URL, then deletes every file in the
	    // DVRCache folder whose path was not collected. Each collection loop stops early if the
	    // image loader is no longer initialised.
	    new Thread(){
	        @Override
	        public void run() {
	            Map<String, String> map= new LinkedHashMap<String, String>();
	            String photoPath = Environment.getExternalStorageDirectory().getPath() +"/RenaultDVR/DVRPhoto/";  
	            File filepath = new File(photoPath);  
	            String[] filename = filepath.list();  
	            for (int j = 0; filename != null && j < filename.length; j++) {  
	            File tempFile1 = new File(photoPath, filename[j]);
	            if(mImageLoader.isInited()){}
	            else{
	                break;
	            }
	            File file = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache("file://" + tempFile1.getPath(), mImageLoader.getDiskCache());
	            if(file != null){
	                map.put(file.getPath(), tempFile1.getPath());
	            }
	            
	            } 
	            
	             String videoPath = Environment.getExternalStorageDirectory().getPath() +"/RenaultDVR/DVRVideo/";  
	              File filepath1 = new File(videoPath);  
	              String[] filename1 = filepath1.list();  
	              for (int j = 0; filename1 != null && j < filename1.length; j++) {  
	                  File tempFile1 = new File(videoPath, filename1[j]);
	                  if(mImageLoader.isInited()){}
			            else{
			                break;
			            }
	    	            File file = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache("file://" + tempFile1.getPath(), mImageLoader.getDiskCache());
	    	            if(file != null){
	    	                map.put(file.getPath(), tempFile1.getPath());
	    	            }
	              } 
	            if (frontVideoList != null && !frontVideoList.isEmpty()) {
	                for (int i = 0; i < frontVideoList.size(); i++) {
	                    DownLoadModel item = frontVideoList.get(i);
	                    if(mImageLoader.isInited()){}
			            else{
			                break;
			            }
	                    File file = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(item.getThumbUrl(), mImageLoader.getDiskCache());
	                    if(file != null){
	                        map.put(file.getPath(), item.getThumbUrl());
	                    }
	                }
	            }
	            if(rearVideoList != null && !rearVideoList.isEmpty()) {
	                for (int i = 0; i < rearVideoList.size(); i++) {
	                    DownLoadModel item = rearVideoList.get(i);
	                    if(mImageLoader.isInited()){}
			            else{
			                break;
			            }
	                    File file = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(item.getThumbUrl(), mImageLoader.getDiskCache());
	                    if(file != null){
	                        map.put(file.getPath(), item.getThumbUrl());
	                    }
	                }
	            }
	            if(lockVideoList != null && !lockVideoList.isEmpty()) {
	                for (int i = 0; i < lockVideoList.size(); i++) {
	                    DownLoadModel item = lockVideoList.get(i);
	                    if(mImageLoader.isInited()){}
			            else{
			                break;
			            }
	                    File file = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(item.getThumbUrl(), mImageLoader.getDiskCache());
	                    if(file != null){
	                        map.put(file.getPath(), item.getThumbUrl());
	                    }
	                }
	            }
	            if(pictureList != null && !pictureList.isEmpty()) {
	                for (int i = 0; i < pictureList.size(); i++) {
	                    DownLoadModel item = pictureList.get(i);
	                    if(mImageLoader.isInited()){}
			            else{
			                break;
			            }
	                    File file = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(item.getThumbUrl(), mImageLoader.getDiskCache());
	                    if(file != null){
	                        map.put(file.getPath(), item.getThumbUrl());
	                    }
	                }
	            }
	            
	            String cacheCameraPath = Environment.getExternalStorageDirectory().getPath() +"/RenaultDVR/DVRCache/";
	            File cacheFilePath = new File(cacheCameraPath);  
	            String[] cacheFileName = cacheFilePath.list();  
	            for(int j = 0; cacheFileName != null && j < cacheFileName.length; j++){
	                File cacheFile = new File(cacheCameraPath, cacheFileName[j]);  
	                // Only the map keys (cache file paths) matter here; the stored values are
	                // never read.
	                if(map.get(cacheFile.getPath()) == null){
	                    cacheFile.delete();
	                }
	            }
	             
	        }
	    }.start();
	}

	public static int getQueueSize() {
		return downloadQueue.size();
	}
	
	/**
	 * Codes 1 to 5 map to front, rear, lock, pictures and queue; any other code returns null. The
	 * live static list is returned, so callers' changes affect the service directly.
	 */
	public static ArrayList<DownLoadModel> getListByType (int type) {
		ArrayList<DownLoadModel> list = null;
		switch (type) {
		case 1:
			list = frontVideoList;
			break;
		case 2:
			list = rearVideoList;
			break;
		case 3:
			list = lockVideoList;
			break;
		case 4:
			list = pictureList;
			break;
		case 5:
			list = downloadQueue;
			break;
		}
		return list;
	}

	/**
	 * Removes the first element equal to model according to DownLoadModel.equals; downloadingCount
	 * and tasks are not touched.
	 */
	public static void removeFromQueue(DownLoadModel model) {
		downloadQueue.remove(model);
	}
	
	public static void addToQueue(DownLoadModel model) {
		downloadQueue.add(model);
	}
	
}
