package com.caldedex.lagusunda;

/**
 * Callback for one track lookup. It keeps the item so the result can be applied to it.
 */
final class Audioplayer_1613792128_d3f6e81b0f$16 implements TrackInfoFetcher.TrackCallback
{
	final /* synthetic */ Audioplayer_1613792128_d3f6e81b0f player;
	final /* synthetic */ AudioItem val$item;

	Audioplayer_1613792128_d3f6e81b0f$16( Audioplayer_1613792128_d3f6e81b0f player, AudioItem item )
	{
		this.player = player;
		val$item = item;
	}

	@Override
	public final void onResult( TrackResult result )
	{
		Audioplayer_1613792128_d3f6e81b0f.access$3300( player, val$item, result );
	}
	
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
