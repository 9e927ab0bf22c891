/*
 * A single-method callback that hands over the tags a reader produced.
 */
package com.caldedex.lagusunda;

/**
 * Receives the tags read from a track, null when none could be read.
 */
interface TagCallback
{
	void onTagsLoaded(TrackTags tags);
}
