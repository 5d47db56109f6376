/*
 * Keeps a cache map of audio items for one selected cache file and drives downloads, saves and
 * loads by starting separate services and reacting to their local broadcasts. Clients bind to the
 * service or send it actions. enqueueDownload starts the downloader and a foreground notification,
 * and FileDownloaderReceiver updates item states and counts finished downloads down. When that
 * count reaches zero, the map is saved if it changed and the notification is removed. Switching
 * files saves the current map, then loads or reuses the map for the new name. Maps are shared by
 * file name through a static table: the service puts a map there before starting the saver and
 * reads it back after the loader reports LOADED.
 */
package com.brameto.lagujikustikoffline;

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
 * All receivers are registered with LocalBroadcastManager, which delivers broadcasts on the main
 * thread. The fields below are therefore read and written without locks by both the receivers and
 * the public methods.
 */
public class AudioCacheService extends Service implements CacheStatusListener
{
	/**
	 * Each of these four receivers is created and registered once in onCreate, and unregistered
	 * and set to null in onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Static, so maps outlive a single service instance. It stays null until the first putCacheMap
	 * call creates it as a ConcurrentHashMap, which is why every reader checks it for null.
	 */
	private static Map<String, AudioCacheMap> cacheMapsByName;
	/**
	 * Name of the cache file whose save is in flight, or empty when none. Saver result broadcasts
	 * are acted on only when their file name matches it.
	 */
	private String savingFileName;
	/**
	 * Name of the cache file whose load is in flight, or empty when none. It is matched against
	 * loader CANCELLED, FILE_NOT_FOUND and ERROR broadcasts.
	 */
	private String loadingFileName;
	/**
	 * Incremented once per showForegroundNotification call and decremented once per finished,
	 * cancelled or failed download that this service counted. It is clamped at zero. Reaching zero
	 * triggers saveIfChanged and removes the foreground notification.
	 */
	private int activeDownloads;
	private String currentFileName = "";
	/**
	 * A file name to load once the save in flight finishes. The saver receiver consumes it on
	 * every outcome, and startLoader or a LOADED broadcast clears it.
	 */
	private String pendingFileName = "";
	/**
	 * lastSavedMillis and lastChangeMillis are compared by hasChangedSinceSave. Only a SAVED
	 * broadcast advances lastSavedMillis; status changes and loads advance lastChangeMillis.
	 */
	private long lastSavedMillis;
	private long lastChangeMillis;
	/**
	 * URLs whose downloads this service counted in activeDownloads. The field is set back to null
	 * whenever its last entry is removed, so each use checks for null first.
	 */
	private Set<String> pendingUrls;

