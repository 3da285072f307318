/*
 * Launches the main activity twice in one process and prints each screen as a heading with the
 * playlist status, then one line per visible track with its title and description. The audio cache
 * service is bound once for both starts. Clearing the last playlist in between means the second
 * start cannot reuse the playlist kept in memory.
 */
package com.dratatec.funcbrazeilieromusicas;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the app twice under Robolectric and prints what the screen shows: the README's start
 * command. Not a test: Surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.bindAudioCacheService();
        System.out.println(show("First start"));
        // a new process has no playlist in memory
        Audioplayer_1598379714_60505ac2bd_PlaylistManager.setLastPlaylist(null);
        System.out.println(show("Second start"));
    }

    /** Launches the activity, lets the services run, and returns the screen as text. */
    static String show(String heading) throws Exception {
        final ActivityController<Audioplayer_1598379714_60505ac2bd> controller =
                Robolectric.buildActivity(Audioplayer_1598379714_60505ac2bd.class).setup();
        // Services started during setup run here, before the list is read, so their results can
        // reach the screen.
        AppHost.runStartedServices();
        final RecyclerView list = controller.get().findViewById(R.id.track_list);
        final StringBuilder screen = new StringBuilder(heading).append(" (playlist ")
                .append(Audioplayer_1598379714_60505ac2bd_PlaylistManager.readStatus(controller.get())).append("):");
        // Only the rows the list has laid out within the configured screen size are printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            screen.append("\n  ").append(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText())
                    .append(" - ").append(((TextView) list.getChildAt(i).findViewById(R.id.track_description)).getText());
        }
        // Taking the activity through pause, stop and destroy ends it before the next show
        // launches a new one.
        controller.pause().stop().destroy();
        return screen.toString();
    }
}
