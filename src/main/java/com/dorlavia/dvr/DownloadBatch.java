package com.dorlavia.dvr;

import java.util.ArrayList;

/**
 * Pairs one download URL with its list of DownLoadModel entries. Both fields start null.
 */
public class DownloadBatch {
	public String downloadUrl;
	public ArrayList<DownLoadModel> mDownLoadInfoList;
}
