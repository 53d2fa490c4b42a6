package com.jallevan.ticket;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves pictures to the gallery and shares them with intents. The VK id names the app to VK's SDK,
 * which a plain intent does not need.
 */
public class ShareActivity extends Activity {

	private String folder;

	public void setShareData(String _vkId, String _folder) {
		folder = _folder;
	}

	/**
	 * Writes the bitmap as a PNG under a new name into the folder of the public Pictures directory
	 * and has the media scanner add it to the gallery; returns its Uri, or null when it can't be
	 * written.
	 */
	public Uri saveToGallery(Bitmap bitmap) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
		try {
			dir.mkdirs();
			// Each call gets a fresh name, "ticket" plus unique digits, so earlier pictures are
			// never overwritten.
			File file = File.createTempFile("ticket", ".png", dir);
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// The scan runs asynchronously with no callback, so the Uri is returned before the
			// picture may appear in the gallery.
			MediaScannerConnection.scanFile(this, new String[] { file.getPath() }, null, null);
			return Uri.fromFile(file);
		} catch (IOException e) {
			return null;
		}
	}

	public void shareImage(String title, String text, String hash, String url, Bitmap bitmap) {
		share(null, title, text, hash, url, bitmap);
	}

	public void shareInstagram(String title, String text, String hash, String url, Bitmap bitmap) {
		share("com.instagram.android", title, text, hash, url, bitmap);
	}

	public void shareVk(String title, String text, String hash, String url, Bitmap bitmap) {
		share("com.vkontakte.android", title, text, hash, url, bitmap);
	}

	// Sends the saved picture to the app package, or through a chooser when there is no package or
	// the app is missing.
	private void share(String app, String title, String text, String hash, String url, Bitmap bitmap) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		// When saving fails this stream is null, and the intent is still sent.
		intent.putExtra(Intent.EXTRA_STREAM, saveToGallery(bitmap));
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		// The text is the message, hashtag and link joined by single spaces.
		intent.putExtra(Intent.EXTRA_TEXT, text + " " + hash + " " + url);
		if (app != null)
			try {
				// Limiting the intent to one package makes startActivity throw when that app is
				// not installed.
				startActivity(intent.setPackage(app));
				return;
			} catch (ActivityNotFoundException e) {
				// The package is cleared so that the chooser lists every app that takes the
				// intent.
				intent.setPackage(null);
			}
		startActivity(Intent.createChooser(intent, title));
	}
}
