package com.caldedex.lagusunda;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast in place of dialog 2.
 */
final class Audioplayer_1613792128_d3f6e81b0f$19 implements Runnable
{
	final /* synthetic */ Audioplayer_1613792128_d3f6e81b0f player;

	Audioplayer_1613792128_d3f6e81b0f$19( Audioplayer_1613792128_d3f6e81b0f player )
	{
		this.player = player;
	}

	@Override
	public final void run()
	{
		player.removeDialog( 3 );
		Toast.makeText( player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
