/*
 * Passes AudioLoader progress for one AudioItem to the Audio471013 activity. A result goes to
 * handleDownloadResult along with the item captured at construction, and errors only touch the
 * activity's errorFileName.
 */
package com.draderen.justinbieberofflinealbums;

final class Audio471013_TrackLoadListener
             implements AudioLoader.ProgressListener
           {
             Audio471013_TrackLoadListener(Audio471013 audio, AudioItem item)
             {
             	this.audio = audio;
             	this.item = item;
             }

             final Audio471013 audio;
   
             final AudioItem item;

             @Override
             public final void onResult(LoadResult result)
             {
               // The captured item is passed with the result, so handleDownloadResult receives the
               // entry this listener was created for.
               audio.handleDownloadResult(item, result);
             }

             @Override
             public final void onError(String fileName, int error)
             {
               // Only ERROR_DOWNLOAD and ERROR_NOT_STARTED record the failing file name. Every other code is dropped
               // without effect.
               switch (error)
               {
                 case AudioLoader.ERROR_DOWNLOAD:
                 case AudioLoader.ERROR_NOT_STARTED:
                   {
                     // A later error of either kind overwrites the earlier name, and nothing in
                     // this class clears it.
                     audio.errorFileName = fileName;
                     break;
                   }
               }
             }
           }
