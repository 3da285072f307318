/*
 * Drives the UI. On create it registers for playlist manager broadcasts, binds AudioCacheService
 * and asks the playlist manager to load the saved playlist. If none exists, it builds the first
 * playlist from resource arrays and asks for it to be expanded and saved; every other playlist
 * broadcast redraws the list. Track rows send clicks to playback, track info, or cache calls that
 * need the bound service. Track info is read on a background thread and shown through dialog 3
 * (progress) and dialog 2 (info). The activity's track fields are the state shared by the helper
 * classes and onCreateDialog.
 */
package com.dratatec.funcbrazeilieromusicas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * The launcher activity: lists the playlist's tracks, plays them through AudioService, shows a
 * track's info and downloads, cancels or deletes a track through AudioCacheService.
 */
public class Audioplayer_1598379714_60505ac2bd extends Activity {
    /** The playlist file in the app's private files, written after the first expansion. */
    static final String PLAYLIST_FILE = "playlist.dat";
    /** The audio cache file, in the app's private files too. */
    static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    /**
     * Set by PlaylistResultListener, cleared before each remote request, and shown by
     * handlePlaylistResult when no stream was found.
     */
    String lastError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoLoaded;

    private RecyclerView trackList;
    /**
     * Null until the service connects and again after a disconnect; every cache call checks it
     * first.
     */
    private AudioCacheApi audioCache;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED starts the first-playlist setup; LOADED and EXPANDED both just redraw the
            // list.
            if (Audioplayer_1598379714_60505ac2bd_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandFirstPlaylist();
            } else {
                showTracks();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is told to use AUDIO_CACHE_FILE, the same name AudioService.cachedPath
            // looks up in the registry.
            audioCache = ((ServiceBinder<AudioCacheService>) service).getService();
            audioCache.setCurrentCache(AUDIO_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        trackList = findViewById(R.id.track_list);
        // A single column, so the grid works as a plain list.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        final IntentFilter filter = new IntentFilter(Audioplayer_1598379714_60505ac2bd_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1598379714_60505ac2bd_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1598379714_60505ac2bd_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // The filter must list CATEGORY_DEFAULT to match broadcasts that add that category, as the
        // services shown here do.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so the result broadcast cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1598379714_60505ac2bd_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration and the binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** No saved playlist: the first one is made from resources, expanded and saved. */
    private void expandFirstPlaylist() {
        final Playlist playlist = new Playlist(PLAYLIST_FILE, getString(R.string.playlist_name));
        playlist.folder = getString(R.string.media_host);
        Audioplayer_1598379714_60505ac2bd_PlaylistManager.setLastPlaylist(playlist);
        // Only resource ids are passed, not the array contents.
        final Intent intent = new Intent(Audioplayer_1598379714_60505ac2bd_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1598379714_60505ac2bd_PlaylistManager.class);
        intent.putExtra(Audioplayer_1598379714_60505ac2bd_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(Audioplayer_1598379714_60505ac2bd_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(Audioplayer_1598379714_60505ac2bd_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(Audioplayer_1598379714_60505ac2bd_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(Audioplayer_1598379714_60505ac2bd_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // Asks for the expanded playlist to be written to PLAYLIST_FILE, the same file the load in
        // onCreate reads.
        intent.putExtra(Audioplayer_1598379714_60505ac2bd_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks() {
        final Playlist playlist = Audioplayer_1598379714_60505ac2bd_PlaylistManager.getLastPlaylist();
        // With no last playlist, the list keeps its current adapter.
        if (playlist != null) {
            trackList.setAdapter(new TrackAdapter(playlist.tracks));
        }
    }

    /** Plays a track through AudioService; a remote playlist is fetched first. */
    void play(AudioItem item, int index) {
        if (item.isRemotePlaylist()) {
            // Cleared so that a message from an earlier request is not shown for this one.
            lastError = null;
            new PlaylistRequest(item.file, new PlaylistResultListener(this, item)).start();
        } else {
            // Only the index is sent; AudioService looks the track up in its own copy of the
            // playlist.
            startService(AudioService.playIntent(this, index, null));
        }
    }

    /** Plays the first stream of a fetched remote playlist, or tells the user why there is none. */
    void handlePlaylistResult(AudioItem item, PlaylistResult result) {
        if (result != null && !result.urls.isEmpty()) {
            final Playlist playlist = Audioplayer_1598379714_60505ac2bd_PlaylistManager.getLastPlaylist();
            // indexOf uses AudioItem's inherited equals, giving -1 when this exact item is not in
            // the current list. AudioService still plays the URL with index -1, and when that
            // stream ends it calls play(0, null).
            final int index = playlist != null ? playlist.tracks.indexOf(item) : -1;
            startService(AudioService.playIntent(this, index, result.urls.get(0)));
        } else {
            // The last parse or fetch message wins over the generic text.
            Toast.makeText(this, lastError != null ? lastError : getString(R.string.nothing_to_play), Toast.LENGTH_LONG).show();
        }
    }

    /** Reads a track's tags on a worker thread while dialog 3 shows, then shows them in dialog 2. */
    void showTrackInfo(final AudioItem item) {
        // Dialog 3 shows first; every path below ends by removing it.
        showDialog(3);
        if (item.isRemotePlaylist()) {
            // a stream has no tags to read
            runOnUiThread(new ShowTrackTitleOnly(this, item));
            return;
        }
        // The source is chosen on the UI thread before the worker starts; the downloaded copy is
        // read when the cache reports one.
        final String source = audioCache != null && audioCache.isDownloaded(item.file)
                ? audioCache.getCachePath(item.file) : item.file;
        final TrackInfoCallback callback = new ShowTrackInfo(this, item);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the main thread; only RuntimeException is caught, and it leads to
                    // the error toast.
                    final TrackInfo info = TrackInfo.read(source);
                    // The callback changes dialogs, so it is posted back to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    runOnUiThread(new ShowTrackInfoError(Audioplayer_1598379714_60505ac2bd.this));
                }
            }
        }, "TrackInfo").start();
    }

    /** Starts a new track info: nothing from an earlier track is left. */
    void prepareTrackInfo() {
        trackInfoLoaded = false;
        // A chained assignment resets all six tag fields to null.
        trackTitle = trackArtist = trackAlbum = trackGenre = trackComment = trackDescription = null;
    }

    /** Makes the fields fit to show: tags that the media lacks become empty. */
    void applyTrackInfo() {
        trackTitle = trackTitle != null ? trackTitle : "";
        trackArtist = trackArtist != null ? trackArtist : "";
        trackAlbum = trackAlbum != null ? trackAlbum : "";
        trackGenre = trackGenre != null ? trackGenre : "";
        trackComment = trackComment != null ? trackComment : "";
        trackDescription = trackDescription != null ? trackDescription : "";
    }

    /** Drops the track dialog, so that showDialog(2) builds it from the current fields. */
    void clearTrackDialog() {
        // Without this, showDialog(2) would reuse the cached dialog and show the previous track's
        // text.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            final StringBuilder text = new StringBuilder();
            // The title goes into the dialog title, not the message. Empty fields are skipped and
            // newlines go only between entries: artist "A", album "", genre "G" gives "A\nG".
            for (String field : new String[]{trackArtist, trackAlbum, trackGenre, trackComment, trackDescription}) {
                if (field != null && field.length() > 0) {
                    text.append(text.length() > 0 ? "\n" : "").append(field);
                }
            }
            return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(text.toString())
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        // Any other id is left to the default Activity handling.
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The adapter's list is the playlist's tracks, so a row position is the index
            // AudioService uses.
            holder.bind(tracks.get(position), position);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView title;
        private final TextView description;
        private AudioItem item;
        private int index;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            // The row and its four buttons share one listener, which onClick tells apart by view
            // id.
            view.setOnClickListener(this);
            view.findViewById(R.id.track_info).setOnClickListener(this);
            view.findViewById(R.id.track_download).setOnClickListener(this);
            view.findViewById(R.id.track_cancel).setOnClickListener(this);
            view.findViewById(R.id.track_delete).setOnClickListener(this);
        }

        void bind(AudioItem item, int index) {
            this.item = item;
            // Recycled holders are rebound, so item and index always match the row shown.
            this.index = index;
            title.setText(item.title);
            description.setText(item.description);
        }

        @Override
        public void onClick(View view) {
            final int id = view.getId();
            // Info is tested first because it does not need the cache service.
            if (id == R.id.track_info) {
                showTrackInfo(item);
            } else if (audioCache != null && id == R.id.track_download) {
                audioCache.download(item.file);
            } else if (audioCache != null && id == R.id.track_cancel) {
                audioCache.cancelDownload(item.file);
            } else if (audioCache != null && id == R.id.track_delete) {
                audioCache.deleteCache(item.file);
            } else if (view == itemView) {
                play(item, index);
            }
        }
    }

    /**
     * Listener that passes the playlist result to the activity together with the item it was requested
     * for.
     */
    static final class PlaylistResultListener implements PlaylistRequest.Listener {
        final Audioplayer_1598379714_60505ac2bd activity;
        final AudioItem item;

        PlaylistResultListener(final Audioplayer_1598379714_60505ac2bd activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(final PlaylistResult playlistResult) {
            // handlePlaylistResult accepts a null result and then shows the error toast.
            this.activity.handlePlaylistResult(this.item, playlistResult);
        }

        @Override
        public final void onMessage(final String message, final int code) {
            // Only the request's ERROR_PARSE and ERROR_FETCH messages are kept as the last error.
            // Other codes are ignored.
            if (code == PlaylistRequest.ERROR_PARSE || code == PlaylistRequest.ERROR_FETCH) {
                this.activity.lastError = message;
            }
        }
    }

    /**
     * Fills the activity's track fields from the fetched info, then shows dialog 2 in place of dialog
     * 3.
     */
    static final class ShowTrackInfo implements TrackInfoCallback {
        final Audioplayer_1598379714_60505ac2bd activity;
        final AudioItem item;

        ShowTrackInfo(final Audioplayer_1598379714_60505ac2bd activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            this.activity.removeDialog(3);
            this.activity.prepareTrackInfo();
            // The title always comes from the playlist item, never from the tags.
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
            // Turns any tag that TrackInfo left null into "".
            this.activity.applyTrackInfo();
            this.activity.trackInfoLoaded = true;
            // The old dialog 2 is dropped after the fields are set, so showDialog builds it from
            // this track's values.
            this.activity.clearTrackDialog();
            this.activity.showDialog(2);
        }
    }

    /**
     * Fallback that shows dialog 2 with only the item's title and description. The other track fields
     * are set empty.
     */
    static final class ShowTrackTitleOnly implements Runnable {
        final Audioplayer_1598379714_60505ac2bd activity;
        final AudioItem item;

        ShowTrackTitleOnly(final Audioplayer_1598379714_60505ac2bd activity, final AudioItem item) {
            this.activity = activity;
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

    /**
     * Failure path: dismisses dialog 3 and shows a long toast.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Audioplayer_1598379714_60505ac2bd activity;

        ShowTrackInfoError(final Audioplayer_1598379714_60505ac2bd activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Removes the progress dialog first; no info dialog is shown for the failed read.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
