/*
 * Fetches a status page from the stream's server and turns it into ShoutcastInfo for a
 * TrackInfoListener. The fetch method records the stream URL and an error code in fields.
 * onPostExecute reads those fields afterwards to choose between onShoutcastInfo and onError, so
 * they are what link the two steps.
 */
package com.mivorio.dev137436.app310992;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a stream server's status page (7.html beside the stream) and reads it as ShoutcastInfo.
 * Errors: -1 the server cannot be reached (directly, or as a gateway reports), -2 it answered
 * with an error, -3 the page is not a status page.
 */
public class RemoteInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
	public interface TrackInfoListener {
		void onShoutcastInfo(ShoutcastInfo info);

		void onError(String url, int status);
	}

	static final int ERROR_UNREACHABLE = -1;
	static final int ERROR_HTTP = -2;
	static final int ERROR_MALFORMED = -3;

	private final TrackInfoListener listener;
	private String url;
	private int error;

	public RemoteInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			// An absolute path replaces the stream's path but keeps its scheme, host and port: a
			// stream on port 8000 at path /live is asked for /7.html on the same host and port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					// For example, a 502 or 504 reply becomes -1 as if the server were
					// unreachable, while a 404 becomes -2.
					boolean gateway = code == HttpURLConnection.HTTP_BAD_GATEWAY || code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
					error = gateway ? ERROR_UNREACHABLE : ERROR_HTTP;
					return null;
				}
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[4096];
					// The size check runs before each write, so the collected page can pass 65536
					// bytes by up to one 4096-byte buffer.
					for (int n; (n = in.read(buffer)) > 0 && page.size() < 65536; ) {
						page.write(buffer, 0, n);
					}
				}
				return ShoutcastInfo.parse(page.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_UNREACHABLE;
		} catch (IllegalArgumentException e) {
			error = ERROR_MALFORMED;
		}
		return null;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info != null) {
			listener.onShoutcastInfo(info);
		} else {
			listener.onError(url, error);
		}
	}
}
