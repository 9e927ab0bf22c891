/*
 * Holds a playlist as serializable fields. PlaylistLoader stores it in, and restores it from, a
 * private app file, and PlaylistExpander builds one from parallel string arrays. The loader's open
 * reads only the header and save time; read reopens the file to get the object; save writes
 * header, time and object in that same order. Both nested types keep a volatile state that another
 * thread may set to CANCELLED, and they check it between steps but not during a blocking read or
 * write.
 */
package com.caldedex.lagusunda;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks in order, and the same tracks grouped by their type.
 */
public class Playlist implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String id;
	public String title;
	public String author;
	public String description;
	public String location;
	public String artwork;
	public String category;
	/**
	 * tracks and the four group lists hold the same AudioItem objects, because PlaylistExpander
	 * adds each item to both.
	 */
	public List<AudioItem> tracks = new ArrayList<>();
	public List<AudioItem> introTracks = new ArrayList<>();
	public List<AudioItem> outroTracks = new ArrayList<>();
	public List<AudioItem> regularTracks = new ArrayList<>();
	public List<AudioItem> randomTracks = new ArrayList<>();

	/**
	 * Opens, reads and saves a playlist file in the app's files: a header, the time the playlist
	 * was saved, then the playlist. Setting state to CANCELLED from another thread stops the work.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING, READING, WRITING, DONE, CANCELLED, FAILED
		}

		private static final String HEADER = "com.caldedex.lagusunda.Playlist";

		/**
		 * It is volatile so that a CANCELLED set on another thread is seen by the thread doing the
		 * work.
		 */
		public volatile LoaderState state = LoaderState.PENDING;

		/**
		 * When the opened playlist was saved, in milliseconds since the epoch.
		 */
		public long timestamp;

		private final Playlist playlist;
		/**
		 * The file name that open was given, which read uses again, so open must come first.
		 */
		private String name;

		public PlaylistLoader()
		{
			this(null);
		}

		/**
		 * @param playlist The playlist that save writes.
		 */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Opens the playlist file and reads its header and timestamp, leaving the stream at the
		 * playlist.
		 */
		private ObjectInputStream openPlaylist(Context context) throws IOException
		{
			// openFileInput throws FileNotFoundException when the app has no file of that name,
			// and open passes that exception on.
			FileInputStream file = context.openFileInput(name);
			try {
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(file));
				// A file without the expected header is rejected with StreamCorruptedException,
				// which open counts as not a playlist.
				if (!HEADER.equals(in.readUTF()))
					throw new StreamCorruptedException(name);
				timestamp = in.readLong();
				return in;
			}
			catch (IOException exc) {
				// The file is closed here on failure, because the caller never gets a stream to
				// close.
				file.close();
				throw exc;
			}
		}

		/**
		 * Reads the timestamp of the playlist file name. A file that is not a playlist leaves the
		 * state FAILED.
		 * @throws FileNotFoundException When there is no such file.
		 */
		public void open(Context context, String name) throws IOException
		{
			this.name = name;
			state = LoaderState.READING;
			try {
				// The stream is closed at once, because open only checks the file and fills in
				// timestamp.
				openPlaylist(context).close();
			}
			catch (FileNotFoundException exc) {
				// FileNotFoundException is itself an IOException, so it is caught first and
				// rethrown, leaving the state READING instead of FAILED.
				throw exc;
			}
			catch (IOException notAPlaylist) {
				// A cancel set during the read is kept rather than overwritten by FAILED.
				if (state != LoaderState.CANCELLED)
					state = LoaderState.FAILED;
			}
		}

		/**
		 * Reads the playlist of the file that open opened.
		 */
		public Playlist read(Context context) throws IOException
		{
			// Cancellation is checked only once, before the file is reopened.
			if (state == LoaderState.CANCELLED)
				throw new InterruptedIOException("Reading cancelled");
			// The file is read again from its start, so timestamp is set a second time.
			try (ObjectInputStream in = openPlaylist(context)) {
				Playlist read = (Playlist) in.readObject();
				state = LoaderState.DONE;
				return read;
			}
			catch (ClassNotFoundException | ClassCastException exc) {
				// An object of a class the app lacks, or one that is not a Playlist, marks the
				// loader FAILED; other I/O errors leave the state unchanged.
				state = LoaderState.FAILED;
				throw new IOException("Not a playlist", exc);
			}
		}

		/**
		 * Writes the playlist given to the constructor to the file name, stamped with the time.
		 */
		public void save(Context context, String name) throws IOException
		{
			if (state == LoaderState.CANCELLED)
				throw new InterruptedIOException("Saving cancelled");
			state = LoaderState.WRITING;
			// MODE_PRIVATE replaces any existing file of that name.
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)));
			try {
				// Header, then time, then object: the order in which openPlaylist reads them back.
				out.writeUTF(HEADER);
				out.writeLong(System.currentTimeMillis());
				out.writeObject(playlist);
			}
			finally {
				// The stream is closed even when a write fails, and the exception then leaves the
				// state WRITING.
				out.close();
			}
			state = LoaderState.DONE;
		}

		public boolean isPending()   { return state == LoaderState.PENDING; }
		public boolean isRunning()   { return state == LoaderState.READING || state == LoaderState.WRITING; }
		public boolean isReading()   { return state == LoaderState.READING; }
		public boolean isWriting()   { return state == LoaderState.WRITING; }
		public boolean isCancelled() { return state == LoaderState.CANCELLED; }
		public boolean hasFailed()   { return state == LoaderState.FAILED; }
	}

	/**
	 * Builds a playlist from string arrays: one track per entry, added to the tracks and to the
	 * group that its type names ("intro", "outro", "random", anything else regular). It goes
	 * through the loader's states: PENDING, READING the arrays, then DONE or CANCELLED.
	 */
	public static class PlaylistExpander extends Playlist
	{
		/**
		 * It is volatile so that cancel, called from another thread, is seen by the loop in
		 * expand.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander(String id, List<AudioItem> tracks)
		{
			this.id = id;
			// The given list is copied, so later adds don't touch the caller's list; the group
			// lists stay empty until expand fills them.
			this.tracks = new ArrayList<>(tracks);
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// A cancel that came before expand stays.
			if (state == PlaylistLoader.LoaderState.PENDING)
				state = PlaylistLoader.LoaderState.READING;
			// files sets the count, so titles, descriptions and trackTypes must each have at least
			// as many entries.
			for (int i = 0; i < files.length; i++) {
				// This is checked before each entry, so a cancel keeps the tracks added so far and
				// leaves the state CANCELLED rather than DONE.
				if (state == PlaylistLoader.LoaderState.CANCELLED)
					return this;
				AudioItem item = new AudioItem(titles[i], files[i], Uri.parse(files[i]).getLastPathSegment(), descriptions[i], trackTypes[i]);
				tracks.add(item);
				group(trackTypes[i]).add(item);
			}
			state = PlaylistLoader.LoaderState.DONE;
			return this;
		}

		private List<AudioItem> group(String type)
		{
			// A String switch matches case-sensitively, so "Intro" falls through to regular, and a
			// null type throws NullPointerException.
			switch (type) {
				case "intro":  return introTracks;
				case "outro":  return outroTracks;
				case "random": return randomTracks;
				default:       return regularTracks;
			}
		}

		/**
		 * The expanded playlist, as a plain Playlist.
		 */
		public Playlist getPlaylist()
		{
			// The lists are handed over, not copied, so the returned Playlist and this expander
			// share them; the expander's state is not carried over.
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.location = location;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.tracks = tracks;
			playlist.introTracks = introTracks;
			playlist.outroTracks = outroTracks;
			playlist.regularTracks = regularTracks;
			playlist.randomTracks = randomTracks;
			return playlist;
		}

		public void cancel()         { state = PlaylistLoader.LoaderState.CANCELLED; }
		public boolean isPending()   { return state == PlaylistLoader.LoaderState.PENDING; }
		public boolean isRunning()   { return state == PlaylistLoader.LoaderState.READING; }
		public boolean isCancelled() { return state == PlaylistLoader.LoaderState.CANCELLED; }
	}
}
