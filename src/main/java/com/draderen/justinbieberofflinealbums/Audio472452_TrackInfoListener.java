/*
 * Receives TrackInfo for one AudioItem and shows it on the Audio472452 activity. It removes dialog
 * 3, fills the info fields, updates them and then shows dialog 2. Title and description always
 * come from the captured item, while artist, album and year come from the TrackInfo.
 */
package com.draderen.justinbieberofflinealbums;

final class Audio472452_TrackInfoListener
             implements TrackInfoListener
           {
			Audio472452_TrackInfoListener(Audio472452 audio, AudioItem item)
			{
				this.audio = audio;
				this.item = item;
			}

			final Audio472452 audio;

			final AudioItem item;

			@Override
			public final void onTrackInfo(TrackInfo info)
             {
               audio.removeDialog(3);
               audio.resetTrackInfo();
               audio.infoTitle = item.title;
               // A null TrackInfo still produces the dialog, with artist, album and year set to
               // empty strings rather than left unset.
               if (info != null)
               {
               	audio.infoArtist = info.artist;
               	audio.infoAlbum = info.album;
               	audio.infoYear = info.year;
               }
               else
               {
               	audio.infoArtist = "";
               	audio.infoAlbum = "";
               	audio.infoYear = "";
               }
               audio.infoComment = "";
               audio.infoDescription = item.description;
               audio.updateTrackInfo();
               // The flag is set before showDialog, so it is already true by the time dialog 2 is
               // requested.
               audio.infoDialogShown = true;
               audio.prepareTrackInfoDialog();
               audio.showDialog(2);
             }
           }
