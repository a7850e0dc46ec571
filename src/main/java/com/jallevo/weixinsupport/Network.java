/*
 * Fetches a URL on a new background thread and parses the body as a JSON object. The result goes
 * to the listener on the main thread, or null if the fetch or the parse fails. get starts the
 * thread, read does the blocking transfer, and a Handler on the main looper carries the result
 * back. The single shared instance keeps no state between requests.
 */
package com.jallevo.weixinsupport;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程中GET一个URL，在主线程中回调其JSON结果
 */
public class Network {

	/** 网络回调接口；请求失败或结果不是JSON对象时为null */
	public interface OnNetworkCallbackListener {

		void onNetworkCallback(JSONObject response);
	}

	private static final Network network = new Network();

	public static Network getInstance() {
		return network;
	}

	public void get(final String url, final OnNetworkCallbackListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject response = null;
				try {
					// A body that is not a JSON object throws JSONException, which leaves response
					// null just as an IOException does.
					response = new JSONObject(read(url));
				} catch (IOException | JSONException e) {
					e.printStackTrace();
				}
				// The inner Runnable can only capture a final variable, and response is reassigned
				// inside the try, so it is copied here.
				final JSONObject result = response;
				// Posting to the main looper means the listener runs on the main thread and not on
				// this one; the listener must handle a null result.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						listener.onNetworkCallback(result);
					}
				});
			}
		}).start();
	}

	private static String read(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// Runs whether the read succeeded or threw, so no connection is left open.
			connection.disconnect();
		}
	}
}