	/**
	 * Turns downloader broadcasts into item states on the current map. It also relays them under
	 * this service's own broadcast actions, and keeps activeDownloads and pendingUrls in step.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.AUDIO_CACHE_FILENAME");
			// The downloader echoes back the cache file name that was current when the download
			// was enqueued. A URL from another file is still handled here if the current map
			// reports it as available.
			boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);
			if("com.brameto.lagujikustikoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// Marks the item as DOWNLOADING and records it as pending. addPendingUrl does not
				// touch activeDownloads, so only enqueueDownload raises the counter.
				if(fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isAvailable(fromUri))) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					addPendingUrl(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction(BROADCAST_DOWNLOADING);
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
					downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			// On DOWNLOADED, the current map entry is updated first. Then, for a download tagged
			// with another cache file, the result is also forwarded to the updater service.
			if("com.brameto.lagujikustikoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0) {
					if(isCurrentFile || cacheMap.isAvailable(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						// The autoplay PendingIntent is fired before the bookkeeping. A
						// CanceledException is swallowed so that a cancelled intent does not stop
						// the state update.
						if(intent.getBooleanExtra("com.brameto.lagujikustikoffline.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameto.lagujikustikoffline.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch(PendingIntent.CanceledException ignore) {
								}
							}
						}
						// This must be computed before the URL is removed from pendingUrls,
						// because afterwards isDownloadPending would return false and the counter
						// would not be decremented.
						boolean activeDownload = isCurrentFile || isDownloadPending(fromUri);
						if(pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if(pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded(fromUri, toPath);
						// Only downloads this service counted are decremented. Example: two
						// enqueued downloads give activeDownloads 2; the first DOWNLOADED leaves
						// 1; the second reaches 0, saves the map if it changed and drops the
						// foreground notification.
						if(activeDownload) {
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This runs whether or not the current map held the item. The updater service
					// is started with all original extras, plus the file name, the key set to the
					// URL and the target path.
					if(!isCurrentFile) {
						// the item belongs to another cache file, let the updater store it there
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						// Without a file name, URL and path, the updater would have nothing to
						// address, so the broadcast is dropped.
						if(fileName == null || fileName.isEmpty() || fromUri == null || fromUri.isEmpty() || filePath == null || filePath.isEmpty())
							return;
						Intent updaterIntent = new Intent("com.brameto.lagujikustikoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
						if(intent != null)
							updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.brameto.lagujikustikoffline.extra.AUDIO_CACHE_FILENAME", fileName);
						updaterIntent.putExtra("com.brameto.lagujikustikoffline.extra.KEY", fromUri);
						updaterIntent.putExtra("com.brameto.lagujikustikoffline.extra.PATH", filePath);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
					return;
				}
				return;
			}
			// Updates the shared notification builder with the file's last path segment and the
			// byte progress. Example: "/music/a/song.mp3" becomes "song.mp3"; a path with only
			// backslashes is split on '\\' instead.
			if("com.brameto.lagujikustikoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isAvailable(fromUri))) {
					long progressBytes = intent.getLongExtra("com.brameto.lagujikustikoffline.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.brameto.lagujikustikoffline.extra.TOTAL_BYTES", 0);
					String filePath = intent.getStringExtra(EXTRA_TO_PATH);
					if(filePath == null)
						filePath = "";
					else {
						int i = filePath.lastIndexOf('/');
						if(i < 0)
							i = filePath.lastIndexOf('\\');
						if(i >= 0)
							filePath = filePath.substring(i + 1);
					}
					Notification notification = getNotificationBuilder().setContentText(filePath)
							.setProgress((int) totalBytes, (int) progressBytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			// A cancelled download moves its item to CANCELLED. It releases its counted slot only
			// if this service counted it.
			if("com.brameto.lagujikustikoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isAvailable(fromUri))) {
					cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
					boolean activeDownload = isCurrentFile || isDownloadPending(fromUri);
					if(activeDownload) {
						if(pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if(pendingUrls.isEmpty())
								pendingUrls = null;
						}
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			// The error text from the downloader is relayed when present. Otherwise broadcastError
			// sends a generic error with an empty file extra.
			if("com.brameto.lagujikustikoffline.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if(fromUri != null && fromUri.length() > 0 && (isCurrentFile || cacheMap.isAvailable(fromUri))) {
					cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if(errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
						localBroadcastManager.sendBroadcast(errorIntent);
					} else
						broadcastError();
					boolean activeDownload = isCurrentFile || isDownloadPending(fromUri);
					if(activeDownload) {
						if(pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if(pendingUrls.isEmpty())
								pendingUrls = null;
						}
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles results from the updater service, which stores downloaded items in cache files other
	 * than the current one. Keys here are the URLs that FileDownloaderReceiver forwarded.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.brameto.lagujikustikoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.KEY");
				if(key != null && key.length() > 0) {
					String filePath = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.PATH");
					if(intent.getBooleanExtra("com.brameto.lagujikustikoffline.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameto.lagujikustikoffline.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch(PendingIntent.CanceledException ignore) {
							}
						}
					}
					// DOWNLOADED is broadcast in both branches. Only a key this service counted as
					// pending also releases a slot in activeDownloads.
					if(isDownloadPending(key)) {
						if(pendingUrls != null) {
							pendingUrls.remove(key);
							if(pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded(key, filePath);
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else
						broadcastDownloaded(key, filePath);
				}
				return;
			}
			// CANCELLED and ERROR from the updater only release the counter for keys that are
			// still pending. Other keys are ignored.
			if("com.brameto.lagujikustikoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.KEY");
				if(key != null && key.length() > 0 && isDownloadPending(key)) {
					if(pendingUrls != null) {
						pendingUrls.remove(key);
						if(pendingUrls.isEmpty())
							pendingUrls = null;
					}
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
			if("com.brameto.lagujikustikoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.KEY");
				if(key != null && key.length() > 0 && isDownloadPending(key)) {
					if(pendingUrls != null) {
						pendingUrls.remove(key);
						if(pendingUrls.isEmpty())
							pendingUrls = null;
					}
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles loader results, both for plain loads and for merge-and-delete requests. The
	 * MERGE_AND_DELETE extra tells the two apart.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.brameto.lagujikustikoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.FILENAME");
				if(fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.lagujikustikoffline.extra.MERGE_AND_DELETE", false);
					// A plain load is applied only if its file is still current. If the user
					// switched files while it ran, the result is ignored.
					if(!mergeAndDelete) {
						if(fileName.equals(currentFileName)) {
							// By now the loader has put the loaded map into the static table.
							// switchToFile merges the in-memory map, which may hold items added
							// during the load, into it. If no map is registered, a fresh one is
							// made, and startLoader returns early because loadingFileName still
							// names this file.
							switchToFile(fileName, true);
							if(fileName.equals(pendingFileName))
								pendingFileName = "";
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					} else if(fileName.length() > 0 && !fileName.equals(currentFileName)) {
						AudioCacheMap map = getCacheMap(fileName);
						if(map != null) {
							// merge the loaded cache into the current one and delete its file
							map.removalListener = cacheRemovalListener;
							map.statusListener = cacheStatusListener;
							if(map != cacheMap && cacheMap != null)
								map.mergeFrom(cacheMap);
							cacheMap = map;
							putCacheMap(currentFileName, cacheMap);
							// getFileStreamPath resolves the name inside the app's private files
							// directory.
							File audioCacheFile = getFileStreamPath(fileName);
							String filePath = audioCacheFile.getAbsolutePath();
							if(audioCacheFile.exists()) {
								// The deletion result is not acted on. The not-found flag and the
								// table removal below happen regardless.
								FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteListener() {

									@Override
									public final void onDeleted(boolean success) {
									}
								});
								fileDeleter.execute(filePath);
							}
							markNotFound(AudioCacheService.this, fileName);
							if(cacheMapsByName != null)
								cacheMapsByName.remove(fileName);
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
				}
				return;
			}
			if("com.brameto.lagujikustikoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.FILENAME");
				// A cancelled load is reported only if it is the load this service is still
				// tracking.
				if(fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
				return;
			}
			if("com.brameto.lagujikustikoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.lagujikustikoffline.extra.MERGE_AND_DELETE", false);
				// A missing file during merge-and-delete only sets the persistent not-found flag,
				// with no error broadcast. A missing file during a tracked plain load reports a
				// generic error.
				if(mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
					return;
				}
				if(fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
				return;
			}
			if("com.brameto.lagujikustikoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.lagujikustikoffline.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are ignored. Only the tracked plain load
				// reports an error and clears loadingFileName.
				if(!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
				return;
			}
		}
	}

	/**
	 * Every saver outcome clears savingFileName and starts any pending load, so a load queued
	 * behind a save proceeds whether the save succeeded, was cancelled or failed. Only SAVED
	 * advances lastSavedMillis, so after a failure hasChangedSinceSave stays true.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.brameto.lagujikustikoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					lastSavedMillis = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.brameto.lagujikustikoffline.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
			if("com.brameto.lagujikustikoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
			if("com.brameto.lagujikustikoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * AudioCacheMap reports each removed key with its file path and whether deleting the file
	 * worked. Success is broadcast as DELETED, and failure as an error with a formatted message.
	 */
	private AudioCacheMap.RemovalListener cacheRemovalListener = new AudioCacheMap.RemovalListener() {

		@Override
		public final void onRemoval(String key, String filePath, boolean success) {
			if(success)
				broadcastDeleted(key, filePath);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
		}
	};

