/*
 * Reuses TrackInfoFetcher.lookUp, reports failures and streams through onError, and then always
 * calls onResult.
 */
package com.caldedex.lagusunda;

/**
 * Looks a track up like TrackInfoFetcher, on the thread that runs it, and reports the cases
 * whose tags can't be read: -3 when the look-up failed, -1 when the server gives no length (a
 * stream). Then the callback gets the result.
 */
class TrackLoader implements Runnable
{
	interface TrackCallback
	{
		void onResult(TrackResult result);

		void onError(String message, int code);
	}

	private final String url;
	private final TrackCallback callback;

	TrackLoader(String url, TrackCallback callback)
	{
		this.url = url;
		this.callback = callback;
	}

	@Override
	public void run()
	{
		TrackResult result = TrackInfoFetcher.lookUp(url);
		// The error is tested first because a failed look-up also has length -1, so at most one
		// onError is sent.
		if (result.error != null)
			callback.onError(result.error, -3);
		else if (result.length < 0)
			callback.onError("No length given: " + result.url + " is a stream", -1);
		callback.onResult(result);
	}
}
