/*
 * Drives a playlist screen from PlaylistManager broadcasts and runs track look-ups off the UI
 * thread. A NOT_LOADED answer makes a starting playlist and requests its expansion; other answers
 * list the current titles. A tap starts one TrackInfoFetcher thread. Its callback reaches
 * applyTrackResult on that thread, which posts ShowLookUpFailure, ShowInfoWithoutTags or
 * ShowTagInfo to the UI thread. The last two fill the shared track fields, rebuild the text and
 * show dialog 2, and the lookup field keeps look-ups to one at a time.
 */
package com.caldedex.lagusunda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio player screen: lists the tracks of its playlist, and shows a track's info when one is
 * picked. The playlist comes from its PlaylistManager: loaded from its file, or expanded from the
 * string arrays and saved when there is none yet.
 */
public class Audioplayer_1613792128_d3f6e81b0f extends Activity
{
	private static final String PLAYLIST_FILE = "Audioplayer_1613792128_d3f6e81b0f.playlist";
	/**
	 * Actions are this prefix plus a suffix, such as "broadcast.PLAYLIST_LOADED" for the receiver
	 * or "action.EXPAND" for the request.
	 */
	private static final String PREFIX = Audioplayer_1613792128_d3f6e81b0f_PlaylistManager.getActionPrefix();
	/**
	 * Extras of the expand request are this prefix plus a name such as "FILES_RES_ID".
	 */
	private static final String EXTRA_PREFIX = "com.caldedex.lagusunda.PlaylistManager.extra.";

	// The track info that the look-up callbacks fill in and dialog 2 shows.
	String streamUrl;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackUrl;
	/**
	 * Cleared when a look-up starts and set only after dialog 2's text is rebuilt; a failed
	 * look-up leaves it false.
	 */
	boolean trackInfoReady;

