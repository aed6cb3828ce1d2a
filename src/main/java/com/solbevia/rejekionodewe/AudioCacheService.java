/*
 * Runs an Android service that keeps one audio cache map as current. It starts download, save,
 * load and update worker services for that map and turns their local broadcasts into AudioCache
 * broadcasts. Requests arrive as onStartCommand actions or as calls through the binder.
 * startDownload starts FileDownloader, raises activeDownloads and tracks the uri in queuedUris.
 * When the download ends, the downloader receiver updates the item, stops tracking the uri and
 * lowers the counter; at zero it saves if changed and leaves the foreground. Maps are handed over
 * by file name through a static registry, and savingFileName, loadingFileName and nextFileName
 * keep at most one save and one load per name in flight.
 */
package com.solbevia.rejekionodewe;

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

import com.solbevia.rejekionodewe.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
	/**
	 * Capacity given to each AudioCacheMap this service creates, whether from the field
	 * initializer, openCache or onCreate.
	 */
	static int getDefaultCapacity() { return 1024; }

	/**
	 * Handles loader results. A LOADED intent with MERGE_AND_DELETE folds another file's map into
	 * the current one. A plain LOADED intent for currentFileName opens the registered map.
	 * Failures count only when they concern loadingFileName, which is then cleared so a later
	 * loadCache for that name is not skipped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solbevia.rejekionodewe.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FILENAME");
				// merge stays true only for a non-empty name other than currentFileName, so the
				// current file is never merged into itself. For example, with currentFileName "a",
				// FILENAME "b" gives true and FILENAME "a" gives false.
				boolean merge = fileName != null && fileName.length() > 0;
				if (merge) {
					merge = !fileName.equals(currentFileName);
				}
				if (intent.getBooleanExtra("com.solbevia.rejekionodewe.extra.MERGE_AND_DELETE", false)) {
					// Merge the loaded cache into the current one and delete its file.
					if (merge) {
						// The loaded map is looked up by file name in the static registry; null
						// sets merge to false, so nothing is deleted and no LOADED broadcast is
						// sent.
						AudioCacheMap loadedCache = getRegisteredCache(fileName);
						if (loadedCache != null) {
							// Listeners are moved onto the loaded map before it becomes current,
							// so its deletes and status changes reach this service's broadcasts.
							loadedCache.deleteListener = deleteListener;
							loadedCache.statusListener = cacheStatusListener;
							AudioCacheMap previous = currentCache;
							if (loadedCache != previous) {
								if (previous != null) {
									// The old current map's entries go into the loaded map, which
									// then replaces it; the identity check skips a merge of a map
									// into itself.
									loadedCache.mergeFrom(previous);
								}
							}
							currentCache = loadedCache;
							// The merged map is registered under the current file name, so a later
							// save of currentFileName writes the merged data.
							registerCache(currentFileName, currentCache);
							File file = getFileStreamPath(fileName);
							String path = file.getAbsolutePath();
							if (file.exists()) {
								// Delete the named file if it exists.
								new FileDeleter(new FileDeleter.DeleteCallback() {
									@Override public void onResult(boolean success) {
									}
								}).execute(path);
							}
							// The merged file is marked not found in preferences and its registry
							// entry is removed, so getRegisteredCache no longer returns it under
							// that name.
							markNotFound(AudioCacheService.this, fileName);
							if (fileName != null && fileName.length() > 0
									&& caches != null)
							{
								caches.remove(fileName);
							}
						} else {
							merge = false;
						}
					}
					if (merge) {
						// Stamping lastChangeTime makes hasUnsavedChanges true, so the next
						// saveIfChanged writes the merged result.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
				} else if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
					// With loaded true, openCache merges the in-memory current map into the map
					// the loader registered and makes that map current.
					openCache(fileName, true);

					if (fileName.equals(nextFileName)) {
						nextFileName = "";
					}
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(fileName);
					// Clearing loadingFileName lets a later loadCache for the same name start a
					// new load instead of returning early.
					loadingFileName = "";
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					// Another file's map is registered by the loader. Its name is cleared so that
					// a later request loads it again.
					loadingFileName = "";
				}
			} else if ("com.solbevia.rejekionodewe.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FILENAME");
				// Only the load this service started is reported; cancels for other names are
				// ignored.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.solbevia.rejekionodewe.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FILENAME");
				// A missing file during a merge is only recorded in preferences, and no error is
				// broadcast for it.
				if (intent.getBooleanExtra("com.solbevia.rejekionodewe.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.solbevia.rejekionodewe.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FILENAME");
				// Errors during a merge are not reported; other errors count only for the file
				// being loaded.
				if (!intent.getBooleanExtra("com.solbevia.rejekionodewe.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles saver results, but only for savingFileName. Every outcome clears savingFileName and,
	 * if a load is waiting in nextFileName, starts it and clears it, so a queued load waits for
	 * the save to end.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solbevia.rejekionodewe.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// lastSaveTime is set only on success, so after a cancel or error
					// hasUnsavedChanges stays true and a later saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						loadCache(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.solbevia.rejekionodewe.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						loadCache(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.solbevia.rejekionodewe.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0) {
						loadCache(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of AudioCacheUpdater, which the downloader receiver starts for downloads
	 * that belong to another cache file. Each outcome for a tracked uri removes it from queuedUris
	 * and lowers activeDownloads; at zero the cache is saved if changed and the foreground
	 * notification is removed.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solbevia.rejekionodewe.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.solbevia.rejekionodewe.extra.KEY");
				// Broadcasts without a key are dropped before any playback or counting.
				if (uri == null || uri.length() <= 0) return;
				String toPath = intent.getStringExtra("com.solbevia.rejekionodewe.extra.PATH");
				if (intent.getBooleanExtra("com.solbevia.rejekionodewe.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent
							= intent.getParcelableExtra("com.solbevia.rejekionodewe.extra.AUTOPLAY_INTENT");
					// Start playback if requested.
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// Do nothing.
						}
					}
				}
				// Only uris this service tracks change the counter; an untracked uri still gets a
				// DOWNLOADED broadcast.
				if (isPending(uri)) {
					if (queuedUris != null) {
						queuedUris.remove(uri);
						if (queuedUris.isEmpty()) {
							// The set is dropped once empty; isPending and addPendingUri both
							// handle a null set.
							queuedUris = null;
						}
					}
					broadcastDownloaded(uri, toPath);
					// Each started download raised activeDownloads once in
					// showForegroundNotification, and this is the matching decrement. Clamping at
					// 0 keeps a second end message for the same download from driving the count
					// negative.
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true); // Remove notification.
					}
				} else {
					broadcastDownloaded(uri, toPath);
				}
			} else if ("com.solbevia.rejekionodewe.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.solbevia.rejekionodewe.extra.KEY");
				if (uri == null || uri.length() <= 0) return;
				if (isPending(uri)) {
					if (queuedUris != null) {
						queuedUris.remove(uri);
						if (queuedUris.isEmpty()) {
							queuedUris = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true); // Remove notification.
					}
				}
			} else if ("com.solbevia.rejekionodewe.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.solbevia.rejekionodewe.extra.KEY");
				if (uri == null || uri.length() <= 0) return;
				if (isPending(uri)) {
					if (queuedUris != null) {
						queuedUris.remove(uri);
						if (queuedUris.isEmpty()) {
							queuedUris = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true); // Remove notification.
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. A broadcast changes the current map only when its cache
	 * file name equals currentFileName or the current map already has an entry for the uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.solbevia.rejekionodewe.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrent = fileName != null && fileName.equals(currentFileName);
			if ("com.solbevia.rejekionodewe.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) return;
				// A uri seen downloading is added to queuedUris, so its later end message lowers
				// activeDownloads.
				if (forCurrent || currentCache.hasEntry(uri)) {
					String toPath = intent.getStringExtra("com.solbevia.rejekionodewe.extra.TO_PATH");
					currentCache.setStatus(uri, ItemStatus.DOWNLOADING);
					addPendingUri(uri);
					broadcastDownloading(uri, toPath);
				}
			}
			if ("com.solbevia.rejekionodewe.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) return;
				if (forCurrent || currentCache.hasEntry(uri)) {
					String toPath = intent.getStringExtra("com.solbevia.rejekionodewe.extra.TO_PATH");
					// The item is marked available and downloaded before the autoplay intent is
					// sent and before DOWNLOADED is broadcast.
					currentCache.setAvailable(uri, true);
					currentCache.setStatus(uri, ItemStatus.DOWNLOADED);
					if (intent.getBooleanExtra("com.solbevia.rejekionodewe.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent
								= intent.getParcelableExtra("com.solbevia.rejekionodewe.extra.AUTOPLAY_INTENT");
						// Start playback if requested.
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Do nothing.
							}
						}
					}
					// A download for the current file counts as pending even when its uri is not
					// in queuedUris, so the counter is lowered for it either way.
					boolean isPending = forCurrent;
					if (!isPending) {
						isPending = isPending(uri);
					}
					if (queuedUris != null) {
						queuedUris.remove(uri);
						if (queuedUris.isEmpty()) {
							queuedUris = null;
						}
					}
					broadcastDownloaded(uri, toPath);
					if (isPending) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true); // Remove notification.
						}
					}
				}
				// A download for another cache file goes on to AudioCacheUpdater with that file
				// name, key and path, even when the current map also had the uri.
				if (!forCurrent) {
					String toPath = intent.getStringExtra("com.solbevia.rejekionodewe.extra.TO_PATH");
					if (fileName != null && !fileName.isEmpty()
							&& uri != null && !uri.isEmpty()
							&& toPath != null && !toPath.isEmpty())
					{

						Intent updaterIntent = new Intent(
								"com.solbevia.rejekionodewe.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
						// All downloader extras are copied before the three named ones are set, so
						// those three override any copied values.
						updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.solbevia.rejekionodewe.extra.AUDIO_CACHE_FILENAME", fileName);
						updaterIntent.putExtra("com.solbevia.rejekionodewe.extra.KEY", uri);
						updaterIntent.putExtra("com.solbevia.rejekionodewe.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			} else if ("com.solbevia.rejekionodewe.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) return;
				if (forCurrent || currentCache.hasEntry(uri)) {
					long progress = intent.getLongExtra("com.solbevia.rejekionodewe.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.solbevia.rejekionodewe.extra.TOTAL_BYTES", 0);
					String text = intent.getStringExtra("com.solbevia.rejekionodewe.extra.TO_PATH");
					// The notification text is the file name after the last '/' or, when there is
					// none, after the last backslash. For example "/data/cache/song.mp3" shows
					// "song.mp3"; a missing TO_PATH shows empty text.
					if (text == null) {
						text = "";
					} else {
						int pos = text.lastIndexOf('/');
						if (pos < 0) {
							pos = text.lastIndexOf('\\');
						}
						if (pos >= 0) {
							text = text.substring(pos + 1);
						}
					}

					Notification notification = getNotificationBuilder()
							.setContentText(text)
							// max goes first.
							.setProgress((int)max, (int)progress, false)
							.build();

					// The same id as the foreground notification is used, so each progress update
					// replaces that notification rather than adding one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.solbevia.rejekionodewe.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) return;
				if (forCurrent || currentCache.hasEntry(uri)) {
					currentCache.setStatus(uri, ItemStatus.CANCELLED);
					// The counter is lowered only for the current file or a tracked uri, which are
					// the downloads that raised it.
					forCurrent = forCurrent || isPending(uri);
					if (forCurrent) {
						if (queuedUris != null) {
							queuedUris.remove(uri);
							if (queuedUris.isEmpty()) {
								queuedUris = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true); // Remove notification.
						}
					}
				}
			} else if ("com.solbevia.rejekionodewe.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) return;
				if (forCurrent || currentCache.hasEntry(uri)) {
					currentCache.setStatus(uri, ItemStatus.ERROR);
					// A non-empty ERROR_MESSAGE is forwarded in the FILE extra; otherwise a
					// generic error with an empty FILE is sent.
					String message = intent.getStringExtra("com.solbevia.rejekionodewe.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.solbevia.rejekionodewe.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.solbevia.rejekionodewe.extra.FILE", message);
						localBroadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					forCurrent = forCurrent || isPending(uri);
					if (forCurrent) {
						if (queuedUris != null) {
							queuedUris.remove(uri);
							if (queuedUris.isEmpty()) {
								queuedUris = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true); // Remove notification.
						}
					}
				}
			}
		}
	}

	/**
	 * Preferences file that holds the not-found marks; each key is the prefix followed by a cache
	 * file name.
	 */
	private static final String PREFS_NAME = "AudioCacheService";
	private static final String PREFS_KEY_NOT_FOUND_PREFIX = "notfound_";

	/**
	 * Names of the file being saved and being loaded, with an empty string meaning none;
	 * startSaving and loadCache return early for a name that is already in progress.
	 */
	private String savingFileName;
	private String loadingFileName;
	/**
	 * A load waiting for the current save to end; the saver receiver starts it after any save
	 * outcome and clears it.
	 */
	private String nextFileName = "";
	String currentFileName = "";
	/**
	 * lastChangeTime later than lastSaveTime means unsaved changes; both hold
	 * System.currentTimeMillis values.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	// Count of foreground requests; the foreground state ends when it drops to 0.
	private int activeDownloads;
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/*
	caches holds the registered caches by file name.
	 */
	private static Map<String, AudioCacheMap> caches;
	// Uris whose downloads are being tracked by this service.
	private Set<String> queuedUris;
	/**
	 * Reports a map's delete result: success broadcasts DELETED, failure an ERROR naming the path.
	 * It is attached wherever a map becomes current.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDelete(String uri, String filePath, boolean status) {
			if (status) {
				broadcastDeleted(uri, filePath);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/*
	This service deals only with one cache file at a time.
	currentCache is the data map for the current cache.
	The currentCache can be saved to dedicated cache file, currentFileName.
	Other cache files can be merged into the currentCache when loaded with merge-and-delete.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
	/**
	 * Each status change of the current map stamps lastChangeTime, which later lets saveIfChanged
	 * write the file, and is re-broadcast as STATUS_CHANGE.
	 */
	private AudioCacheListener.StatusListener
			cacheStatusListener = new AudioCacheListener.StatusListener() {
		@Override
		public void onStatusChanged(String uri, ItemStatus status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(uri, status);
		}
	};
	/**
	 * Optional listener called after each STATUS_CHANGE broadcast when it is not null.
	 */
	private AudioCacheListener.StatusListener statusListener;

	/**
	 * Stores the map under the name, or removes the entry when map is null; a null or empty name
	 * is ignored. The registry is a static ConcurrentHashMap made on first use, which rejects null
	 * keys and values, and both are screened out here.
	 */
	public static void registerCache(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (map != null) {
				caches.put(fileName, map);
			} else {
				caches.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, when the registry is not yet made, or when no map is
	 * registered under the name.
	 */
	public static AudioCacheMap getRegisteredCache(String fileName) {
		AudioCacheMap map = null;
		if (fileName != null && fileName.length() > 0) {
			if (caches != null) {
				map = caches.get(fileName);
			}
		}
		return map;
	}

	/**
	 * fileName must not be null, since its length is read before any check; a name never marked
	 * reads as false.
	 */
	static boolean isMarkedNotFound(Context context, String fileName) {
		boolean marked = false;
		if (fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (prefs != null) {
				marked = prefs.getBoolean(PREFS_KEY_NOT_FOUND_PREFIX + fileName, false);
			}
		}
		return marked;
	}

	/**
	 * apply writes the file in the background, but the in-memory preferences change at once, so
	 * isMarkedNotFound sees the mark right away.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(PREFS_KEY_NOT_FOUND_PREFIX + fileName, true).apply();
				}
			}
		}
	}

	/**
	 * STATUS carries the enum constant's name, which ItemStatus.valueOf can turn back into the
	 * constant.
	 */
	private void broadcastStatusChange(String uri, ItemStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.solbevia.rejekionodewe.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbevia.rejekionodewe.extra.STATUS", status.name());
		intent.putExtra("com.solbevia.rejekionodewe.extra.FILE", uri);
		localBroadcastManager.sendBroadcast(intent);
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, status);
		}
	}

	/**
	 * Every call raises activeDownloads. startForeground with the same id replaces the
	 * notification, so all downloads share one notification that the receivers remove when the
	 * count reaches zero.
	 */
	private void showForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void broadcastAlreadyInCache(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.solbevia.rejekionodewe.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbevia.rejekionodewe.extra.FROM_URI", uri);
		intent.putExtra("com.solbevia.rejekionodewe.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the current map under currentFileName only after a change newer than the last
	 * successful save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFileName, currentCache);
		}
	}

	/**
	 * Does nothing for a null or empty name, a null map, or a name already being saved. The map is
	 * registered under the name before the saver starts, and savingFileName is set so the saver
	 * receiver matches the result.
	 */
	private void startSaving(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
			if (fileName.equals(savingFileName)) return;

			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(fileName, cache);
			// Send the filename since we do not necessarily use currentFileName
			// for saving.
			saverIntent.putExtra("com.solbevia.rejekionodewe.extra.FILENAME", fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.solbevia.rejekionodewe.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbevia.rejekionodewe.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The builder is made once and reused, so content text and progress set by one caller carry
	 * over into later builds. Its channel id is the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
					;
		}
		return notificationBuilder;
	}

	/**
	 * ArraySet ignores duplicates, so a uri reported twice is tracked once.
	 */
	private void addPendingUri(String uri) {
		if (queuedUris == null) {
			queuedUris = new ArraySet<>();
		}
		queuedUris.add(uri);
	}

	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves the current map under any given name; startSaving also registers the map under that
	 * name.
	 */
	final void saveCache(String fileName) {
		startSaving(fileName, currentCache);
	}

	/**
	 * Skips a null, empty or already-loading name. The loader is started as a plain service, not a
	 * foreground one, and a nextFileName equal to this name is cleared since its load is now
	 * running.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (fileName.equals(loadingFileName)) return;

			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.solbevia.rejekionodewe.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(loaderIntent);

			if (fileName.equals(nextFileName)) {
				nextFileName = "";
			}
		}
	}

	/**
	 * With no map registered for fileName, a fresh empty map becomes current, is registered and a
	 * load is started. Otherwise the registered map gets this service's listeners and becomes
	 * current; when loaded is true the previous current map is merged into it first. Either way
	 * currentFileName becomes fileName.
	 */
	final void openCache(String fileName, boolean loaded) {
		AudioCacheMap registeredCache = getRegisteredCache(fileName);
		if (registeredCache == null) {
			currentCache = new AudioCacheMap(
					getDefaultCapacity(), deleteListener);
			currentCache.statusListener = cacheStatusListener;
			registerCache(fileName, currentCache);
			loadCache(fileName);
		} else {
			registeredCache.deleteListener = deleteListener;
			registeredCache.statusListener = cacheStatusListener;
			if (loaded && currentCache != null) {
				if (registeredCache != currentCache) {
					registeredCache.mergeFrom(currentCache);
				}
			}
			currentCache = registeredCache;
		}
		currentFileName = fileName;
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.solbevia.rejekionodewe.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbevia.rejekionodewe.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.solbevia.rejekionodewe.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbevia.rejekionodewe.extra.FROM_URI", uri);
		intent.putExtra("com.solbevia.rejekionodewe.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.solbevia.rejekionodewe.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbevia.rejekionodewe.extra.FROM_URI", uri);
		intent.putExtra("com.solbevia.rejekionodewe.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.solbevia.rejekionodewe.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbevia.rejekionodewe.extra.FROM_URI", uri);
		intent.putExtra("com.solbevia.rejekionodewe.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * True only for a non-null uri in a non-null set.
	 */
	final boolean isPending(String uri) {
		return queuedUris != null && uri != null && queuedUris.contains(uri);
	}

	/**
	 * A generic error with an empty FILE extra; broadcastErrorMessage is the variant that names
	 * the uri and a message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.solbevia.rejekionodewe.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbevia.rejekionodewe.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.solbevia.rejekionodewe.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbevia.rejekionodewe.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.solbevia.rejekionodewe.extra.FILE", uri);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.solbevia.rejekionodewe.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solbevia.rejekionodewe.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns true when the uri is already tracked, already on disk or a download was started, and
	 * false for a null or empty uri, a null map or no network. With forceDownload false, a cached
	 * entry whose file still exists is set READY and reported ALREADY_IN_CACHE; if the file is
	 * gone, it is downloaded anew.
	 */
	public final boolean startDownload(String uri, boolean forceDownload,
			boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(uri)) return true;

		if (currentCache != null && uri != null && uri.length() > 0) {
			if (!forceDownload && currentCache.isCached(uri)) {
				String path = currentCache.getPath(uri);
				File file = new File(path);
				if (file.exists()) {
					currentCache.setStatus(uri, ItemStatus.READY);
					broadcastAlreadyInCache(uri, path);
					return true;
				}
			}
			// An offline request returns false without touching the counter or the item status.
			if (NetworkChecker.isOnline()) {
				// Only a download that is started raises the counter, since only its end lowers it.
				NotificationCompat.Builder builder = getNotificationBuilder();
				Notification notification = builder.setContentText("").build();
				showForegroundNotification(notification);
				currentCache.setStatus(uri, ItemStatus.QUEUED);
				// The cache directory is made before a path is allocated in it; the result of
				// mkdirs is not checked.
				File dirFile = new File(currentCache.getDirectory());
				dirFile.mkdirs();
				String filePath = currentCache.allocatePath(uri);
				currentCache.setPath(uri, filePath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.solbevia.rejekionodewe.extra.FROM_URI", uri);
				intent.putExtra("com.solbevia.rejekionodewe.extra.TO_PATH", currentCache.getPath(uri));
				intent.putExtra("com.solbevia.rejekionodewe.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.solbevia.rejekionodewe.extra.AUTOPLAY", autoplay);
				// currentFileName travels with the download, and the downloader receiver compares
				// it with currentFileName to tell whether the result belongs to the current map or
				// goes to AudioCacheUpdater.
				intent.putExtra("com.solbevia.rejekionodewe.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.solbevia.rejekionodewe.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.solbevia.rejekionodewe.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.solbevia.rejekionodewe.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// text/html is listed as unacceptable, so an HTML response is not accepted as
				// audio.
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra(
						"com.solbevia.rejekionodewe.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// Start the service.
				startService(intent);
				// The uri is tracked after the service starts, and the isPending check at the top
				// then returns true for repeat requests until the download ends.
				addPendingUri(uri);
				return true;
			}
		}
		return false;
	}

	/**
	 * A download with no force and no autoplay.
	 */
	public final boolean download(String uri) {
		return startDownload(uri, false, false, null);
	}

	public final boolean isCached(String uri) {
		boolean cached = false;
		if (currentCache != null) {
			cached = currentCache.isCached(uri);
		}
		return cached;
	}

	public final boolean hasEntry(String uri) {
		boolean result = false;
		if (currentCache != null) {
			result = currentCache.hasEntry(uri);
		}
		return result;
	}

	public final String getDirectory() {
		String result = "";
		if (currentCache != null) {
			result = currentCache.getDirectory();
		}
		return result;
	}

	public final String getFileName(String uri) {
		String result = "";
		if (currentCache != null) {
			result = currentCache.getFileName(uri);
		}
		return result;
	}

	public final String getFilePath(String uri) {
		String result = "";
		if (currentCache != null) {
			result = currentCache.getPath(uri);
		}
		return result;
	}

	/**
	 * With no map, CacheItem.empty() is returned instead of null.
	 */
	public final CacheItem getItem(String uri) {
		CacheItem result;
		if (currentCache != null) {
			result = currentCache.getItem(uri);
		} else {
			result = CacheItem.empty();
		}
		return result;
	}

	/**
	 * Returns true as soon as the uri is cached. The file is deleted in the background, and the
	 * outcome arrives as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCache(final String uri) {
		if (currentCache == null || uri == null || uri.length() <= 0)
			return false;

		boolean result = false;
		if (currentCache.isCached(uri)) {
			final String path = currentCache.getPath(uri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// On success the entry stays in the map but is marked unavailable and READY;
					// the callback runs once the background delete has finished.
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onResult(boolean status) {
							if (status) {
								currentCache.setAvailable(uri, false);
								currentCache.setStatus(uri, ItemStatus.READY);
								broadcastDeleted(uri, path);
							} else {
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					// A file that is already missing is marked unavailable at once, with no
					// broadcast.
					currentCache.setAvailable(uri, false);
					currentCache.setStatus(uri, ItemStatus.READY);
				}
			}
			// true is returned for any cached uri, even when its path is empty and nothing is
			// deleted.
			result = true;
		}

		return result;
	}

	/**
	 * This setter and the three below forward to the current map and do nothing when it is null.
	 */
	public final void setAvailable(String uri, boolean availability) {
		if (currentCache != null) {
			currentCache.setAvailable(uri, availability);
		}
	}

	public final void setStatus(String uri, ItemStatus status) {
		if (currentCache != null) {
			currentCache.setStatus(uri, status);
		}
	}

	public final void setProgressWithStatus(String uri, int progress, ItemStatus status) {
		if (currentCache != null) {
			currentCache.setProgressWithStatus(uri, progress, status);
		}
	}

	public final void setProgress(String uri, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(uri, progress);
		}
	}

	@Override public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service, through which clients call its
		// public methods directly.
		return new ServiceBinder<>(this);
	}

	@Override public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	/**
	 * START_NOT_STICKY means the system does not restart the service for these commands after
	 * killing it. intent and its action must not be null, since getAction().equals is called
	 * unchecked.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		int result = START_NOT_STICKY;
		String actionStr = intent.getAction();
		if (actionStr.equals("com.solbevia.rejekionodewe.AudioCache.action.START")) {
			// Nothing to do.
		} else if (actionStr.equals("com.solbevia.rejekionodewe.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FILENAME");
			// An empty FILENAME falls back to currentFileName; when both are empty, saveCache does
			// nothing.
			if ((fileName == null || fileName.length() == 0)
					&& (currentFileName != null && currentFileName.length() > 0))
			{
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED the save runs only if hasUnsavedChanges; without it the save
			// always runs.
			boolean justWhenChanged
					= intent.getBooleanExtra("com.solbevia.rejekionodewe.extra.ONLY_IF_CHANGED", false);
			if (!justWhenChanged || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if (actionStr.equals("com.solbevia.rejekionodewe.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0)
					&& (currentFileName != null && currentFileName.length() > 0))
			{
				fileName = currentFileName;
			}
			loadCache(fileName);
		} else if (actionStr.equals("com.solbevia.rejekionodewe.AudioCache.action.SET_ITEM")) {
		} else if (actionStr.equals("com.solbevia.rejekionodewe.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FROM_URI");
			// OVERWRITE becomes forceDownload, which skips the already-cached check in
			// startDownload.
			boolean overwrite
					= intent.getBooleanExtra("com.solbevia.rejekionodewe.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.solbevia.rejekionodewe.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(
					"com.solbevia.rejekionodewe.extra.AUTOPLAY_INTENT");
			startDownload(uri, overwrite, autoplay, autoplayIntent);
		} else if (actionStr.equals("com.solbevia.rejekionodewe.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FROM_URI");
			deleteCache(uri);
		}
		return result;
	}

	/**
	 * Receivers are unregistered first so no later worker result reaches this instance. A final
	 * save is then tried if changed, and the map's listeners are cleared, since the map may stay
	 * in the static registry.
	 */
	@Override public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (currentCache != null) {
			// Make sure the current cache does not broadcast status.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =
				(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist from Android O on; this one is low importance, hidden on the
		// lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// currentCache already holds a map from its field initializer; it is replaced only when
		// null or the shared EMPTY map.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
		}
		currentCache.statusListener = cacheStatusListener;

		// Each receiver is created and registered only once, and the saver and loader name fields
		// are reset to empty when their receiver is.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.solbevia.rejekionodewe.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.solbevia.rejekionodewe.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.solbevia.rejekionodewe.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.solbevia.rejekionodewe.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.solbevia.rejekionodewe.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.solbevia.rejekionodewe.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.solbevia.rejekionodewe.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.solbevia.rejekionodewe.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.solbevia.rejekionodewe.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.solbevia.rejekionodewe.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.solbevia.rejekionodewe.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.solbevia.rejekionodewe.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFileName = "";
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.solbevia.rejekionodewe.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.solbevia.rejekionodewe.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.solbevia.rejekionodewe.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * No cache data is released on low memory; only the default behaviour runs.
	 */
	@Override public void onLowMemory() {
		super.onLowMemory();
	}

	@Override public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}
}
