package com.valtania.gendaphool.badshah;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the artist, album and genre tags of a track's file off the main thread and answers the
 * listener on the main thread. A failure is told through onTrackError() with its message and
 * code, then through onTrackLoaded() with the failed result.
 */
class TrackLookup extends AsyncTask<Void, Void, TrackResult> {
    /** The file could not be opened or read. */
    static final int ERROR_DATA_SOURCE = -1;
    /** Reading the file failed in an unexpected way. */
    static final int ERROR_UNEXPECTED = -3;

    interface TrackListener {
        void onTrackLoaded(TrackResult result);

        void onTrackError(String message, int code);
    }

    private final Context context;
    private final AudioItem item;
    private final TrackListener listener;

    TrackLookup(Context context, AudioItem item, TrackListener listener) {
        this.context = context.getApplicationContext();
        this.item = item;
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(Void... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.parse(item.file));
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // A file without any of the three tags has no info.
            boolean none = artist == null && album == null && genre == null;
            return new TrackResult(none ? null : new TrackInfo(artist, album, genre), 0, null);
        } catch (IllegalArgumentException | SecurityException e) {
            return new TrackResult(null, ERROR_DATA_SOURCE, e.toString());
        } catch (RuntimeException e) {
            return new TrackResult(null, ERROR_UNEXPECTED, e.toString());
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // The tags are already read.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result.errorCode != 0) {
            listener.onTrackError(result.errorMessage, result.errorCode);
        }
        listener.onTrackLoaded(result);
    }
}
