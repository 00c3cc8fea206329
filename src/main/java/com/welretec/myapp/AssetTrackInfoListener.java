package com.welretec.myapp;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
final class AssetTrackInfoListener implements TrackInfoCallback
{
	final Audio427146 call;
	final AudioItem var$item;
	
	AssetTrackInfoListener(Audio427146 call, AudioItem var$item)
	{
		this.call = call;
		this.var$item = var$item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
            call.removeDialog(3);
            call.trackInfoTask = null;
            call.trackInfoTitle = var$item.title;
            // With no track info, artist, album and year are blanked so nothing from an earlier
            // item is left showing.
            if(trackInfo != null)
            {
                call.trackInfoArtist = trackInfo.artist;
                call.trackInfoAlbum = trackInfo.album;
                call.trackInfoYear = trackInfo.year;
            } else
            {
                call.trackInfoArtist = "";
                call.trackInfoAlbum = "";
                call.trackInfoYear = "";
            }
            // Title and description always come from the item, and the shoutcast field is always
            // cleared.
            call.trackInfoShoutcast = "";
            call.trackInfoDescription = var$item.description;
            call.trackInfoScrollY = 0;
            call.showingTrackInfo = true;
            call.pendingTrackItem = null;
            // Every field is assigned before the dialog is shown.
            call.showDialog(2);
    }
}
