/*
 * Data holder for one camera file: the constructor fills the descriptive fields once, while the
 * list state, finished value and three flags change through setters. getDownLoadProgress reads
 * back the progress record that was stored for the file name, so a paused or interrupted download
 * can be found again from the model alone.
 */
package com.dorlavia.dvr;

import com.dorlavia.dvr.DownLoadServer.DownloadService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Serializable;

/**
 * One camera file. type holds the list state (TYPE_*); fileType is the camera list it came from
 * (normal, lock or picture). The download progress of each thread is kept beside the partial file
 * in DownloadService.tmpPath, in getXmlFileName(), as "id:bytes&...".
 */
public class DownLoadModel implements Serializable {
	/**
	 * These five values are the states kept in type. The list code sets them through setType;
	 * nothing in this class checks that a stored value is one of them.
	 */
	public static final int TYPE_NOCHECKED = 0;
	public static final int TYPE_CHECKED = 1;
	public static final int TYPE_LOADING = 2;
	public static final int TYPE_PAUSE = 3;
	public static final int TYPE_OPEN = 4;

	private int type;
	private int id;
	private String thumbUrl;
	private int finished;
	private String fileName;
	private String downloadSize;
	private String day;
	private String time;
	private String fileType;
	private String fileUrl;
	private String realFileName;
	private boolean flag;
	private boolean loadStatus;
	private boolean confirmStatus;

	public DownLoadModel(int type, int id, String thumbUrl, int finished, String fileName, String downloadSize,
			String day, String time, String fileType, String fileUrl, String realFileName) {
		this.type = type;
		this.id = id;
		this.thumbUrl = thumbUrl;
		this.finished = finished;
		this.fileName = fileName;
		this.downloadSize = downloadSize;
		this.day = day;
		this.time = time;
		this.fileType = fileType;
		this.fileUrl = fileUrl;
		this.realFileName = realFileName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getRealFileName() {
		return realFileName;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getDownloadSize() {
		return downloadSize;
	}

	/**
	 * The progress file is named after fileName plus ".xml", so "clip.mp4" maps to "clip.mp4.xml".
	 * It holds a single text line, not XML markup.
	 */
	public String getXmlFileName() {
		return fileName + ".xml";
	}

	/**
	 * The saved "id:bytes&" text of the progress file, or null when there is none.
	 */
	public String getDownLoadProgress() {
		// The name is resolved only against DownloadService.tmpPath, so a progress file of the
		// same name in any other folder is never found.
		File file = new File(DownloadService.tmpPath, getXmlFileName());
		if (!file.exists()) {
			return null;
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			// Only the first line is read, so the whole record must sit on one line. An empty file
			// makes readLine return null, which reads the same as a missing file.
			String line = reader.readLine();
			reader.close();
			return line;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public int getFinished() {
		return finished;
	}

	public void setFinished(int finished) {
		this.finished = finished;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean getFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public boolean getLoadStatus() {
		return loadStatus;
	}

	public void setLoadStatus(boolean loadStatus) {
		this.loadStatus = loadStatus;
	}

	public boolean getConfirmStatus() {
		return confirmStatus;
	}

	public void setConfirmStatus(boolean confirmStatus) {
		this.confirmStatus = confirmStatus;
	}

	@Override
	public String toString() {
		// flag and confirmStatus are left out of this text.
		return "DownLoadModel [id=" + id + ", fileName=" + fileName + ", realFileName=" + realFileName
				+ ", fileType=" + fileType + ", type=" + type + ", finished=" + finished + ", size=" + downloadSize
				+ ", day=" + day + ", time=" + time + ", fileUrl=" + fileUrl + ", thumbUrl=" + thumbUrl
				+ ", loadStatus=" + loadStatus + "]";
	}
}
