/*
 * Receives track info for an asset item: it removes dialog 3, fills the activity's track-info
 * fields from the item plus the result's artist, album and year, then shows dialog 2.
 */
package com.welretec.myapp;

final class AssetTrackInfoListener implements TrackInfoCallback
{
	final Audio427146 activity;
	final AudioItem item;
	
	AssetTrackInfoListener(Audio427146 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.trackInfoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year left empty.
            if(trackInfo != null)
            {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.pendingTrackItem = null;
            activity.showDialog(2);
    }
}
