/*
 * Drives a playlist screen from PlaylistManager broadcasts and looks tracks up on a separate
 * thread. A NOT_LOADED answer builds a starting playlist and asks the manager to expand and save
 * it; LOADED or EXPANDED lists the current titles. A tap starts one TrackLoader thread, and its
 * callback hands the result to applyTrackResult on that thread. That method posts a failure toast
 * or one of two show runnables to the UI thread. The show runnables fill the shared info fields,
 * rebuild the text and show dialog 2, while lookup keeps look-ups to one at a time.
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
public class Audioplayer_1613792129_1bbc315f1b extends Activity
{
	/**
	 * The file name both the load request and the expand request use, so a saved expansion is what
	 * later loads read.
	 */
	private static final String PLAYLIST_FILE = "Audioplayer_1613792129_1bbc315f1b.playlist";

	// The track info that the look-up callbacks fill in and dialog 2 shows.
	String trackError;
	String infoFileName;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoComment;
	String infoUrl;
	/**
	 * Cleared at each look-up and set true only by the two show runnables; a failed look-up leaves
	 * it false.
	 */
	boolean trackInfoLoaded;

	private ListView listView;
	/**
	 * Starts empty so that dialog 2 still has a message if it is built before any look-up.
	 */
	private String trackInfoText = "";
	private ProgressDialog progressDialog;
	private AlertDialog infoDialog;
	/**
	 * Written on the look-up thread, read by updateTrackInfoText for the type line, and cleared
	 * once the text holds that line.
	 */
	private TrackResult trackResult;
	/**
	 * The look-up in progress, null when none is: one track is looked up at a time.
	 */
	private volatile Thread lookup;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only NOT_LOADED leads to expansion; both other actions list the tracks, so an
			// expansion ends with its tracks shown.
			if (Audioplayer_1613792129_1bbc315f1b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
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
				lookUp(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.getCurrentPlaylist().tracks.get(position)));
		setContentView(listView);

		IntentFilter filter = new IntentFilter(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		// With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts, so its answer cannot arrive while no receiver exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		startService(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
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
		playlist.id = "1bbc315f1b";
		playlist.title = getString(R.string.audioplayer_1613792129_1bbc315f1b_title);
		Audioplayer_1613792129_1bbc315f1b_PlaylistManager.setCurrentPlaylist(playlist);

		Intent intent = new Intent(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.getKeyPrefix() + "action.EXPAND", null, this, Audioplayer_1613792129_1bbc315f1b_PlaylistManager.class);
		intent.putExtra(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_1613792129_1bbc315f1b_files);
		intent.putExtra(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_1613792129_1bbc315f1b_titles);
		intent.putExtra(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_1613792129_1bbc315f1b_descriptions);
		intent.putExtra(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_1613792129_1bbc315f1b_track_types);
		intent.putExtra(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Audioplayer_1613792129_1bbc315f1b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showTracks()
	{
		List<String> titles = new ArrayList<>();
		for (AudioItem item : Audioplayer_1613792129_1bbc315f1b_PlaylistManager.getCurrentPlaylist().tracks)
			titles.add(item.title);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	private void lookUp(AudioItem item)
	{
		// A tap during a look-up is ignored, not queued.
		if (lookup != null)
			return;
		// Cleared so that an error from the previous track's look-up is not shown with this one.
		trackError = null;
		trackInfoLoaded = false;
		// onCreateDialog builds dialog 3 anew each time, since every look-up ends with
		// removeDialog(3).
		showDialog(3);
		lookup = new Thread(new TrackLoader(item.url, new LookUpCallback(this, item)));
		// lookup is assigned before the thread starts, so an endLookUp on that thread cannot run
		// first and then be overwritten.
		lookup.start();
	}

	/**
	 * Runs on the look-up's thread: applies the result to the item, then has the failure toast,
	 * the info without tags of a stream, or the info with the tags read shown on the UI thread.
	 */
	static void applyTrackResult(Audioplayer_1613792129_1bbc315f1b player, AudioItem item, TrackResult result)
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
	static void updateTrackInfoText(Audioplayer_1613792129_1bbc315f1b player)
	{
		// The six fields fill the format string. Example: with trackError null and trackResult
		// set, the text is that string plus one type and length line.
		StringBuilder text = new StringBuilder(player.getString(R.string.audioplayer_1613792129_1bbc315f1b_track_info,
				player.infoFileName, player.infoTitle, player.infoArtist, player.infoAlbum, player.infoComment, player.infoUrl));
		if (player.trackError != null)
			text.append('\n').append(player.getString(R.string.track_error, player.trackError));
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
	static void endLookUp(Audioplayer_1613792129_1bbc315f1b player)
	{
		player.lookup = null;
		if (player.progressDialog != null)
			player.progressDialog.dismiss();
	}

	/**
	 * Drops the result that the finished look-up held.
	 */
	static void dropTrackResult(Audioplayer_1613792129_1bbc315f1b player)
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
	 * Records an error message only for the two codes checked in onError.
	 */
	static final class LookUpCallback implements TrackLoader.TrackCallback {
		final AudioItem item;
		final Audioplayer_1613792129_1bbc315f1b player;

		LookUpCallback(Audioplayer_1613792129_1bbc315f1b player, AudioItem item) {
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onResult(TrackResult trackResult) {
			// The item captured at tap time is the one updated, whatever the list shows by then.
			applyTrackResult(player, item, trackResult);
		}

		/**
		 * Example: onError(m, -3) stores m and onError(m, 0) does not; a stored message becomes
		 * dialog 2's error line.
		 */
		@Override
		public final void onError(String message, int code) {
			// Any other code leaves trackError as it was.
			if (code == -3 || code == -1) {
				player.trackError = message;
			}
		}
	}

	/**
	 * Fills the track info fields from loaded tags, then shows dialog 2 in place of dialog 3.
	 */
	static final class ShowTagInfo implements TagCallback {
		final AudioItem item;
		final Audioplayer_1613792129_1bbc315f1b player;

		ShowTagInfo(Audioplayer_1613792129_1bbc315f1b player, AudioItem item) {
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onTagsLoaded(TrackTags trackTags) {
			player.removeDialog(3);
			endLookUp(player);
			// The file name always comes from the item, whatever the tags hold.
			player.infoFileName = item.fileName;
			if (trackTags != null) {
				// In this player the title comes from the tags, and it is empty when there are
				// none.
				player.infoTitle = trackTags.title;
				player.infoArtist = trackTags.artist;
				player.infoAlbum = trackTags.album;
			} else {
				player.infoTitle = "";
				player.infoArtist = "";
				player.infoAlbum = "";
			}
			// Nothing fills the comment, so it is always empty.
			player.infoComment = "";
			player.infoUrl = item.url;
			updateTrackInfoText(player);
			// Set after all info fields are filled and before dropTrackResult and dialog 2 run.
			player.trackInfoLoaded = true;
			// Dropped after the text holds the type line, so the next look-up starts without it.
			dropTrackResult(player);
			player.showDialog(2);
		}
	}

	/**
	 * Shows dialog 2 with every text field blank except the file name and URL.
	 */
	static final class ShowInfoWithoutTags implements Runnable {
		final AudioItem item;
		final Audioplayer_1613792129_1bbc315f1b player;

		ShowInfoWithoutTags(Audioplayer_1613792129_1bbc315f1b player, AudioItem item) {
			this.player = player;
			this.item = item;
		}

		@Override
		public final void run() {
			// The same steps as ShowTagInfo, minus the tag read that a negative length skipped.
			player.removeDialog(3);
			endLookUp(player);
			player.infoFileName = item.fileName;
			player.infoTitle = "";
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoComment = "";
			player.infoUrl = item.url;
			updateTrackInfoText(player);
			player.trackInfoLoaded = true;
			dropTrackResult(player);
			player.showDialog(2);
		}
	}

	/**
	 * Posted by applyTrackResult after it has already called endLookUp on the look-up thread. The
	 * info fields and trackInfoLoaded stay as lookUp left them, so trackInfoLoaded remains false.
	 */
	static final class ShowLookUpFailure implements Runnable {
		final Audioplayer_1613792129_1bbc315f1b player;

		ShowLookUpFailure(Audioplayer_1613792129_1bbc315f1b player) {
			this.player = player;
		}

		@Override
		public final void run() {
			player.removeDialog(3);
			// Removes dialog 3 and shows the message with Toast.LENGTH_LONG.
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
