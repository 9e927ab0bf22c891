/*
 * Keeps an in-memory map of cached audio items, keyed by URL, for the cache file named by
 * currentFileName, and hands the slow work to other services: FileDownloader fetches files,
 * AudioCacheSaver and AudioCacheLoader write and read cache files, and AudioCacheUpdater records a
 * download in a cache file that is not the current one. Requests come in through onStartCommand
 * actions or through the AudioCacheApi methods on the bound instance. Results come back as local
 * broadcasts to four inner receivers, which update item status and send their own AudioCache
 * broadcasts. Maps are kept by file name in a static table that the loaded-result handlers read. A
 * count of running downloads holds the service in the foreground, and comparing a change time with
 * the last save time decides when to save.
 */
package com.caldedex.lagusunda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.caldedex.lagusunda.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Serves as the id of the channel created in onCreate and of the channel given to the
	 * notification builder; on Android O and later the two must match for the notification to
	 * show.
	 */
	static final String NOTIFICATION_CHANNEL_NAME = "audio_cache";

	private LocalBroadcastManager localBroadcastManager;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Extra listener that mapStatusListener calls after its own broadcast; while it is null only
	 * the broadcast happens.
	 */
	private StatusListener statusListener;

	/**
	 * Name of the cache file that currentMap belongs to, empty until a cache is chosen; download
	 * and cancel requests carry it so their replies can be matched against the file that was
	 * current when they started.
	 */
	private String currentFileName = "";
	/**
	 * File a save is running for, or empty when no save is running; startSaver drops a second
	 * request for this name, and the saver receiver ignores replies for any other name.
	 */
	private String savingFileName;
	/**
	 * File a plain load is running for, or empty; loadCache drops a repeated request for it, and
	 * the loader receiver clears it on every outcome for that name.
	 */
	private String loadingFileName;
	/**
	 * When not empty, a load that starts as soon as the running save ends, whether it saved, was
	 * cancelled or failed; loadCache clears it once that load is under way.
	 */
	private String queuedFileName = "";

	/**
	 * Shared by every instance in the process and null until registerCacheMap first creates it as
	 * a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Given to each map this service makes current; turns the map's delete result into a DELETED
	 * broadcast or into an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleteResult(String url, String path, boolean success) {
			if (success) {
				broadcastDeleted(url, path);
			}
			else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Starts as a 1024-entry map, the same size getDefaultCapacity reports; onDestroy sets it to
	 * null, which is why every API method checks it before use.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(1024, deleteCallback);

	/**
	 * lastChangeTime is stamped by each status change and each finished load; lastSaveTime takes
	 * saveStartTime when a save completes. Example: a save starts at 1000, a status changes at
	 * 1500 and SAVED arrives at 2000, so lastSaveTime becomes 1000, which is below 1500, and the
	 * cache still counts as changed.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;

	/**
	 * URLs with a download in flight; set back to null when the last one is removed, so null means
	 * none and isPending checks for it.
	 */
	private Set<String> pendingUrls;

	/**
	 * Raised by showForeground and lowered by hideForeground; the service leaves the foreground
	 * only when it drops to zero.
	 */
	private int foregroundCount;

	static int getDefaultCapacity() {
		return 1024;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * Creates the notification channel, makes sure currentMap is a real map with the status
	 * listener attached, and registers the four receivers. Each receiver is registered only while
	 * its field is null, so the fields also mark registration, and onDestroy clears them.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26 on; this one is low importance, hidden on
		// the lock screen, and shows no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_NAME, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The field initializer normally supplies a map; this also replaces a missing map or the
		// shared EMPTY map so the listener is not attached to EMPTY.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(1024, deleteCallback);
		}
		// Status changes on the map then reach mapStatusListener, which stamps lastChangeTime and
		// sends STATUS_CHANGE.
		currentMap.statusListener = mapStatusListener;

		if (downloaderReceiver == null) {
			// LocalBroadcastManager delivers only broadcasts sent inside this process, so only the
			// downloader's in-process broadcasts for these five actions reach this receiver.
			IntentFilter intentFilter = new IntentFilter("com.caldedex.lagusunda.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.caldedex.lagusunda.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.caldedex.lagusunda.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.caldedex.lagusunda.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.caldedex.lagusunda.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.caldedex.lagusunda.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.caldedex.lagusunda.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.caldedex.lagusunda.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);

				// An empty name marks that no save is running.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.caldedex.lagusunda.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.caldedex.lagusunda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.caldedex.lagusunda.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.caldedex.lagusunda.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.caldedex.lagusunda.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.caldedex.lagusunda.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.caldedex.lagusunda.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	/**
	 * Dispatches on the intent's action; START and SET_ITEM only get the service running, and
	 * unknown actions fall through. START_NOT_STICKY means the system does not recreate the
	 * service after killing it unless start requests are still waiting.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.caldedex.lagusunda.AudioCache.action.START")) {

		}
		else if (action.equals("com.caldedex.lagusunda.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.caldedex.lagusunda.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current cache file; if both are empty
			// the name stays empty and startSaver does nothing.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;

			// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
			// completed save; without it the save always runs.
			if (!intent.getBooleanExtra("com.caldedex.lagusunda.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave())
				saveCache(fileName);
		}
		else if (action.equals("com.caldedex.lagusunda.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.caldedex.lagusunda.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;

			// loadCache ignores a null or empty name.
			loadCache(fileName);
		}
		else if (action.equals("com.caldedex.lagusunda.AudioCache.action.SET_ITEM")) {

		}
		else if (action.equals("com.caldedex.lagusunda.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.caldedex.lagusunda.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.caldedex.lagusunda.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.caldedex.lagusunda.extra.AUTOPLAY", false);
			// The pending intent goes to the downloader and is fired when DOWNLOADED comes back
			// with AUTOPLAY set.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.lagusunda.extra.AUTOPLAY_INTENT");
			startDownload(url, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.caldedex.lagusunda.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.caldedex.lagusunda.extra.FROM_URI");
			// The boolean result of deleteCache is dropped here.
			deleteCache(url);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}

	/**
	 * Unregisters the receivers first, so replies arriving later are not handled. It then starts a
	 * save if anything changed and detaches the callbacks, so a map still held in the static table
	 * no longer calls into this instance.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must come before currentMap is set to null, because saveCache hands currentMap to
		// startSaver, which returns without saving when the map is null.
		saveIfChanged();

		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteCallback = null;
		}
		currentMap = null;

		super.onDestroy();
	}

	/**
	 * Both times start at 0, so this stays false until a status change or a load stamps
	 * lastChangeTime.
	 */
	private boolean isChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * fileName must not be null. Asking for the current name does nothing. With no current name,
	 * switchCache merges the unnamed map into a map already registered for the new name. Otherwise
	 * the old map is registered and saved under its own name first, so a later switch back finds
	 * it in memory, and then the switch happens without a merge.
	 */
	@Override
	public final void setCurrentCache(String fileName) {
		if (fileName.length() > 0) {
			if (currentMap != null) {
				if (fileName.equals(currentFileName))
					return;
				else if (currentFileName == null || currentFileName.length() <= 0) {
					switchCache(fileName, true);
					return;
				}
				registerCacheMap(currentFileName, currentMap);
				saveCache(currentFileName);
			}
			switchCache(fileName, false);
		}
	}

	@Override
	public final String getCacheDirectory() {
		// Returns an empty string when there is no map.
		return (currentMap != null) ? currentMap.getDirectory() : "";
	}

	@Override
	public final void setItemFlag(String key, boolean flag) {
		if (currentMap != null) {
			currentMap.setFlag(key, flag);
		}
	}

	@Override
	public final void setItemStatus(String key, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setStatus(key, status);
		}
	}

	@Override
	public final void setItemSize(String key, int size) {
		if (currentMap != null) {
			currentMap.setSize(key, size);
		}
	}

	@Override
	public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setSizeAndStatus(key, size, status);
		}
	}

	@Override
	public final CacheItem getCacheItem(String key) {
		// Falls back to CacheItem.createEmpty() when there is no map.
		return (currentMap != null) ? currentMap.getItem(key) : CacheItem.createEmpty();
	}

	@Override
	public final boolean hasItem(String key) {
		return (currentMap != null) ? currentMap.contains(key) : false;
	}

	@Override
	public final boolean isCached(String key) {
		return (currentMap != null) ? currentMap.isCached(key) : false;
	}

	@Override
	public final String getCachePath(String key) {
		return (currentMap != null) ? currentMap.getPath(key) : "";
	}

	@Override
	public final String getCacheTempPath(String key) {
		return (currentMap != null) ? currentMap.getTempPath(key) : "";
	}

	/**
	 * Plain download with no overwrite and no autoplay; returns startDownload's result.
	 */
	@Override
	public final boolean download(String key) {
		return startDownload(key, false, false, null);
	}

	/**
	 * A cancel request goes out only for QUEUED or DOWNLOADING items. The downloader's CANCELLED
	 * reply later sets the status and lowers the foreground count.
	 */
	@Override
	public final void cancelDownload(String key) {
		if (currentMap != null && key != null && key.length() > 0) {
			Status status = currentMap.getStatus(key);
			if (status == Status.QUEUED || status == Status.DOWNLOADING) {
				Intent intent = new Intent("com.caldedex.lagusunda.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.caldedex.lagusunda.extra.FROM_URI", key);
				intent.putExtra("com.caldedex.lagusunda.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.caldedex.lagusunda.extra.AUDIO_CACHE_FILENAME", currentFileName);

				startService(intent);
			}
		}
	}

	/**
	 * Returns false when there is no map, the key is empty, the device is offline or the item is
	 * not cached. If the file exists, a DeleteFileTask removes it and its callback later resets
	 * the item to unflagged READY and broadcasts. If the file is gone, the item is reset at once
	 * without a broadcast. If the path is empty, nothing changes. In these three cases the result
	 * is true.
	 */
	@Override
	public final boolean deleteCache(String key) {
		if (currentMap == null || key == null || key.length() == 0 || !NetworkUtils.isOnline() || !currentMap.isCached(key))
			return false;

		String path = currentMap.getPath(key);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				// The callback reads currentMap when it runs, so it updates whichever map is
				// current at that time.
				DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
					@Override
					public void onDeleteResult(boolean success) {
						if (success) {
							currentMap.setFlag(key, false);
							currentMap.setStatus(key, Status.READY);

							broadcastDeleted(key, path);
						}
						else {
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
						}
					}
				});
				task.execute(path);
			}
			else {
				currentMap.setFlag(key, false);
				currentMap.setStatus(key, Status.READY);
			}
		}

		return true;
	}

	/**
	 * An empty name is ignored; a null map removes the entry for the name, and any other map
	 * replaces it.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap map) {
		if (fileName == null || fileName.length() <= 0)
			return;

		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();

		if (cacheMaps != null) {
			if (map != null)
				cacheMaps.put(fileName, map);
			else
				cacheMaps.remove(fileName);
		}
	}

	/**
	 * Returns null when the name is empty, the table has not been created yet, or nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName == null || fileName.length() <= 0 || cacheMaps == null)
			return null;

		return cacheMaps.get(fileName);
	}

	/**
	 * Writes true under "notfound_" plus the name in the private "AudioCacheService" preferences;
	 * loadAndMerge reads the same key and skips files marked this way. apply() writes in the
	 * background, and nothing in this class clears the mark.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;

		SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + fileName, true);
				editor.apply();
			}
		}
	}

	/**
	 * A request for the file already being saved is dropped. A request for another file starts a
	 * second save and replaces savingFileName, so replies for the earlier file no longer match.
	 * The intent carries only the file name, and the map is registered under that name just before
	 * the saver starts.
	 */
	private void startSaver(String fileName, AudioCacheMap map)
	{
		if (fileName == null || fileName.length() <= 0 || map == null)
			return;

		if (fileName.equals(savingFileName)) {

		}
		else {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(fileName, map);
			intent.putExtra("com.caldedex.lagusunda.extra.FILENAME", fileName);

			savingFileName = fileName;
			saveStartTime = System.currentTimeMillis();

			// ContextCompat uses startForegroundService on Android O and later and startService
			// before that.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no map registered for the name, a new empty map becomes current and is registered, and
	 * a load starts. The LOADED reply for this file calls back here with save true, finds the
	 * registered map, and merges the placeholder into it if the two differ. With a registered map,
	 * its callbacks are pointed at this service before it becomes current.
	 */
	private void switchCache(String fileName, boolean save) {
		AudioCacheMap cacheMap = getCacheMap(fileName);
		if (cacheMap == null) {
			currentMap = new AudioCacheMap(1024, deleteCallback);
			currentMap.statusListener = mapStatusListener;
			registerCacheMap(fileName, currentMap);
			loadCache(fileName);
		}
		else {
			cacheMap.deleteCallback = deleteCallback;
			cacheMap.statusListener = mapStatusListener;
			if (save && currentMap != null && cacheMap != currentMap)
				cacheMap.merge(currentMap);

			currentMap = cacheMap;
		}
		currentFileName = fileName;
	}

	private void saveCache(String fileName) {
		startSaver(fileName, currentMap);
	}

	private void saveIfChanged() {
		if (isChangedSinceSave()) {
			saveCache(currentFileName);
		}
	}

	/**
	 * A repeated request for the file already loading is dropped until the loader receiver clears
	 * loadingFileName. Unlike the saver, the loader is started with plain startService.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (fileName.equals(loadingFileName)) {

			}
			else {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.caldedex.lagusunda.extra.FILENAME", fileName);

				loadingFileName = fileName;

				startService(intent);

				if (fileName.equals(queuedFileName))
					queuedFileName = "";
			}
		}
	}

	/**
	 * Loads another cache file so it can be folded into the current one. The name must not be
	 * null, and files marked not found or equal to the current file are skipped. It leaves
	 * loadingFileName alone, so it can run beside a plain load, and its LOADED reply carries
	 * MERGE_AND_DELETE.
	 */
	public final void loadAndMerge(String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;
			if (fileName.length() > 0) {
				SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (sharedPrefs != null)
					notFound = sharedPrefs.getBoolean("notfound_" + fileName, false);
			}

			if (!notFound && !fileName.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.caldedex.lagusunda.extra.FILENAME", fileName);
				intent.putExtra("com.caldedex.lagusunda.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Built once and reused, so each caller resets the content text or progress it needs. The
	 * notification is ongoing and alerts once, so progress updates make no sound.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_NAME)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Every call posts under the same id, so repeated calls replace one notification while the
	 * count keeps growing.
	 */
	private void showForeground(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Clamping at zero keeps extra calls from driving the count negative. Example: with two
	 * downloads the count is 2; the first reply makes it 1 and nothing else happens; the second
	 * makes it 0, saves if anything changed, and stopForeground(true) removes the notification.
	 */
	private void hideForeground() {
		foregroundCount--;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Keeps the text after the last '/', or after the last '\' when there is no '/'. Examples:
	 * "/a/b/song.mp3" gives "song.mp3", "x\y.mp3" gives "y.mp3", and "song" stays "song".
	 */
	private static String basenameOf(String path) {
		if (path == null)
			return "";

		int index = path.lastIndexOf('/');
		if (index < 0)
			index = path.lastIndexOf('\\');
		if (index >= 0)
			path = path.substring(index+1);

		return path;
	}

	/**
	 * Returns true at once for a URL that is already pending, without touching the notification.
	 * It also returns true when a cached copy exists on disk or a download has started. It returns
	 * false when there is no map, the URL is empty, or the device is offline.
	 */
	public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(url))
			return true;

		NotificationCompat.Builder builder = getNotificationBuilder();
		builder.setContentText("");
		// Each call that gets past the pending check raises foregroundCount by one and posts the
		// notification under the shared id; startForeground with the same id replaces the previous
		// one. The returns that start no download lower it again.
		showForeground(builder.build());

		if (currentMap != null) {
			if (url != null && url.length() > 0) {
				// With overwrite set, an existing cached copy is ignored and fetched again; the
				// downloader gets the same OVERWRITE below.
				if (!overwrite && currentMap.isCached(url)) {
					String path = currentMap.getPath(url);
					// An item marked cached whose file is gone falls through and is downloaded
					// again.
					if ((new File(path)).exists()) {
						currentMap.setStatus(url, Status.READY);

						broadcastAlreadyInCache(url, path);
						hideForeground();
						return true;
					}
				}
				if (NetworkUtils.isOnline()) {
					// Setting QUEUED goes through the map's status listener, so STATUS_CHANGE is
					// broadcast before the downloader starts.
					currentMap.setStatus(url, Status.QUEUED);

					// Create the audio cache subdirectory
					File directory = new File(currentMap.getDirectory());
					directory.mkdirs();

					// The temporary path is stored on the item before the downloader starts, while
					// TO_PATH below gives the downloader the final path.
					String temp = currentMap.createTempPath(url);
					currentMap.setTempPath(url, temp);

					// Start the download service
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.caldedex.lagusunda.extra.FROM_URI", url);
					intent.putExtra("com.caldedex.lagusunda.extra.TO_PATH", currentMap.getPath(url));

					intent.putExtra("com.caldedex.lagusunda.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.caldedex.lagusunda.extra.AUTOPLAY", autoplay);
					// The receivers compare this name with currentFileName, so a reply that
					// arrives after a cache switch is sent on to the updater and not applied to
					// the new map.
					intent.putExtra("com.caldedex.lagusunda.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.caldedex.lagusunda.extra.TIMESTAMP", System.currentTimeMillis());

					if (autoplayIntent != null)
						intent.putExtra("com.caldedex.lagusunda.extra.AUTOPLAY_INTENT", autoplayIntent);

					intent.putExtra("com.caldedex.lagusunda.extra.OVERWRITE", overwrite);
					ArrayList<String> mimeTypes = new ArrayList<>();
					mimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.caldedex.lagusunda.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

					startService(intent);

					// The URL is added only after the request is sent; the downloader's
					// DOWNLOADING reply adds it again, which changes nothing for a set.
					addPending(url);

					return true;
				}
			}
		}
		hideForeground();
		return false;
	}

	private void broadcastAlreadyInCache(String url, String localPath) {
		Intent intent = new Intent();
		intent.setAction("com.caldedex.lagusunda.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.lagusunda.extra.FROM_URI", url);
		intent.putExtra("com.caldedex.lagusunda.extra.TO_PATH", localPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent both when the downloader finishes for the current cache and when the updater has
	 * recorded a download in another cache file.
	 */
	final void broadcastDownloaded(String url, String localPath) {
		Intent intent = new Intent();
		intent.setAction("com.caldedex.lagusunda.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.lagusunda.extra.FROM_URI", url);
		intent.putExtra("com.caldedex.lagusunda.extra.TO_PATH", localPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String url, String localPath) {
		Intent intent = new Intent();
		intent.setAction("com.caldedex.lagusunda.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.lagusunda.extra.FROM_URI", url);
		intent.putExtra("com.caldedex.lagusunda.extra.TO_PATH", localPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.caldedex.lagusunda.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.lagusunda.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.caldedex.lagusunda.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.lagusunda.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage, which sends both
	 * on the same action.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.caldedex.lagusunda.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.lagusunda.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fileName, String message) {
		Intent intent = new Intent();
		intent.setAction("com.caldedex.lagusunda.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.caldedex.lagusunda.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.caldedex.lagusunda.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Adding a URL that is already present changes nothing.
	 */
	private void addPending(String url) {
		if (pendingUrls == null)
			pendingUrls = new ArraySet<>();

		pendingUrls.add(url);
	}

	/**
	 * Safe to call with a null URL or while the set is null; both give false.
	 */
	final boolean isPending(String url) {
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	/**
	 * A reply is applied to currentMap when its cache file name equals currentFileName, or when
	 * the current map already holds the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.caldedex.lagusunda.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);

			if ("com.caldedex.lagusunda.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.caldedex.lagusunda.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentCache || currentMap.contains(url))) {
					String localPath = intent.getStringExtra("com.caldedex.lagusunda.extra.TO_PATH");
					currentMap.setStatus(url, Status.DOWNLOADING);
					addPending(url);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.caldedex.lagusunda.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.caldedex.lagusunda.extra.FROM_URI", url);
					broadcastIntent.putExtra("com.caldedex.lagusunda.extra.TO_PATH", localPath);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			// The PROGRESS, CANCELLED and ERROR tests are chained to this if, not to the
			// DOWNLOADING one; an intent has one action, so at most one branch still runs.
			if ("com.caldedex.lagusunda.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.caldedex.lagusunda.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentCache || currentMap.contains(url))) {
					String localPath = intent.getStringExtra("com.caldedex.lagusunda.extra.TO_PATH");
					currentMap.setFlag(url, true);
					currentMap.setStatus(url, Status.DOWNLOADED);

					boolean autoplay = intent.getBooleanExtra("com.caldedex.lagusunda.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.lagusunda.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException exc) {
								// ignore
							}
						}
					}

					// Read before the URL is removed below, since removal would make isPending
					// false.
					boolean isPending = (isCurrentCache || isPending(url));

					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}

					broadcastDownloaded(url, localPath);

					if (isPending) {
						hideForeground();
					}
				}

				// This also runs when the block above handled the URL because the current map
				// holds it. All extras are copied so the updater receives the autoplay settings
				// with the key and path.
				if (!isCurrentCache) {
					String path = intent.getStringExtra("com.caldedex.lagusunda.extra.TO_PATH");
					if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
							url != null && !url.isEmpty() &&
							path != null && !path.isEmpty()) {
						// Let the updater record the download in the cache file it belongs to
						Intent updaterIntent = new Intent("com.caldedex.lagusunda.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							updaterIntent.putExtras(intent.getExtras());
						}
						updaterIntent.putExtra("com.caldedex.lagusunda.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
						updaterIntent.putExtra("com.caldedex.lagusunda.extra.KEY", url);
						updaterIntent.putExtra("com.caldedex.lagusunda.extra.PATH", path);

						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			}

			else if ("com.caldedex.lagusunda.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.caldedex.lagusunda.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentCache || currentMap.contains(url))) {
					long progress = intent.getLongExtra("com.caldedex.lagusunda.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.caldedex.lagusunda.extra.TOTAL_BYTES", 0L);
					String filename = "";
					String path = intent.getStringExtra("com.caldedex.lagusunda.extra.TO_PATH");
					if (path != null) {
						filename = basenameOf(path);
					}

					NotificationCompat.Builder builder = getNotificationBuilder();
					builder.setContentText(filename);
					// Byte counts are cast to int, so values above 2,147,483,647 wrap.
					builder.setProgress((int)total, (int)progress, false);
					Notification notification = builder.build();

					// Posting under the id used by startForeground updates the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.caldedex.lagusunda.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.caldedex.lagusunda.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentCache || currentMap.contains(url))) {
					currentMap.setStatus(url, Status.CANCELLED);

					boolean isPending = (isCurrentCache || isPending(url));
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}

					if (isPending) {
						hideForeground();
					}
				}
			}
			else if ("com.caldedex.lagusunda.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.caldedex.lagusunda.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentCache || currentMap.contains(url))) {
					// A non-empty message is sent on with the URL as FILE; otherwise the plain
					// error broadcast goes out.
					currentMap.setStatus(url, Status.ERROR);

					String errorMessage = intent.getStringExtra("com.caldedex.lagusunda.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent msgIntent = new Intent();
						msgIntent.setAction("com.caldedex.lagusunda.AudioCache.broadcast.ERROR");
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						msgIntent.putExtra("com.caldedex.lagusunda.extra.ERROR_MESSAGE", errorMessage);
						msgIntent.putExtra("com.caldedex.lagusunda.extra.FILE", url);
						localBroadcastManager.sendBroadcast(msgIntent);
					}
					else {
						broadcastError();
					}

					boolean isPending = (isCurrentCache || isPending(url));
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}

					if (isPending) {
						hideForeground();
					}
				}
			}
		}
	}

	/**
	 * Replies for a file other than savingFileName are ignored. Whatever the outcome,
	 * savingFileName is cleared before a queued load starts, because loadCache compares names only
	 * against loadingFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.caldedex.lagusunda.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.caldedex.lagusunda.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Only a completed save moves lastSaveTime, so after CANCELLED or ERROR
					// isChangedSinceSave stays true and the next saveIfChanged tries again. It
					// takes the time the save started, so changes made while it ran count as
					// unsaved.
					lastSaveTime = saveStartTime;

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.caldedex.lagusunda.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.caldedex.lagusunda.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);

					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.caldedex.lagusunda.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.caldedex.lagusunda.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.caldedex.lagusunda.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.caldedex.lagusunda.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * A merge LOADED for a registered, non-current file makes that map current after merging the
	 * old current map into it. The map is re-registered under currentFileName, the old file is
	 * deleted in the background with its result ignored, and the file is marked not found and
	 * dropped from the table. Example: with "main" current, loadAndMerge("old") ends with old's
	 * map holding both, registered as "main", and "notfound_old" set.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.caldedex.lagusunda.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.caldedex.lagusunda.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean isMerge = intent.getBooleanExtra("com.caldedex.lagusunda.extra.MERGE_AND_DELETE", false);
					if (isMerge) {
						boolean deleted = false;
						if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
							AudioCacheMap cacheMap = getCacheMap(fileName);
							if (cacheMap != null) {
								cacheMap.deleteCallback = deleteCallback;
								cacheMap.statusListener = mapStatusListener;
								if (cacheMap != currentMap && currentMap != null) {
									cacheMap.merge(currentMap);
								}
								currentMap = cacheMap;
								registerCacheMap(currentFileName, currentMap);

								// The merged cache file is no longer needed
								File file = getFileStreamPath(fileName);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									DeleteFileTask.DeleteFileCallback callback = new DeleteFileTask.DeleteFileCallback() {
										@Override
										public void onDeleteResult(boolean success) {

										}
									};

									DeleteFileTask deleteFileTask = new DeleteFileTask(callback);
									deleteFileTask.execute(path);
								}
								markNotFound(AudioCacheService.this, fileName);
								deleted = true;

								if (fileName.length() > 0 && cacheMaps != null)
									cacheMaps.remove(fileName);
							}
						}
						if (deleted) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFileName)) {
						switchCache(fileName, true);

						if (fileName.equals(queuedFileName)) {
							queuedFileName = "";
						}

						// Stamping the change makes the next saveIfChanged write the loaded and
						// merged map.
						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(fileName);

						loadingFileName = "";
					}
					else if (fileName.equals(loadingFileName)) {
						loadingFileName = "";
					}
				}
			}
			else if ("com.caldedex.lagusunda.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.caldedex.lagusunda.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.caldedex.lagusunda.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.caldedex.lagusunda.extra.FILENAME");
				boolean isMerge = intent.getBooleanExtra("com.caldedex.lagusunda.extra.MERGE_AND_DELETE", false);
				// A merge source that is missing is marked so loadAndMerge does not request it
				// again; merge errors are otherwise not reported.
				if (isMerge) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();

					loadingFileName = "";
				}
			}
			else if ("com.caldedex.lagusunda.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.caldedex.lagusunda.extra.FILENAME");
				boolean isMerge = intent.getBooleanExtra("com.caldedex.lagusunda.extra.MERGE_AND_DELETE", false);
				if (!isMerge && fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Finishes downloads that AudioCacheUpdater recorded in a cache file other than the current
	 * one. Unlike the downloader receiver, it lowers the foreground count only when the key is
	 * still pending. CANCELLED and ERROR only clear a pending key and lower the count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.caldedex.lagusunda.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.caldedex.lagusunda.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.caldedex.lagusunda.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.caldedex.lagusunda.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.lagusunda.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException exc) {
								// ignore
							}
						}
					}

					boolean isPending = isPending(key);

					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}

					broadcastDownloaded(key, path);

					if (isPending) {
						hideForeground();
					}
				}
			}
			else if ("com.caldedex.lagusunda.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.caldedex.lagusunda.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						hideForeground();
					}
				}
			}
			else if ("com.caldedex.lagusunda.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.caldedex.lagusunda.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}

						hideForeground();
					}
				}
			}
		}
	}

	/**
	 * Attached to each map this service makes current. Field initializers run before onCreate, so
	 * this is set when onCreate uses it even though it is declared last. The status name goes out
	 * as STATUS and the key as FILE.
	 */
	private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String key, Status status) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.caldedex.lagusunda.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.caldedex.lagusunda.extra.STATUS", status.name());
			intent.putExtra("com.caldedex.lagusunda.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);

			if (statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	};
}
