package com.valtania.gendaphool.badshah;

final class AudioplayerActivity$18 implements Runnable {

    final AudioplayerActivity outer;

    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioplayerActivity.resetTrackInfo(outer);
        // Here prepareTrackInfoDialog runs before the fields are filled. Artist, album, genre and
        // comment are always blank.
        AudioplayerActivity.prepareTrackInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(outer);
        outer.infoRequested = true;
        outer.showDialog(2);
    }
}
