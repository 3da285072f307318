/*
 * Ordered stream URLs a PlaylistRequest resolved, left empty whenever the request reported an
 * error.
 */
package com.dratatec.funcbrazeilieromusicas;

import java.util.ArrayList;
import java.util.List;

/**
 * What a PlaylistRequest parsed out of a remote playlist: its stream URLs, in order.
 */
public class PlaylistResult {
    public final List<String> urls = new ArrayList<>();
}
