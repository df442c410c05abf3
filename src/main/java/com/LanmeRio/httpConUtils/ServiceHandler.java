package com.LanmeRio.httpConUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.LanmeRio.ImageDownloaderUtils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network state and plain HTTP calls.
 */
@SuppressWarnings("deprecation")
public class ServiceHandler {
	private Context mContext;

	public ServiceHandler(Context context) {
		this.mContext = context;
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Makes a GET (method 1, the only one the app uses) and returns the response body. Any
	 * failure returns a message that contains "Error", never null.
	 */
	public String makeServiceCall(String url, int method) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			// Allows 15 seconds to connect and 15 seconds between reads. A timeout lands in the
			// catch below.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("GET");
			try {
				int status = conn.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					// Any status other than 200 is an error, even if the server sent a body.
					return "Error: server answered " + status;
				}
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				Utils.CopyStream(is, body);
				is.close();
				return body.toString("UTF-8");
			} finally {
				// Runs on every return, including the error answer above.
				conn.disconnect();
			}
		} catch (Exception e) {
			// Every failure text starts with "Error", so callers can tell it apart from a body by
			// its text.
			return "Error: " + e;
		}
	}
}
