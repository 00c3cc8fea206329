/*
 * Removes dialog 3 from the given activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.welretec.myapp;

import android.widget.Toast;

final class MissingTrackInfoRunnable implements Runnable
{
	final Audio427146 activity;
	
	MissingTrackInfoRunnable(Audio427146 activity)
	{
		this.activity = activity;
	}
	
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        	.show();
    }
}
