/*
 * Drives three playlist manager services through their EXPAND, LOAD, SAVE and CANCEL intents and
 * records the local broadcasts they send. Each manager class builds its actions and broadcasts
 * from its own prefix, which each class exposes through a differently named getter, while all the
 * extras share one prefix. expandLoadSave runs the whole expand, save, load and copy cycle for
 * each manager. The other tests use the 1bbc manager to check the STATUS extra for stale, missing,
 * broken and unnamed files, errors on expand and cancel, and the expander on its own. setUp clears
 * the broadcast manager so receivers from earlier tests cannot fill this test's lists.
 */
package com.caldedex.lagusunda;

import static com.caldedex.lagusunda.TestSupport.app;
import static com.caldedex.lagusunda.TestSupport.await;
import static com.caldedex.lagusunda.TestSupport.has;
import static com.caldedex.lagusunda.TestSupport.record;
import static com.caldedex.lagusunda.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Extras use this prefix for every manager, unlike actions and broadcasts, whose prefix
	 * depends on the manager class.
	 */
	private static final String EXTRA = "com.caldedex.lagusunda.PlaylistManager.extra.";
	private static final String MANAGER = Audioplayer_1613792129_1bbc315f1b_PlaylistManager.getKeyPrefix();

	@Before
	public void setUp() throws Exception
	{
		TestSupport.resetBroadcasts();
	}

	private static List<Intent> recordManager(String prefix)
	{
		// Each call registers a new receiver, so a list only sees broadcasts sent after it was
		// made, even when earlier lists in the same test are still registered.
		return record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
	}

	/** Expands a starting playlist from string arrays and saves it, loads it back, then saves a copy. */
	private void expandLoadSave(Class<? extends Service> manager, String prefix, Consumer<Playlist> setCurrent,
			Supplier<Playlist> current, BiFunction<Context, String, Intent> createLoadIntent, String expectedArtwork) throws Exception
	{
		List<Intent> received = recordManager(prefix);
		// The expanded tracks go onto this starting playlist, so its id and artwork can be
		// followed through save and load.
		Playlist starting = new Playlist();
		starting.id = "p1";
		starting.artwork = "cover.png";
		setCurrent.accept(starting);

		// Every manager is fed the d3f6 resource arrays, so all three expand to the same four
		// tracks.
		start(manager, new Intent(prefix + "action.EXPAND", null, app(), manager)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1613792128_d3f6e81b0f_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1613792128_d3f6e81b0f_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1613792128_d3f6e81b0f_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1613792128_d3f6e81b0f_track_types)
				.putExtra(EXTRA + "FILENAME", "p1.playlist")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		// With SAVE_AFTER_EXPANDING there are two broadcasts, and EXPANDED must come before SAVED.
		await(() -> received.size() == 2);
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
		Playlist expanded = current.get();
		assertEquals(4, expanded.tracks.size());
		assertEquals("Es Lilin", expanded.regularTracks.get(0).title);
		assertEquals("bubuka.mp3", expanded.introTracks.get(0).fileName);
		assertEquals("Panutup", expanded.outroTracks.get(0).title);
		assertEquals(1, expanded.randomTracks.size());
		// The audio service keeps its playlist in a static field, read here by reflection because
		// it is private.
		Field handed = AudioService.class.getDeclaredField("playlist");
		handed.setAccessible(true);
		// assertSame needs the very object the manager expanded, not an equal copy.
		assertSame(expanded, handed.get(null));   // the audio service has the expanded tracks

		// Clearing the current playlist makes the check below prove the tracks came back from the
		// file.
		setCurrent.accept(null);
		received.clear();
		start(manager, createLoadIntent.apply(app(), "p1.playlist"));
		await(() -> received.size() == 1);
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", received.get(0).getAction());
		// The id "p1" set on the starting playlist survives the save and the load.
		assertEquals("p1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("Bubuy Bulan", current.get().tracks.get(2).title);
		// The e4f6 and d3f6 managers keep "cover.png"; the bbc manager yields null.
		assertEquals(expectedArtwork, current.get().artwork);

		received.clear();
		// SAVE writes the current, freshly loaded playlist under a new name, and the broadcast
		// echoes that name.
		start(manager, new Intent(prefix + "action.SAVE", null, app(), manager).putExtra(EXTRA + "FILENAME", "copy.playlist"));
		await(() -> received.size() == 1);
		assertEquals("copy.playlist", received.get(0).getStringExtra(EXTRA + "FILENAME"));
		// openFileOutput-style files live in the app's private files directory, which
		// getFileStreamPath resolves.
		assertTrue(app().getFileStreamPath("copy.playlist").exists());
	}

	@Test
	public void e4f6ManagerExpandsLoadsAndSaves() throws Exception
	{
		expandLoadSave(Audioplayer_1613792121_e4f650c36b_PlaylistManager.class, Audioplayer_1613792121_e4f650c36b_PlaylistManager.getPackagePrefix(),
				Audioplayer_1613792121_e4f650c36b_PlaylistManager::setCurrentPlaylist, Audioplayer_1613792121_e4f650c36b_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1613792121_e4f650c36b_PlaylistManager::createLoadIntent, "cover.png");
	}

	@Test
	public void d3f6ManagerExpandsLoadsAndSaves() throws Exception
	{
		expandLoadSave(Audioplayer_1613792128_d3f6e81b0f_PlaylistManager.class, Audioplayer_1613792128_d3f6e81b0f_PlaylistManager.getActionPrefix(),
				Audioplayer_1613792128_d3f6e81b0f_PlaylistManager::setCurrentPlaylist, Audioplayer_1613792128_d3f6e81b0f_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1613792128_d3f6e81b0f_PlaylistManager::createLoadIntent, "cover.png");
	}

	@Test
	public void bbcManagerExpandsLoadsAndSaves() throws Exception
	{
		// This manager expands onto the tracks of the current playlist and copies no artwork.
		expandLoadSave(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.class, MANAGER,
				Audioplayer_1613792129_1bbc315f1b_PlaylistManager::setCurrentPlaylist, Audioplayer_1613792129_1bbc315f1b_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1613792129_1bbc315f1b_PlaylistManager::createLoadIntent, null);
	}

	private static Intent load(String fileName, long maxAge)
	{
		// The max age is in milliseconds and travels as a long extra.
		return new Intent(MANAGER + "action.LOAD", null, app(), Audioplayer_1613792129_1bbc315f1b_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** Loads the file and answers the STATUS of the broadcast that came. */
	private static String statusOfLoading(Intent load) throws Exception
	{
		List<Intent> received = recordManager(MANAGER);
		start(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.class, load);
		await(() -> !received.isEmpty());
		// Gives "<broadcast name without prefix> <STATUS extra>", for example "PLAYLIST_NOT_LOADED
		// STALE"; a missing STATUS extra prints as "null".
		return received.get(0).getAction().replace(MANAGER + "broadcast.", "") + " " + received.get(0).getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void loadReportsStaleMissingAndBrokenPlaylists() throws Exception
	{
		Playlist playlist = new Playlist();
		playlist.id = "old";
		// Saves an empty playlist straight through the loader, without any manager, so the file
		// exists with a known write time.
		new Playlist.PlaylistLoader(playlist).save(app(), "old.playlist");
		// After 20 ms the file is older than a 10 ms limit but well inside a 60000 ms limit, which
		// selects STALE in the first load and a load in the second.
		Thread.sleep(20);
		assertEquals("PLAYLIST_NOT_LOADED STALE", statusOfLoading(load("old.playlist", 10L)));
		assertEquals("PLAYLIST_LOADED null", statusOfLoading(load("old.playlist", 60000L)));
		// The successful load leaves the stored status at FRESH.
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1613792129_1bbc315f1b_PlaylistManager.readStatus(app()));

		// Not finding the file reports NOT_FOUND and leaves the manager no longer loading.
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", statusOfLoading(load("none.playlist", 0L)));
		assertFalse(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.isLoading(app()));

		try (FileOutputStream out = app().openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		// A file that is not a playlist fails without an exception: the status stays LOADING.
		assertEquals("PLAYLIST_NOT_LOADED LOADING", statusOfLoading(load("bad.playlist", 0L)));
		// Because the status stays LOADING, isLoading keeps answering true after this failed load,
		// while the other two flags stay false.
		assertTrue(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.isLoading(app()));
		assertFalse(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.isExpanding(app()));
		assertFalse(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.isSaving(app()));

		// An empty file name is reported through the ERROR broadcast instead of
		// PLAYLIST_NOT_LOADED.
		assertEquals("ERROR ERROR_LOADING", statusOfLoading(load("", 0L)));
	}

	@Test
	public void expandWithoutPlaylistAndCancelAreErrors() throws Exception
	{
		// With no current playlist there is nothing to expand onto, so EXPAND must end in ERROR.
		Audioplayer_1613792129_1bbc315f1b_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("ERROR ERROR_EXPANDING", statusOfLoading(
				new Intent(MANAGER + "action.EXPAND", null, app(), Audioplayer_1613792129_1bbc315f1b_PlaylistManager.class)));
		// The error status is also stored, so readStatus returns it after the broadcast.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audioplayer_1613792129_1bbc315f1b_PlaylistManager.readStatus(app()));

		List<Intent> received = recordManager(MANAGER);
		// One service instance is built here and kept, so the CANCEL and the later LOAD reach the
		// same object.
		ServiceController<Audioplayer_1613792129_1bbc315f1b_PlaylistManager> manager =
				Robolectric.buildService(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.class,
						new Intent(MANAGER + "action.CANCEL", null, app(), Audioplayer_1613792129_1bbc315f1b_PlaylistManager.class))
						.create().startCommand(0, 1);
		// CANCEL makes the service stop itself.
		assertTrue(shadowOf(manager.get()).isStoppedBySelf());
		// The second command, with start id 2, goes to the same cancelled instance, which reports
		// the load as CANCELLED_LOADING through ERROR instead of loading.
		manager.withIntent(load("old.playlist", 0L)).startCommand(0, 2);
		await(() -> !received.isEmpty());
		assertEquals(MANAGER + "broadcast.ERROR", received.get(0).getAction());
		assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expanderStopsWhenCancelled()
	{
		// A new expander starts out pending.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x", "X");
		assertTrue(expander.isPending());
		expander.cancel();
		// One track is passed as file URL, title, empty description and track type; cancelling
		// first leaves the playlist with no tracks.
		Playlist playlist = expander.expand(new String[] {"http://h/a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"intro"}).getPlaylist();
		assertTrue(expander.isCancelled());
		assertTrue(playlist.tracks.isEmpty());
	}
}
