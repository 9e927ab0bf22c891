/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread and reports each
 * outcome as a local broadcast carrying filename, playlist id or status extras. Progress is kept
 * as a PlaylistStatus, held in a field and written to private SharedPreferences, so other
 * components can query it through readStatus and the is* helpers without binding to the service.
 * The static current playlist is shared state: LOAD sets it, EXPAND reads and replaces it, SAVE
 * writes it, so EXPAND and SAVE expect a prior load or setCurrentPlaylist call. CANCEL is acted on
 * in onStartCommand, flagging whichever loader or expander is in flight.
 */
package com.caldedex.lagusunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1613792128_d3f6e81b0f_PlaylistManager
extends IntentService {
    /**
     * Set in onCreate; every broadcast path depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so the playlist outlives a service instance and stays reachable through
     * getCurrentPlaylist between intents.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by CANCEL, a later LOAD or EXPAND in this instance reports cancellation instead of
     * a result.
     */
    private volatile boolean cancelled;

    /**
     * Returns UNKNOWN when the preferences or the key are absent; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one written in saveStatus, or readers only ever see
        // UNKNOWN.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.caldedex.lagusunda.Audioplayer_1613792128_d3f6e81b0f.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.caldedex.lagusunda.Audioplayer_1613792128_d3f6e81b0f.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audioplayer_1613792128_d3f6e81b0f_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audioplayer_1613792128_d3f6e81b0f_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audioplayer_1613792128_d3f6e81b0f_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1613792128_d3f6e81b0f_PlaylistManager() {
        super("Audioplayer_1613792128_d3f6e81b0f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created for saving is left alone while the status is SAVING, so teardown does
        // not flag an in-progress save as cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent only runs after queued
        // work finishes. The super call below still queues the intent, and onHandleIntent then
        // ignores it.
        if (intent != null && "com.caldedex.lagusunda.Audioplayer_1613792128_d3f6e81b0f.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.caldedex.lagusunda.Audioplayer_1613792128_d3f6e81b0f.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.caldedex.lagusunda.PlaylistManager.extra.FILENAME");
                // A missing extra means 86400000 ms, 24 hours; a value of 0 or less turns the age
                // check off in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra("com.caldedex.lagusunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns; an expander left cancelled
                    // by an earlier EXPAND in this instance also counts.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.caldedex.lagusunda.Audioplayer_1613792128_d3f6e81b0f.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.caldedex.lagusunda.PlaylistManager.extra.FILENAME", filename);
                            intent2.putExtra("com.caldedex.lagusunda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent2);
                            return;
                        }
                        // Reached with a null playlist; the status extra tells receivers why, such
                        // as STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader failed or
                        // was cancelled without an exception.
                        Intent intent2 = new Intent();
                        intent2.setAction("com.caldedex.lagusunda.Audioplayer_1613792128_d3f6e81b0f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.caldedex.lagusunda.PlaylistManager.extra.STATUS", this.status.name());
                        intent2.putExtra("com.caldedex.lagusunda.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(intent2);
                        return;
                    }
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if ("com.caldedex.lagusunda.Audioplayer_1613792128_d3f6e81b0f.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The four extras must name string-array resources; the arrays are read
                    // together and handed to the expander.
                    int filesResId = intent.getIntExtra("com.caldedex.lagusunda.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.caldedex.lagusunda.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.caldedex.lagusunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.caldedex.lagusunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.caldedex.lagusunda.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, and the later save then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.caldedex.lagusunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded;
                    // A cancel that arrived before expansion starts reports CANCELLED_EXPANDING
                    // without touching resources.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        expanded = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field so a CANCEL on the main thread can reach the
                            // running expander; the source playlist's metadata is copied onto it
                            // before expand.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.artwork = playlist.artwork;
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // Tested before the null check so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING, not ERROR_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast, and the current playlist is
                    // swapped for the expanded one.
                    AudioService.onPlaylistExpanded(expanded);
                    Intent intent2 = new Intent();
                    intent2.setAction("com.caldedex.lagusunda.Audioplayer_1613792128_d3f6e81b0f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    intent2.putExtra("com.caldedex.lagusunda.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(intent2);
                    // Saving follows the EXPANDED broadcast, so listeners get that before the save
                    // outcome moves the status to SAVED or ERROR_SAVING.
                    if (!saveAfterExpanding) return;
                    this.savePlaylist(expanded, filename);
                    return;
                }
                // No current playlist to expand, so the error carries neither filename nor id.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if ("com.caldedex.lagusunda.Audioplayer_1613792128_d3f6e81b0f.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or an empty filename ends as
                // ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.caldedex.lagusunda.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Already handled in onStartCommand; nothing is left to do on the worker thread.
            if ("com.caldedex.lagusunda.Audioplayer_1613792128_d3f6e81b0f.PlaylistManager.action.CANCEL".equals(action)) return;
        }
    }

    /**
     * The field serves this instance's broadcasts, and the persisted copy serves readStatus in
     * other components.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.saveStatus("STATUS", playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.caldedex.lagusunda.Audioplayer_1613792128_d3f6e81b0f.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the stored status is current when the following
                // broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Returns null on cancellation, failure, staleness or an exception. When the loader reports
     * cancelled or failed without throwing, the status is not changed and stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field so onStartCommand and onDestroy can cancel it while it runs.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader == null) return playlist;
        try {
            long time = System.currentTimeMillis();
            this.loader.open(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                // The time is taken before opening, then compared with the stored timestamp.
                // Example: time 100000000, timestamp 20000000 gives age 80000000, under the
                // 86400000 default, so it loads; a timestamp of 110000000 gives age -10000000,
                // which is STALE.
                long age = time - this.loader.timestamp;
                // a positive maximum age rejects playlists that are too old or dated in the future
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // The status becomes FRESH only after a successful read, and AudioService is told
                // of the loaded playlist.
                playlist = this.loader.read(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        }
        catch (FileNotFoundException fileNotFoundException) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
     * before any I/O.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy sees SAVING and leaves this loader unflagged.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) return;
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
            return;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
    }

    /**
     * Sets a maximum age of 0, which turns the staleness check off, so the file loads whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.caldedex.lagusunda.Audioplayer_1613792128_d3f6e81b0f.PlaylistManager.action.LOAD", null, context, Audioplayer_1613792128_d3f6e81b0f_PlaylistManager.class);
        intent.putExtra("com.caldedex.lagusunda.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.caldedex.lagusunda.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.lagusunda.Audioplayer_1613792128_d3f6e81b0f.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.lagusunda.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name lets receivers tell apart cancellation, not found, stale and error cases;
     * the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.caldedex.lagusunda.Audioplayer_1613792128_d3f6e81b0f.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.lagusunda.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.caldedex.lagusunda.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.caldedex.lagusunda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
