/*
 * Tests AudioCacheService end to end under Robolectric against a local HttpServer. Each test
 * starts or binds the service and runs by hand the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver or AudioCacheUpdater it queued. It then checks item state, files on disk and the
 * broadcasts collected in received. setUp starts a fresh recording and server before each test,
 * and tearDown stops the server, so no two tests share them. The last test checks AudioCacheMap on
 * its own, with its eviction callback.
 */
package com.caldedex.lagusunda;

import static com.caldedex.lagusunda.TestSupport.TRACK;
import static com.caldedex.lagusunda.TestSupport.app;
import static com.caldedex.lagusunda.TestSupport.await;
import static com.caldedex.lagusunda.TestSupport.has;
import static com.caldedex.lagusunda.TestSupport.nextStarted;
import static com.caldedex.lagusunda.TestSupport.record;
import static com.caldedex.lagusunda.TestSupport.start;
import static com.caldedex.lagusunda.TestSupport.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String P = "com.caldedex.lagusunda.";
	private static final String CACHE = P + "AudioCache.broadcast.";

	private HttpServer server;
	private List<Intent> received;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.resetBroadcasts();
		server = TestSupport.server();
		// Recording starts before the service does, so no outcome broadcast can be missed.
		received = record(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED", CACHE + "LOADED",
				CACHE + "SAVED", CACHE + "ERROR", CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADING");
	}

	@After
	public void tearDown()
	{
		// A delay of 0 stops the server at once and closes any exchange still open.
		server.stop(0);
	}

	private static Intent download(String url)
	{
		return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url);
	}

	/** Has the downloader that the service started download the track. */
	private void runDownloader(String broadcast) throws InterruptedException
	{
		// The service only queues the downloader, so it is run here with the intent the service
		// built, and then the named outcome is awaited.
		start(FileDownloader.class, nextStarted(FileDownloader.class));
		await(() -> has(received, CACHE + broadcast));
	}

	private Intent last(String action)
	{
		Intent found = null;
		// The whole list is scanned so that the latest matching broadcast wins, and the result is
		// null when none matched.
		for (Intent intent : received)
			if (intent.getAction().equals(CACHE + action))
				found = intent;
		return found;
	}

	@SuppressWarnings("unchecked")
	private static AudioCacheService bind(AudioCacheService service)
	{
		// onBind is called directly, without a connection, and the ServiceBinder hands back the
		// service object it holds.
		return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app(), AudioCacheService.class))).getService();
	}

	@Test
	public void downloadsTrackIntoCacheWithProgressAndAutoplay() throws Exception
	{
		String url = url(server, "/c1/track.mp3");
		PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		AudioCacheService service = start(AudioCacheService.class, download(url)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
		// Before any download has run, the item is already QUEUED and the service is in the
		// foreground with a Downloading notification.
		assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(url).status);
		Notification foreground = shadowOf(service).getLastForegroundNotification();
		assertEquals("Downloading", foreground.extras.getString(Notification.EXTRA_TITLE));
		// Registered after the service's receiver, so it sees the notification that each progress
		// broadcast left.
		NotificationManager notifications = app().getSystemService(NotificationManager.class);
		List<Integer> progress = new ArrayList<>();
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS));
			}
		}, filter);

		runDownloader("DOWNLOADED");

		// The cached file must hold exactly the bytes the server sent.
		assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
		// TO_PATH in the DOWNLOADED broadcast is the cache path, which FileDownloader echoed from
		// the request's extras.
		assertEquals(service.getCachePath(url), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		// The last PROGRESS, sent after the read loop, leaves the notification at the full track
		// length.
		assertEquals(Integer.valueOf(TRACK.length), progress.get(progress.size() - 1));
		assertTrue(shadowOf(service).isForegroundStopped());
		// The autoplay PendingIntent came back in the download's extras and was the first
		// broadcast sent.
		assertEquals("test.AUTOPLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());

		// A second request for the cached url answers ALREADY_IN_CACHE, starts no downloader and
		// does not return to the foreground.
		service.onStartCommand(download(url), 0, 2);
		await(() -> has(received, CACHE + "ALREADY_IN_CACHE"));
		assertNull(shadowOf(app()).peekNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelsRunningDownload() throws Exception
	{
		CountDownLatch release = new CountDownLatch(1);
		// Sends the first 1024 bytes under the full Content-Length and then blocks until release,
		// so the download is mid-stream when the cancel arrives.
		server.createContext("/slow/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, TRACK.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(TRACK, 0, 1024);
				out.flush();
				release.await();
				out.write(TRACK, 1024, TRACK.length - 1024);
			}
			catch (InterruptedException | java.io.IOException exc) {
				// the client went away
			}
		});
		String url = url(server, "/slow/track.mp3");
		AudioCacheService service = bind(start(AudioCacheService.class, download(url)));
		// The downloader is built by hand so that the same instance can be given the cancel later.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
		await(() -> has(received, CACHE + "DOWNLOADING"));

		service.cancelDownload(url);
		// The CANCEL goes to that same instance, because each FileDownloader keeps the cancel
		// times in its own map.
		downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
		// The server is released only after the cancel is recorded, so the worker's next read sees
		// it and deletes the partial file.
		release.countDown();

		await(() -> service.getCacheItem(url).status == CacheItem.Status.CANCELLED);
		assertFalse(service.isCached(url));
		// Neither the cache path nor a partial file is left behind.
		assertFalse(new File(service.getCachePath(url)).exists());
	}

	@Test
	public void deletesCachedTrack() throws Exception
	{
		String url = url(server, "/c3/track.mp3");
		AudioCacheService service = start(AudioCacheService.class, download(url));
		runDownloader("DOWNLOADED");
		String path = service.getCachePath(url);

		// DELETE uses the same FROM_URI extra as DOWNLOAD.
		service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);

		await(() -> has(received, CACHE + "DELETED"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
		// The DELETED broadcast names the removed file in TO_PATH.
		assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void savesCacheAndLoadsItIntoFreshService() throws Exception
	{
		String url = url(server, "/c4/track.mp3");
		// The service is created but not started, so it does nothing until the test calls it.
		AudioCacheService service = bind(Robolectric.buildService(AudioCacheService.class).create().get());
		service.setCurrentCache("c4.cache");
		// Choosing a current cache queues an AudioCacheLoader for it.
		start(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
		await(() -> has(received, CACHE + "ERROR"));   // no such file yet

		service.download(url);
		runDownloader("DOWNLOADED");
		// The download changed the cache, so the service saved it.
		Intent save = nextStarted(AudioCacheSaver.class);
		Thread.sleep(5);
		service.setItemStatus(url, CacheItem.Status.READY);   // changed after the save began
		start(AudioCacheSaver.class, save);
		await(() -> has(received, CACHE + "SAVED"));
		// The SAVED broadcast names the file that was written.
		assertEquals("c4.cache", last("SAVED").getStringExtra(P + "extra.FILENAME"));

		// The change may be missing from that save, so ONLY_IF_CHANGED saves again; then nothing
		// changed since, and it skips the save.
		Intent onlyIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
		service.onStartCommand(onlyIfChanged, 0, 2);
		// Cleared so that the earlier SAVED can't satisfy the next await.
		received.clear();
		start(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
		await(() -> has(received, CACHE + "SAVED"));
		service.onStartCommand(onlyIfChanged, 0, 3);
		assertNull(shadowOf(app()).peekNextStartedService());

		AudioCacheService.registerCacheMap("c4.cache", null);   // as in a new process
		// A second service object over the same app files, standing in for a restarted process.
		AudioCacheService fresh = bind(Robolectric.buildService(AudioCacheService.class).create().get());
		// Loaded before it is the current cache; a second load of it is not dropped.
		List<Intent> loaded = record(P + "AudioCacheLoader.broadcast.LOADED");
		Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "c4.cache");
		fresh.onStartCommand(load, 0, 1);
		start(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
		// The loader's own LOADED broadcast shows the first load finished before the service was
		// told to use c4.cache.
		await(() -> !loaded.isEmpty());
		fresh.onStartCommand(load, 0, 2);
		Intent again = nextStarted(AudioCacheLoader.class);
		fresh.setCurrentCache("c4.cache");
		// This second load runs after setCurrentCache, and its cache-level LOADED is what the test
		// waits for.
		start(AudioCacheLoader.class, again);
		await(() -> has(received, CACHE + "LOADED"));

		assertTrue(fresh.isCached(url));
		assertEquals(service.getCachePath(url), fresh.getCachePath(url));
	}

	@Test
	public void mergesOlderCacheFileAndDeletesIt() throws Exception
	{
		// Capacity 16 and no eviction callback, holding one flagged url.
		AudioCacheMap older = new AudioCacheMap(16, null);
		older.setFlag("http://old/track.mp3", true);
		// getFileStreamPath points into the app's files directory, where loadAndMerge finds
		// old.cache by name.
		File oldFile = app().getFileStreamPath("old.cache");
		try (OutputStream out = new FileOutputStream(oldFile)) {
			older.write(out);
		}
		AudioCacheService service = bind(Robolectric.buildService(AudioCacheService.class).create().get());
		service.setCurrentCache("c5.cache");
		start(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));

		service.loadAndMerge("old.cache");
		start(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
		// Waits both for the LOADED broadcast and for the removal of old.cache, which may happen
		// in either order.
		await(() -> has(received, CACHE + "LOADED") && !oldFile.exists());

		assertEquals("old.cache", last("LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(service.isCached("http://old/track.mp3"));
		// After the merge, the old file's map is no longer registered.
		assertNull(AudioCacheService.getCacheMap("old.cache"));
		service.loadAndMerge("old.cache");   // merged once, never asked for again
		assertNull(shadowOf(app()).peekNextStartedService());
	}

	@Test
	public void recordsDownloadOfAnotherCacheFile() throws Exception
	{
		String url = url(server, "/c6/track.mp3");
		AudioCacheService service = bind(Robolectric.buildService(AudioCacheService.class).create().get());
		service.setCurrentCache("c6a.cache");
		start(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
		service.download(url);
		// The intent is taken but not run yet, so the download is still pending when the current
		// cache changes.
		Intent downloading = nextStarted(FileDownloader.class);

		service.setCurrentCache("c6b.cache");   // the download now belongs to another cache file
		// Switching caches queued a saver and a loader, which are taken off the queue without
		// running.
		nextStarted(AudioCacheSaver.class);
		nextStarted(AudioCacheLoader.class);
		start(FileDownloader.class, downloading);
		// Waits for whatever service the finished download started, which is expected to be an
		// updater.
		await(() -> shadowOf(app()).peekNextStartedService() != null);
		Intent update = nextStarted(AudioCacheUpdater.class);
		// The updater targets c6a because the download request's AUDIO_CACHE_FILENAME came back in
		// FileDownloader's broadcast extras.
		assertEquals("c6a.cache", update.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
		AudioCacheUpdater updater = start(AudioCacheUpdater.class, update);
		// The updater puts up a foreground notification while it runs.
		assertNotNull(shadowOf(updater).getLastForegroundNotification());
		await(() -> has(received, CACHE + "DOWNLOADED"));

		// Read back from disk: the download was recorded in c6a.cache, and the service, now on
		// c6b, never got the item.
		AudioCacheMap saved = AudioCacheLoader.read(app(), "c6a.cache");
		assertTrue(saved.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
		assertFalse(service.hasItem(url));
	}

	@Test
	public void boundApiReportsItemsAndStatusChanges() throws Exception
	{
		// Only the AudioCacheApi view is used, so that the bound interface is tested alone.
		AudioCacheApi api = bind(Robolectric.buildService(AudioCacheService.class).create().get());
		String key = "http://host/a/song.mp3";
		assertFalse(api.hasItem(key));

		api.setItemSizeAndStatus(key, 10, CacheItem.Status.QUEUED);
		api.setItemFlag(key, true);
		// Waits for the STATUS_CHANGE that setting the status sends.
		await(() -> has(received, CACHE + "STATUS_CHANGE"));

		Intent change = last("STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra(P + "extra.STATUS"));
		assertEquals(key, change.getStringExtra(P + "extra.FILE"));
		assertTrue(api.hasItem(key));
		assertTrue(api.isCached(key));
		assertEquals(10, api.getCacheItem(key).size);
		// The cache path sits in the cache directory and ends with an underscore and the url's
		// last path segment, song.mp3.
		assertTrue(api.getCachePath(key).startsWith(api.getCacheDirectory() + "/"));
		assertTrue(api.getCachePath(key).endsWith("_song.mp3"));
		// No temp path was ever set, so CacheItem's default "" comes back.
		assertEquals("", api.getCacheTempPath(key));
		// An unknown key gives an item with the default READY status rather than null.
		assertEquals(CacheItem.Status.READY, api.getCacheItem("http://host/none.mp3").status);
	}

	@Test
	public void downloadErrorsMarkTheItem() throws Exception
	{
		AudioCacheService service = start(AudioCacheService.class, download(url(server, "/missing")));
		runDownloader("ERROR");
		// The message comes from FileDownloader's "HTTP code message" text, so a 404 reply shows
		// its code.
		assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
		assertEquals(url(server, "/missing"), last("ERROR").getStringExtra(P + "extra.FILE"));
		assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url(server, "/missing")).status);

		received.clear();
		String page = url(server, "/page.html");
		service.download(page);
		runDownloader("ERROR");
		// The page is refused for its text/html content type before anything is written, so no
		// cache file appears.
		assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(service.isCached(page));
		assertFalse(new File(service.getCachePath(page)).exists());
	}

	@Test
	public void mapPastCapacityDropsLeastRecentlyUsedAndDeletesItsFile() throws Exception
	{
		List<String> deleted = new ArrayList<>();
		// Capacity 2, and the callback logs each evicted url together with whether its file was
		// deleted.
		AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));
		File file = File.createTempFile("track", ".mp3");
		map.setFlag("a", true);
		map.setPath("a", file.getPath());
		map.setFlag("b", true);
		map.getItem("a");   // a is used again, so b is the least recently used
		// With a and b present, adding c pushes out b, the least recently used.
		map.setFlag("c", true);

		assertEquals("[b false]", deleted.toString());   // b's file was never there
		assertTrue(map.contains("a") && map.contains("c") && !map.contains("b"));
		// The order is now a then c, so adding d pushes out a, whose real file is deleted.
		map.setFlag("d", true);
		assertEquals("[b false, a true]", deleted.toString());
		assertFalse(file.exists());
	}
}
