package com.draderen.justinbieberofflinealbums;

final class Audio472452$17
             implements TrackInfoListener
           {
			Audio472452$17(Audio472452 audio, AudioItem item)
			{
				this.audio = audio;
				this.item = item;
			}

			final Audio472452 audio;

			final AudioItem item;

			@Override
			public final void onTrackInfo(TrackInfo info)
             {
               // Dialog 3 is removed before dialog 2 is shown.
               audio.removeDialog(3);
               Audio472452.access$5300(audio);
               audio.infoTitle = item.title;
               // A null info still shows the dialog. Artist, album and year are blanked so nothing
               // from an earlier track remains.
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
               // The description comes from the item, not from the fetched info.
               audio.infoDescription = item.description;
               Audio472452.access$5100(audio);
               audio.infoDialogShown = true;
               Audio472452.access$5500(audio);
               audio.showDialog(2);
             }
           }
