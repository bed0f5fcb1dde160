package com.draderen.justinbieberofflinealbums;

final class Audio471013$18
             implements Runnable
           {
			Audio471013$18(Audio471013 audio, AudioItem item)
			{
				this.audio = audio;
				this.item = item;
			}

			final Audio471013 audio;

			final AudioItem item;

			@Override
			public final void run()
             {
               // Fallback with no track info: only title and description come from the item, and
               // every other field is blanked before dialog 2 is shown.
               audio.removeDialog(3);
               Audio471013.access$5300(audio);
               Audio471013.access$5500(audio);
               audio.infoTitle = item.title;
               audio.infoArtist = "";
               audio.infoAlbum = "";
               audio.infoYear = "";
               audio.infoComment = "";
               audio.infoDescription = item.description;
               Audio471013.access$5100(audio);
               audio.infoDialogShown = true;
               audio.showDialog(2);
             }
           }
