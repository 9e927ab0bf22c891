/*
 * Static helpers that read the current configuration and display metrics from a context's
 * resources.
 */
package com.caldedex.lagusunda;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class DisplayUtils
{
	private DisplayUtils()
	{
	}

	static boolean isLandscape(Context context)
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The width a column is measured against: the display's width in portrait, its shorter side,
	 * in pixels.
	 */
	static int getReferenceWidth(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// A 1080 by 1920 display gives 1080 in either orientation, because the smaller side is
		// taken.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
