package com.draderen.justinbieberofflinealbums;

final class Audio471013$16
             implements AudioLoader.ProgressListener
           {
             Audio471013$16(Audio471013 audio, AudioItem item)
             {
             	this.audio = audio;
             	this.item = item;
             }

             final Audio471013 audio;
   
             final AudioItem item;

             @Override
             public final void onResult(LoadResult result)
             {
               // Results are forwarded unchanged along with the item this listener was built for.
               Audio471013.access$3300(audio, item, result);
             }

             @Override
             public final void onError(String fileName, int error)
             {
               // Only codes -3 and -1 record the failing file name. Every other code is dropped
               // without effect.
               switch (error)
               {
                 case -3:
                 case -1:
                   {
                     audio.errorFileName = fileName;
                     break;
                   }
               }
             }
           }
