/*
 * Downloads one file over HTTP by splitting its byte range among threadCount threads. Each thread
 * sends a ranged GET and writes its slice at its own offset in one shared temporary file.
 * startDownload builds a ThreadInfo per slice, restores saved per-slice progress, then starts a
 * DownloadThread for each. The threads share downloadedBytes under the task's lock and broadcast
 * ACTION_UPDATE percentages. Every thread that ends passes through saveProgress, and each one that
 * reads to end of stream also calls checkAllFinished. A caller pauses by setting stopped, and
 * cancels by also setting cancelled.
 */
package com.dorlavia.dvr.DownLoadServer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorlavia.dvr.DownLoadModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask {

	private Context mContext = null;
	private DownLoadModel downloadModel = null;
	private DownloadListener listener = null;
	/**
	 * Bytes written across all threads, including each slice's restored count; it is changed only
	 * inside blocks synchronized on this task.
	 */
	private int downloadedBytes = 0;
	private List<DownloadThread> threads;
	/**
	 * Number of slices; startDownload divides the file size by it, so it must be at least 1.
	 */
	private int threadCount=1;
	/**
	 * Set from outside to pause or cancel, or by a thread on a bad response or exception; every
	 * running thread polls it after each write.
	 */
	public volatile boolean stopped = false;
	/**
	 * Read only when the last thread reports after a stop, and then chooses deleting the files
	 * over saving progress.
	 */
	public volatile boolean cancelled = false;
	private String progress = null;
	/**
	 * Number of threads that have called saveProgress; the save or delete happens only when it
	 * reaches threadCount.
	 */
	private int finishedCount = 0;

	public DownloadTask(Context context, DownLoadModel fileInfo,int count) {
		threads = new ArrayList<DownloadThread>();
		mContext = context;
		downloadModel = fileInfo;
		threadCount = count;
	}

	public synchronized void startDownload() {
		List<ThreadInfo> list = new ArrayList<ThreadInfo>();
		String[] arr = null;
		// Saved progress looks like "0:120&1:0&"; split drops the trailing empty piece, leaving
		// "0:120" and "1:0".
		if(downloadModel.getDownLoadProgress()!=null){
			arr = downloadModel.getDownLoadProgress().split("&");
		}
		// Each slice gets size/threadCount bytes: 1000 bytes over 3 threads gives 333, so the
		// slices are 0-332, 333-665 and 666 onward. Parsing throws NumberFormatException if the
		// size string is not an int.
		int single = Integer.parseInt(downloadModel.getDownloadSize()) / threadCount;
		for (int i = 0; i < threadCount; i++) {
			// The default resume point is size/100 times the stored percent, less this thread's
			// start and kept within its share. Example: size 1000 at 40 gives 10 * 40 = 400, so with
			// 3 threads 333, 67 and 0. It divides first, so up to 99 bytes are dropped.
			ThreadInfo threadInfo = new ThreadInfo(i,downloadModel.getFileUrl(),
					i * single, (i + 1) * single - 1,Math.max(0, Math.min(single, Integer.parseInt(downloadModel.getDownloadSize())/100 * downloadModel.getFinished() - i * single)));
			// The last slice ends at the full size, so it also takes the bytes left over by the
			// division: 666 to 1000 in the example above.
			if (threadCount - 1 == i) {
				threadInfo.setEnd(Integer.parseInt(downloadModel.getDownloadSize()));
			}
			list.add(threadInfo);
		}
		// count follows list order, which equals each ThreadInfo id, so a saved "id:bytes" entry
		// is matched to the slice with that id.
		int count = 0;
		for (ThreadInfo threadInfo : list) {
			// A saved entry replaces the percent-based estimate; a slice with no entry keeps the
			// estimate.
			if(arr!=null){
				for(String str : arr){
					String[] thread = str.split(":");
					if(Integer.parseInt(thread[0])==count){
						threadInfo.setFinished(Integer.parseInt(thread[1]));
						break;
					}
				}
			}
			DownloadThread downloadThread = new DownloadThread(threadInfo);
			downloadThread.start();
			threads.add(downloadThread);
			count++;
		}
	}
	/**
	 * Fetches one slice into the shared file; finished is set only after the stream has been read
	 * to its end.
	 */
	private class DownloadThread extends Thread {

		private ThreadInfo threadInfo = null;
		public boolean finished = false;

		public DownloadThread(ThreadInfo threadInfo) {
			this.threadInfo = threadInfo;
		}

		@Override
		public void run() {
			HttpURLConnection connection = null;
			RandomAccessFile randomAccessFile = null;
			InputStream is = null;
			try {
				URL url = new URL(threadInfo.getUrl());
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5 * 1000);
				connection.setRequestMethod("GET");
				// Resumes after the bytes already written: a slice starting at 333 with 67 done
				// requests bytes=400-665.
				int start = threadInfo.getStart() + threadInfo.getFinished();
				connection.setRequestProperty("Range", "bytes=" + start + "-"+ threadInfo.getEnd());
				File file = new File(DownloadService.tmpPath,downloadModel.getFileName());
				// Each thread opens its own handle in "rwd" mode, which writes content
				// synchronously to storage, and seeks to its own slice so writes from different
				// threads never overlap.
				randomAccessFile = new RandomAccessFile(file, "rwd");
				randomAccessFile.seek(start);
				Intent intent = new Intent();
				intent.setAction("ACTION_UPDATE");
				// Counts bytes done in earlier runs so that the percent covers the whole file, not
				// just this session.
				synchronized (DownloadTask.this) { downloadedBytes += threadInfo.getFinished(); }
				// Only 206 Partial Content is read. Any other status, like a failure, stops the
				// download and reports it paused with the progress saved.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
					is = connection.getInputStream();
					byte[] buffer = new byte[1024 << 2];
					int length = -1;
					long time = System.currentTimeMillis();
					while ((length = is.read(buffer)) != -1) {
						randomAccessFile.write(buffer, 0, length);
						synchronized (DownloadTask.this) { downloadedBytes += length; }
						threadInfo.setFinished(threadInfo.getFinished()+ length);
						// Limits the percent check and broadcast to at most once per second per
						// thread.
						if (System.currentTimeMillis() - time > 1000) {
							time = System.currentTimeMillis();
							// Multiplies as a long to avoid int overflow on large files: 400 of
							// 1000 bytes gives 40.
							int percent = (int) (downloadedBytes * 100L / Integer.parseInt(downloadModel.getDownloadSize()));
							// Broadcasts only once the percent passes the value already stored in
							// the model.
							if (percent > downloadModel.getFinished()) {
								intent.putExtra("finished", percent);
								intent.putExtra("fileInfo", downloadModel);
								mContext.sendBroadcast(intent);
							}
						}

						if (stopped) {
							// paused or cancelled: record how far this thread got
							saveProgress(threadInfo);
							closeResources(connection, randomAccessFile, is);
							return;
						}
					}
					// Calls saveProgress even on success so that finishedCount still reaches
					// threadCount if another thread is stopping.
					finished = true;
					saveProgress(threadInfo);
					checkAllFinished();
				} else {
					// Setting stopped makes the other threads quit at their next poll, so each of
					// them reports and the last one triggers the save.
					stopped = true;
					saveProgress(threadInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
				stopped = true;
				saveProgress(threadInfo);
			} finally {
				// Runs on every exit, including after the early return in the stop path.
				closeResources(connection, randomAccessFile, is);
			}
		}
	}

	/**
	 * Each thread that ends (stopped, failed or complete) appends "id:bytes&". When all threadCount
	 * have reported and the download was stopped, this writes the string over the progress file,
	 * or deletes both files if cancelled, then sends ACTION_PAUSE.
	 */
	private synchronized void saveProgress(ThreadInfo threadInfo) {
		finishedCount++;
		try {
			if(progress!=null){
				progress += Integer.toString(threadInfo.getId()) + ":" + Integer.toString(threadInfo.getFinished())+"&";
			}else{
				progress = Integer.toString(threadInfo.getId()) + ":" + Integer.toString(threadInfo.getFinished())+"&";
			}
			if(finishedCount == threadCount && stopped){
				if(!cancelled){
					File file = new File(DownloadService.tmpPath,downloadModel.getXmlFileName());
					if(!file.exists()){
						file.createNewFile();
					}
					byte[] mWriteString = progress.getBytes();
					Log.d("DownloadTask", downloadModel.getXmlFileName()+", mWriteString: "+progress);

					try (FileOutputStream s = new FileOutputStream(file)) {
						s.write(mWriteString, 0, mWriteString.length);
					}
				}else{
					File file = new File(DownloadService.tmpPath,downloadModel.getFileName());
					if(file.exists())
						file.delete();
					file = new File(DownloadService.tmpPath,downloadModel.getXmlFileName());
					if(file.exists())
						file.delete();
				}
				Intent intent = new Intent("ACTION_PAUSE");
				intent.putExtra("fileInfo", downloadModel);
				mContext.sendBroadcast(intent);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes in a fixed order; if one close throws, the rest are skipped and the exception is only
	 * printed.
	 */
	private void closeResources(HttpURLConnection connection,RandomAccessFile randomAccessFile, InputStream is) {
		try {
			if (connection != null)
				connection.disconnect();
			if (randomAccessFile != null)
				randomAccessFile.close();
			if (is != null)
				is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on the task like saveProgress; it sends ACTION_FINISHED only when every thread
	 * in threads has its finished flag set.
	 */
	private synchronized void checkAllFinished() {
		boolean allFinished = true;
		for (DownloadThread thread : threads) {
			if (!thread.finished) {
				allFinished = false;
				break;
			}
		}
		if (allFinished) {
			Intent intent = new Intent("ACTION_FINISHED");
			intent.putExtra("fileInfo", downloadModel);
			mContext.sendBroadcast(intent);
		}
	}
	
}
