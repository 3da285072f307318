package com.dratatec.funcbrazeilieromusicas;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a long toast.
 */
final class Audioplayer_1598379714_60505ac2bd$19 implements Runnable {
    final Audioplayer_1598379714_60505ac2bd activity;

    Audioplayer_1598379714_60505ac2bd$19(final Audioplayer_1598379714_60505ac2bd audioplayer_1598379714_60505ac2bd) {
        this.activity = audioplayer_1598379714_60505ac2bd;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
