/*
 * Handles each load request on the IntentService worker thread. It reads the named file into an
 * AudioCacheMap with AudioCacheService's default capacity and registers that map unless the
 * service was stopped meanwhile. It then reports in a local broadcast whose action ends in the
 * result word. AudioCacheUpdater reuses read.
 */
package com.caldedex.lagusunda;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers its map with
 * AudioCacheService under that name. Answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, with
 * FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.caldedex.lagusunda.AudioCacheLoader.broadcast.";
	private static final String EXTRA_FILENAME = "com.caldedex.lagusunda.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.caldedex.lagusunda.extra.MERGE_AND_DELETE";

	/**
	 * Set when the service is stopped while it reads; the map read is then not registered.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/**
	 * Reads the cache file fileName of the app's files; FileNotFoundException when there is none.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException
	{
		// AtomicFile.openRead uses a backup left by an unfinished write in place of the base file,
		// and the finally block closes the stream even when parsing throws.
		FileInputStream in = new AtomicFile(context.getFileStreamPath(fileName)).openRead();
		try {
			return AudioCacheMap.read(in, AudioCacheService.getDefaultCapacity());
		}
		finally {
			in.close();
		}
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent ends here without any broadcast.
		if (intent == null)
			return;

		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			AudioCacheMap map = read(this, fileName);
			// Checked only after the whole read, so a stop during the read still finishes it, but
			// the map is then dropped.
			if (cancelled) {
				result = "CANCELLED";
			}
			else {
				AudioCacheService.registerCacheMap(fileName, map);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException exc) {
			// Caught before the IOException handler below, as FileNotFoundException is one of its
			// subclasses.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException exc) {
			exc.printStackTrace();
			result = "ERROR";
		}

		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
		// A receiver's filter must list CATEGORY_DEFAULT to match, since every category an intent
		// carries has to be in the filter.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		// Echoed with false when the request lacked it, so a receiver always finds the flag.
		broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
