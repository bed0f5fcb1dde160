/*
 * Runnable that swaps dialog 3 for dialog 2. It fills the Audio472452 activity's track info fields
 * from the AudioItem alone: title and description are copied, and artist, album, year and comment
 * are blanked.
 */
package com.draderen.justinbieberofflinealbums;

final class Audio472452_TrackInfoFallback
             implements Runnable
           {
			Audio472452_TrackInfoFallback(Audio472452 audio, AudioItem item)
			{
				this.audio = audio;
				this.item = item;
			}

			final Audio472452 audio;

			final AudioItem item;

			@Override
			public final void run()
             {
               audio.removeDialog(3);
               audio.resetTrackInfo();
               // Here prepareTrackInfoDialog runs before the fields are assigned, whereas the
               // listener calls it after updateTrackInfo.
               audio.prepareTrackInfoDialog();
               audio.infoTitle = item.title;
               audio.infoArtist = "";
               audio.infoAlbum = "";
               audio.infoYear = "";
               audio.infoComment = "";
               audio.infoDescription = item.description;
               audio.updateTrackInfo();
               audio.infoDialogShown = true;
               audio.showDialog(2);
             }
           }
