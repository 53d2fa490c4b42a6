package com.jallevan.ticket;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one statistic of a launch, the app's package name, to the address in stat_url.
 */
public class SendStat {

	private Context context;

	public SendStat(Context _context) {
		context = _context;
	}

	// The request runs on its own thread; a failure is dropped so the app starts all the same.
	public void requestData() {
		// The package name is read here on the calling thread, so the new thread only does network
		// work.
		final String url = context.getString(R.string.stat_url) + "?app=" + context.getPackageName();
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					// Opening the input stream is what sends the request; the response body is
					// never read.
					con.getInputStream().close();
					con.disconnect();
				} catch (Exception e) {
					
				}
			}
		}).start();
	}
}
