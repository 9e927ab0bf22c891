/*
 * An immutable value passed from TrackInfoFetcher.lookUp to both callback types; error is null
 * exactly when the look-up got a 200.
 */
package com.caldedex.lagusunda;

/**
 * What the HTTP look-up of a track gave: the final URL after redirects, the content type and
 * the length (-1 when the server gives none, as for a stream), or the error that stopped it.
 */
final class TrackResult
{
	final String url;
	final String contentType;
	final int length;
	final String error;

	TrackResult(String url, String contentType, int length, String error)
	{
		this.url = url;
		this.contentType = contentType;
		this.length = length;
		this.error = error;
	}
}
