package com.caldedex.lagusunda;

/**
 * Fills in only the item's title and URL and clears the other fields, then shows dialog 2.
 */
final class Audioplayer_1613792128_d3f6e81b0f$18 implements Runnable
{
	final /* synthetic */ Audioplayer_1613792128_d3f6e81b0f player;
	final /* synthetic */ AudioItem val$item;

	Audioplayer_1613792128_d3f6e81b0f$18( Audioplayer_1613792128_d3f6e81b0f player, AudioItem item )
	{
		this.player = player;
		val$item = item;
	}

	@Override
	public final void run()
	{
		player.removeDialog( 3 );
		Audioplayer_1613792128_d3f6e81b0f.access$5300( player );

		player.trackTitle = val$item.title;
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackGenre = "";
		player.trackComment = "";
		player.trackUrl = val$item.url;

		Audioplayer_1613792128_d3f6e81b0f.access$5100( player );
		// Set before showDialog( 2 ), in the same order as the tag callback.
		player.trackInfoReady = true;
		Audioplayer_1613792128_d3f6e81b0f.access$5500( player );
		player.showDialog( 2 );
	}
}
