/*
 * Runs the audio download cache as an Android service: it holds the active AudioCacheMap, starts
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and listens for their
 * local broadcasts. Requests arrive through onStartCommand intents or through the bound public
 * methods. Results are applied to the active map and sent out again as AudioCache broadcasts, plus
 * a direct StatusCallback. Downloads show a foreground progress notification that counts in-flight
 * work, and the map is saved once the last download ends. A static registry hands maps between
 * components by cache file name, and SharedPreferences records file names marked as not found.
 */
package com.belvotor.kangenbandlengkap;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get it through ServiceBinder; started clients send intents. All mutable state
 * lives in instance fields touched from onStartCommand, the public methods and the receivers.
 */
public class AudioCacheService extends Service implements StatusListener {
    /**
     * Set in onCreate; used both to register the four receivers and to send every outgoing
     * AudioCache broadcast.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional in-process callback, told of each status change after the STATUS_CHANGE broadcast
     * has gone out.
     */
    private StatusCallback listener;
    /**
     * Name of the active cache file, "" until switchCache sets it. download tags each request with
     * it, and the receivers compare it against the tag to tell results for the active map from
     * others.
     */
    String currentFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load now running, or "" for none; loadFile uses it to skip a repeat request, and
     * the loader receiver uses it to pick which CANCELLED, FILE_NOT_FOUND and ERROR replies to act
     * on.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose downloads are in flight. It is null rather than empty when none remain, because
     * removePending drops the set once it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * One load request deferred by loadFile while a save runs; the saver receiver starts it when
     * the save ends.
     */
    private String pendingFileName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented per startForegroundNotification call and decremented by finishDownload, clamped
     * at 0; reaching 0 saves the map and removes the notification.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save now running, or "" for none. While it is non-empty, loads are deferred, and
     * a second save under the same name is skipped.
     */
    private String savingFileName;
    /**
     * lastChangeTime and lastSaveTime are wall-clock millis compared by hasChanged. lastSaveTime is
     * when the last confirmed save started, so a change made while it ran still counts; a change in
     * the same millisecond as that start does not.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time startSaver launched the latest save; markSaved copies it into lastSaveTime only once
     * the SAVED reply for that name arrives.
     */
    private long saveStartTime;
    /**
     * Static, so it is shared by every instance and by the static helpers; it is created lazily as
     * a ConcurrentHashMap. startSaver puts only the file name in its intent, so the map to save is
     * reached by that name here.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Turns the map's file-deletion outcome into a DELETED broadcast, or an ERROR broadcast whose
     * message names the path.
     */
    private AudioCacheMap.MapChangeListener mapListener = new AudioCacheMap.MapChangeListener() {
        public final void onFileDeleted(String url, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(url, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * onCreate replaces this only if it is null or emptyMap.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
    /**
     * Each status change first marks the cache as changed, so the next saveCurrent writes it. It
     * then broadcasts STATUS_CHANGE with the enum name and URL, then calls the optional listener.
     */
    private StatusCallback statusListener = new StatusCallback() {
        public final void onStatusChanged(String url, CacheItem.CacheStatus status) {
            AudioCacheService.this.markChanged();
            Intent intent = new Intent();
            intent.setAction("com.belvotor.kangenbandlengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.belvotor.kangenbandlengkap.extra.STATUS", status.name());
            intent.putExtra("com.belvotor.kangenbandlengkap.extra.FILE", url);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Every call raises activeDownloads by one. Repeated startForeground calls use the same
     * notification id, so they update one notification rather than adding more.
     */
    private void startForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    public void setListener(StatusCallback listener) {
        this.listener = listener;
    }

    /**
     * Wall-clock time compared by hasChanged against lastSaveTime.
     */
    private void markChanged() {
        this.lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Hands a finished download to AudioCacheUpdater for a cache file other than the active one.
     * Nothing is started unless the name, URI and path are all non-empty; replies come back on the
     * AudioCacheUpdater actions registered in onCreate.
     */
    private void startUpdater(String audioFilename, String fromUri, String savedFilepath, Intent downloadIntent) {
        if (audioFilename != null && !audioFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && savedFilepath != null && !savedFilepath.isEmpty()) {
            Intent intent = new Intent("com.belvotor.kangenbandlengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (downloadIntent != null) {
                // The download's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first,
                // so the three puts below override any extras with the same names.
                intent.putExtras(downloadIntent.getExtras());
            }
            intent.putExtra("com.belvotor.kangenbandlengkap.extra.AUDIO_CACHE_FILENAME", audioFilename);
            intent.putExtra("com.belvotor.kangenbandlengkap.extra.KEY", fromUri);
            intent.putExtra("com.belvotor.kangenbandlengkap.extra.PATH", savedFilepath);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A null or empty name is ignored. A null map removes the entry for that name, and a non-null
     * map replaces any earlier one.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Capacity argument given to each AudioCacheMap this class constructs.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Returns the part after the last '/', and tries '\' only when no '/' exists. For example,
     * "/data/a/song.mp3" gives "song.mp3", "a\b.mp3" gives "b.mp3", a name with no separator is
     * returned whole, and null gives "".
     */
    static String getFileName(String fullFilepath) {
        if (fullFilepath == null) {
            return "";
        }
        int idx = fullFilepath.lastIndexOf('/');
        if (idx < 0) {
            idx = fullFilepath.lastIndexOf('\\');
        }
        if (idx >= 0) {
            return fullFilepath.substring(idx + 1);
        }
        return fullFilepath;
    }

    /**
     * Reads the "notfound_" + URI flag from the "AudioCacheService" preferences; false if the flag
     * is unset or the URI is empty. remoteUri must be non-null, since length() is called on it.
     */
    static boolean isNotFound(Context context, String remoteUri) {
        boolean state = false;
        if (remoteUri.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                state = sp.getBoolean("notfound_" + remoteUri, false);
            }
        }
        return state;
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver, which receives only the
     * name. A different name may replace savingFileName while another save runs, and then only
     * replies for the newer name are acted on.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, map);
            intent.putExtra("com.belvotor.kangenbandlengkap.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Null for a null or empty name, before any map is registered, or when nothing is stored under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    /**
     * Sets the flag read by isNotFound; apply writes asynchronously, and this class never clears
     * the flag.
     */
    private static void markNotFound(Context context, String remoteUri) {
        if (remoteUri != null && remoteUri.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + remoteUri, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Used when a loader reply asks to merge. The map loaded for another file takes over as the
     * active map, registered under currentFileName, and that other file and its registry entry are
     * removed. Returns false without changes for an empty name, the active file's own name, or a
     * name with no registered map.
     */
    private boolean mergeAndDelete(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.currentFileName)) {
            return false;
        }
        AudioCacheMap oldCache = getCacheMap(fileName);
        if (oldCache == null) {
            return false;
        }
        if (oldCache != null) {
            // Rewired so the adopted map reports deletions and status changes to this service
            // instead of to its earlier owner.
            oldCache.changeListener = this.mapListener;
            oldCache.statusCallback = this.statusListener;
            // release gets the outgoing map only when the two differ and an active map exists.
            if (!(oldCache == this.cacheMap || this.cacheMap == null)) {
                oldCache.release(this.cacheMap);
            }
            this.cacheMap = oldCache;
            putCacheMap(this.currentFileName, this.cacheMap);
        }
        // Resolves the bare name inside the app's private files directory, the same place the name
        // was loaded from.
        File file = getFileStreamPath(fileName);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            // The callback ignores the outcome, so a failed delete is not reported.
            new FileDeleteTask(new FileDeleteCallback(this, path)).execute(path);
        }
        // Marking the merged-away name means isNotFound now reports true for it.
        markNotFound(this, fileName);
        if (!(fileName == null || fileName.length() <= 0 || cacheMaps == null)) {
            cacheMaps.remove(fileName);
        }
        return true;
    }

    /**
     * Skips the save when nothing changed since the last confirmed save; saves under the active
     * file's name.
     */
    private void saveCurrent() {
        if (hasChanged()) {
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.kangenbandlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.kangenbandlengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.belvotor.kangenbandlengkap.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void markSaved() {
        this.lastSaveTime = this.saveStartTime;
    }

    /**
     * Save starts at 100, a status change at 150, SAVED arrives at 200: lastSaveTime becomes 100,
     * and 150 > 100 keeps hasChanged true. With no change after 100, it is false.
     */
    private boolean hasChanged() {
        if (this.lastChangeTime > this.lastSaveTime) {
            return true;
        }
        return false;
    }

    /**
     * Built once and reused. PROGRESS updates change its text and progress, and download resets
     * only the text, on the "audio_cache" channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Dropping an empty set back to null keeps isPending's null check meaning "nothing pending".
     */
    private void removePending(String fromUri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(fromUri);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * Called once per download that leaves the pending set. When the count reaches zero, a changed
     * map is saved and the foreground notification is removed, with true also clearing the
     * notification itself.
     */
    private void finishDownload() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Sets up the channel and the active map, then registers one receiver each for downloader,
     * saver, loader and updater replies. The null checks stop a receiver from being registered
     * twice.
     */
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification shows without sound and is hidden on a secure lock screen.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Keeps a map that is already in use, so only a missing or shared empty map is replaced.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.emptyMap) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.mapListener);
        }
        // Wires the map's status changes to statusListener.
        this.cacheMap.statusCallback = this.statusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.belvotor.kangenbandlengkap.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.belvotor.kangenbandlengkap.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.belvotor.kangenbandlengkap.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.belvotor.kangenbandlengkap.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.belvotor.kangenbandlengkap.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.belvotor.kangenbandlengkap.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.belvotor.kangenbandlengkap.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.belvotor.kangenbandlengkap.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Fresh saver receiver, so no earlier save can be awaited; clearing the name lets
                // loads and saves start.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.belvotor.kangenbandlengkap.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.belvotor.kangenbandlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.belvotor.kangenbandlengkap.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.belvotor.kangenbandlengkap.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.belvotor.kangenbandlengkap.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.belvotor.kangenbandlengkap.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.belvotor.kangenbandlengkap.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * ArraySet keeps one entry per URI, so repeated adds for the same URI have no effect.
     */
    private void addPending(String downloadUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(downloadUri);
    }

    /**
     * Saves the active map under any given name, whether or not it changed; startSaver still skips
     * a name that is already saving.
     */
    final void saveFile(String fileName) {
        startSaver(fileName, this.cacheMap);
    }

    /**
     * Delegates to the active map; a no-op once onDestroy has cleared cacheMap.
     */
    public final void setItemValue(String url, int value) {
        if (this.cacheMap != null) {
            this.cacheMap.setValue(url, value);
        }
    }

    public final void setItemStatusAt(String url, int value, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatusAt(url, value, status);
        }
    }

    public final void setItemStatus(String url, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(url, status);
        }
    }

    /**
     * Tells listeners the file for url is now at path.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.kangenbandlengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.kangenbandlengkap.extra.FROM_URI", url);
        intent.putExtra("com.belvotor.kangenbandlengkap.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A name with no registered map gets a fresh empty map, registered at once, and a load is
     * started. The loader's LOADED reply for the active name calls back with forceMerge true. A
     * registered map is adopted and rewired, and with forceMerge it gets release with the outgoing
     * map. currentFileName changes last in both paths.
     */
    final void switchCache(String newFileName, boolean forceMerge) {
        AudioCacheMap oldCache = getCacheMap(newFileName);
        if (oldCache == null) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.mapListener);
            this.cacheMap.statusCallback = this.statusListener;
            putCacheMap(newFileName, this.cacheMap);
            loadFile(newFileName);
        } else {
            oldCache.changeListener = this.mapListener;
            oldCache.statusCallback = this.statusListener;
            if (forceMerge && this.cacheMap != null && oldCache != this.cacheMap) {
                oldCache.release(this.cacheMap);
            }
            this.cacheMap = oldCache;
        }
        this.currentFileName = newFileName;
    }

    /**
     * True when the URI is already pending, is cached with its file on disk, or a download was
     * started. False when there is no map, the URI is null or empty, or the network is down. With
     * overwrite false, an existing file is reported as ALREADY_IN_CACHE and no download starts.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && this.cacheMap.isCached(fromUri)) {
                String filename = this.cacheMap.getFilePath(fromUri);
                // A cached entry whose file is gone falls through to a fresh download.
                if (new File(filename).exists()) {
                    this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, filename);
                    return true;
                }
            }
            if (!NetworkChecker.isAvailable()) {
                return false;
            }
            this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
            // Creates the cache directory if absent, before the path is assigned.
            new File(this.cacheMap.getDirectory()).mkdirs();
            // The target path is set before the intent is built, so TO_PATH below reads the new
            // name.
            this.cacheMap.setFilePath(fromUri, this.cacheMap.createFileName(fromUri));
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.belvotor.kangenbandlengkap.extra.FROM_URI", fromUri);
            intent.putExtra("com.belvotor.kangenbandlengkap.extra.TO_PATH", this.cacheMap.getFilePath(fromUri));
            intent.putExtra("com.belvotor.kangenbandlengkap.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.belvotor.kangenbandlengkap.extra.AUTOPLAY", autoplay);
            // Tags the request with the active cache name; FileDownloaderReceiver compares it to
            // decide which map owns the result.
            intent.putExtra("com.belvotor.kangenbandlengkap.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            intent.putExtra("com.belvotor.kangenbandlengkap.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.belvotor.kangenbandlengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // FileDownloader always gets false here; the overwrite argument only decides whether
            // the cached-file shortcut above is taken.
            intent.putExtra("com.belvotor.kangenbandlengkap.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.belvotor.kangenbandlengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            // The counter is raised before the service starts, matched later by one finishDownload
            // when the URI leaves the pending set.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(intent);
            addPending(fromUri);
            return true;
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Starts AudioCacheLoader unless a load for the same name is already running. A null or empty
     * name is ignored. While a save runs, the name waits in pendingFileName until the save ends.
     * A matching pendingFileName is cleared because its load has now started.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (fileName.equals(this.loadingFileName)) {
                return;
            }
            if (this.savingFileName != null && this.savingFileName.length() > 0) {
                this.pendingFileName = fileName;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.belvotor.kangenbandlengkap.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * Sent by mapListener and by deleteCached after a file removal succeeds.
     */
    final void broadcastDeleted(String url, String deletedPath) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.kangenbandlengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.kangenbandlengkap.extra.FROM_URI", url);
        intent.putExtra("com.belvotor.kangenbandlengkap.extra.TO_PATH", deletedPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    public final void setItemEnabled(String url, boolean enabled) {
        if (this.cacheMap != null) {
            this.cacheMap.setEnabled(url, enabled);
        }
    }

    /**
     * Error without message or file; sent for loader and saver failures and for downloader errors
     * with no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.kangenbandlengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.kangenbandlengkap.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String url, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.kangenbandlengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.kangenbandlengkap.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.belvotor.kangenbandlengkap.extra.FILE", url);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(String url) {
        if (this.pendingDownloads == null || url == null || !this.pendingDownloads.contains(url)) {
            return false;
        }
        return true;
    }

    /**
     * Download with no overwrite and no autoplay.
     */
    public final boolean downloadQuietly(String url) {
        return download(url, false, false, null);
    }

    /**
     * False when there is no map, the URL is empty, the network is down or the URL isn't cached.
     * True once accepted, even though the delete runs asynchronously and reports failure only by
     * an ERROR broadcast. With a null or empty path, it still returns true and changes nothing.
     */
    public final boolean deleteCached(final String url) {
        if (this.cacheMap == null || url == null || url.length() <= 0 || !NetworkChecker.isAvailable() || !this.cacheMap.isCached(url)) {
            return false;
        }
        final String filename = this.cacheMap.getFilePath(url);
        if (filename != null && filename.length() > 0) {
            if (new File(filename).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                    // Runs after the background delete; on success the item is disabled and reset
                    // to READY before DELETED is sent.
                    public final void onDeleteFinished(boolean result) {
                        if (result) {
                            AudioCacheService.this.cacheMap.setEnabled(url, false);
                            AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
                            AudioCacheService.this.broadcastDeleted(url, filename);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, filename));
                    }
                }).execute(filename);
            } else {
                // File already gone: the item is reset the same way, but no DELETED broadcast is
                // sent.
                this.cacheMap.setEnabled(url, false);
                this.cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Falls back to CacheItem.empty() when no map exists.
     */
    public final CacheItem getItem(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasItem(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(url);
        }
        return false;
    }

    public final String getCachePath(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(url);
        }
        return "";
    }

    public final String getItemFileName(String url) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItemFileName(url);
        }
        return "";
    }

    /**
     * Sent when a loader result has become the active map or has been merged into it.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.kangenbandlengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.kangenbandlengkap.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both cancelled loads and cancelled saves, carrying the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.kangenbandlengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.kangenbandlengkap.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A new ServiceBinder wrapping this service is returned for each bind.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The intent and its action must be non-null. Returns START_NOT_STICKY, so the system does not
     * recreate the service after killing it. An empty FILENAME on save or load
     * falls back to the active file.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Nothing more to do; starting the service has already run onCreate.
        if (action.equals("com.belvotor.kangenbandlengkap.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.belvotor.kangenbandlengkap.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // Saves unconditionally unless ONLY_IF_CHANGED is set, and then only when hasChanged
            // reports a change.
            if (!intent.getBooleanExtra("com.belvotor.kangenbandlengkap.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.belvotor.kangenbandlengkap.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // loadFile ignores a name still empty here, and defers it while a save runs.
            loadFile(fileName);
        } else if (action.equals("com.belvotor.kangenbandlengkap.AudioCache.action.SET_ITEM")) {
            // Accepted but has no effect here.
        } else if (action.equals("com.belvotor.kangenbandlengkap.AudioCache.action.DOWNLOAD")) {
            // The result of download is dropped; failures surface only through the absence of
            // broadcasts.
            download(intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FROM_URI"), intent.getBooleanExtra("com.belvotor.kangenbandlengkap.extra.OVERWRITE", false), intent.getBooleanExtra("com.belvotor.kangenbandlengkap.extra.AUTOPLAY", false), intent.getParcelableExtra("com.belvotor.kangenbandlengkap.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.belvotor.kangenbandlengkap.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Receivers are removed first, so no reply reaches this instance while it tears down; clearing
     * savingFileName lets the final saveCurrent start even if a save was running. The reply to
     * that final save is not received here.
     */
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveCurrent();
        if (this.cacheMap != null) {
            // The map may stay in the static registry, so its callbacks are cleared to stop it
            // calling into the destroyed service.
            this.cacheMap.statusCallback = null;
            this.cacheMap.changeListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Applies AudioCacheLoader replies. A merge reply folds another file into the active map. A
     * plain LOADED reply is used only for the active file. Failures and cancels are reported only
     * for the load named in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.kangenbandlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // The merge path broadcasts LOADED only when mergeAndDelete accepted the name.
                    if (intent.getBooleanExtra("com.belvotor.kangenbandlengkap.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeAndDelete(fileName)) {
                            AudioCacheService.this.markChanged();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // The loaded map is found in the registry under this name and adopted with
                        // forceMerge, replacing the empty map switchCache made.
                        AudioCacheService.this.switchCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        // Marked as changed so the loaded contents are saved at the next
                        // saveCurrent.
                        AudioCacheService.this.markChanged();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.belvotor.kangenbandlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.belvotor.kangenbandlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FILENAME");
                if (intent.getBooleanExtra("com.belvotor.kangenbandlengkap.extra.MERGE_AND_DELETE", false)) {
                    // For a merge source that does not exist, the name is recorded so isNotFound
                    // returns true; no error is broadcast.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.belvotor.kangenbandlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FILENAME");
                // Errors from merge loads, and errors for names other than the current load, are
                // ignored.
                if (!(intent.getBooleanExtra("com.belvotor.kangenbandlengkap.extra.MERGE_AND_DELETE", false) || fileName == null || !fileName.equals(AudioCacheService.this.loadingFileName))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the name in savingFileName. Each outcome clears it and
     * starts any deferred load, but only SAVED moves lastSaveTime forward. Replies for other names
     * are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.kangenbandlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Moves lastSaveTime to this save's start, so changes made during the save
                    // still count.
                    AudioCacheService.this.markSaved();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.belvotor.kangenbandlengkap.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.belvotor.kangenbandlengkap.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared before the deferred load so loadFile sees no save in progress and
                    // starts it.
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.belvotor.kangenbandlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.belvotor.kangenbandlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads belonging to a non-active cache file. SAVED
     * fires any autoplay intent and rebroadcasts DOWNLOADED. For all three outcomes, a URI still
     * pending is removed and ends its foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.kangenbandlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.PATH");
                    if (intent.getBooleanExtra("com.belvotor.kangenbandlengkap.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.belvotor.kangenbandlengkap.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled target makes send throw; the exception is swallowed
                                // and playback is skipped.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a URI still pending ends a foreground count; the downloader receiver
                    // may already have removed it.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        AudioCacheService.this.finishDownload();
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.belvotor.kangenbandlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.finishDownload();
                }
            } else if ("com.belvotor.kangenbandlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePending(key);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. isCurrent is true only when the reply's cache name equals
     * currentFileName. Replies for another cache file still update the active map when it holds
     * the URI, and DOWNLOADED for another file is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            boolean isCurrent = true;
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.AUDIO_CACHE_FILENAME");
            if (fileName == null || !fileName.equals(AudioCacheService.this.currentFileName)) {
                isCurrent = false;
            }
            if ("com.belvotor.kangenbandlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FROM_URI");
                // Adding to pending here also tracks downloads this instance did not start, but
                // does not raise activeDownloads.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    AudioCacheService.this.addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.belvotor.kangenbandlengkap.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.belvotor.kangenbandlengkap.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.belvotor.kangenbandlengkap.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // A separate if rather than else-if; the actions differ, so at most one of the two
            // blocks runs.
            if ("com.belvotor.kangenbandlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String toPath;
                String fromUri = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPending = false;
                    if (isCurrent || AudioCacheService.this.cacheMap.hasItem(fromUri)) {
                        toPath = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setEnabled(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.belvotor.kangenbandlengkap.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.belvotor.kangenbandlengkap.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Checked before removePending, since removal would make isPending false;
                        // a result for the active file always ends one foreground count.
                        if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                            isPending = true;
                        }
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    if (!isCurrent) {
                        toPath = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.TO_PATH");
                        // Sent for every non-active file, whether or not the active map held the
                        // URI.
                        AudioCacheService.this.startUpdater(fileName, fromUri, toPath, intent);
                    }
                }
            } else if ("com.belvotor.kangenbandlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    long progress = intent.getLongExtra("com.belvotor.kangenbandlengkap.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.belvotor.kangenbandlengkap.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.TO_PATH");
                    if (toPath != null) {
                        toPath = AudioCacheService.getFileName(toPath);
                    } else {
                        toPath = "";
                    }
                    // Updates the same notification id used by startForeground. Byte counts are
                    // narrowed to int for setProgress, and counts up to 2147483647 pass unchanged.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(toPath).setProgress((int) total, (int) progress, false).build());
                }
            } else if ("com.belvotor.kangenbandlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            } else if ("com.belvotor.kangenbandlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.hasItem(fromUri))) {
                    // The item gets ERROR before any broadcast, so STATUS_CHANGE goes out ahead of
                    // the AudioCache ERROR.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.belvotor.kangenbandlengkap.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The message goes in the FILE extra and in ERROR_MESSAGE.
                        errorIntent.putExtra("com.belvotor.kangenbandlengkap.extra.FILE", errorMessage);
                        errorIntent.putExtra("com.belvotor.kangenbandlengkap.extra.ERROR_MESSAGE", errorMessage);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    }
                    // As with CANCELLED, the foreground count ends for the active file or a
                    // pending URI, and the URI leaves the pending set.
                    if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePending(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }
}
