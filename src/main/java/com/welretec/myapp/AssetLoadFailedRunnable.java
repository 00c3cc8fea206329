/*
 * Runs when an asset's track info could not be loaded: it clears the pending task and item, fills
 * the activity's track-info fields from the item's title and description with the rest blank, then
 * swaps dialog 3 for dialog 2.
 */
package com.welretec.myapp;

final class AssetLoadFailedRunnable implements Runnable
{
	final Audio427146 activity;
	final AudioItem item;
	
	AssetLoadFailedRunnable(Audio427146 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
