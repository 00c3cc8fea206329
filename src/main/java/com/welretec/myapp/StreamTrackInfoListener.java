package com.welretec.myapp;

/**
 * Load listener bound to one item of the activity.
 */
final class StreamTrackInfoListener implements TrackLoader.LoadListener
{
	final Audio427146 call;
	final AudioItem var$item;
	
	StreamTrackInfoListener(Audio427146 call, AudioItem var$item)
	{
		this.call = call;
		this.var$item = var$item;
	}
	
    @Override
    public final void onResult(TrackResult result)
    {
    	call.showTrackInfo(var$item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
        if(code == -3 || code == -1)
        {
            call.lastBadHtml = message;
        }
    }
}
