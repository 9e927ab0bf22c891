/*
 * Runs HTTP downloads as an IntentService, one request at a time on its worker thread. Each
 * download is written to a temp file and then renamed onto its target, and its progress and
 * outcome go out as local broadcasts that copy the request's extras. A CANCEL is taken on the main
 * thread and stored per url with a time. The worker reads those times before and during each
 * download, so it can stop one already running.
 */
package com.caldedex.lagusunda;

import android.app.IntentService;
import android.content.Intent;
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

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time on its worker thread, through
 * the temp path that the cache map gives for the url. Each broadcast carries the request's
 * extras, so AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back to the receiver. CANCEL
 * is handled in onStartCommand, as it arrives.
 */
public class FileDownloader extends IntentService
{
	private static final String PREFIX = "com.caldedex.lagusunda.FileDownloader.";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.caldedex.lagusunda.extra.";

	/**
	 * Progress is sent each time this many more bytes have arrived, and at the end.
	 */
	private static final long PROGRESS_STEP = 64 * 1024;

	/**
	 * The TIMESTAMP of the last CANCEL for each url: it cancels the downloads of that url
	 * requested up to that time, queued or running.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	private LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is recorded here on the main thread, because the worker may be busy with the very
		// download it must stop; the ConcurrentHashMap lets the worker read the time while this
		// thread writes it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String url = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
			// Without a TIMESTAMP extra the cancel takes the current time, so it covers every
			// request for the url made so far.
			if (url != null)
				cancelTimes.put(url, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
		// A request is stopped when a cancel for its url is as late as or later than its
		// TIMESTAMP. A request stamped 1000 is stopped by a cancel stamped 1500, but one stamped
		// 2000 is not. A request without TIMESTAMP counts as 0 and is stopped by any cancel of its
		// url.
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L);
	}

	private Intent result(Intent request, String name)
	{
		// The action is PREFIX plus "broadcast." plus the outcome name, such as PROGRESS. Because
		// the intent carries CATEGORY_DEFAULT, a receiver's filter must list that category to
		// match.
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying all of the request's extras is what returns FROM_URI, TO_PATH and the caller's
		// own extras with every outcome.
		return intent.putExtras(request);
	}

	private void broadcast(Intent request, String name)
	{
		broadcastManager.sendBroadcast(result(request, name));
	}

	private void broadcastError(Intent request, String message)
	{
		broadcastManager.sendBroadcast(result(request, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
	}

	private void broadcastProgress(Intent request, long progress, long total)
	{
		broadcastManager.sendBroadcast(result(request, "PROGRESS")
				.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress)
				.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;

		String url = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
		// A request cancelled while it was still queued ends before any connection is opened.
		if (isCancelled(intent)) {
			broadcast(intent, "CANCELLED");
			return;
		}

		File target = new File(toPath);
		// Without OVERWRITE a file already at TO_PATH is kept and counts as downloaded.
		if (target.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
			broadcast(intent, "DOWNLOADED");
			return;
		}

		// A partial download never sits at TO_PATH: the bytes go to this temp file, which is
		// renamed on success and deleted on cancel or I/O error.
		File temp = new File(AudioCacheMap.EMPTY.createTempPath(url));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			// Any final status other than 200, 206 included, becomes an ERROR broadcast, and the
			// finally block still disconnects.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String mimeType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			// Parameters after ';' are dropped before the check, so "text/html; charset=utf-8" is
			// matched as "text/html".
			if (mimeType != null && unacceptable != null && unacceptable.contains(mimeType.split(";")[0].trim())) {
				broadcastError(intent, "Unacceptable content type " + mimeType);
				return;
			}

			broadcast(intent, "DOWNLOADING");

			// getContentLength gives -1 when the server sends no length, and that -1 is passed on
			// as TOTAL_BYTES.
			long total = connection.getContentLength();
			long progress = 0L;
			long reported = 0L;
			temp.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					if (isCancelled(intent)) {
						// The stream is closed before the delete so the partial file can be
						// removed; the try block's own close afterwards does nothing more.
						out.close();
						temp.delete();
						broadcast(intent, "CANCELLED");
						return;
					}
					out.write(buffer, 0, count);
					progress += count;
					// With full 8192-byte reads this fires on every eighth read. A 200000-byte
					// track reports 65536, 131072 and 196608 here, and 200000 after the loop.
					if (progress - reported >= PROGRESS_STEP) {
						reported = progress;
						broadcastProgress(intent, progress, total);
					}
				}
			}
			// This closing report always carries the final count, so receivers see the full size
			// even when the last stretch was under PROGRESS_STEP.
			broadcastProgress(intent, progress, total);

			// Whether renameTo replaces an existing file depends on the platform, so any old file
			// is removed first; a failed rename becomes an IOException.
			target.delete();
			if (!temp.renameTo(target))
				throw new IOException("Unable to move " + temp + " to " + target);

			broadcast(intent, "DOWNLOADED");
		}
		catch (IOException exc) {
			// Any I/O failure, a failed rename included, removes the partial temp file before the
			// ERROR broadcast.
			temp.delete();
			broadcastError(intent, exc.toString());
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
