/*
 * Builds paths under external storage: a HomeAutomation root with Album and Video subfolders,
 * creating each folder when missing. Every directory getter returns null when storage is not
 * mounted. The video path getter adds a timestamped .mp4 file name.
 */
package com.ralmevex.me.home.automation.pad;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileStorageManager {
	private static final String EXT_STORAGE_PATH_PREEFIX="HomeAutomation";
	private static final String EXT_PRE_ALBUM="Album";
	private static final String EXT_PRE_VIDEO="Video";
			
	public static File getDirAllApiLevels() {
        File file =null;
        if (isExternalStorageWritable()) {
            file = new File(Environment.getExternalStorageDirectory(), EXT_STORAGE_PATH_PREEFIX);
            if (!file.exists()) {
                // The result of mkdirs is ignored, so a failed create still returns the File
                // object.
                file.mkdirs();
            }
        }
        return file;
    }


	public static File getAlbumDirAllApiLevels() {
		File albumdir = null;
        if (isExternalStorageWritable()) {
        	albumdir = new File(getDirAllApiLevels(), EXT_PRE_ALBUM);
        	if (!albumdir.exists()) {
        		albumdir.mkdirs();
            }
        }
        return albumdir;
    }
	
	private static File getVideoDirAllApiLevels() {
		File recodingVideo = null;
        if (isExternalStorageWritable()) {
        	recodingVideo = new File(getDirAllApiLevels(), EXT_PRE_VIDEO);
        	if (!recodingVideo.exists()) {
        		recodingVideo.mkdirs();
            }
        }
        return recodingVideo;
    }
	
	private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
	
	public static String getRecodingVideoPath() {
		// The format is precise only to the minute, so two recordings started in the same minute
		// get the same file name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmm");
		String currentDateandTime = sdf.format(new Date());
		return getVideoDirAllApiLevels()+"/"+ currentDateandTime +".mp4";
	}
}
