package com.torravex.iamyoustraykids.musickpop;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of what is known about a track. The screen keeps the running one so that it
 * can cancel it with the progress dialog.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        void onMetadata(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year of the retriever's source, null where the file has none.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
    }
}
