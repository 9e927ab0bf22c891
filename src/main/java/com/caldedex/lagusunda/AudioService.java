/*
 * Keeps the last playlist from either callback in one volatile static field; a load and an
 * expansion replace it alike.
 */
package com.caldedex.lagusunda;

/**
 * Where the PlaylistManagers hand the playlists they load and expand.
 */
final class AudioService
{
	/**
	 * The playlist last handed in.
	 */
	private static volatile Playlist playlist;

	private AudioService()
	{
	}

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}
