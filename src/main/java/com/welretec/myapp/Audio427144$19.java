package com.welretec.myapp;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio427144$19 implements Runnable
{
	final Audio427146 call;
	
	Audio427144$19(Audio427146 call)
	{
		this.call = call;
	}
	
    @Override
    public final void run()
    {
        call.removeDialog(3);
        Toast.makeText(call, R.string.unable_to_get_track_info, 01)
        	.show();
    }
}
