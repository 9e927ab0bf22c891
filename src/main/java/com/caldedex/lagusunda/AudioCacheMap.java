/*
 * Keeps one CacheItem per url in an access-ordered LinkedHashMap capped at capacity. Each lookup
 * or put moves a key to the newest end, and a put past the cap evicts the oldest, deleting its
 * file when flagged. Setters create a record on first use, its path derived from the url. Status
 * changes reach statusListener and deletions reach deleteCallback, both called with the map's lock
 * held. write and read carry the map through a data stream, and merge takes records from another
 * map.
 */
package com.caldedex.lagusunda;

import android.net.Uri;
import android.os.Environment;

import com.caldedex.lagusunda.CacheItem.Status;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached tracks by url, in least recently used order. Past its capacity the least recently
 * used item is dropped and, when it was cached, its file deleted. Every method locks the map, as
 * the saver and updater services use a registered map on their own threads.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleteResult(String url, String path, boolean success);
	}

	/**
	 * A map that holds nothing: with a capacity of 0 every item put in is dropped at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Each callback field is copied to a local before use, so another thread clearing it between
	 * the null check and the call cannot cause a NullPointerException.
	 */
	volatile AudioCacheApi.StatusListener statusListener;
	volatile DeleteCallback deleteCallback;

	private final int capacity;
	/**
	 * true selects access order: get and put move a key to the end, and iteration runs from least
	 * to most recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// Runs inside every put; with capacity 2, putting a third key evicts the one used
			// longest ago.
			if (size() <= capacity)
				return false;

			CacheItem item = eldest.getValue();
			// Only a flagged item has a file to delete; an unflagged one is dropped without a
			// callback.
			if (item.flag) {
				boolean success = new File(item.path).delete();
				DeleteCallback callback = deleteCallback;
				if (callback != null)
					callback.onDeleteResult(item.key, item.path, success);
			}
			return true;
		}
	};

	public AudioCacheMap(int capacity, DeleteCallback deleteCallback)
	{
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * The folder of the cached files, the same for every map.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "LaguSunda/AudioCache").getAbsolutePath();
	}

	/**
	 * The file of a url that has no stored path: its hash keeps urls with the same last segment
	 * apart. Example: "http://host/a/song.mp3" gives "<directory>/5d1c2b3a_song.mp3".
	 */
	private String pathOf(String url)
	{
		String name = Uri.parse(url).getLastPathSegment();
		return getDirectory() + "/" + Integer.toHexString(url.hashCode()) + (name != null ? "_" + name : "");
	}

	/**
	 * Depends on the url alone, so the downloader finds the same temp path without this map.
	 */
	public String createTempPath(String url)
	{
		return pathOf(url) + ".part";
	}

	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		// Creating an entry may evict the oldest one; in EMPTY the new entry is evicted at once,
		// so the setter's change reaches no stored record.
		if (item == null) {
			item = new CacheItem();
			item.key = key;
			item.path = pathOf(key);
			items.put(key, item);
		}
		return item;
	}

	private void changeStatus(CacheItem item, Status status)
	{
		if (item.status != status) {
			item.status = status;
			AudioCacheApi.StatusListener listener = statusListener;
			if (listener != null)
				listener.onStatusChanged(item.key, status);
		}
	}

	public synchronized boolean contains(String key)
	{
		// containsKey leaves the access order as it is, unlike get.
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// Unknown keys get CacheItem.createEmpty's item, which is never put in, so reads add no
		// entries.
		return (item != null) ? item : CacheItem.createEmpty();
	}

	public synchronized boolean isCached(String key)
	{
		return getItem(key).flag;
	}

	public synchronized Status getStatus(String key)
	{
		return getItem(key).status;
	}

	public synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		// Unknown keys get the derived path without an entry being made.
		return (item != null) ? item.path : pathOf(key);
	}

	public synchronized String getTempPath(String key)
	{
		return getItem(key).tempPath;
	}

	public synchronized void setPath(String key, String path)
	{
		item(key).path = path;
	}

	public synchronized void setTempPath(String key, String tempPath)
	{
		item(key).tempPath = tempPath;
	}

	public synchronized void setFlag(String key, boolean flag)
	{
		item(key).flag = flag;
	}

	public synchronized void setSize(String key, int size)
	{
		item(key).size = size;
	}

	public synchronized void setStatus(String key, Status status)
	{
		changeStatus(item(key), status);
	}

	public synchronized void setSizeAndStatus(String key, int size, Status status)
	{
		CacheItem item = item(key);
		item.size = size;
		changeStatus(item, status);
	}

	private synchronized List<CacheItem> snapshot()
	{
		return new ArrayList<>(items.values());
	}

	/**
	 * Takes in the other map's items that this map lacks, and those that are cached there but not
	 * here.
	 */
	public void merge(AudioCacheMap other)
	{
		// The snapshot is taken under the other map's lock and released before this map is locked,
		// so two maps merging into each other never hold both locks. Records go in as the same
		// objects, so later changes through either map show in both, and each new put may evict.
		List<CacheItem> others = other.snapshot();
		synchronized (this) {
			for (CacheItem item : others) {
				CacheItem own = items.get(item.key);
				if (own == null || (item.flag && !own.flag))
					items.put(item.key, item);
			}
		}
	}

	/**
	 * The cache file format: the item count, then each item's key, path, temp path, size, flag
	 * and status name, least recently used first, so that read restores the order.
	 */
	public synchronized void write(OutputStream outputStream) throws IOException
	{
		DataOutputStream out = new DataOutputStream(outputStream);
		// The count tells read how many records follow; writeUTF throws UTFDataFormatException on
		// a string over 65535 encoded bytes.
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeUTF(item.key);
			out.writeUTF(item.path);
			out.writeUTF(item.tempPath);
			out.writeInt(item.size);
			out.writeBoolean(item.flag);
			out.writeUTF(item.status.name());
		}
		out.flush();
	}

	public static AudioCacheMap read(InputStream inputStream, int capacity) throws IOException
	{
		DataInputStream in = new DataInputStream(inputStream);
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		// A count of zero or less gives an empty map. Each put appends, so the stored order
		// becomes the access order. Records past capacity evict the oldest ones already read and
		// delete their files when flagged, with no callback set.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem();
			item.key = in.readUTF();
			item.path = in.readUTF();
			item.tempPath = in.readUTF();
			item.size = in.readInt();
			item.flag = in.readBoolean();
			try {
				item.status = Status.valueOf(in.readUTF());
			}
			catch (IllegalArgumentException exc) {
				throw new IOException("Not an audio cache file", exc);
			}
			map.items.put(item.key, item);
		}
		return map;
	}
}
