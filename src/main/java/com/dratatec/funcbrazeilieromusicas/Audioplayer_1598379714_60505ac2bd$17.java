package com.dratatec.funcbrazeilieromusicas;

/**
 * Fills the activity's track fields from the fetched info, then shows dialog 2 in place of dialog
 * 3.
 */
final class Audioplayer_1598379714_60505ac2bd$17 implements TrackInfoCallback {
    final Audioplayer_1598379714_60505ac2bd activity;
    final AudioItem item;

    Audioplayer_1598379714_60505ac2bd$17(final Audioplayer_1598379714_60505ac2bd audioplayer_1598379714_60505ac2bd, final AudioItem item) {
        this.activity = audioplayer_1598379714_60505ac2bd;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.prepareTrackInfo();
        this.activity.trackTitle = this.item.title;
        // With null info, artist, album and genre are cleared so values from an earlier track do
        // not show.
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackGenre = info.genre;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // The comment is always cleared, since TrackInfo does not supply it.
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        this.activity.applyTrackInfo();
        this.activity.trackInfoLoaded = true;
        this.activity.clearTrackDialog();
        this.activity.showDialog(2);
    }
}