	/**
	 * Every item status change stamps lastChangeMillis, which is what makes saveIfChanged write
	 * the map. The change is then broadcast with the state name and key, and passed on to
	 * statusListener if one is set.
	 */
	private CacheStatusListener.StatusChangeListener cacheStatusListener = new CacheStatusListener.StatusChangeListener() {

		@Override
		public final void onStatusChange(String key, CacheItem.CacheState status) {
			lastChangeMillis = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, key);
			localBroadcastManager.sendBroadcast(intent);
			if(statusListener != null)
				statusListener.onStatusChange(key, status);
		}
	};

	/**
	 * This initializer runs before onCreate and relies on cacheRemovalListener being initialized
	 * above it. Field initializers run in source order, so declaring it earlier would pass null.
	 * The status listener is attached later, in onCreate.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheRemovalListener);

	/**
	 * See {@link AudioCacheMap#AudioCacheMap(int, AudioCacheMap.RemovalListener)}.
	 */
	static int getDefaultCacheSize() {
		// Passed as the first constructor argument of every AudioCacheMap this service creates.
		return 1024;
	}

	/**
	 * Each call counts one more active download. Calling startForeground again with the same id
	 * replaces the notification shown.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * An empty or null name is ignored, and a null map removes the entry for that name. Example:
	 * putCacheMap("x", null) deletes "x" from the table.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap map) {
		if(fileName == null || fileName.length() <= 0)
			return;
		if(cacheMapsByName == null)
			cacheMapsByName = new ConcurrentHashMap<>();
		if(cacheMapsByName == null)
			return;
		if(map != null)
			cacheMapsByName.put(fileName, map);
		else
			cacheMapsByName.remove(fileName);
	}

	/**
	 * Returns null for an empty name, an unknown name, or when the table has not been created yet.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		AudioCacheMap cacheMap = null;
		if(fileName != null && fileName.length() > 0 && cacheMapsByName != null)
			cacheMap = cacheMapsByName.get(fileName);
		return cacheMap;
	}

	/**
	 * Persists a per-file flag under the key "notfound_" plus the file name in private
	 * preferences. apply() writes asynchronously, but isNotFound in this process sees the value at
	 * once.
	 */
	private static void markNotFound(Context context, String fileName) {
		if(fileName == null || fileName.length() <= 0)
			return;
		SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if(sharedPrefs == null)
			return;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if(editor == null)
			return;
		String setting = "notfound_" + fileName;
		editor.putBoolean(setting, true);
		editor.apply();
	}

	/**
	 * A second request for the file already being saved is dropped. A save of a different file
	 * replaces savingFileName. Example: while "a" saves, startSaver("b") makes the later SAVED
	 * broadcast for "a" no longer match, so it is ignored.
	 */
	private void startSaver(String fileName, AudioCacheMap map) {
		if(fileName == null || fileName.length() <= 0 || map == null || fileName.equals(savingFileName))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the file name before the saver starts, so the table holds it
		// under the name carried in the intent.
		putCacheMap(fileName, map);
		intent.putExtra("com.brameto.lagujikustikoffline.extra.FILENAME", fileName);
		savingFileName = fileName;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * A request for the file already loading is dropped. The loader is started as a plain service,
	 * not a foreground service, unlike the saver and updater.
	 */
	void startLoader(String fileName) {
		if(fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.brameto.lagujikustikoffline.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(intent); // not a foreground service
		if(fileName.equals(pendingFileName))
			pendingFileName = "";
	}

	/**
	 * With no registered map, a fresh empty map is registered and a load is started. Otherwise the
	 * existing map is reused, its listeners are re-attached, and the current map is merged into it
	 * only when merge is true. Either way, currentFileName is updated last.
	 */
	private void switchToFile(String fileName, boolean merge) {
		AudioCacheMap map = getCacheMap(fileName);
		if(map == null) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheRemovalListener);
			cacheMap.statusListener = cacheStatusListener;
			putCacheMap(fileName, cacheMap);
			startLoader(fileName);
		} else {
			map.removalListener = cacheRemovalListener;
			map.statusListener = cacheStatusListener;
			if(merge && cacheMap != null && map != cacheMap)
				map.mergeFrom(cacheMap);
			cacheMap = map;
		}
		currentFileName = fileName;
	}

	/**
	 * Reads the flag written by markNotFound. It returns false for an empty name or when the flag
	 * is absent.
	 */
	private static boolean isNotFound(Context context, String fileName) {
		boolean notFound = false;
		if(fileName != null && fileName.length() > 0) {
			SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(sharedPrefs != null) {
				String setting = "notfound_" + fileName;
				notFound = sharedPrefs.getBoolean(setting, false);
			}
		}
		return notFound;
	}

	private void saveCache(String fileName) {
		startSaver(fileName, cacheMap);
	}

	/**
	 * fileName must not be null. The load is not tracked in loadingFileName, so its results are
	 * handled only by the MERGE_AND_DELETE paths of the loader receiver.
	 */
	public void requestMergeAndDelete(String fileName) {
		if(fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.brameto.lagujikustikoffline.extra.FILENAME", fileName);
			intent.putExtra("com.brameto.lagujikustikoffline.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
	 * Example: a change at 2000 and a save at 1500 gives true; both at 2000 gives false.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeMillis > lastSavedMillis;
	}

	/**
	 * Re-registers the live map under the current name so that the saver finds this map and not a
	 * stale one.
	 */
	private void saveCurrentCache() {
		putCacheMap(currentFileName, cacheMap);
		saveCache(currentFileName);
	}

	/**
	 * Saves the current file only when a status change or load happened after the last successful
	 * save.
	 */
	private void saveIfChanged() {
		if(hasChangedSinceSave()) {
			startSaver(currentFileName, this.cacheMap);
		}
	}

	/**
	 * fileName must not be null. Example: the first call with currentFileName "" switches with
	 * merge, keeping items added to the default map. Going from "a" to "b" saves "a" first, then
	 * switches without merge. With no map, as after onDestroy, there is no save.
	 */
	public void setCurrentFile(String fileName) {
		if(fileName.length() > 0) {
			if(cacheMap != null) {
				if(fileName.equals(currentFileName))
					return;
				if(currentFileName == null || currentFileName.length() <= 0) {
					switchToFile(fileName, true);
					return;
				}
				saveCurrentCache();
			}
			switchToFile(fileName, false);
		}
	}

	/**
	 * An ArraySet ignores duplicates, so a URL that is already pending is recorded once.
	 */
	private void addPendingUrl(String url) {
		if(pendingUrls == null)
			pendingUrls = new ArraySet<>();
		pendingUrls.add(url);
	}

	/**
	 * A null URL or an empty set gives false.
	 */
	boolean isDownloadPending(String fromUri) {
		if(pendingUrls == null || fromUri == null)
			return false;
		return pendingUrls.contains(fromUri);
	}

	/**
	 * Built once and reused, so progress updates change the same builder. Its channel id matches
	 * the channel created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	public boolean download(String fromUri) {
		return enqueueDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true if the download is already pending, was found in the cache, or has been
	 * started. It returns false for no map, an empty URL, or no network. Because the cache check
	 * comes before the network check, cached items still answer true offline.
	 */
	public boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if(isDownloadPending(fromUri))
			return true;
		if(cacheMap == null || fromUri == null || fromUri.length() <= 0)
			return false;
		// The downloaded flag alone is not trusted. Example: if the flag is set but the file was
		// removed, the code falls through and downloads it again.
		if(!overwrite && cacheMap.isDownloaded(fromUri)) {
			String toPath = cacheMap.getFilePath(fromUri);
			File f = new File(toPath);
			if(f.exists()) { // cache flag says the file is downloaded, check to be sure
				cacheMap.setState(fromUri, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				return true;
			}
		}
		if(!NetworkUtils.isOnline())
			return false;
		// The foreground notification, and the counter increment, happen before the downloader
		// starts. The matching decrement comes from its DOWNLOADED, CANCELLED or ERROR broadcast.
		Notification notification = getNotificationBuilder().setContentText("").build();
		showForegroundNotification(notification);
		cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
		// Creates the cache directory if needed. mkdirs returns false when the directory already
		// exists, and that result is not checked.
		File outputDir = new File(cacheMap.getDirectory());
		outputDir.mkdirs();
		String tempFilePath = cacheMap.createTempPath(fromUri);
		// The temp path is stored on the item, while the downloader receives the final path as
		// TO_PATH.
		cacheMap.setTempPath(fromUri, tempFilePath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
		intent.putExtra("com.brameto.lagujikustikoffline.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.brameto.lagujikustikoffline.extra.AUTOPLAY", autoplay);
		// Tags the download with the cache file current now. The result broadcast echoes this tag,
		// so it can still be routed to the right file after a switch.
		intent.putExtra("com.brameto.lagujikustikoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.brameto.lagujikustikoffline.extra.TIMESTAMP", System.currentTimeMillis());
		if(autoplayIntent != null)
			intent.putExtra("com.brameto.lagujikustikoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
		intent.putExtra("com.brameto.lagujikustikoffline.extra.OVERWRITE", overwrite);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.brameto.lagujikustikoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);
		addPendingUrl(fromUri);
		return true;
	}

	public String getCacheDirectory() {
		String directory = "";
		if(cacheMap != null)
			directory = cacheMap.getDirectory();
		return directory;
	}

	/**
	 * Only QUEUED or DOWNLOADING items can be cancelled. The downloader's CANCELLED broadcast then
	 * updates the state and the counter.
	 */
	public void cancelDownload(String fromUri) {
		if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state = cacheMap.getState(fromUri);
			if(state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING)
				return;
			Intent intent = new Intent("com.brameto.lagujikustikoffline.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra("com.brameto.lagujikustikoffline.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.brameto.lagujikustikoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(intent);
		}
	}

	/**
	 * These helpers relay events as local broadcasts under this service's own actions. Receivers
	 * registered for CATEGORY_DEFAULT get them.
	 */
	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brameto.lagujikustikoffline.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brameto.lagujikustikoffline.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an empty file extra, which tells a generic error apart from broadcastErrorMessage,
	 * which names a key.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns false unless there is a map, a key, a network connection and a downloaded flag. It
	 * returns true once a background deletion has started or the flag has been cleared. An empty
	 * file path also returns true, with nothing changed.
	 */
	public boolean deleteItem(String key) {
		if(cacheMap == null || key == null || key.length() <= 0 || !NetworkUtils.isOnline() || !cacheMap.isDownloaded(key))
			return false;
		String filePath = cacheMap.getFilePath(key);
		if(filePath != null && filePath.length() > 0) {
			File f = new File(filePath);
			if(f.exists()) {
				FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {

					@Override
					public final void onDeleted(boolean success) {
						// Runs after the background deletion finishes. Only a successful delete
						// clears the downloaded flag and broadcasts DELETED.
						if(success) {
							cacheMap.setDownloaded(key, false);
							cacheMap.setState(key, CacheItem.CacheState.READY);
							broadcastDeleted(key, filePath);
						} else
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
					}
				});
				deleter.execute(filePath);
			} else {
				// The file is already gone, so the flag and state are reset directly, with no
				// broadcast.
				cacheMap.setDownloaded(key, false);
				cacheMap.setState(key, CacheItem.CacheState.READY);
			}
		}
		return true;
	}

	/**
	 * The item setters and getters below forward to the current map. Setters do nothing when there
	 * is no map, as after onDestroy, and getters return "", false or an empty item.
	 */
	public void setItemState(String fromUri, CacheItem.CacheState state) {
		if(cacheMap != null)
			cacheMap.setState(fromUri, state);
	}

	public void setItemProgress(String fromUri, int progress) {
		if(cacheMap != null)
			cacheMap.setProgress(fromUri, progress);
	}

	public void setItemDownloaded(String fromUri, boolean downloaded) {
		if(cacheMap != null)
			cacheMap.setDownloaded(fromUri, downloaded);
	}

	public void setItemProgressState(String fromUri, int progress, CacheItem.CacheState state) {
		if(cacheMap != null)
			cacheMap.setProgressState(fromUri, progress, state);
	}

	public String getItemKey(String fromUri) {
		String key = "";
		if(cacheMap != null)
			key = cacheMap.getItemKey(fromUri);
		return key;
	}

	public String getFilePath(String fromUri) {
		String filePath = "";
		if(cacheMap != null)
			filePath = cacheMap.getFilePath(fromUri);
		return filePath;
	}

	public boolean isDownloaded(String fromUri) {
		boolean downloaded = false;
		if(cacheMap != null)
			downloaded = cacheMap.isDownloaded(fromUri);
		return downloaded;
	}

	public boolean isAvailable(String fromUri) {
		boolean available = false;
		if(cacheMap != null)
			available = cacheMap.isAvailable(fromUri);
		return available;
	}

	/**
	 * CacheItem.empty() is returned instead of null when no map exists.
	 */
	public CacheItem getItem(String fromUri) {
		if(cacheMap != null)
			return cacheMap.getItem(fromUri);
		return CacheItem.empty();
	}

	// ------------------------------------------------------------------------
	// Public constants
	// ------------------------------------------------------------------------

	public static final String ACTION_START =
			"com.brameto.lagujikustikoffline.AudioCache.action.START";
	/**
	 * These ACTION_ strings are the actions dispatched by onStartCommand.
	 */
	public static final String ACTION_DOWNLOAD =
			"com.brameto.lagujikustikoffline.AudioCache.action.DOWNLOAD";
	public static final String ACTION_SAVE_CACHE =
			"com.brameto.lagujikustikoffline.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE =
			"com.brameto.lagujikustikoffline.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DELETE =
			"com.brameto.lagujikustikoffline.AudioCache.action.DELETE";
	public static final String ACTION_SET_ITEM =
			"com.brameto.lagujikustikoffline.AudioCache.action.SET_ITEM";
	/**
	 * BROADCAST_ actions are sent only through LocalBroadcastManager, to receivers in this
	 * process.
	 */
	public static final String BROADCAST_DOWNLOADING =
			"com.brameto.lagujikustikoffline.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED =
			"com.brameto.lagujikustikoffline.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE =
			"com.brameto.lagujikustikoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED =
			"com.brameto.lagujikustikoffline.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE =
			"com.brameto.lagujikustikoffline.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ERROR =
			"com.brameto.lagujikustikoffline.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_SAVED =
			"com.brameto.lagujikustikoffline.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED =
			"com.brameto.lagujikustikoffline.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_LOADED =
			"com.brameto.lagujikustikoffline.AudioCache.broadcast.LOADED";
	/**
	 * Extra keys shared by this service's broadcasts, intents to the downloader, and client
	 * intents.
	 */
	public static final String EXTRA_FROM_URI =
			"com.brameto.lagujikustikoffline.extra.FROM_URI";
	public static final String EXTRA_TO_PATH =
			"com.brameto.lagujikustikoffline.extra.TO_PATH";
	public static final String EXTRA_STATUS =
			"com.brameto.lagujikustikoffline.extra.STATUS";
	public static final String EXTRA_FILE =
			"com.brameto.lagujikustikoffline.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE =
			"com.brameto.lagujikustikoffline.extra.ERROR_MESSAGE";
	private StatusChangeListener statusListener;

	// ------------------------------------------------------------------------
	// Overridden superclass methods
	// ------------------------------------------------------------------------

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service, giving clients direct access to
		// its public methods.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// A low-importance channel with no badge, lights or vibration, hidden on the lock screen.
		// It is used by the download progress notification.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel nc = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), importance);
			nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			nc.setShowBadge(false);
			nc.enableLights(false);
			nc.enableVibration(false);
			notificationManager.createNotificationChannel(nc);
		}
		// Replaces a missing or shared EMPTY_MAP with a private map. The status listener is
		// attached here because the field initializer ran before it was usable.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheRemovalListener);
		cacheMap.statusListener = cacheStatusListener;

		// Each receiver is registered only if not already set. Registering the saver and loader
		// receivers also resets their in-flight file names to empty.
		if(fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brameto.lagujikustikoffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.brameto.lagujikustikoffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.brameto.lagujikustikoffline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.brameto.lagujikustikoffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.brameto.lagujikustikoffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brameto.lagujikustikoffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.brameto.lagujikustikoffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.brameto.lagujikustikoffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}

		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brameto.lagujikustikoffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.brameto.lagujikustikoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.brameto.lagujikustikoffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.brameto.lagujikustikoffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brameto.lagujikustikoffline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.brameto.lagujikustikoffline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.brameto.lagujikustikoffline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save. The saver started by saveIfChanged
		// therefore reports to no receiver of this instance.
		if(fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// Detaches both listeners before dropping the map. Maps registered in the static table
		// stay there for later instances.
		if(cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.removalListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent was sent to this service
		String action = intent.getAction();
		// SAVE_CACHE and LOAD_CACHE fall back to the current file name when the extra is missing
		// or empty.
		if(action.equals(ACTION_START)) {
		} else if(action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.FILENAME");
			if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			// With ONLY_IF_CHANGED true, the save runs only if hasChangedSinceSave; without it,
			// the save always runs. Example: a save at 1500 and a change at 1200 skips an
			// ONLY_IF_CHANGED request.
			if(!intent.getBooleanExtra("com.brameto.lagujikustikoffline.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
				saveCache(fileName);
			}
		} else if(action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra("com.brameto.lagujikustikoffline.extra.FILENAME");
			if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			startLoader(fileName);
		} else if(action.equals(ACTION_SET_ITEM)) {
		} else if(action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra("com.brameto.lagujikustikoffline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.brameto.lagujikustikoffline.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameto.lagujikustikoffline.extra.AUTOPLAY_INTENT");
			enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if(action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fromUri);
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service to
		// redeliver intents.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}
}
