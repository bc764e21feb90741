package com.valtania.gendaphool.badshah;

final class AudioplayerActivity$16 implements TrackLookup.TrackListener {

    final AudioplayerActivity outer;

    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackresult) {
        AudioplayerActivity.handleTrackResult(outer, item, trackresult);
    }

    @Override
    public final void onTrackError(String s, int i) {
        // Only codes -3 and -1 record the message. Other codes are ignored.
        if (i == -3 || i == -1) {
            outer.lastTrackError = s;
        }
    }
}
