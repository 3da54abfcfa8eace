package com.torravex.iamyoustraykids.musickpop;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its address.
 */
final class RemoteMetadataTask extends MetadataTask<String, String[]> {

    private final Listener listener;

    RemoteMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable or unreadable: no tags, so the dialog shows the playlist's title
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadata(tags[0], tags[1], tags[2], tags[3]);
    }
}
