package com.welretec.myapp;

/**
 * Load listener bound to one item of the activity.
 */
final class StreamTrackInfoListener implements TrackLoader.LoadListener
{
	final Audio427146 activity;
	final AudioItem item;
	
	StreamTrackInfoListener(Audio427146 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void onResult(TrackResult result)
    {
    	activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only read and fetch errors keep the message in lastBadHtml; other codes are ignored.
        if(code == TrackLoader.ERROR_READ || code == TrackLoader.ERROR_FETCH)
        {
            activity.lastBadHtml = message;
        }
    }
}
