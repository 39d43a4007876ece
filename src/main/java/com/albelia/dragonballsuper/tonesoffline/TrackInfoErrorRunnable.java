package com.albelia.dragonballsuper.tonesoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable
		implements Runnable
{
	final Audio316482 owner;
	
		TrackInfoErrorRunnable(Audio316482 owner)
		{
			this.owner = owner;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			// 1 is the value of Toast.LENGTH_LONG.
			Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
		}
	}
