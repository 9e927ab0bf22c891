/*
 * Runs as a foreground IntentService. Each request names a cache file, and the map
 * AudioCacheService returns for that name is written to the file through AtomicFile. The result
 * goes back with the file name in a local broadcast whose action ends in the result word. save is
 * final and shared with subclasses, together with the cancelled flag that onDestroy sets.
 */
package com.caldedex.lagusunda;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files, and answers
 * with SAVED, CANCELLED or ERROR for that FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.caldedex.lagusunda.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = "com.caldedex.lagusunda.extra.FILENAME";

	/**
	 * Set when the service is stopped while it writes; the old file is then kept.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		this("AudioCacheSaver");
	}

	/**
	 * Lets a subclass run under its own worker thread name while keeping the foreground start in
	 * onCreate and the save logic.
	 */
	protected AudioCacheSaver(String name)
	{
		super(name);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started with startForegroundService, so it must enter the foreground soon after.
		Notification notification = new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL_NAME)
				.setContentTitle(getString(R.string.status_saving))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
		startForeground(R.id.audio_cache_notification, notification);
	}

	@Override
	public void onDestroy()
	{
		// Set before super.onDestroy, so a save still running on the worker thread sees it at its
		// check.
		cancelled = true;
		super.onDestroy();
	}

	/**
	 * Writes map to the cache file fileName in the app's files through an AtomicFile, which keeps
	 * the old file whole until the new one is complete. Answers SAVED, or CANCELLED or ERROR with
	 * the old file kept.
	 */
	protected final String save(String fileName, AudioCacheMap map)
	{
		AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
		FileOutputStream out = null;
		try {
			out = file.startWrite();
			map.write(out);
			// Checked only after the whole map is written, so a stop mid-write still pays for the
			// write before failWrite discards it.
			if (cancelled) {
				file.failWrite(out);
				return "CANCELLED";
			}
			file.finishWrite(out);
			return "SAVED";
		}
		catch (IOException exc) {
			exc.printStackTrace();
			file.failWrite(out);
			return "ERROR";
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// When getCacheMap returns null, nothing is written and the answer is ERROR.
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

		// Example: a finished write sends the action ending in "broadcast.SAVED".
		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + (map != null ? save(fileName, map) : "ERROR"));
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
