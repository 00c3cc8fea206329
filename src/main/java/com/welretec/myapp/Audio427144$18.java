package com.welretec.myapp;

/**
 * Shows dialog 2 for an item with no track info at all: only title and description are filled.
 */
final class Audio427144$18 implements Runnable
{
	final Audio427146 call;
	final AudioItem var$item;
	
	Audio427144$18(Audio427146 call, AudioItem var$item)
	{
		this.call = call;
		this.var$item = var$item;
	}
	
    @Override
    public final void run()
    {
        call.removeDialog(3);
        call.trackInfoTask = null;
        call.pendingTrackItem = null;
        call.trackInfoTitle = var$item.title;
        call.trackInfoArtist = "";
        call.trackInfoAlbum = "";
        call.trackInfoYear = "";
        call.trackInfoShoutcast = "";
        call.trackInfoDescription = var$item.description;
        call.trackInfoScrollY = 0;
        call.showingTrackInfo = true;
        // All fields are set before the dialog is shown.
        call.showDialog(2);
    }
}
