/*
 * Declares what a bound client can do with the audio cache: pick the cache file in use, set an
 * item's flag, status and size by key, read items and their paths, and start, cancel or delete a
 * download. StatusListener is called with each status change.
 */
package com.caldedex.lagusunda;

/**
 * What a client bound to AudioCacheService can ask of the cache.
 */
public interface AudioCacheApi
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}

	void setCurrentCache(String fileName);

	String getCacheDirectory();

	void setItemFlag(String key, boolean flag);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemSize(String key, int size);

	void setItemSizeAndStatus(String key, int size, CacheItem.Status status);

	CacheItem getCacheItem(String key);

	boolean hasItem(String key);

	boolean isCached(String key);

	String getCachePath(String key);

	String getCacheTempPath(String key);

	boolean download(String key);

	void cancelDownload(String key);

	boolean deleteCache(String key);
}
