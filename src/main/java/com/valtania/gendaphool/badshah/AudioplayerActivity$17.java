package com.valtania.gendaphool.badshah;

final class AudioplayerActivity$17 implements TrackInfoCallback {

    final AudioplayerActivity outer;

    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        AudioplayerActivity.resetTrackInfo(outer);
        outer.infoTitle = item.title;
        // A null result blanks artist, album and genre instead of leaving them null.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(outer);
        // All fields are set before prepareTrackInfoDialog and showDialog so the dialog is built
        // from this track.
        outer.infoRequested = true;
        AudioplayerActivity.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
