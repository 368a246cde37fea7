/*
 * Reports whether external storage is mounted, gives its root path, and counts the free bytes on a
 * given path.
 */
package com.dalrolor.weima.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class SDCardUtils {

	public static String getSDCardPath() {  
		File SDdir = null;  
		boolean sdCardExist = judgeExternalStorageState();  
		if (sdCardExist) {  
			//获取SD卡根目录  
			SDdir = Environment.getExternalStorageDirectory();  
		}  
		// Returns null when storage is not mounted, so callers must check before building paths.
		return SDdir != null ? SDdir.getPath() : null;  
	}  

	public static boolean judgeExternalStorageState() {  
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);  
	}  

	public static long getUsableSpace(File path) {
		long usableSpace = 0L;
		if (path != null) {
			StatFs st = new StatFs(path.getPath());
			long blockSize = st.getBlockSize();
			long avaiableBlocks = st.getAvailableBlocks();
			// The result is block size times available blocks, for example 4096 * 1000 = 4096000
			// bytes. A null path gives 0.
			usableSpace = blockSize * avaiableBlocks;
		}
		return usableSpace;
	}

}
