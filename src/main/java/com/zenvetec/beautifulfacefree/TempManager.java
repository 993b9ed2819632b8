/*
 * Keeps a temp folder named after base under external storage. It prunes old files when
 * constructed and hands out file names not yet in use.
 */
package com.zenvetec.beautifulfacefree;

import android.os.Environment;

import java.io.File;

public class TempManager {
	String tmpPath=null;
	String base;

	public TempManager(String _base) {
		base=_base;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			createDir();
			File dirFile = new File(tmpPath);
			File[] fileList = dirFile.listFiles();
			if (fileList!=null) {
				int count=fileList.length;
				// Temporary files older than six hours are removed
				long since=21600000L;
	    		long now=System.currentTimeMillis();
	    		for (int i=0;i<count;i++) {
	    			// Age comes from each file's last-modified time. Pruning happens only if
	    			// storage is mounted at construction.
	    			if (now-fileList[i].lastModified()>since) {
	    				fileList[i].delete();
	    			}
	    		}
			}
		}
	}	
	
	private void createDir() {
        // Where to store the file.
        tmpPath= Environment.getExternalStorageDirectory() + "/"+base + "/temp";
        File dirFile = new File(tmpPath);
        dirFile.mkdirs();
        // The trailing slash lets names be appended directly.
        tmpPath+="/";
	}
	
	String getFileName(String prefix, String sufix, String ext) {
		String fname=null;
		String state = Environment.getExternalStorageState();
		// fname stays null, so null is returned while storage is not mounted.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			// We can not read and write the media
		} else {
			if (tmpPath==null) {
				createDir();
			}
			fname=tmpPath+prefix+sufix+ext;
			File f = new File(fname);
			String dir=tmpPath;
			if (f.exists()) {
				// A taken name gets a counter before the extension: image.jpg, then image1.jpg,
				// image2.jpg, and so on until a free name is found.
				for (int i=1;;i++) {
		            fname=dir+prefix+sufix+Integer.toString(i)+ext;
					f = new File(fname);
					if (!f.exists()) {
						break;
					}
				}
			}
		}
		return fname;
	}
}
