/*
 * Runnable that, when run, removes dialog 3 from the Audio471013 activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.draderen.justinbieberofflinealbums;

import android.widget.Toast;

final class Audio471013_TrackInfoFailure
             implements Runnable
           {
			Audio471013_TrackInfoFailure(Audio471013 audio)
			{
				this.audio = audio;
			}

			final Audio471013 audio;

			@Override
			public final void run()
             {
               audio.removeDialog(3);
               Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
             }
           }