	private ListView listView;
	/**
	 * Starts empty so that dialog 2 still has a message if it is built before any look-up.
	 */
	private String trackInfoText = "";
	private ProgressDialog progressDialog;
	private AlertDialog infoDialog;
	/**
	 * Set on the look-up thread, read by updateTrackInfoText for the type line, and cleared once
	 * the text holds that line.
	 */
	private TrackResult trackResult;
	/**
	 * The look-up in progress, null when none is: one track is looked up at a time.
	 */
	private volatile Thread lookup;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only NOT_LOADED leads to expansion; LOADED and EXPANDED both list the tracks, so an
			// expansion ends with its tracks shown.
			if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
				expandStartingPlaylist();
			else
				showTracks();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		listView = new ListView(this);
		// The position indexes the same list that showTracks built its adapter from, so it picks
		// the tapped track.
		listView.setOnItemClickListener((parent, view, position, id) ->
				lookUp(Audioplayer_1613792128_d3f6e81b0f_PlaylistManager.getCurrentPlaylist().tracks.get(position)));
		setContentView(listView);

		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
		// With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts, so its answer cannot arrive while no receiver exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		startService(Audioplayer_1613792128_d3f6e81b0f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * With no saved playlist, starts one and has it expanded from the string arrays and saved, so
	 * the next launch loads it.
	 */
	private void expandStartingPlaylist()
	{
		Playlist playlist = new Playlist();
		playlist.id = "d3f6e81b0f";
		playlist.title = getString(R.string.audioplayer_1613792128_d3f6e81b0f_title);
		Audioplayer_1613792128_d3f6e81b0f_PlaylistManager.setCurrentPlaylist(playlist);

		Intent intent = new Intent(PREFIX + "action.EXPAND", null, this, Audioplayer_1613792128_d3f6e81b0f_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.audioplayer_1613792128_d3f6e81b0f_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.audioplayer_1613792128_d3f6e81b0f_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1613792128_d3f6e81b0f_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.audioplayer_1613792128_d3f6e81b0f_track_types);
		// The same name as the load request's file, so the saved expansion is what a later load
		// finds.
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showTracks()
	{
		List<String> titles = new ArrayList<>();
		for (AudioItem item : Audioplayer_1613792128_d3f6e81b0f_PlaylistManager.getCurrentPlaylist().tracks)
			titles.add(item.title);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	private void lookUp(AudioItem item)
	{
		// A tap during a look-up is ignored, not queued.
		if (lookup != null)
			return;
		// Cleared so that a stream URL from the previous track is not shown with this one.
		streamUrl = null;
		trackInfoReady = false;
		// onCreateDialog builds dialog 3 anew each time, since every look-up ends with
		// removeDialog(3).
		showDialog(3);
		lookup = new Thread(new TrackInfoFetcher(item.url, new LookUpCallback(this, item)));
		// lookup is assigned before the thread starts, so an endLookUp on that thread cannot run
		// first and then be overwritten.
		lookup.start();
	}

	/**
	 * Runs on the look-up's thread: applies the result to the item, then has the failure toast,
	 * the info without tags of a stream, or the info with the tags read shown on the UI thread.
	 */
	static void applyTrackResult(Audioplayer_1613792128_d3f6e81b0f player, AudioItem item, TrackResult result)
	{
		// On error, endLookUp runs here on the look-up thread and only the toast goes to the UI
		// thread; the item and the info fields stay unchanged.
		if (result.error != null) {
			endLookUp(player);
			player.runOnUiThread(new ShowLookUpFailure(player));
			return;
		}
		// The playlist's own item takes the resolved url, so later look-ups and the info text use
		// it.
		item.url = result.url;
		player.trackResult = result;
		// Example: length -1 skips TrackTags.read, while a length of 0 or more reads tags before
		// posting.
		if (result.length < 0) {
			player.runOnUiThread(new ShowInfoWithoutTags(player, item));
			return;
		}
		// Tags are read on the look-up thread and only the result crosses to the UI thread;
		// ShowTagInfo handles null tags.
		TrackTags tags = TrackTags.read(item.url);
		player.runOnUiThread(() -> new ShowTagInfo(player, item).onTagsLoaded(tags));
	}

	/**
	 * Writes the filled track info into dialog 2's text.
	 */
	static void updateTrackInfoText(Audioplayer_1613792128_d3f6e81b0f player)
	{
		// The six fields fill the format string. Example: with streamUrl and trackResult both
		// null, the text is that formatted string alone.
		StringBuilder text = new StringBuilder(player.getString(R.string.audioplayer_1613792128_d3f6e81b0f_track_info,
				player.trackTitle, player.trackArtist, player.trackAlbum, player.trackGenre, player.trackComment, player.trackUrl));
		if (player.streamUrl != null)
			text.append('\n').append(player.getString(R.string.track_stream_url, player.streamUrl));
		// Must run before dropTrackResult, or the type and length line is left out.
		if (player.trackResult != null)
			text.append('\n').append(player.getString(R.string.track_type, player.trackResult.contentType, player.trackResult.length));
		player.trackInfoText = text.toString();
		// Before dialog 2 exists, onCreateDialog takes trackInfoText when it builds the dialog.
		if (player.infoDialog != null)
			player.infoDialog.setMessage(player.trackInfoText);
	}

	/**
	 * Ends the look-up in progress: its progress dialog goes, and another track can be looked up.
	 */
	static void endLookUp(Audioplayer_1613792128_d3f6e81b0f player)
	{
		player.lookup = null;
		if (player.progressDialog != null)
			player.progressDialog.dismiss();
	}

	/**
	 * Drops the result that the finished look-up held.
	 */
	static void dropTrackResult(Audioplayer_1613792128_d3f6e81b0f player)
	{
		player.trackResult = null;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 3) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			return progressDialog;
		}
		if (id == 2) {
			// Created once and shown again for each track; updateTrackInfoText keeps its text current.
			infoDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			return infoDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Callback for one track lookup. It keeps the item so the result can be applied to it.
	 */
	static final class LookUpCallback implements TrackInfoFetcher.TrackCallback
	{
		final Audioplayer_1613792128_d3f6e81b0f player;
		final AudioItem item;

		LookUpCallback( Audioplayer_1613792128_d3f6e81b0f player, AudioItem item )
		{
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onResult( TrackResult result )
		{
			// The item captured at tap time is the one updated, whatever the list shows by then.
			applyTrackResult( player, item, result );
		}

		/**
		 * A stored url becomes an extra line in dialog 2's text. Example: onUrl(u, -1) stores u,
		 * while onUrl(u, 0) does not.
		 */
		@Override
		public final void onUrl( String url, int size )
		{
			// Only sizes -3 and -1 store the URL. Any other size leaves streamUrl unchanged.
			if( size == -3 || size == -1 )
			{
				player.streamUrl = url;
			}
		}
	}

	/**
	 * Posted to the UI thread by applyTrackResult, which calls onTagsLoaded directly with the tags
	 * it read.
	 */
	static final class ShowTagInfo implements TagCallback
	{
		final Audioplayer_1613792128_d3f6e81b0f player;
		final AudioItem item;

		ShowTagInfo( Audioplayer_1613792128_d3f6e81b0f player, AudioItem item )
		{
			this.player = player;
			this.item = item;
		}

		/**
		 * Dialog 3 is removed first, and dialog 2 is shown only after every field and trackInfoReady
		 * are set.
		 */
		@Override
		public final void onTagsLoaded( TrackTags track )
		{
			player.removeDialog( 3 );
			// From here a new tap can start another look-up while this one finishes.
			endLookUp( player );

			player.trackTitle = item.title;

			// Without tags, artist, album and genre become empty strings rather than null. Title and
			// URL always come from the item.
			if( track != null )
			{
				// The tags supply artist, album and genre, but never the title.
				player.trackArtist = track.artist;
				player.trackAlbum = track.album;
				player.trackGenre = track.genre;
			}
			else
			{
				player.trackArtist = "";
				player.trackAlbum = "";
				player.trackGenre = "";
			}

			// Nothing fills the comment, so it is always empty.
			player.trackComment = "";
			player.trackUrl = item.url;

			updateTrackInfoText( player );
			player.trackInfoReady = true;
			// Dropped after the text holds the type line, so the next look-up starts without it.
			dropTrackResult( player );
			player.showDialog( 2 );
		}
	}

	/**
	 * Fills in only the item's title and URL and clears the other fields, then shows dialog 2.
	 */
	static final class ShowInfoWithoutTags implements Runnable
	{
		final Audioplayer_1613792128_d3f6e81b0f player;
		final AudioItem item;

		ShowInfoWithoutTags( Audioplayer_1613792128_d3f6e81b0f player, AudioItem item )
		{
			this.player = player;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// The same steps as ShowTagInfo, minus the tag read that a negative length skipped.
			player.removeDialog( 3 );
			endLookUp( player );

			player.trackTitle = item.title;
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackGenre = "";
			player.trackComment = "";
			player.trackUrl = item.url;

			updateTrackInfoText( player );
			// Set before showDialog( 2 ), in the same order as the tag callback.
			player.trackInfoReady = true;
			dropTrackResult( player );
			player.showDialog( 2 );
		}
	}

	/**
	 * Failure path: removes dialog 3 and shows a long toast in place of dialog 2.
	 */
	static final class ShowLookUpFailure implements Runnable
	{
		final Audioplayer_1613792128_d3f6e81b0f player;

		ShowLookUpFailure( Audioplayer_1613792128_d3f6e81b0f player )
		{
			this.player = player;
		}

		@Override
		public final void run()
		{
			// endLookUp already ran in applyTrackResult, so only the dialog and the toast are
			// left, and trackInfoReady stays false.
			player.removeDialog( 3 );
			Toast.makeText( player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
		}
	}
}
