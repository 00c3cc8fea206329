package com.welretec.myapp;

/**
 * Shows dialog 2 for an item with no track info at all: only title and description are filled.
 */
final class Audio427144$18 implements Runnable
{
	final Audio427144 call;
	final AudioItem var$item;
	
	Audio427144$18(Audio427144 call, AudioItem var$item)
	{
		this.call = call;
		this.var$item = var$item;
	}
	
    @Override
    public final void run()
    {
        call.removeDialog(3);
        Audio427144.access$4900(call);
        Audio427144.access$5100(call);
        call.trackInfoTitle = var$item.title;
        call.trackInfoArtist = "";
        call.trackInfoAlbum = "";
        call.trackInfoYear = "";
        call.trackInfoShoutcast = "";
        call.trackInfoDescription = var$item.description;
        Audio427144.access$4700(call);
        call.showingTrackInfo = true;
        // All fields are set before the dialog is shown.
        call.showDialog(2);
    }
}
