/*
 * Holds four text tags of a track and builds them with a MediaMetadataRetriever, which is always
 * released afterwards.
 */
package com.caldedex.lagusunda;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track.
 */
final class TrackTags
{
	String title;
	String artist;
	String album;
	String genre;

	/**
	 * Reads the tags of the track at url with the platform's MediaMetadataRetriever; a tag the
	 * track lacks is "". Returns null when the track can't be read.
	 */
	static TrackTags read(String url)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The two-argument form takes a url with no extra request headers, and it throws a
			// RuntimeException such as IllegalArgumentException for a source it can't open.
			retriever.setDataSource(url, new HashMap<String, String>());
			TrackTags tags = new TrackTags();
			tags.title = extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			tags.artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			tags.album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			tags.genre = extract(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			return tags;
		}
		catch (RuntimeException exc) {
			// Any runtime failure while reading is turned into null rather than thrown.
			return null;
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException exc) {
				// nothing is left to free
			}
		}
	}

	private static String extract(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		// A missing tag becomes "", so a returned TrackTags never has null fields.
		return (value != null) ? value : "";
	}
}
