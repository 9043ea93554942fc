/*
 * Decodes an image file into a bitmap, halving large ones, and returns the external storage root
 * when it is mounted, else the download cache directory.
 */
package com.dorlavia.dvr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

public class MediaUtils {

	public static Bitmap loadScaledBitmap(String path, String filename) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		File f = new File(path, filename);
		if (f.exists()) {
			// Halve the resolution of files larger than about 2 MB
			long s = f.length() / 1048576;
			// Integer division puts the cutoff at 2 MiB: 2,097,151 bytes gives s = 1 and full
			// size, while 2,097,152 gives s = 2.
			if (s > 1) {
				o.inSampleSize = 2;
			} 
		}
		return BitmapFactory.decodeFile(f.getAbsolutePath(), o);

	}

	public static String getStorageRoot() {
		String state = Environment.getExternalStorageState();
		String path;
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory().toString();
		} else {
			path = Environment.getDownloadCacheDirectory().toString();
		}
		return path;
	}
}
