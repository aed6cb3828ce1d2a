/*
 * Saves off the main thread in the foreground, and also holds helpers shared with the loader and
 * updater: finish for the result broadcast and shutdown, startForeground for the required
 * notification, and write for the file format that AudioCacheLoader.read parses.
 */
package com.solbevia.rejekionodewe;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that cache file and
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends Service {
	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	@Override public int onStartCommand(final Intent intent, int flags, final int startId) {
		startForeground(this, R.id.audio_save_notification);
		new AsyncTask<Void, Void, Boolean>() {
			@Override protected Boolean doInBackground(Void... params) {
				String fileName = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FILENAME");
				AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
				// A name with nothing registered under it counts as ERROR.
				if (map == null) return false;
				try {
					// write works on a copy of the entries, so the map can keep changing while the
					// file is written.
					write(getFileStreamPath(fileName), map);
					return true;
				} catch (IOException | JSONException e) {
					return false;
				}
			}

			@Override protected void onPostExecute(Boolean saved) {
				finish(AudioCacheSaver.this, "com.solbevia.rejekionodewe.AudioCacheSaver.broadcast."
						+ (saved ? "SAVED" : "ERROR"), intent, startId);
			}
		}.execute();
		return START_NOT_STICKY;
	}

	/**
	 * Broadcasts the worker's result with the extras it was started with, then ends the worker.
	 */
	static void finish(Service service, String action, Intent request, int startId) {
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// All extras of the request ride along, so receivers can match the result to the file or
		// key they asked for.
		result.putExtras(request);
		LocalBroadcastManager.getInstance(service).sendBroadcast(result);
		service.stopForeground(true);
		// stopSelf(startId) stops the service only if no later start has arrived since, so
		// overlapping requests keep it alive.
		service.stopSelf(startId);
	}

	/**
	 * A service started with startForegroundService must call startForeground at once, or the
	 * system stops it.
	 */
	static void startForeground(Service service, int id) {
		// Uses the notification channel id audio_cache, which the tests show AudioCacheService
		// creating on START.
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	/**
	 * Writes the map as a JSON array of its entries, eldest first.
	 */
	static void write(File file, AudioCacheMap map) throws IOException, JSONException {
		JSONArray entries = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : map.copyItems().entrySet()) {
			CacheItem item = entry.getValue();
			entries.put(new JSONObject()
					.put("uri", entry.getKey())
					.put("path", item.path)
					.put("available", item.available)
					.put("status", item.status.name())
					.put("progress", item.progress));
		}
		// FileOutputStream truncates the file first, and the whole array is then written in one
		// piece as UTF-8.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			out.write(entries.toString());
		}
	}
}
