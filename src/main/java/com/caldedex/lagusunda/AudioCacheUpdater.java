/*
 * Finds the map for the named cache file: the one AudioCacheService holds, else one read from the
 * file, else a new empty map when the file is missing. It marks the key downloaded at the given
 * path and writes the map with the inherited save. Its broadcast copies every extra of the
 * request.
 */
package com.caldedex.lagusunda;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME a download that finished after the service
 * moved on to another cache file (action SET_DOWNLOADED): the item KEY is flagged cached, with
 * status DOWNLOADED and the file PATH. Answers SAVED, CANCELLED or ERROR with the request's
 * extras, KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them. It saves as the saver does, in the
 * foreground.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
	private static final String ACTION_SET_DOWNLOADED = "com.caldedex.lagusunda.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.caldedex.lagusunda.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Other actions and null intents end here with no broadcast.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;

		String fileName = intent.getStringExtra("com.caldedex.lagusunda.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.caldedex.lagusunda.extra.KEY");
		String result;
		try {
			// The registered map, which a later switch back to this cache file uses, or else the
			// file itself.
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, fileName);
				}
				catch (FileNotFoundException exc) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				}
				// A map read or made here is registered, so later getCacheMap calls for this name
				// return it instead of rereading the file.
				AudioCacheService.registerCacheMap(fileName, map);
			}
			// Each setter locks the map on its own; the first may create the record with the
			// url-derived path, which setPath then replaces.
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.setPath(key, intent.getStringExtra("com.caldedex.lagusunda.extra.PATH"));
			result = save(fileName, map);
		}
		catch (IOException exc) {
			// Reached only when the file exists but cannot be read; nothing is saved or registered
			// then.
			exc.printStackTrace();
			result = "ERROR";
		}

		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
