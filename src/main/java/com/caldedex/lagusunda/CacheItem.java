/*
 * A mutable record for one cache entry, with empty-string paths and READY status until they are
 * set.
 */
package com.caldedex.lagusunda;

/**
 * One track of the audio cache, keyed by its url. The flag tells whether the track's file is in
 * the cache.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String key = "";
	public String path = "";
	public String tempPath = "";
	public int size;
	public boolean flag;
	public Status status = Status.READY;

	/**
	 * The item answered for a key that has no entry.
	 */
	public static CacheItem createEmpty()
	{
		// Every field keeps its default: empty paths, size 0, flag false and status READY.
		return new CacheItem();
	}
}
