package com.caldedex.lagusunda;

final class Audioplayer_1613792128_d3f6e81b0f$17 implements TagCallback
{
	final /* synthetic */ Audioplayer_1613792128_d3f6e81b0f player;
	final /* synthetic */ AudioItem val$item;

	Audioplayer_1613792128_d3f6e81b0f$17( Audioplayer_1613792128_d3f6e81b0f player, AudioItem item )
	{
		this.player = player;
		val$item = item;
	}

	/**
	 * Dialog 3 is removed first, and dialog 2 is shown only after every field and trackInfoReady
	 * are set.
	 */
	@Override
	public final void onTagsLoaded( TrackTags track )
	{
		player.removeDialog( 3 );
		Audioplayer_1613792128_d3f6e81b0f.access$5300( player );

		player.trackTitle = val$item.title;

		// Without tags, artist, album and genre become empty strings rather than null. Title and
		// URL always come from the item.
		if( track != null )
		{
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

		player.trackComment = "";
		player.trackUrl = val$item.url;

		Audioplayer_1613792128_d3f6e81b0f.access$5100( player );
		player.trackInfoReady = true;
		Audioplayer_1613792128_d3f6e81b0f.access$5500( player );
		player.showDialog( 2 );
	}
}
