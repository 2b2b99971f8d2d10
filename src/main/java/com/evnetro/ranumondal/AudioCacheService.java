/*
 * Runs an Android service that keeps an AudioCacheMap from remote audio URIs to local files, and
 * drives work by starting helper services: FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Four receivers registered in onCreate take those helpers' local broadcasts,
 * update the map and re-send results under the AudioCache broadcast actions. currentMap and
 * currentFileName choose the active cache file, while savingFileName, loadingFileName and
 * queuedFileName track save and load requests. pendingUrls and activeDownloads keep the service in
 * the foreground until the download count drops to zero, and at that point unsaved changes are
 * saved. A static registry keyed by file name holds maps across switches so selectCache and
 * mergeCache can reuse them.
 */
package com.evnetro.ranumondal;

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
 * Bound clients receive a LocalBinder around this instance and call the public methods directly,
 * while onStartCommand maps intent actions onto the same methods.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
  /**
   * Static, so maps outlive any one service instance; created lazily by registerCache and null
   * until the first registration, in which case getCache returns null.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * Assigned in onCreate; every send method and receiver uses it, so none of them may run before
   * onCreate.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Number of startForegroundNotification calls not yet balanced by onDownloadFinished; clamped to
   * zero there so extra finishes cannot drive it negative.
   */
  private int activeDownloads;
  /**
   * Null after onDestroy; the public accessors below check for that and return defaults.
   */
  private AudioCacheMap currentMap;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * File name handed to the most recent saver start; startSaver skips a second request for the
   * same name, and saver broadcasts for any other name are ignored. Reset to "" when that save
   * reports any outcome.
   */
  private String savingFileName;
  /**
   * Name whose load waits for the current save; the saver receiver loads it after SAVED, CANCELLED
   * or ERROR, and loadFile or the loader receiver clears it once that name is loaded.
   */
  private String queuedFileName = "";
  /**
   * Name of the load request in flight; loadFile refuses to start the same name twice, and loader
   * broadcasts for other names are ignored except LOADED for currentFileName.
   */
  private String loadingFileName;
  /**
   * Compared with lastSaveTime by hasUnsavedChanges; raised by each status change and by each
   * successful load or merge.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Empty means no file selected yet; it is the fallback name for SAVE_CACHE and LOAD_CACHE
   * intents and is sent with each download so receivers can tell whether a result belongs to the
   * selected file.
   */
  private String currentFileName = "";
  /**
   * URIs with a download started or reported as DOWNLOADING and not yet finished; set back to null
   * when it empties, so every reader checks for null first.
   */
  private Set<String> pendingUrls;

  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * When non-null, receives each status change after the local STATUS_CHANGE broadcast.
   */
  private AudioCacheListener.StatusListener externalListener;

  /**
   * Given to every map this service creates or adopts; turns a delete result into a DELETED
   * broadcast, or an ERROR broadcast whose message names the local path.
   */
  private AudioCacheMap.DeleteResultListener deleteResultListener = new AudioCacheMap.DeleteResultListener() {
    @Override
    public final void onDeleteResult(String fromuri, String path, boolean deleted) {
      if (deleted) {
        sendDeleted(fromuri, path);
      } else {
        sendError(fromuri, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Size argument that every new AudioCacheMap built here receives.
   */
  static int defaultCacheSize() {
    return 1024;
  }

  /**
   * Builds a map before onCreate so accessors work from the start; field initializers have already
   * set deleteResultListener by the time this body runs.
   */
  public AudioCacheService() {
    currentMap = new AudioCacheMap(defaultCacheSize(), deleteResultListener);
  }

  /**
   * Each bind gets a fresh LocalBinder wrapping this service.
   */
  @Override
  public IBinder onBind(Intent intent) { return new LocalBinder<>(this); }

  /**
   * Returning true asks the system to call onRebind for clients that bind again after all have
   * unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) { return true; }

  /**
   * Sets up in a fixed order: notification channel, active map, status listener, then the four
   * receivers, each registered only when its field is still null.
   */
  @Override
  public void onCreate() {
    IntentFilter intentFilter;
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels are required from Android O on; the id "audio_cache" must match the
    // one passed to the builder in getNotificationBuilder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
              getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    // EMPTY is treated like null here, so the service never works on that shared map.
    if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
      currentMap = new AudioCacheMap(defaultCacheSize(), deleteResultListener);
    }
    // Without this listener, status changes would neither mark the cache as changed nor be
    // broadcast.
    currentMap.statusListener = statusListener;
    if (downloaderReceiver == null) {
      // Listens for all five FileDownloader results; the broadcasts carry the DEFAULT category,
      // which the filter must list for them to match.
      intentFilter = new IntentFilter("com.evnetro.ranumondal.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.evnetro.ranumondal.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.evnetro.ranumondal.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.evnetro.ranumondal.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.evnetro.ranumondal.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }
    if (saverReceiver == null) {
      intentFilter = new IntentFilter("com.evnetro.ranumondal.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.evnetro.ranumondal.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.evnetro.ranumondal.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, intentFilter);
        // Starting from "" lets the first startSaver call go ahead for any non-empty name.
        savingFileName = "";
      }
    }
    if (loaderReceiver == null) {
      intentFilter = new IntentFilter("com.evnetro.ranumondal.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.evnetro.ranumondal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.evnetro.ranumondal.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.evnetro.ranumondal.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, intentFilter);
        // Starting from "" lets loadFile accept any non-empty name at first.
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null) {
      intentFilter = new IntentFilter("com.evnetro.ranumondal.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.evnetro.ranumondal.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.evnetro.ranumondal.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public void onLowMemory() { super.onLowMemory(); }

  @Override
  public void onTaskRemoved(Intent rootIntent) { super.onTaskRemoved(rootIntent); }

  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Clearing the mark here lets the final saveIfChanged start even when a save for the same
      // name was still running.
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Must run while currentMap is still set, because startSaver registers that map under
    // currentFileName before starting the saver.
    saveIfChanged();
    if (currentMap != null) {
      // The map may stay in the static registry, so its listeners are detached to stop it calling
      // into this destroyed service.
      currentMap.statusListener = null;
      currentMap.deleteListener = null;
    }
    currentMap = null;
    super.onDestroy();
  }

  /**
   * Dispatches on the intent action and returns START_NOT_STICKY, so the system does not restart
   * the service by itself after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.evnetro.ranumondal.AudioCache.action.START")) {
      // Starting the service is all that is needed.
    } else if (action.equals("com.evnetro.ranumondal.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.evnetro.ranumondal.extra.FILENAME");
      // An empty or missing FILENAME falls back to currentFileName; when both are empty,
      // startSaver does nothing.
      if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        fileName = currentFileName;
      }
      // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
      // lastSaveTime, e.g. a change at 5000 after a save at 4000.
      if (!intent.getBooleanExtra("com.evnetro.ranumondal.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
        saveCache(fileName);
      }
    } else if (action.equals("com.evnetro.ranumondal.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.evnetro.ranumondal.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        fileName = currentFileName;
      }
      // loadFile ignores an empty name and a name that is already loading.
      loadFile(fileName);
    } else if (action.equals("com.evnetro.ranumondal.AudioCache.action.SET_ITEM")) {
      // Not handled here.
    } else if (action.equals("com.evnetro.ranumondal.AudioCache.action.DOWNLOAD")) {
      String url = intent.getStringExtra("com.evnetro.ranumondal.extra.FROM_URI");
      boolean force = intent.getBooleanExtra("com.evnetro.ranumondal.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.evnetro.ranumondal.extra.AUTOPLAY", false);
      // The pending intent is passed through to the downloader and fired by a receiver when the
      // file arrives with AUTOPLAY set.
      PendingIntent intenttoplay = intent.getParcelableExtra("com.evnetro.ranumondal.extra.AUTOPLAY_INTENT");
      download(url, force, autoplay, intenttoplay);
    } else if (action.equals("com.evnetro.ranumondal.AudioCache.action.DELETE")) {
      String url = intent.getStringExtra("com.evnetro.ranumondal.extra.FROM_URI");
      deleteCached(url);
    }
    return START_NOT_STICKY;
  }

  /**
   * Reacts only to saver broadcasts for savingFileName; every outcome clears that mark and then
   * starts any queued load, so a load never overlaps the save it waited for.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.evnetro.ranumondal.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.evnetro.ranumondal.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          // Recording the save time makes hasUnsavedChanges false until the next change.
          lastSaveTime = System.currentTimeMillis();
          Intent i = new Intent();
          i.setAction("com.evnetro.ranumondal.AudioCache.broadcast.SAVED");
          i.addCategory("android.intent.category.DEFAULT");
          i.putExtra("com.evnetro.ranumondal.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(i);
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            // Cleared even if loadFile skipped the name because the same name was already loading.
            queuedFileName = "";
          }
        }
      } else if ("com.evnetro.ranumondal.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.evnetro.ranumondal.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          sendCancelled(filename);
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if ("com.evnetro.ranumondal.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.evnetro.ranumondal.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          sendError();
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            loadFile(queuedFileName);
            queuedFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles two kinds of load: plain loads started by loadFile and tracked by loadingFileName, and
   * merge loads started by mergeCache with MERGE_AND_DELETE set, which are never tracked there.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.evnetro.ranumondal.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String name = intent.getStringExtra("com.evnetro.ranumondal.extra.FILENAME");
        if (name != null && name.length() > 0) {
          if (intent.getBooleanExtra("com.evnetro.ranumondal.extra.MERGE_AND_DELETE", false)) {
            // Only a successful merge marks the cache as changed, so the merged entries are saved
            // on a later save.
            if (mergeAndDelete(name)) {
              lastChangeTime = System.currentTimeMillis();
              sendLoaded(name);
            }
          } else if (name.equals(currentFileName)) {
            // With saveCurrent true, switchCache merges the current map into the registered map
            // for this name if the two differ; if the registered map is already current, only
            // listeners are reattached.
            switchCache(name, true);
            if (name.equals(queuedFileName)) {
              queuedFileName = "";
            }
            lastChangeTime = System.currentTimeMillis();
            sendLoaded(name);
            loadingFileName = "";
          } else if (name.equals(loadingFileName)) {
            // Another file stays registered for a later selectCache; only the load mark is cleared.
            loadingFileName = "";
          }
        }
      } else if ("com.evnetro.ranumondal.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String name = intent.getStringExtra("com.evnetro.ranumondal.extra.FILENAME");
        if (name != null && name.equals(loadingFileName)) {
          sendCancelled(name);
          loadingFileName = "";
        }
      } else if ("com.evnetro.ranumondal.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String name = intent.getStringExtra("com.evnetro.ranumondal.extra.FILENAME");
        if (intent.getBooleanExtra("com.evnetro.ranumondal.extra.MERGE_AND_DELETE", false)) {
          // Records the missing file so mergeCache will not ask for it again; it returns before
          // the checks below because merge loads never set loadingFileName.
          markNotFound(AudioCacheService.this, name);
          return;
        }
        if (name != null && name.equals(loadingFileName)) {
          sendError();
          loadingFileName = "";
        }
      } else if ("com.evnetro.ranumondal.AudioCacheLoader.broadcast.ERROR".equals(action)
              && !intent.getBooleanExtra("com.evnetro.ranumondal.extra.MERGE_AND_DELETE", false)) {
        String name = intent.getStringExtra("com.evnetro.ranumondal.extra.FILENAME");
        if (name != null && name.equals(loadingFileName)) {
          sendError();
          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Handles results of updateDownloaded requests, i.e. downloads recorded into a cache file other
   * than the selected one.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.evnetro.ranumondal.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.evnetro.ranumondal.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.evnetro.ranumondal.extra.PATH");
          if (intent.getBooleanExtra("com.evnetro.ranumondal.extra.AUTOPLAY", false)) {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.evnetro.ranumondal.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                // A cancelled PendingIntent only means there is nothing to play; the exception is
                // ignored and the DOWNLOADED broadcast still goes out.
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // The foreground slot is released only when this service still counts the key as
          // pending.
          if (isPending(key)) {
            removePending(key);
            sendDownloaded(key, path);
            onDownloadFinished();
          } else {
            sendDownloaded(key, path);
          }
        }
      } else if ("com.evnetro.ranumondal.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Cancelled and failed updates just release the pending slot; no broadcast is sent for
        // them.
        String key = intent.getStringExtra("com.evnetro.ranumondal.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key)) {
          removePending(key);
          onDownloadFinished();
        }
      } else if ("com.evnetro.ranumondal.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.evnetro.ranumondal.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key)) {
          removePending(key);
          onDownloadFinished();
        }
      }
    }
  }

  /**
   * filename is the cache file the download was started for, taken from download() or
   * cancelDownload(); results are acted on only when it is the selected file or when the current
   * map already knows the key.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.evnetro.ranumondal.extra.AUDIO_CACHE_FILENAME");
      // False when the extra is missing, so such results are handled only for keys already in
      // currentMap.
      boolean isCurrent = filename != null && filename.equals(currentFileName);
      String key;
      String path;
      if ("com.evnetro.ranumondal.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        key = intent.getStringExtra("com.evnetro.ranumondal.extra.FROM_URI");
        if (key != null && key.length() > 0
                && (isCurrent || currentMap.containsKey(key))) {
          path = intent.getStringExtra("com.evnetro.ranumondal.extra.TO_PATH");
          currentMap.setStatus(key, CacheItem.Status.DOWNLOADING);
          // Marking the key here lets the later DOWNLOADED, CANCELLED or ERROR result release a
          // foreground slot for it.
          markPending(key);
          Intent i = new Intent();
          i.setAction("com.evnetro.ranumondal.AudioCache.broadcast.DOWNLOADING");
          i.addCategory("android.intent.category.DEFAULT");
          i.putExtra("com.evnetro.ranumondal.extra.FROM_URI", key);
          i.putExtra("com.evnetro.ranumondal.extra.TO_PATH", path);
          broadcastManager.sendBroadcast(i);
        }
      }
      // This chain starts a new if, but the action matches at most one string, so only one branch
      // runs per broadcast.
      if ("com.evnetro.ranumondal.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        key = intent.getStringExtra("com.evnetro.ranumondal.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (isCurrent || currentMap.containsKey(key)) {
            path = intent.getStringExtra("com.evnetro.ranumondal.extra.TO_PATH");
            currentMap.setCached(key, true);
            currentMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (intent.getBooleanExtra("com.evnetro.ranumondal.extra.AUTOPLAY", false)) {
              PendingIntent pendingIntent = intent.getParcelableExtra("com.evnetro.ranumondal.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // Computed before removePending, which would otherwise make isPending false and skip
            // the release.
            boolean shouldRelease = isCurrent || isPending(key);
            removePending(key);
            // The local path comes from the broadcast, not from the map.
            sendDownloaded(key, path);
            if (shouldRelease) {
              onDownloadFinished();
            }
          }
          // A download made for another cache file is recorded in that file by the updater.
          if (!isCurrent) {
            // Runs even when the branch above also handled the key, so the other cache file
            // records the download too; updateDownloaded does nothing when filename is missing.
            path = intent.getStringExtra("com.evnetro.ranumondal.extra.TO_PATH");
            updateDownloaded(filename, key, path, intent);
          }
        }
      } else if ("com.evnetro.ranumondal.FileDownloader.broadcast.PROGRESS".equals(action)) {
        key = intent.getStringExtra("com.evnetro.ranumondal.extra.FROM_URI");
        if (key != null && key.length() > 0
                && (isCurrent || currentMap.containsKey(key))) {
          long current = intent.getLongExtra("com.evnetro.ranumondal.extra.PROGRESS_BYTES", 0);
          // Both counts default to 0 when absent and are narrowed to int for the progress bar.
          long total = intent.getLongExtra("com.evnetro.ranumondal.extra.TOTAL_BYTES", 0);
          String name = null;
          path = intent.getStringExtra("com.evnetro.ranumondal.extra.TO_PATH");
          if (path != null) {
            // Shows only the last path segment, e.g. "/files/audio/track.mp3" becomes "track.mp3".
            name = fileNameOf(path);
          }
          // The builder is shared, so this content text stays on it for later notifications built
          // from it.
          NotificationCompat.Builder builder = getNotificationBuilder();
          Notification notification = builder.setContentText(name == null ? "" : name)
                  .setProgress((int) total, (int) current, false)
                  .build();
          // Same id as startForeground, so this replaces the foreground notification rather than
          // adding a second one.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.evnetro.ranumondal.FileDownloader.broadcast.CANCELLED".equals(action)) {
        key = intent.getStringExtra("com.evnetro.ranumondal.extra.FROM_URI");
        if (key != null && key.length() > 0
                && (isCurrent || currentMap.containsKey(key))) {
          // The status is recorded even when no slot is released, for keys found in the map but
          // not pending.
          currentMap.setStatus(key, CacheItem.Status.CANCELLED);
          if (isCurrent || isPending(key)) {
            removePending(key);
            onDownloadFinished();
          }
        }
      } else if ("com.evnetro.ranumondal.FileDownloader.broadcast.ERROR".equals(action)) {
        key = intent.getStringExtra("com.evnetro.ranumondal.extra.FROM_URI");
        if (key != null && key.length() > 0
                && (isCurrent || currentMap.containsKey(key))) {
          currentMap.setStatus(key, CacheItem.Status.ERROR);
          // The downloader's ERROR_MESSAGE is re-sent in the FILE extra; when it is empty, the
          // generic error with an empty FILE is sent instead.
          String filepath = intent.getStringExtra("com.evnetro.ranumondal.extra.ERROR_MESSAGE");
          if (filepath != null && filepath.length() > 0) {
            Intent i = new Intent();
            i.setAction("com.evnetro.ranumondal.AudioCache.broadcast.ERROR");
            i.addCategory("android.intent.category.DEFAULT");
            i.putExtra("com.evnetro.ranumondal.extra.FILE", filepath);
            broadcastManager.sendBroadcast(i);
          } else {
            sendError();
          }
          if (isCurrent || isPending(key)) {
            removePending(key);
            onDownloadFinished();
          }
        }
      }
    }
  }

  /**
   * This and the following accessors forward to currentMap, and become no-ops or return "", false
   * or CacheItem.empty() once onDestroy has set it to null.
   */
  public final void setProgress(String frompath, int progress) {
    if (currentMap != null) {
      currentMap.setProgress(frompath, progress);
    }
  }

  public final void setCached(String frompath, boolean cached) {
    if (currentMap != null) {
      currentMap.setCached(frompath, cached);
    }
  }

  public final void setProgressAndStatus(String frompath, int progress, CacheItem.Status status) {
    if (currentMap != null) {
      currentMap.setProgressAndStatus(frompath, progress, status);
    }
  }

  public final void setStatus(String frompath, CacheItem.Status status) {
    if (currentMap != null) {
      currentMap.setStatus(frompath, status);
    }
  }

  public final String getCacheDirectory() {
    return currentMap != null ? currentMap.getDirectory() : "";
  }

  /**
   * Returns CacheItem.empty() instead of null when no map exists.
   */
  public final CacheItem getItem(String frompath) {
    return currentMap != null ? currentMap.getItem(frompath) : CacheItem.empty();
  }

  public final boolean contains(String frompath) {
    return currentMap != null && currentMap.containsKey(frompath);
  }

  public final boolean isCached(String frompath) {
    return currentMap != null && currentMap.isCached(frompath);
  }

  public final String getLocalPath(String frompath) {
    return currentMap != null ? currentMap.getLocalPath(frompath) : "";
  }

  public final String getUriForPath(String localpath) {
    return currentMap != null ? currentMap.getUriForPath(localpath) : "";
  }

  /**
   * An empty name is ignored, and selecting the current name does nothing. With no file chosen
   * yet, the current map is merged into the new file's map so earlier entries are kept. Otherwise
   * the old map is registered and saved under its own name, and the new file is switched to
   * without merging.
   */
  public final void selectCache(String newFileName) {
    if (newFileName.length() > 0) {
      if (currentMap != null) {
        if (newFileName.equals(currentFileName)) {
          return;
        }
        if (currentFileName == null || currentFileName.length() <= 0) {
          switchCache(newFileName, true);
          return;
        }
        // Keeps the old map in the registry so a later selectCache back to this name reuses it
        // instead of loading from disk.
        registerCache(currentFileName, currentMap);
        saveCache(currentFileName);
      }
      // Also reached when currentMap is null, which switches without merging.
      switchCache(newFileName, false);
    }
  }

  /**
   * Asks the loader for fileName with MERGE_AND_DELETE set; the loader receiver then calls
   * mergeAndDelete, or markNotFound when the file is absent.
   */
  public final void mergeCache(String fileName) {
    if (fileName.length() > 0) {
      boolean notfound;
      if (fileName.length() > 0) {
        // Reads the flag that markNotFound stores under "notfound_" plus the file name.
        SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        notfound = sharedPreferences != null && sharedPreferences.getBoolean("notfound_" + fileName, false);
      } else {
        notfound = false;
      }
      // Cache files known to be missing are not loaded again.
      if (!notfound && !fileName.equals(currentFileName)) {
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.evnetro.ranumondal.extra.FILENAME", fileName);
        i.putExtra("com.evnetro.ranumondal.extra.MERGE_AND_DELETE", true);
        startService(i);
      }
    }
  }

  /**
   * Plain queueing: no forced re-download, no autoplay and no pending intent.
   */
  public final boolean queueDownload(String frompath) { return download(frompath, false, false, null); }

  /**
   * Returns true when the URI is already pending, already cached with its file present, or newly
   * queued; returns false with no map, an empty URI or no network.
   */
  public final boolean download(String frompath, boolean force, boolean autoplay, PendingIntent pendingIntent) {
    if (isPending(frompath)) {
      return true;
    }
    // The foreground notification starts before the checks below, so activeDownloads rises by one
    // on every path past the pending check; the already-cached return and the false return lower
    // it again.
    Notification n = getNotificationBuilder()
            .setContentText("").build();
    startForegroundNotification(n);
    if (currentMap != null && frompath != null && frompath.length() > 0) {
      // A cached entry whose file has disappeared falls through and is downloaded again; force
      // skips this check entirely.
      if (!force && currentMap.isCached(frompath)) {
        String localpath = currentMap.getLocalPath(frompath);
        File f = new File(localpath);
        if (f.exists()) {
          currentMap.setStatus(frompath, CacheItem.Status.READY);
          sendAlreadyInCache(frompath, localpath);
          onDownloadFinished();
          return true;
        }
      }
      if (NetworkUtil.isAvailable()) {
        currentMap.setStatus(frompath, CacheItem.Status.QUEUED);
        // Creates the cache directory if needed; the result is not checked, and a failure would
        // show up as a downloader error.
        new File(currentMap.getDirectory()).mkdirs();
        // The new local path is stored in the map before the request is built, so TO_PATH matches
        // the map entry.
        String localpath = currentMap.makeLocalPath(frompath);
        currentMap.setLocalPath(frompath, localpath);
        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.evnetro.ranumondal.extra.FROM_URI", frompath);
        i.putExtra("com.evnetro.ranumondal.extra.TO_PATH", currentMap.getLocalPath(frompath));
        i.putExtra("com.evnetro.ranumondal.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.evnetro.ranumondal.extra.AUTOPLAY", autoplay);
        // Tags the request with the selected file so the receiver can route the result to
        // updateDownloaded if the selection changes before it finishes.
        i.putExtra("com.evnetro.ranumondal.extra.AUDIO_CACHE_FILENAME", currentFileName);
        i.putExtra("com.evnetro.ranumondal.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
          i.putExtra("com.evnetro.ranumondal.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        // force only bypasses the cached check above; the downloader is sent OVERWRITE false in
        // every case.
        i.putExtra("com.evnetro.ranumondal.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        // The downloader receives text/html as an unacceptable MIME type.
        i.putStringArrayListExtra("com.evnetro.ranumondal.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(i);
        markPending(frompath);
        return true;
      }
    }
    onDownloadFinished();
    return false;
  }

  /**
   * Sends a cancel only for QUEUED or DOWNLOADING items; the downloader's CANCELLED broadcast then
   * releases the foreground slot through the receiver.
   */
  public final void cancelDownload(String frompath) {
    if (currentMap != null && frompath != null && frompath.length() > 0) {
      CacheItem.Status status = currentMap.getStatus(frompath);
      if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
        Intent i = new Intent("com.evnetro.ranumondal.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        i.putExtra("com.evnetro.ranumondal.extra.FROM_URI", frompath);
        i.putExtra("com.evnetro.ranumondal.extra.TIMESTAMP", System.currentTimeMillis());
        i.putExtra("com.evnetro.ranumondal.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(i);
      }
    }
  }

  /**
   * Proceeds only when a network is available and the map marks the URI as cached, and then
   * returns true even though the delete finishes later; its result arrives as a DELETED or ERROR
   * broadcast.
   */
  public final boolean deleteCached(String fromuri) {
    if (currentMap != null && fromuri != null && fromuri.length() > 0 && NetworkUtil.isAvailable()
            && currentMap.isCached(fromuri)) {
      String path = currentMap.getLocalPath(fromuri);
      if (path != null && path.length() > 0) {
        File f = new File(path);
        if (f.exists()) {
          // The callback runs after the delete completes, by which time the service may already be
          // destroyed.
          FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onResult(boolean deleted) {
              if (deleted) {
                // After onDestroy there is no map left to update.
                if (currentMap != null) {
                  currentMap.setCached(fromuri, false);
                  currentMap.setStatus(fromuri, CacheItem.Status.READY);
                }
                sendDeleted(fromuri, path);
              } else {
                sendError(fromuri, getString(R.string.unable_to_delete_file, path));
              }
            }
          });
          task.execute(path);
        } else {
          // A file that is already gone is only marked uncached, and no DELETED broadcast is sent
          // for it.
          currentMap.setCached(fromuri, false);
          currentMap.setStatus(fromuri, CacheItem.Status.READY);
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Saves the current map under the given name; an empty name or a save already running for that
   * name is skipped by startSaver.
   */
  private void saveCache(String filename) { startSaver(filename, currentMap); }

  final void loadFile(String fileName) {
    // A name equal to loadingFileName is skipped, so repeated requests during one load start only
    // one loader.
    if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
      Intent i = new Intent(this, AudioCacheLoader.class);
      i.putExtra("com.evnetro.ranumondal.extra.FILENAME", fileName);
      loadingFileName = fileName;
      startService(i);
      if (fileName.equals(queuedFileName)) {
        queuedFileName = "";
      }
    }
  }

  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      startSaver(currentFileName, currentMap);
    }
  }

  /**
   * True only when a change is newer than the last confirmed save, e.g. a change at 1200 after a
   * save at 1000.
   */
  private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

  /**
   * Safe on a null set and a null URI, both of which give false.
   */
  final boolean isPending(String fromuri) { return pendingUrls != null && fromuri != null && pendingUrls.contains(fromuri); }

  private void markPending(String fromuri) {
    if (pendingUrls == null) {
      pendingUrls = new ArraySet<>();
    }
    pendingUrls.add(fromuri);
  }

  private void removePending(String fromuri) {
    if (pendingUrls != null) {
      pendingUrls.remove(fromuri);
      // Set back to null when empty, which is why isPending and markPending check for null.
      if (pendingUrls.isEmpty()) {
        pendingUrls = null;
      }
    }
  }

  /**
   * Built once and reused; the progress updates change its content text and progress bar in place.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
              "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Each call adds one to the count; startForeground with the same id replaces the notification
   * already shown.
   */
  private void startForegroundNotification(Notification n) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, n);
  }

  /**
   * Example: two downloads raise the count to 2; the first finish lowers it to 1 and stays in the
   * foreground, while the second lowers it to 0, saves changes and removes the notification.
   */
  private void onDownloadFinished() {
    activeDownloads--;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Looks for '/' first and for a backslash only when none is found; e.g. "dir\a.mp3" gives
   * "a.mp3", and a name with no separator is returned whole.
   */
  private static String fileNameOf(String path) {
    if (path == null) {
      return "";
    }
    int slash = path.lastIndexOf('/');
    if (slash < 0) {
      slash = path.lastIndexOf('\\');
    }
    return slash >= 0 ? path.substring(slash + 1) : path;
  }

  // Asks the updater to record a download in a cache file other than the current one.
  private void updateDownloaded(String audioCacheFileName, String key, String path, Intent source) {
    // Does nothing unless the file name, key and path are all non-empty.
    if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && key != null && !key.isEmpty()
            && path != null && !path.isEmpty()) {
      Intent i = new Intent("com.evnetro.ranumondal.AudioCacheUpdater.action.SET_DOWNLOADED", null,
              getApplicationContext(), AudioCacheUpdater.class);
      if (source != null) {
        // Carries the downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, and then the puts
        // below override the three routing values.
        i.putExtras(source.getExtras());
      }
      i.putExtra("com.evnetro.ranumondal.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
      i.putExtra("com.evnetro.ranumondal.extra.KEY", key);
      i.putExtra("com.evnetro.ranumondal.extra.PATH", path);
      // Started as a foreground service, as with the saver.
      ContextCompat.startForegroundService(this, i);
    }
  }

  /**
   * Generic error with an empty FILE extra, used when a save, load or download failure has no
   * message.
   */
  final void sendError() {
    Intent i = new Intent();
    i.setAction("com.evnetro.ranumondal.AudioCache.broadcast.ERROR");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("com.evnetro.ranumondal.extra.FILE", "");
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Error tied to a URI, with a readable message; used for failed deletes.
   */
  final void sendError(String fromuri, String error) {
    Intent i = new Intent();
    i.setAction("com.evnetro.ranumondal.AudioCache.broadcast.ERROR");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("com.evnetro.ranumondal.extra.ERROR_MESSAGE", error);
    i.putExtra("com.evnetro.ranumondal.extra.FILE", fromuri);
    broadcastManager.sendBroadcast(i);
  }

  final void sendLoaded(String filename) {
    Intent i = new Intent();
    i.setAction("com.evnetro.ranumondal.AudioCache.broadcast.LOADED");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("com.evnetro.ranumondal.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }

  final void sendDownloaded(String fromuri, String topath) {
    Intent i = new Intent();
    i.setAction("com.evnetro.ranumondal.AudioCache.broadcast.DOWNLOADED");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("com.evnetro.ranumondal.extra.FROM_URI", fromuri);
    i.putExtra("com.evnetro.ranumondal.extra.TO_PATH", topath);
    broadcastManager.sendBroadcast(i);
  }

  final void sendDeleted(String fromuri, String topath) {
    Intent i = new Intent();
    i.setAction("com.evnetro.ranumondal.AudioCache.broadcast.DELETED");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("com.evnetro.ranumondal.extra.FROM_URI", fromuri);
    i.putExtra("com.evnetro.ranumondal.extra.TO_PATH", topath);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * The value goes into FILENAME; callers pass the cache file name of a cancelled save or load.
   */
  final void sendCancelled(String fromuri) {
    Intent i = new Intent();
    i.setAction("com.evnetro.ranumondal.AudioCache.broadcast.CANCELLED");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("com.evnetro.ranumondal.extra.FILENAME", fromuri);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Sent instead of DOWNLOADED when download() finds the file already on disk.
   */
  private void sendAlreadyInCache(String fromuri, String topath) {
    Intent i = new Intent();
    i.setAction("com.evnetro.ranumondal.AudioCache.broadcast.ALREADY_IN_CACHE");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("com.evnetro.ranumondal.extra.FROM_URI", fromuri);
    i.putExtra("com.evnetro.ranumondal.extra.TO_PATH", topath);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Each call counts as an unsaved change, broadcasts the status by its enum name, and then
   * forwards it to externalListener.
   */
  private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
    @Override
    public final void onStatusChanged(String frompath, CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      Intent i = new Intent();
      i.setAction("com.evnetro.ranumondal.AudioCache.broadcast.STATUS_CHANGE");
      i.addCategory("android.intent.category.DEFAULT");
      i.putExtra("com.evnetro.ranumondal.extra.STATUS", status.name());
      i.putExtra("com.evnetro.ranumondal.extra.FILE", frompath);
      broadcastManager.sendBroadcast(i);
      if (externalListener != null) {
        externalListener.onStatusChanged(frompath, status);
      }
    }
  };

  /**
   * Ignores an empty name; a null cache removes the entry, because a ConcurrentHashMap cannot
   * store null values.
   */
  public static void registerCache(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (cache != null) {
          cacheMaps.put(filename, cache);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for an empty name, an unknown name, or before any registration.
   */
  public static AudioCacheMap getCache(String filename) {
    return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
  }

  /**
   * Stores a persistent flag that mergeCache checks; apply() writes it asynchronously.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  private void startSaver(String filename, AudioCacheMap cache) {
    // Skips a request for the name already being saved, and also an empty name or a null map.
    if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
      Intent i = new Intent(this, AudioCacheSaver.class);
      // Registers the map under the file name before the saver starts, so the registry holds it
      // under that name.
      registerCache(filename, cache);
      i.putExtra("com.evnetro.ranumondal.extra.FILENAME", filename);
      savingFileName = filename;
      ContextCompat.startForegroundService(this, i);
    }
  }

  private void switchCache(String filename, boolean saveCurrent) {
    AudioCacheMap cache = getCache(filename);
    // An unknown file gets a fresh registered map and a load request, and the previous map is
    // merged into it only when saveCurrent is true.
    if (cache == null) {
      AudioCacheMap previous = currentMap;
      currentMap = new AudioCacheMap(defaultCacheSize(), deleteResultListener);
      currentMap.statusListener = statusListener;
      if (saveCurrent && previous != null) {
        currentMap.mergeFrom(previous);
      }
      registerCache(filename, currentMap);
      loadFile(filename);
    } else {
      // Registry maps can outlive the service that attached their listeners, and onDestroy clears
      // them, so both are set again before the map is used.
      cache.deleteListener = deleteResultListener;
      cache.statusListener = statusListener;
      if (saveCurrent && currentMap != null && cache != currentMap) {
        cache.mergeFrom(currentMap);
      }
      currentMap = cache;
    }
    // Set last in both branches, so the map and the name change together.
    currentFileName = filename;
  }


  /**
   * Adopts the registered map for filename, merges the current map into it, and files it under
   * currentFileName; then it deletes the source file, marks it not found and drops its registry
   * entry. Returns false when no map is registered under that name or when it is the current file.
   */
  private boolean mergeAndDelete(String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
      AudioCacheMap cache = getCache(filename);
      if (cache != null) {
        if (cache != null) {
          cache.deleteListener = deleteResultListener;
          cache.statusListener = statusListener;
          if (cache != currentMap && currentMap != null) {
            cache.mergeFrom(currentMap);
          }
          currentMap = cache;
          // Stored under the current name, so the merged map becomes the selected file's entry in
          // the registry.
          registerCache(currentFileName, currentMap);
        }
        // The source lives in the app's files directory; its async delete has an empty callback,
        // so a failed delete goes unreported.
        File f = getFileStreamPath(filename);
        String filepath = f.getAbsolutePath();
        if (f.exists()) {
          new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onResult(boolean result) {
            }
          }).execute(filepath);
        }
        // Flagged as not found even though it existed, so mergeCache will not load it again.
        markNotFound(AudioCacheService.this, filename);
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
          // Dropping the entry means a later getCache for this name returns null.
          cacheMaps.remove(filename);
        }
        return true;
      }
      return false;
    }
    return false;
  }
}
