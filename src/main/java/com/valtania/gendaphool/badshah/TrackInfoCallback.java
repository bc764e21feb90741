package com.valtania.gendaphool.badshah;

/**
 * Takes the tags of a track; null stands for none.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
