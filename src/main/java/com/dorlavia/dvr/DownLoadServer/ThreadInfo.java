/*
 * Holds one download slice: its thread id, URL, first and last byte offsets, and how many bytes of
 * the slice are already written. DownloadTask uses start plus finished as the resume offset.
 */
package com.dorlavia.dvr.DownLoadServer;

public class ThreadInfo {

	private int id;

	private String url;

	private int start;

	private int end;

	/**
	 * Counted from start, not an absolute file offset.
	 */
	private int finished;

	public ThreadInfo() {
		super();
	}

	public ThreadInfo(int id, String url, int start, int end, int finished) {
		super();
		this.id = id;
		this.url = url;
		this.start = start;
		this.end = end;
		this.finished = finished;
	}

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
	
	public void setEnd(int end) {
		this.end = end;
	}

	public int getFinished() {
		return finished;
	}

	public void setFinished(int finished) {
		this.finished = finished;
	}

	@Override
	public String toString() {
		return "ThreadInfo [id=" + id + ", url=" + url + ", start=" + start + ", end=" + end + ", finished=" + finished + "]";
	}
}
