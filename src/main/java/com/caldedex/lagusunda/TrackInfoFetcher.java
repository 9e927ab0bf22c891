/*
 * Runs one HTTP request in run and reports it twice through the callback: first the final url with
 * a size code, then the full TrackResult.
 */
package com.caldedex.lagusunda;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks a track up with an HTTP request to its url, on the thread that runs it. The callback
 * gets the final URL with the track's size (-1 when the server gives no length, as for a stream;
 * -3 when the look-up failed), then the result.
 */
class TrackInfoFetcher implements Runnable
{
	interface TrackCallback
	{
		void onResult(TrackResult result);

		void onUrl(String url, int size);
	}

	private final String url;
	private final TrackCallback callback;

	TrackInfoFetcher(String url, TrackCallback callback)
	{
		this.url = url;
		this.callback = callback;
	}

	@Override
	public void run()
	{
		TrackResult result = lookUp(url);
		// An error takes precedence over the length, so a 404, whose result holds length -1, is
		// reported as -3.
		callback.onUrl(result.url, (result.error != null) ? -3 : result.length);
		callback.onResult(result);
	}

	/**
	 * Requests the track and reads only the answer's headers.
	 */
	static TrackResult lookUp(String address)
	{
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			// getResponseCode sends the request and follows redirects within the same protocol, so
			// getURL then gives the address that answered.
			int code = connection.getResponseCode();
			String finalUrl = connection.getURL().toString();
			if (code != HttpURLConnection.HTTP_OK)
				return new TrackResult(finalUrl, null, -1, "HTTP " + code + " " + connection.getResponseMessage());
			return new TrackResult(finalUrl, connection.getContentType(), connection.getContentLength(), null);
		}
		catch (IOException exc) {
			// When the connection fails, the address that was asked for is returned, with -1 as
			// the length.
			return new TrackResult(address, null, -1, exc.toString());
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
