package com.dratatec.funcbrazeilieromusicas;

/**
 * Listener that passes the playlist result to the activity together with the item it was requested
 * for.
 */
final class Audioplayer_1598379714_60505ac2bd$16 implements PlaylistRequest.Listener {
    final Audioplayer_1598379714_60505ac2bd activity;
    final AudioItem item;

    Audioplayer_1598379714_60505ac2bd$16(final Audioplayer_1598379714_60505ac2bd audioplayer_1598379714_60505ac2bd, final AudioItem item) {
        this.activity = audioplayer_1598379714_60505ac2bd;
        this.item = item;
    }
    
    @Override
    public final void onResult(final PlaylistResult playlistResult) {
        this.activity.handlePlaylistResult(this.item, playlistResult);
    }
    
    @Override
    public final void onMessage(final String s, final int n) {
        // Only message codes -3 and -1 are kept as the last error. Other codes are ignored.
        if (n == -3 || n == -1) {
            this.activity.lastError = s;
        }
    }
}
