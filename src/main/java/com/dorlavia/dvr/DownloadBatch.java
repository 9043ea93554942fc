package com.dorlavia.dvr;

import java.util.ArrayList;

/**
 * Pairs one day (yyyyMMdd) with its list of DownLoadModel entries. Both fields start null.
 */
public class DownloadBatch {
	public String date;
	public ArrayList<DownLoadModel> mDownLoadInfoList;
}
