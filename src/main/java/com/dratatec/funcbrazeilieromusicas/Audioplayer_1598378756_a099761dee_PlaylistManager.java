/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a stored file,
 * expanding the current playlist from string-array resources, and saving it to a file.
 * onHandleIntent dispatches each request by its Intent action. Progress is recorded as a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * poll it through the static is* helpers. Outcomes go out as LocalBroadcastManager broadcasts
 * carrying filename, playlist id or status extras. The loaded or expanded playlist is kept in a
 * static field shared across service instances. A CANCEL intent is caught in onStartCommand on the
 * main thread, so it can flag the store and expander while another request is still running.
 */
package com.dratatec.funcbrazeilieromusicas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598378756_a099761dee_PlaylistManager extends IntentService {
    /**
     * onHandleIntent accepts these actions, but CANCEL takes effect only in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.dratatec.funcbrazeilieromusicas.Audioplayer_1598378756_a099761dee.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dratatec.funcbrazeilieromusicas.Audioplayer_1598378756_a099761dee.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dratatec.funcbrazeilieromusicas.Audioplayer_1598378756_a099761dee.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dratatec.funcbrazeilieromusicas.Audioplayer_1598378756_a099761dee.PlaylistManager.action.CANCEL";
    private static final String PREFIX = "com.dratatec.funcbrazeilieromusicas.Audioplayer_1598378756_a099761dee.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the last status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.dratatec.funcbrazeilieromusicas.Audioplayer_1598378756_a099761dee.PlaylistManager";
    // extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.dratatec.funcbrazeilieromusicas.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Mirrors the last status written to preferences. sendError and the not-loaded broadcast read
     * it to report why a request ended, and onDestroy reads it from the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Every broadcast below adds the default category, so receivers can filter on these actions
     * alone.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Durations in milliseconds; ONE_DAY works out to 86,400,000 and is the maximum playlist age
     * used when a LOAD intent has no max-age extra.
     */
    private static final long ONE_MILLISEC = 1;
    private static final long ONE_SEC = 1000 * ONE_MILLISEC;
    private static final long ONE_MIN = 60 * ONE_SEC;
    private static final long ONE_HOUR = 60 * ONE_MIN;
    private static final long ONE_DAY = 24 * ONE_HOUR;
    /**
     * Set in onCreate, so broadcasts can only be sent once the service has been created.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a service instance; EXPAND and SAVE read it, so a LOAD or a
     * setCurrentPlaylist call must come first.
     */
    private static Playlist currentPlaylist;
    /**
     * These three are written on the worker thread in onHandleIntent and read or cancelled from
     * the main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore store;
    private volatile boolean cancelled;
    public static String getPrefix() {
        return PREFIX;
    }
    /**
     * Puts a max age of 0 on the intent, which turns off the staleness check in load, so the
     * stored playlist is read whatever its timestamp.
     */
    static final Intent loadIntent(final Context context, final String srcFileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598378756_a099761dee_PlaylistManager.class);
        intent.putExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_FILENAME, srcFileName);
        intent.putExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    /**
     * Opens a new store on srcFileName and gives up with null if opening was cancelled or failed
     * or if the data is too old. Otherwise it reads the playlist, marks it FRESH and passes it to
     * AudioService. On each null return the status field, not the return value, tells why.
     */
    private final Playlist load(final String srcFileName, final long maxAgeInMillisecs) {
        PlaylistStatus status = null;
        Playlist result = null;
        // Putting the new store in the field lets onStartCommand and onDestroy cancel this read.
        this.store = new Playlist.PlaylistStore(); //make a new store, possibly replacing whatever's there
        if (this.store != null) {
            try {
                // now is taken before opening, so time spent opening does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                this.store.open(this, srcFileName);
                //if the store was cancelled or failed, stop and return null
                if (this.store.isCancelled() || this.store.hasFailed()) { return result; }
                final long age = now - this.store.timestamp;
                // With maxAge 86,400,000 and a timestamp 90,000,000 ms in the past, age exceeds
                // maxAge and the playlist is STALE. A negative age, from a timestamp in the
                // future, is stale too. A maxAge of 0 or less skips the check.
                if ((maxAgeInMillisecs > 0) && (age < 0 || age > maxAgeInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = this.store.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (final FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after an exception, since each path through the try returns.
            setStatus(status);
        }
        return result;
    }
    /**
     * Reads the status saved by setStatus, so it works from any context even when the service is
     * not running. It returns UNKNOWN before anything has been saved. A stored string that is not
     * a constant name makes valueOf throw IllegalArgumentException.
     */
    static final PlaylistStatus getStatus(final ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) { //NOI18N
            return PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name())); //NOI18N
        }
        return defaultStatus;
    }
    static final boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both report true during
        // an expand.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static final boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    static final boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * The field is set first, then commit writes to preferences synchronously, so a getStatus poll
     * sees the new value once this returns.
     */
    private final void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }
    private final void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }
    static final Playlist getCurrentPlaylist() {
        return Audioplayer_1598378756_a099761dee_PlaylistManager.currentPlaylist;
    }
    static final void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1598378756_a099761dee_PlaylistManager.currentPlaylist = playlist;
    }
    /**
     * The SAVED broadcast carries only the destination file name.
     */
    private final void sendSaved(final String srcFileName) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1598378756_a099761dee_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_FILENAME, srcFileName);
        this.broadcaster.sendBroadcast(intent);
    }
    /**
     * Sends the current status field as the reason, so setStatus must run before this. The
     * filename and id extras are added only when non-null.
     */
    private final void sendError(final String srcFileName, final String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1598378756_a099761dee_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (srcFileName != null) { intent.putExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_FILENAME, srcFileName); }
        if (playlistID != null) { intent.putExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID); }
        this.broadcaster.sendBroadcast(intent);
    }
    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new store held in the field and written, ending in SAVED or
     * ERROR_SAVING, each with its broadcast.
     */
    private final void save(final Playlist playlist, final String destFileName) {
        if (playlist == null || destFileName == null || "".equals(destFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(destFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistStore(playlist);
            if (this.store == null) { return; }
            try {
                store.save(this, destFileName);
                setStatus(PlaylistStatus.SAVED);
                sendSaved(destFileName);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(destFileName, null);
            }
        }
    }
    public Audioplayer_1598378756_a099761dee_PlaylistManager() {
        // The simple class name is passed to IntentService as the worker thread's name.
        super(Audioplayer_1598378756_a099761dee_PlaylistManager.class.getSimpleName());
    }
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A read or write in progress is flagged cancelled unless the status is SAVING, so an
        // ongoing save is not cut off. A queued or running expander is always cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && (this.store.isReading() || this.store.isWriting())) {
            this.store.stopReason = Playlist.PlaylistStore.Reason.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isQueued() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService delivers queued intents here one at a time on its worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String srcFileName = intent.getStringExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_FILENAME);
                // ONE_DAY applies only when the extra is absent; loadIntent always sets 0.
                final long maxAgeInMillisecs = intent.getLongExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                if (srcFileName == null || "".equals(srcFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(srcFileName, null);
                    return;
                }
                final Playlist playlist = load(srcFileName, maxAgeInMillisecs);
                // Cancellation is tested before the null result, so a load that was cut short
                // reports CANCELLED_LOADING rather than NOT_LOADED. The expander check also
                // catches a cancel aimed at an expander still held from an earlier EXPAND.
                if (this.cancelled || ((this.store != null) && store.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(srcFileName, null);
                } else if (playlist == null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(Audioplayer_1598378756_a099761dee_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_FILENAME, srcFileName);
                    this.broadcaster.sendBroadcast(broadcast);
                } else if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(Audioplayer_1598378756_a099761dee_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast goes out, so receivers
                    // calling getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_FILENAME, srcFileName);
                    broadcast.putExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audioplayer_1598378756_a099761dee_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The id is kept before expansion replaces playlist, so error broadcasts still
                    // name the playlist that was asked for.
                    String playlistID = playlist.id;
                    // A missing extra defaults to Resources.ID_NULL, which names no resource, so
                    // all four array ids must be supplied for getStringArray below.
                    final int filesResId = intent.getIntExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_FILES_RES_ID, Resources.ID_NULL);
                    final int titlesResId = intent.getIntExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_TITLES_RES_ID, Resources.ID_NULL);
                    final int descriptionsResId = intent.getIntExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, Resources.ID_NULL);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, Resources.ID_NULL);
                    final String destFileName = intent.getStringExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_FILENAME);
                    // A save needs both the flag and a non-empty name. A null name passes this
                    // test, and save then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(destFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // cancelled is set by a CANCEL handled earlier in onStartCommand.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The expander is stored in the field before running, so
                            // onStartCommand or onDestroy can cancel it mid-expand.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] typesAsStrings = res.getStringArray(typesResId);
                                final Playlist.PlaylistExpander expander = this.expander;
                                // Source title, disk and track numbers carry over from the current
                                // playlist to the expanded one.
                                expander.sourceTitle = playlist.sourceTitle;
                                expander.disk = playlist.disk;
                                expander.track = playlist.track;
                                expander.totalTracks = playlist.totalTracks;
                                // The four arrays are passed side by side, and getResult yields
                                // the expanded playlist that replaces the current one below.
                                playlist = expander.expand(files, titles, descriptions, typesAsStrings).getResult();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // The checks run in order: a cancel before expanding, a cancel during
                    // expanding, success, and then any other null result as an error.
                    if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // cancelled before expanding: already reported above
                    } else if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist. setCurrentPlaylist follows below.
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audioplayer_1598378756_a099761dee_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                        // The save runs after the EXPANDED status and broadcast, so the status
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) { save(playlist, destFileName); }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistID);
                    }
                }  else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes the static current playlist, so it ends in ERROR_SAVING if none has been
                // loaded or set.
                setStatus(PlaylistStatus.SAVING);
                final String destFileName = intent.getStringExtra(Audioplayer_1598378756_a099761dee_PlaylistManager.EXTRA_FILENAME);
                final Playlist playlist = Audioplayer_1598378756_a099761dee_PlaylistManager.getCurrentPlaylist();
                save(playlist, destFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread when the intent arrives, before it is queued, so a CANCEL
        // acts at once on the running store or expander and then stops the service. cancelled
        // stays true for this instance, so any later LOAD or EXPAND it handles reports
        // cancellation. The CANCEL intent still goes to super and is queued, where onHandleIntent
        // ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) { this.store.stopReason = Playlist.PlaylistStore.Reason.CANCELLED; }
            if (this.expander != null) { this.expander.cancel(); }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
