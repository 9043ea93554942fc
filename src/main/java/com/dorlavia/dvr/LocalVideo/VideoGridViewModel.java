package com.dorlavia.dvr.LocalVideo;

import java.io.Serializable;

/**
 * A local video: absolute path and file name, plus the selection flag of the grid.
 */
public class VideoGridViewModel implements Serializable {
	private String path;
	private String name;
	private boolean flag;

	public VideoGridViewModel(String path, String name) {
		this.path = path;
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public boolean getFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}
}
