package com.zenvetec.beautifulfacefree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Starts a chooser, titled with title, that sends the file as the stream of an ACTION_SEND.
 */
public class SendPicture {

	public SendPicture(String file, String mimeType, Activity activity, String title) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
		activity.startActivity(Intent.createChooser(intent, title));
	}
}
