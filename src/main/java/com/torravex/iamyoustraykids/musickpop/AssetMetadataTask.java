package com.torravex.iamyoustraykids.musickpop;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the assets. The descriptor handed in is closed when done.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreadable: no tags, so the dialog shows the playlist's title
            return new String[4];
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already done with it
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadata(tags[0], tags[1], tags[2], tags[3]);
    }
}
