/*
 * Runs two player screens inside Robolectric against a local HTTP server and checks the text of
 * their track info dialogs. Each test launches its screen twice through its playlist manager
 * service, so the second screen works from the saved playlist. It then points chosen tracks at
 * server URLs, registers fake tags for them and clicks their rows. A track that cannot be reached
 * must end in a toast with no dialog left open. Each test gets a cleared broadcast manager and a
 * fresh server from setUp, and tearDown stops the server.
 */
package com.caldedex.lagusunda;

import static com.caldedex.lagusunda.TestSupport.app;
import static com.caldedex.lagusunda.TestSupport.await;
import static com.caldedex.lagusunda.TestSupport.nextStarted;
import static com.caldedex.lagusunda.TestSupport.start;
import static com.caldedex.lagusunda.TestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest
{
	/**
	 * Bound to a free port that changes per test, so track URLs are always built from it with
	 * url() and never written out by hand.
	 */
	private HttpServer server;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.resetBroadcasts();
		server = TestSupport.server();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	private static ListView tracks(Activity screen)
	{
		// Assumes the list is the first child of the content frame; any other layout fails here
		// with a ClassCastException.
		return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Launches the screen twice, as the launcher does: the first launch finds no playlist, so it
	 * is expanded and saved; the next launch loads it. Returns the second screen.
	 */
	private static <A extends Activity> A launchTwice(Class<A> activity, Class<? extends Service> manager,
			Supplier<PlaylistStatus> status, int count) throws Exception
	{
		A first = Robolectric.buildActivity(activity).setup().get();
		// Robolectric only queues the service start the screen asks for, so the test takes it off
		// the queue, checks its class and runs it itself.
		start(manager, nextStarted(manager));
		// Running the first request makes the manager queue a second start; the check in
		// nextStarted requires it to come from the same manager class.
		await(() -> shadowOf(app()).peekNextStartedService() != null);
		start(manager, nextStarted(manager));
		// Both conditions are polled together: a filled list with the status not yet SAVED would
		// mean the save had not finished.
		await(() -> tracks(first).getCount() == count && status.get() == PlaylistStatus.SAVED);

		A second = Robolectric.buildActivity(activity).setup().get();
		start(manager, nextStarted(manager));
		await(() -> tracks(second).getCount() == count);
		// FRESH, with no further service queued, is what shows the second screen loaded the saved
		// file instead of expanding again.
		assertEquals(PlaylistStatus.FRESH, status.get());
		assertNull(shadowOf(app()).peekNextStartedService());
		return second;
	}

	private static void addTags(String url, String title, String artist, String album, String genre)
	{
		// Tags are keyed by the exact URL string with empty headers, so they only reach the app if
		// it sets that same URL as its data source.
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
	}

	/** Picks the track and answers the text of the track info dialog that follows. */
	private static String pick(Activity screen, int position) throws Exception
	{
		ListView list = tracks(screen);
		// The row view comes from the adapter and the position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// The progress dialog stays up while the info is fetched off the main thread; await idles
		// the main looper until it hides.
		await(() -> !progress.isShowing());
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		return ((TextView) info.findViewById(android.R.id.message)).getText().toString();
	}

	private static void pickFailing(Activity screen, int position) throws Exception
	{
		ListView list = tracks(screen);
		// The row click is made the same way as in pick, but a failure must end in the toast
		// instead of the info dialog.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The latest dialog is the progress dialog, which must be dismissed on failure as well.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void d3f6PlayerListsItsPlaylistAndShowsTrackInfo() throws Exception
	{
		Audioplayer_1613792128_d3f6e81b0f screen = launchTwice(Audioplayer_1613792128_d3f6e81b0f.class,
				Audioplayer_1613792128_d3f6e81b0f_PlaylistManager.class,
				() -> Audioplayer_1613792128_d3f6e81b0f_PlaylistManager.readStatus(app()), 4);
		// The adapter items are the track titles themselves, not track objects.
		assertEquals("Es Lilin", tracks(screen).getAdapter().getItem(1));

		Playlist playlist = Audioplayer_1613792128_d3f6e81b0f_PlaylistManager.getCurrentPlaylist();
		String url = url(server, "/d3f6/es_lilin.mp3");
		// The loaded playlist object is the one the screen lists, so changing its URL redirects
		// the next click to the server.
		playlist.tracks.get(1).url = url;
		addTags(url, "tag title", "Darso", "Kacapi", "Pop Sunda");
		// Title comes from the playlist ("Es Lilin"), not from the tag ("tag title"); the other
		// fields come from the tags, and the length is the 200 * 1024 = 204800 bytes the server
		// sends.
		assertEquals("Title: Es Lilin\nArtist: Darso\nAlbum: Kacapi\nGenre: Pop Sunda\nComment: \nURL: " + url
				+ "\nType: audio/mpeg, " + TestSupport.TRACK.length + " bytes", pick(screen, 1));

		// The server sends /stream paths without a length, so the dialog shows -1 bytes and adds a
		// Stream line with the URL.
		String stream = url(server, "/stream.mp3");
		playlist.tracks.get(2).url = stream;
		assertEquals("Title: Bubuy Bulan\nArtist: \nAlbum: \nGenre: \nComment: \nURL: " + stream + "\nStream: " + stream
				+ "\nType: audio/mpeg, -1 bytes", pick(screen, 2));

		// The path does not end in .mp3 or .html, so the server answers 404.
		playlist.tracks.get(0).url = url(server, "/missing.ogg");
		pickFailing(screen, 0);
	}

	@Test
	public void bbcPlayerListsItsPlaylistAndShowsTrackInfo() throws Exception
	{
		Audioplayer_1613792129_1bbc315f1b screen = launchTwice(Audioplayer_1613792129_1bbc315f1b.class,
				Audioplayer_1613792129_1bbc315f1b_PlaylistManager.class,
				() -> Audioplayer_1613792129_1bbc315f1b_PlaylistManager.readStatus(app()), 3);

		Playlist playlist = Audioplayer_1613792129_1bbc315f1b_PlaylistManager.getCurrentPlaylist();
		String url = url(server, "/1bbc/sabilulungan.mp3");
		playlist.tracks.get(1).url = url;
		addTags(url, "Sabilulungan", "Nano S.", "Degung", "Degung");
		// This dialog starts with the file name and has no Genre line, so the "Degung" genre tag
		// is never shown.
		assertEquals("File: sabilulungan.mp3\nTitle: Sabilulungan\nArtist: Nano S.\nAlbum: Degung\nComment: \nURL: " + url
				+ "\nType: audio/mpeg, " + TestSupport.TRACK.length + " bytes", pick(screen, 1));

		String stream = url(server, "/stream.mp3");
		playlist.tracks.get(2).url = stream;
		// The File line keeps the track's file name although the URL now points at the stream;
		// with no tags, Title is empty, whereas the d3f6 dialog showed the playlist title.
		assertEquals("File: manuk_dadali.mp3\nTitle: \nArtist: \nAlbum: \nComment: \nURL: " + stream
				+ "\nNote: No length given: " + stream + " is a stream\nType: audio/mpeg, -1 bytes", pick(screen, 2));

		// Port 1 on the local host is expected to refuse the connection, so this fails before any
		// HTTP answer.
		playlist.tracks.get(0).url = "http://127.0.0.1:1/closed.mp3";
		pickFailing(screen, 0);
	}
}
