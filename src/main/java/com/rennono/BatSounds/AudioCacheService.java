/*
 * Runs a background Android service that keeps a map of downloaded audio files keyed by source
 * URI, starts helper services that download, load and save those maps, and reports each change
 * through local broadcasts. Commands arrive as intents in onStartCommand or as direct calls from a
 * bound client. Work goes to the downloader, loader, saver and updater services, and their results
 * come back through four receivers registered in onCreate. Shared state ties these together: the
 * current map and its file name, the names now being saved or loaded, a set of pending download
 * URIs, and a count of active downloads that keeps the service in the foreground until it falls to
 * zero. A static registry maps file names to map objects, and startSaver registers a map there
 * before starting a saver that receives only the name.
 */
package com.rennono.BatSounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.rennono.BatSounds.AudioCacheMap.FileDeleteListener;
import com.rennono.BatSounds.CacheItem.CacheState;
import com.rennono.BatSounds.FileDeleter.DeleteResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager through the item getters and setters near the end; each acts on the
 * current map and falls back to an empty result or does nothing when no map is set.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * The map that every item method reads and writes. It is null before onCreate and after
     * onDestroy, and it is replaced by switchCache or by an older map loaded for merging.
     */
    AudioCacheMap cacheMap;

    /**
     * Name of the file the current map belongs to; it stays empty until switchCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it, saveIfChanged saves under it, and each download
     * is tagged with it so the receivers can tell whether a result belongs to the current map.
     */
    String currentFileName = "";

    /**
     * Name of the file a saver is writing, or empty when none is. startSaver refuses a second save
     * of the same name until one of the saver's broadcasts clears it.
     */
    private String savingFileName;

    /**
     * Name of the file the loader is reading, or empty when none is. loadCache refuses a second
     * load of the same name until a matching loader broadcast clears it.
     */
    private String loadingFileName;

    /**
     * Load to start once the running save ends; each saver outcome loads this name and clears it,
     * and loadCache clears it when it starts that same name.
     */
    private String pendingLoadName = "";

    /**
     * Wall-clock milliseconds when the last save was confirmed by the saver's SAVED broadcast;
     * zero until then.
     */
    private long lastSaveTime;

    /**
     * Wall-clock milliseconds of the last item status change, load or merge. With a change at 5000
     * and a save confirmed at 4000, isChangedSinceSave is true.
     */
    private long lastChangeTime;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Registry of maps by file name. Being static, it outlives any one service instance. It is
     * created lazily as a ConcurrentHashMap, which tolerates access from several threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * URIs of downloads that were started or reported as running and have not finished. The set is
     * reset to null whenever it empties, so every membership check goes through the null-safe
     * isPendingDownload.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of times showForegroundNotification has run for downloads not yet finished. Each
     * finishing path decrements it, clamps it at zero and, on reaching zero, saves if changed and
     * leaves the foreground.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;

    /**
     * Created on first use by getNotificationBuilder and then reused for every download
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are dereferenced directly, so each start request must carry an
        // action. START and SET_ITEM only start the service.
        String action = intent.getAction();

        if (action.equals("com.example.BatSounds.AudioCache.action.START")) { // nothing to do
        } else if (action.equals("com.example.BatSounds.AudioCache.action.SAVE_CACHE")) { // save the specified cache
            String filename = intent.getStringExtra("com.example.BatSounds.extra.FILENAME");

            // A missing or empty name falls back to the current file. If both are empty, the name
            // stays null or empty, and startSaver then does nothing.
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.example.BatSounds.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save runs only when a change came after the last
            // confirmed save; without it, every request saves.
            if (!onlyIfChanged || this.isChangedSinceSave()) {
                this.saveCache(filename);
            }
        } else if (action.equals("com.example.BatSounds.AudioCache.action.LOAD_CACHE")) { // load the specified cache
            String filename = intent.getStringExtra("com.example.BatSounds.extra.FILENAME");

            // The same fallback as for saving; with no usable name, loadCache ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            this.loadCache(filename);
        } else if (action.equals("com.example.BatSounds.AudioCache.action.SET_ITEM")) { // nothing to do
        } else if (action.equals("com.example.BatSounds.AudioCache.action.DOWNLOAD")) { // add the item to the cache
            String fromUri = intent.getStringExtra("com.example.BatSounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.BatSounds.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.BatSounds.extra.AUTOPLAY", false);
            // The autoplay intent is passed to the downloader. The receivers later send whichever
            // autoplay intent comes back in the completion broadcast, either from the downloader
            // or from the updater.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.BatSounds.extra.AUTOPLAY_INTENT");
            this.download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.example.BatSounds.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.BatSounds.extra.FROM_URI");
            // The boolean result is not used here; the outcome reaches clients as a DELETED or
            // ERROR broadcast.
            this.deleteItem(fromUri);
        }

        // With START_NOT_STICKY, the system does not recreate a killed service with a null intent,
        // so onStartCommand only ever sees intents that were actually sent.
        return Service.START_NOT_STICKY;
    }
    /**
     * Starts loading the specified cache, unless it is already being loaded.
     */
    final void loadCache(String filename) {
        // Empty names and a name already being loaded are skipped, so a repeated LOAD_CACHE for
        // the same file while the loader runs is dropped.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.BatSounds.extra.FILENAME", filename);
            // Set before the loader starts, so the loader's LOADED, CANCELLED and ERROR broadcasts
            // can be matched against it.
            loadingFileName = filename;
            startService(intent);
            // Starting the pending name here keeps the saver receiver from starting it a second
            // time.
            if (filename.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Always saves the current map, whatever map the name had in the registry, because startSaver
     * first registers the current map under that name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);

    }

    /**
     * Sets an item's completion state (downloaded or not)
     */
    public final void setItemCompleted(String key, boolean isCompleted) {
        // Each item setter does nothing when no map exists, which is the case before onCreate or
        // after onDestroy.
        if (cacheMap != null) {
            cacheMap.setCompleted(key, isCompleted);
        }
    }

    /**
     * Sets an item's size.
     */
    public final void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }

    /**
     * Sets an item's size & download state.
     */
    public final void setItemSizeAndState(String key, int size, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setSizeAndState(key, size, state);
        }
    }

    /**
     * Sets an item's state.
     */
    public final void setItemState(String key, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    /**
     * Starts saving the given cache map to the given file, unless that file is already being saved.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // Three checks must pass: a name, a map, and no save of the same name running. A save of a
        // different name can start while one runs; savingFileName then tracks only the newer save,
        // and broadcasts from the older save no longer match.
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The saver receives only the file name, so the map has to be in the registry under
            // that name before the saver starts.
            registerCacheMap(filename, cacheMap);
            saverIntent.putExtra("com.example.BatSounds.extra.FILENAME", filename);
            savingFileName = filename;
            // On Android O and later, ContextCompat uses startForegroundService, which obliges the
            // started service to call startForeground shortly after it starts.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, for an unknown name, and before any map has been
        // registered.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }


    /**
     * A null map removes the name's entry, and an empty or null name is ignored. The split is
     * needed because ConcurrentHashMap rejects null keys and null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }


    /**
     * Broadcasts that the requested item is already in the cache.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.BatSounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.BatSounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.BatSounds.extra.TO_PATH", toPath);
        // Lets clients use a file that already exists without waiting for a download; the item's
        // state is set to READY just before this is sent.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells whether the specified cache has been marked as not found.
     */
    static boolean isNotFound(Context context, String filename) {
        // Reads a flag stored in this class's private preferences under "notfound_" followed by
        // the name. The name must be non-null because its length is read directly; within this
        // class the flag is only ever set to true, never cleared.
        boolean isNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    MODE_PRIVATE);
            if (sharedPreferences != null) {
                isNotFound = sharedPreferences.getBoolean("notfound_" + String.valueOf(filename), false);
            }
        }
        return isNotFound;
    }

    /**
     * Marks the specified cache as not found.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + String.valueOf(filename), true);
                    // apply commits the edit in memory at once and writes it to disk in the
                    // background.
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private CacheStatusListener statusListener;

    /**
     * Attached to each map this service adopts. Every item state change stamps lastChangeTime, so
     * the next conditional save writes. It also re-broadcasts the change with the state's enum
     * name and the item key, then forwards the change to statusListener when one is set.
     */
    private CacheStatusListener statusChangeListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String file, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.BatSounds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.BatSounds.extra.STATUS", status.name());
            intent.putExtra("com.example.BatSounds.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };

    private boolean isChangedSinceSave() {
        // Both times start at zero, so a fresh service reports no change until a status change,
        // load or merge stamps lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current cache if it changed since the last save.
     */
    private void saveIfChanged() {
        // Saves under currentFileName; while that name is empty, startSaver ignores the request,
        // so a map that was never switched to a file is not saved.
        if (isChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once, so later progress updates only change the text and the bar. The
            // "audio_cache" channel is created in onCreate on Android O and later. Ongoing and
            // alert-once settings keep the notification in place without repeating its sound on
            // each update.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            // An ArraySet suits the few URIs pending at once; adding a URI that is already present
            // leaves the set unchanged.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    private void showForegroundNotification(Notification notification) {
        // Each call counts one more active download. startForeground with the same id replaces the
        // shown notification, so several downloads share one notification while the counter tracks
        // how many are running.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered or any broadcast is sent, because every
        // broadcast helper uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityCheck.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This channel is low importance, with no
        // badge, lights or vibration, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioCacheChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioCacheChannel);
        }

        // On a fresh instance the field is null, so a default map is created here. It is not
        // registered and has no file name until switchCache runs.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }

        cacheMap.statusListener = statusChangeListener;

        // Each receiver is registered once per instance with the default category, so it receives
        // only the actions listed in its filter.
        if (downloaderReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.example.BatSounds.FileDownloader.broadcast.DOWNLOADED");
            serviceFilter.addAction("com.example.BatSounds.FileDownloader.broadcast.DOWNLOADING");
            serviceFilter.addAction("com.example.BatSounds.FileDownloader.broadcast.PROGRESS");
            serviceFilter.addAction("com.example.BatSounds.FileDownloader.broadcast.CANCELLED");
            serviceFilter.addAction("com.example.BatSounds.FileDownloader.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(downloaderReceiver, serviceFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.example.BatSounds.AudioCacheSaver.broadcast.SAVED");
            serviceFilter.addAction("com.example.BatSounds.AudioCacheSaver.broadcast.CANCELLED");
            serviceFilter.addAction("com.example.BatSounds.AudioCacheSaver.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(saverReceiver, serviceFilter);
                // Starting with empty names means no save or load counts as running.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.example.BatSounds.AudioCacheLoader.broadcast.LOADED");
            serviceFilter.addAction("com.example.BatSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            serviceFilter.addAction("com.example.BatSounds.AudioCacheLoader.broadcast.CANCELLED");
            serviceFilter.addAction("com.example.BatSounds.AudioCacheLoader.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(loaderReceiver, serviceFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.example.BatSounds.AudioCacheUpdater.broadcast.SAVED");
            serviceFilter.addAction("com.example.BatSounds.AudioCacheUpdater.broadcast.CANCELLED");
            serviceFilter.addAction("com.example.BatSounds.AudioCacheUpdater.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(updaterReceiver, serviceFilter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder around this instance on each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results that arrive after this point are not
        // handled by this instance. This includes the SAVED broadcast of the final save started
        // just below.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save runs only if a change came after the last confirmed save, and only under
        // a nonempty current file name.
        saveIfChanged();
        // Detaching the listeners stops a map that is still held in the static registry from
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Selects a new cache.
     */
    final void switchCache(String filename, boolean mergeExistingWithNew) {
        // Without a registered map, a fresh empty map becomes current, is registered and is
        // loaded. When the loader's LOADED broadcast arrives, this method runs again and finds the
        // registered map. If the loader registered a different object, the current map's items are
        // merged into it before it takes over. The previous current map is not saved here.
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusChangeListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusChangeListener;
            // Merging is skipped when the registered map is already the current one, because
            // merging a map into itself would do nothing useful.
            if (mergeExistingWithNew && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        // Set after loadCache because loadCache works only from its argument; receivers compare
        // against this name from now on.
        currentFileName = filename;
    }

    /**
     * Matches each saver broadcast against savingFileName, so only the newest save's outcome
     * counts. Every matching outcome frees the save slot and then starts any pending load, which
     * lets a load wait until the file has been written.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.BatSounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                /*
                    Saving finished: announce it and start any pending load.
                 */
                String filename = intent.getStringExtra("com.example.BatSounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamped when the broadcast arrives, so changes made while the saver was
                    // writing also count as saved. For example, a change at 1200 and SAVED
                    // received at 1300 give lastSaveTime 1300, so isChangedSinceSave is false.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.example.BatSounds.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.example.BatSounds.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saveIntent);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.example.BatSounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                /*
                    Saving got cancelled
                 */
                String filename = intent.getStringExtra("com.example.BatSounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.example.BatSounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                /*
                    Saving failed
                 */
                String filename = intent.getStringExtra("com.example.BatSounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // This error broadcast carries an empty FILE extra, so clients cannot tell
                    // which file failed.
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. Normal loads replace the current map. Loads flagged
     * MERGE_AND_DELETE bring in an older map whose file is then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.BatSounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.BatSounds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean isLoadForDeleting = intent.getBooleanExtra("com.example.BatSounds.extra.MERGE_AND_DELETE", false);
                    // The loaded older map becomes current, absorbs the current map's items and is
                    // registered under the current name. Its own file and registry entry are then
                    // deleted, and its name is marked not found.
                    if (isLoadForDeleting) { // These are older maps being loaded to merge and delete
                        boolean hasDeleted = false;
                        if (filename != null && filename.length() > 0) {
                            // Skipped when the loaded name is the current one, so the current file
                            // is never deleted by this path.
                            if (!filename.equals(currentFileName)) { // Not same as current
                                AudioCacheMap loadedCache = getCacheMap(filename);
                                // Requires the loader to have registered a map under the loaded
                                // name; otherwise nothing changes and no LOADED broadcast is sent.
                                if (loadedCache != null) { // Remove the map to be deleted, merge its data
                                    if (loadedCache != null) {
                                        loadedCache.deleteListener = deleteListener;
                                        loadedCache.statusListener = statusChangeListener;
                                        if (loadedCache != cacheMap && cacheMap != null) {
                                            // Merges the current map's items into the older loaded
                                            // map, not the other way round.
                                            loadedCache.mergeFrom(cacheMap);
                                        }
                                        cacheMap = loadedCache;
                                        // Registered under the current name, so the next save of
                                        // that name writes the merged data; the entry under the
                                        // old name is removed a few lines below.
                                        registerCacheMap(currentFileName, cacheMap);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete runs asynchronously and its
                                    // result is ignored.
                                    File deleteFile = getFileStreamPath(filename);
                                    String deletePath = deleteFile.getAbsolutePath();
                                    if (deleteFile.exists()) {
                                        new FileDeleter(new DeleteResultCallback() {
                                            @Override
                                            public void onResult(boolean success) {

                                            }
                                        }).execute(deletePath);
                                    }
                                    // The name is marked even when its file no longer exists.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                    hasDeleted = true;
                                }
                            }
                        }
                        if (hasDeleted) {
                            // Stamping a change makes the next conditional save write the merged
                            // map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else { // These are newly loaded caches to replace current one
                        // A normal load is applied only if its name is still the current file; a
                        // load for a name that is no longer current is not applied.
                        if (filename.equals(currentFileName)) {
                            // Passing true merges the map that was current during loading,
                            // including downloads that finished meanwhile, into the loaded map
                            // when the two are different objects.
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after the switch, so a LOAD_CACHE for this name that
                            // arrives during the switch is still refused.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.example.BatSounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.BatSounds.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.BatSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.BatSounds.extra.FILENAME");
                boolean isLoadForDeleting = intent.getBooleanExtra("com.example.BatSounds.extra.MERGE_AND_DELETE", false);
                // A missing older file is only marked not found. A missing current file reports an
                // error and leaves the current map as it is.
                if (isLoadForDeleting) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.BatSounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.BatSounds.extra.FILENAME");
                boolean isLoadForDeleting = intent.getBooleanExtra("com.example.BatSounds.extra.MERGE_AND_DELETE", false);
                // Errors during merge-and-delete loads are ignored; only the current load's error
                // is reported.
                if (!isLoadForDeleting && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.BatSounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.BatSounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.BatSounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.BatSounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.BatSounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.BatSounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.BatSounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage; this variant carries no ERROR_MESSAGE
     * extra and an empty FILE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.BatSounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.BatSounds.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.BatSounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.BatSounds.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.BatSounds.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.BatSounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.BatSounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.BatSounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    final boolean isPendingDownload(String fromUri) {
        // Null-safe because the set is null whenever no download is pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Every downloader broadcast carries the cache file name its download was started for. A
     * result is applied to the current map when it was started for the current file, or when the
     * current map already has the URI marked downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.example.BatSounds.extra.AUDIO_CACHE_FILENAME");
            // False when the current map changed after the download started, for example after
            // switchCache.
            boolean isCurrentFileName = fileName != null && fileName.equals(currentFileName);
            if ("com.example.BatSounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.BatSounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFileName || cacheMap.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.BatSounds.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheState.DOWNLOADING);
                    // Download already adds the URI, so this matters for downloads the receiver
                    // learns of only here.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.BatSounds.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.BatSounds.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.example.BatSounds.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.example.BatSounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                /*
                    The downloader has completed successfully. If the item belongs to the current
                    cache, mark it as downloaded there.
                 */
                String fromUri = intent.getStringExtra("com.example.BatSounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFileName || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.BatSounds.extra.TO_PATH");
                        // Both setters go through the map's status listener, which stamps
                        // lastChangeTime, so the final conditional save writes the completed item.
                        cacheMap.setCompleted(fromUri, true);
                        cacheMap.setState(fromUri, CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.example.BatSounds.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.BatSounds.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone
                                }
                            }
                        }
                        // Computed before the URI is removed below, because after the removal
                        // isPendingDownload would always be false.
                        boolean wasPending = isCurrentFileName || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Two downloads give a count of 2. The first DOWNLOADED leaves 1 and the
                        // service stays in the foreground. The second reaches 0, saves if changed,
                        // and stopForeground(true) removes the notification.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    /*
                    * If the downloaded file belongs to another cache, the updater records it there.
                    */
                    if (!isCurrentFileName) {
                        String toPath = intent.getStringExtra("com.example.BatSounds.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.example.BatSounds.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all of the downloader's extras, including the autoplay
                                // flags, so the updater's broadcast can carry them back.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.BatSounds.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.example.BatSounds.extra.KEY", fromUri);
                            updateIntent.putExtra("com.example.BatSounds.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.example.BatSounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.BatSounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFileName || cacheMap.isDownloaded(fromUri))) {
                    // Sizes above Integer.MAX_VALUE wrap when cast to int for setProgress below.
                    long progressBytes = intent.getLongExtra("com.example.BatSounds.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.BatSounds.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.BatSounds.extra.TO_PATH");
                    String fileTitle = "";
                    if (toPath != null) {
                        // file name after the last path separator
                        int slashIndex = toPath.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = toPath.lastIndexOf('\\');
                        }
                        fileTitle = slashIndex >= 0 ? toPath.substring(slashIndex + 1) : toPath;
                    }
                    Notification downloadProgressNotification = getNotificationBuilder()
                            .setContentText(fileTitle)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Using the foreground notification's id updates that notification in place.
                    notificationManager.notify(R.id.audio_download_notification, downloadProgressNotification);
                }
            } else if ("com.example.BatSounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.BatSounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFileName || cacheMap.isDownloaded(fromUri))) {
                    // The state change goes through the status listener, so the cancelled state is
                    // broadcast and counts as a change to save.
                    cacheMap.setState(fromUri, CacheState.CANCELLED);
                    boolean wasPending = isCurrentFileName || isPendingDownload(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.BatSounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.BatSounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFileName || cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setState(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.BatSounds.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is passed on with the URI; otherwise
                    // only the generic error is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean wasPending = isCurrentFileName || isPendingDownload(fromUri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the downloaded file of the item and resets its state.
     */
    public final boolean deleteItem(final String fromUri) {
        // Returns false when there is no map, no URI, no connectivity or no entry for the URI.
        // Otherwise it returns true before the asynchronous delete finishes. An entry with an
        // empty path also returns true without doing anything.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
                ConnectivityCheck.isConnected() &&
                cacheMap.contains(fromUri)) {
            final String toPath = cacheMap.getPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    new FileDeleter(new DeleteResultCallback() {
                        @Override
                        public void onResult(boolean isSuccessful) {
                            // Runs when the delete completes. On success the item is reset to not
                            // completed and READY so that it can be downloaded again.
                            if (isSuccessful) {
                                cacheMap.setCompleted(fromUri, false);
                                cacheMap.setState(fromUri, CacheState.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(toPath);
                } else {
                    // If the file is already gone, the item is reset without any broadcast.
                    cacheMap.setCompleted(fromUri, false);
                    cacheMap.setState(fromUri, CacheState.READY);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Given to every map the service creates or adopts, so deletions a map reports produce the
     * same DELETED or ERROR broadcasts as deleteItem.
     */
    private FileDeleteListener deleteListener = new FileDeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Downloads the item without overwriting and without autoplay.
     */
    public final boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its file exists locally (broadcasting
     * ALREADY_IN_CACHE), or when a new download starts. Returns false when there is no map or URI,
     * or no connectivity.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoPlay,
                                  PendingIntent autoPlayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false, an entry whose file still exists ends the call here, while an
            // entry whose file is missing falls through to a new download. With overwrite true,
            // the file is always downloaded again, to the path createFileName returns.
            if (!overwrite && cacheMap.contains(fromUri)) {
                String localPath = cacheMap.getPath(fromUri);
                File localFile = new File(localPath);
                if (localFile.exists()) {
                    cacheMap.setState(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, localPath);
                    return true;
                }
            }
            if (ConnectivityCheck.isConnected()) {
                cacheMap.setState(fromUri, CacheState.QUEUED);
                File directory = new File(cacheMap.getDirectory());
                // noinspection ResultOfMethodCallIgnored
                directory.mkdirs();
                String path = cacheMap.createFileName(fromUri);

                // Stored before the intent is built, so the TO_PATH extra reads back the path now
                // held by the map.
                cacheMap.setPath(fromUri, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.BatSounds.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.example.BatSounds.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.example.BatSounds.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.BatSounds.extra.AUTOPLAY", autoPlay);
                // Tags the download with the current file name; if the current map changes before
                // it finishes, the receiver treats the result as belonging to another map.
                downloadIntent.putExtra("com.example.BatSounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.example.BatSounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra("com.example.BatSounds.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                downloadIntent.putExtra("com.example.BatSounds.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Listing text/html as unacceptable tells the downloader not to accept an HTML
                // response in place of audio.
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.BatSounds.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                Notification downloadProgressNotification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each download that the downloader starts counts one active download and puts
                // the service in the foreground with the shared notification id.
                showForegroundNotification(downloadProgressNotification);
                startService(downloadIntent);
                // Added after the downloader starts, but before any of its broadcasts can reach
                // the receivers, since those are delivered later on the main thread.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Completes downloads that the updater recorded in a map other than the current one, and
     * settles the pending set and the active count for them.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.example.BatSounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                /*
                    The updater has saved the download to another cache map; the item
                    is removed from the pending downloads.
                 */
                String fromUri = intent.getStringExtra("com.example.BatSounds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.example.BatSounds.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.example.BatSounds.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.BatSounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone
                            }
                        }
                    }
                    // Only downloads this instance started, or saw reported as DOWNLOADING, lower
                    // the active count; other completions are still broadcast to clients.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.example.BatSounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.BatSounds.extra.KEY");
                // Cancelled or failed updates send nothing to clients. They only release the
                // pending entry and, on the last one, save if changed and leave the foreground.
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.BatSounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.BatSounds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Size passed to every new map this service creates, in onCreate and switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty when no map exists, so callers receive an item object rather
        // than null.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isItemDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final boolean isItemStored(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        // Both path getters return an empty string when no map exists.
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final String getItemFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }
}
