package com.dratatec.funcbrazeilieromusicas;

/**
 * Fallback that shows dialog 2 with only the item's title and description. The other track fields
 * are set empty.
 */
final class Audioplayer_1598379714_60505ac2bd$18 implements Runnable {
    final Audioplayer_1598379714_60505ac2bd activity;
    final AudioItem item;

    Audioplayer_1598379714_60505ac2bd$18(final Audioplayer_1598379714_60505ac2bd audioplayer_1598379714_60505ac2bd, final AudioItem item) {
        this.activity = audioplayer_1598379714_60505ac2bd;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.prepareTrackInfo();
        // Here the dialog is cleared before the fields are set, unlike the info callback.
        this.activity.clearTrackDialog();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        this.activity.applyTrackInfo();
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
