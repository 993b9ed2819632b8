package com.zenvetec.beautifulfacefree;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Has the media scanner scan one file, so that a saved photo shows in the gallery. It scans on
 * connect and disconnects when the scan is done.
 */
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private MediaScannerConnection mConnection;
	private File mFile;

	public SingleMediaScanner(Context context, File file) {
		mFile = file;
		mConnection = new MediaScannerConnection(context, this);
		mConnection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		mConnection.scanFile(mFile.getAbsolutePath(), null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		mConnection.disconnect();
	}
}
