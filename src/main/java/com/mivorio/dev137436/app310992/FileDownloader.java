/*
 * Runs each download request on one worker thread, so downloads queue in the order they arrive.
 * onStartCommand writes the active and cancels maps. download and fetch read those maps between
 * steps and clear them when a request ends. Results go out as local broadcasts whose action is
 * BROADCAST plus the outcome name, carrying the request's extras.
 */
package com.mivorio.dev137436.app310992;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one at a time over HTTP into a temporary file that is renamed to TO_PATH once
 * complete. Each request ends in exactly one of the broadcasts DOWNLOADED, CANCELLED or ERROR,
 * after DOWNLOADING and PROGRESS. A CANCEL request acts at once on a queued or running download
 * asked for no later than its TIMESTAMP, and is answered CANCELLED even when nothing was running.
 */
public class FileDownloader extends Service {
	static final String ACTION_CANCEL = "com.mivorio.dev137436.app310992.FileDownloader.action.CANCEL";
	static final String BROADCAST = "com.mivorio.dev137436.app310992.FileDownloader.broadcast.";
	static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app310992.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app310992.extra.TO_PATH";
	static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app310992.extra.TIMESTAMP";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/** Requests not yet finished, by uri. */
	private final Map<String, Intent> active = new ConcurrentHashMap<String, Intent>();
	/** Cancel times by uri. */
	private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		String uri = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel without a TIMESTAMP takes the current time, so it covers every request for
			// that uri asked for until now.
			cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
			// With nothing in flight, the cancel entry is dropped at once so it cannot affect a
			// later request, and the reply goes out straight away.
			if (!active.containsKey(uri)) {
				cancels.remove(uri);
				send("CANCELLED", intent);
			}
		} else {
			// Marking the uri active before queueing lets a cancel that arrives while the request
			// waits find it and be kept.
			active.put(uri, intent);
			worker.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdownNow();
		super.onDestroy();
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancels.get(request.getStringExtra(EXTRA_FROM_URI));
		// A cancel covers requests stamped no later than itself. With a cancel time of 1500, a
		// request stamped 1000 is cancelled and one stamped 2000 is not. A request with no
		// TIMESTAMP counts as 0, so any cancel for its uri stops it.
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
	}

	private void download(Intent request) {
		String uri = request.getStringExtra(EXTRA_FROM_URI);
		File target = new File(request.getStringExtra(EXTRA_TO_PATH));
		// Bytes go to a .part file beside the target, so a partial download never sits at the
		// target path.
		File temp = new File(target.getPath() + ".part");
		String outcome = "ERROR";
		String message = null;
		try {
			if (isCancelled(request)) {
				outcome = "CANCELLED";
			} else if (target.exists() && !request.getBooleanExtra("com.mivorio.dev137436.app310992.extra.OVERWRITE", false)) {
				outcome = "DOWNLOADED";
			} else {
				send("DOWNLOADING", request);
				outcome = fetch(request, temp, target) ? "DOWNLOADED" : "CANCELLED";
			}
		} catch (IOException e) {
			message = e.getMessage();
		} finally {
			// After a successful rename the .part file is already gone; otherwise this removes the
			// partial data. Clearing both maps keeps a finished uri from being seen later as
			// active or cancelled.
			temp.delete();
			active.remove(uri);
			cancels.remove(uri);
		}
		Intent reply = new Intent(request);
		if (message != null) {
			reply.putExtra("com.mivorio.dev137436.app310992.extra.ERROR_MESSAGE", message);
		}
		send(outcome, reply);
	}

	/** Returns false when cancelled. */
	private boolean fetch(Intent request, File temp, File target) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
		try {
			String accept = request.getStringExtra("com.mivorio.dev137436.app310992.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra("com.mivorio.dev137436.app310992.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				for (String bad : unacceptable) {
					// Only the server's type is lowercased, so list entries must be lowercase.
					// Prefix matching lets "text/" reject "text/html; charset=utf-8".
					if (type.toLowerCase().startsWith(bad)) {
						throw new IOException("Unacceptable content type " + type);
					}
				}
			}
			long total = connection.getContentLengthLong();
			long done = 0;
			long lastReport = 0;
			target.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[16384];
				// read returns -1 at the end of the stream, which ends the loop. A cancel is
				// checked before each write.
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (isCancelled(request)) {
						return false;
					}
					out.write(buffer, 0, n);
					done += n;
					// Progress is sent at most once every 250 ms. lastReport starts at 0, so the
					// first chunk is always reported.
					if (System.currentTimeMillis() - lastReport >= 250) {
						lastReport = System.currentTimeMillis();
						send("PROGRESS", new Intent(request).putExtra("com.mivorio.dev137436.app310992.extra.PROGRESS_BYTES", done).putExtra("com.mivorio.dev137436.app310992.extra.TOTAL_BYTES", total));
					}
				}
			}
			// A cancel that arrives after the last chunk still stops the rename, so the target is
			// not written.
			if (isCancelled(request)) {
				return false;
			}
			if (!temp.renameTo(target)) {
				throw new IOException("Unable to write " + target);
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}

	private void send(String what, Intent extras) {
		Intent intent = new Intent(BROADCAST + what);
		// A receiver's filter must list CATEGORY_DEFAULT, because every category of an intent has
		// to be in the filter for it to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(extras);
		broadcastManager.sendBroadcast(intent);
	}
}
