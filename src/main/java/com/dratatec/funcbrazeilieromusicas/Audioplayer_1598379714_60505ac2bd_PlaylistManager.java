/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, driven by intents
 * carrying ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL. Every state change goes
 * through setStatus, which stores a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static helpers can report the last state without touching a service
 * instance. A loaded or expanded playlist is kept in the static lastPlaylist, which a later
 * ACTION_EXPAND or ACTION_SAVE reads, so those two actions depend on an earlier successful load or
 * on setLastPlaylist. Results go out as local broadcasts. ACTION_CANCEL is acted on in
 * onStartCommand, where it sets flags that the running work checks.
 */
package com.dratatec.funcbrazeilieromusicas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598379714_60505ac2bd_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string begins with the value returned by getActionPrefix; the
     * extra keys use a different prefix.
     */
    public static final String ACTION_LOAD = "com.dratatec.funcbrazeilieromusicas.Audioplayer_1598379714_60505ac2bd.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dratatec.funcbrazeilieromusicas.Audioplayer_1598379714_60505ac2bd.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dratatec.funcbrazeilieromusicas.Audioplayer_1598379714_60505ac2bd.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dratatec.funcbrazeilieromusicas.Audioplayer_1598379714_60505ac2bd.PlaylistManager.action.CANCEL";

    /**
     * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, EXPANDED
     * carries the id, SAVED carries the filename, and ERROR carries the status plus whichever of
     * filename or id is non-null.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dratatec.funcbrazeilieromusicas.Audioplayer_1598379714_60505ac2bd.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dratatec.funcbrazeilieromusicas.Audioplayer_1598379714_60505ac2bd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dratatec.funcbrazeilieromusicas.Audioplayer_1598379714_60505ac2bd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dratatec.funcbrazeilieromusicas.Audioplayer_1598379714_60505ac2bd.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.dratatec.funcbrazeilieromusicas.Audioplayer_1598379714_60505ac2bd.PlaylistManager.broadcast.ERROR";
    /**
     * Parâmetro de entrada para iniciar o PlaylistManager com uma intenção das actions ACTION_LOAD, ACTION_SAVE
     * Parâmetro de saída para confirmar o nome do arquivo de uma lista de faixas que foi carregada ou salva dentro de um broadcast
     */
    public static final String EXTRA_FILENAME = "com.dratatec.funcbrazeilieromusicas.PlaylistManager.extra.FILENAME";
    /**
     * Only ever written into outgoing broadcasts; no incoming intent is read for it.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.dratatec.funcbrazeilieromusicas.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read by ACTION_EXPAND as ids of string-array resources; each absent extra yields 0, which is
     * passed to getStringArray as is.
     */
    public static final String EXTRA_FILES_RES_ID = "com.dratatec.funcbrazeilieromusicas.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dratatec.funcbrazeilieromusicas.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dratatec.funcbrazeilieromusicas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dratatec.funcbrazeilieromusicas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Parâmetro de entrada para ACTION_LOAD indicando o período de validade máxima de uma
     * lista de faixas
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dratatec.funcbrazeilieromusicas.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Parâmetro de entrada para a ação ACTION_EXPAND. Se true, salva o arquivo da lista de faixas.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dratatec.funcbrazeilieromusicas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name() in error and not-loaded broadcasts, so receivers can tell which
     * failure occurred.
     */
    public static final String EXTRA_STATUS = "com.dratatec.funcbrazeilieromusicas.PlaylistManager.extra.STATUS";
    // para checar o último estado deste serviço disparando uma intenção ACTION_*
    private static final String PREF_FILENAME = "com.dratatec.funcbrazeilieromusicas.Audioplayer_1598379714_60505ac2bd.PlaylistManager";
    /**
     * Its value is an enum constant name, read back by readStatus through Enum.valueOf.
     */
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives the service instance; an IntentService is destroyed once its queue
     * empties, and instance fields would lose the playlist between intents.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never reset, so within the same instance any later LOAD or
     * EXPAND also reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1598379714_60505ac2bd_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audioplayer_1598379714_60505ac2bd_PlaylistManager");
    }

    /**
     * Retorna o último status salvo deste serviço.
     *
     * @return O último status salvo, ou UNKNOWN se nenhum status foi salvo ainda.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        // A missing preferences file or a missing key both leave the result UNKNOWN.
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            result = Enum.valueOf(PlaylistStatus.class,
                    prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.dratatec.funcbrazeilieromusicas.Audioplayer_1598379714_60505ac2bd.PlaylistManager.";
    }

    /**
     * Retorna uma intenção ACTION_LOAD para carregar o arquivo da lista de faixas indicado.
     *
     * @return Uma ACTION_LOAD que usa o filename para carregar um arquivo da lista de faixas.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit class makes the intent reach only this service, and the action selects the
        // branch in onHandleIntent.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598379714_60505ac2bd_PlaylistManager.class);// explícito para executar na mesma app
        intent.putExtra(EXTRA_FILENAME, filename);
        // In loadPlaylist the test maxAgeMs <= 0 is then true, so the file is read whatever its
        // timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);// ignora a validade máxima da lista
        return intent;
    }

    /**
     * Lets callers provide the playlist that ACTION_EXPAND and ACTION_SAVE will use.
     */
    static void setLastPlaylist(Playlist newPlaylist) {
        lastPlaylist = newPlaylist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Retorna true se o último status registrado deste serviço for EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        // The answer comes from the persisted status, so it stays EXPANDING until the next
        // setStatus call, even after the service instance is gone.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Retorna true se o último status registrado deste serviço for LOADING ou EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving too, because an expansion can end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the store is left running; in other states a store that is still reading
        // or writing gets stopReason CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isReading() || store.isWriting())) {
                store.stopReason = Playlist.PlaylistStore.Reason.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, as long as it is running or queued.
        if (expander != null && (expander.isRunning() || expander.isQueued())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored with no status change and no broadcast.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // lê o tempo máximo opcional de expiração do arquivo da lista de faixas
            final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A null filename is broadcast without a filename extra, because broadcastError skips
            // null; an empty one is broadcast as "".
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // filename é válido
                final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                // a carga pode ter sido cancelada pelo serviço, pelo store ou pelo expander
                if (cancelled || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Cancellation wins over a result: even if loadPlaylist already set FRESH and
                    // notified AudioService, CANCELLED_LOADING is reported.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // The status is already FRESH from loadPlaylist, and broadcastPlaylistLoaded
                    // also stores the playlist in lastPlaylist. A null playlist goes to the
                    // not-loaded broadcast with status STALE, NOT_FOUND or ERROR_LOADING, or still
                    // LOADING when the store reported failure without an exception.
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // playlist == null
                    broadcastPlaylistNotLoaded(filename);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // lê a lista de faixas carregada anteriormente
            final Playlist playlist = lastPlaylist;
            if (playlist != null) {
                // Captured before expansion so the error broadcasts below can name the playlist.
                final String playlistId = playlist.id;

                // lê os identificadores de recursos dos arrays de faixas
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test: !"".equals(null) is true, so with the flag set
                // saveAfterExpanding is true and savePlaylist later rejects the null name with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // Setting CANCELLED_EXPANDING here is what makes the check below skip a second
                // broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs, so onStartCommand and onDestroy
                        // on the main thread can cancel it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies the source playlist's metadata onto the expander, since its
                            // constructor takes only id and name.
                            expander.folder = playlist.folder;
                            expander.album = playlist.album;
                            expander.artist = playlist.artist;
                            expander.coverUrl = playlist.coverUrl;
                            // The result is taken straight away on this worker thread.
                            expandedPlaylist = expander.expand(files, titles, descriptions,
                                    trackTypes).getResult();
                        }// expander != null
                    } // resources != null
                }

                // se o expander for cancelado, o status é de cancelamento e não de erro
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // cancelada antes da expansão: já informada acima
                } else if (expander != null && expander.isCancelled()) {
                    // An expander cancelled during expansion is reported as a cancellation rather
                    // than an error, even when a result exists.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // EXPANDED is set before AudioService and receivers are notified; the
                    // broadcast replaces lastPlaylist, so the save below and any later ACTION_SAVE
                    // use the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        // The save then moves the status to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // expandedPlaylist == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Also reached when getResources returned null, since expandedPlaylist then
                    // stays null.
                    broadcastError(null, playlistId);
                }
            } else {
                // nenhuma lista de faixas carregada
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // No playlist has been loaded, so the error carries neither filename nor id.
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saving ignores the cancelled flag; savePlaylist sets SAVING again and reports
            // ERROR_SAVING if lastPlaylist is null.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = lastPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // a cancelação já foi tratada em onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when the intent arrives, so cancellation reaches
        // the work in progress instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.stopReason = Playlist.PlaylistStore.Reason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels anything the flags above did not stop.
            stopSelf();
        }
        // The cancel intent is still queued through super and ends in the empty ACTION_CANCEL
        // branch.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: maxAgeMs of one day (86,400,000) with a file timestamp two days old gives age
     * 172,800,000, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist result = null;
        // Assigned to the field before open so a cancel on the main thread can set its stopReason.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            PlaylistStatus errorLoading = null;
            try {
                // Taken before open so the time spent opening does not count toward the age.
                long now = System.currentTimeMillis();
                store.open(this, filename);
                // A store that was cancelled or failed sets no status here and returns null.
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;
                    // A negative age, meaning a timestamp in the future, counts as stale unless
                    // the age check is disabled.
                    if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
                        result = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // FRESH is set and AudioService notified with whatever read returned.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } // !store.isCancelled()
            } catch (FileNotFoundException e) {
                // This catch must come before IOException, because FileNotFoundException is a
                // subclass and would otherwise fall into the generic branch.
                errorLoading = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorLoading = PlaylistStatus.ERROR_LOADING;
            }
            // The status is set once, after the try, whichever exception occurred.
            if (errorLoading != null) {
                setStatus(errorLoading);
            }
        }
        return result;
    }

    /**
     * Success returns early; a null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING, with the filename attached when it is non-null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces the store field; because the status is SAVING, onDestroy will not set a
                // CANCELLED stopReason on it.
                store = new Playlist.PlaylistStore(playlist);
                if (store == null) {
                    return;
                }
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                } // store.save IOException
            } // filename != null && !"".equals(filename)
        } // playlist != null
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts and the check in onDestroy; the preference feeds
     * readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREF_FILENAME,
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers must set the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Also stores the playlist in lastPlaylist, which is how a later ACTION_EXPAND finds it.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // guarda a lista carregada para uma ACTION_EXPAND posterior
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Replaces lastPlaylist with the expanded playlist for a later ACTION_SAVE.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // guarda a lista expandida para uma ACTION_SAVE posterior
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING or
        // LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after store.save returned without an exception.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
