/*
 * Runs a background task per start that turns a cache file in app-private storage into an
 * AudioCacheMap, hands it to AudioCacheService and reports through AudioCacheSaver.finish. read is
 * also called directly by AudioCacheUpdater and the tests, and parses exactly the JSON that
 * AudioCacheSaver.write produces.
 */
package com.solbevia.rejekionodewe;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.solbevia.rejekionodewe.CacheItem.ItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService under that
 * name and broadcasts LOADED; a missing file gives FILE_NOT_FOUND, an unreadable one ERROR. Each
 * broadcast carries FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends Service {
	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	@Override public int onStartCommand(final Intent intent, int flags, final int startId) {
		new AsyncTask<Void, Void, String>() {
			@Override protected String doInBackground(Void... params) {
				String fileName = intent.getStringExtra("com.solbevia.rejekionodewe.extra.FILENAME");
				File file = getFileStreamPath(fileName);
				// A missing file is reported on its own, before any parsing, so a caller can tell
				// it apart from a corrupt one.
				if (!file.exists()) return "FILE_NOT_FOUND";
				try {
					// IllegalArgumentException comes from an unknown status name in read; all
					// three failures give ERROR and register nothing.
					AudioCacheService.registerCache(fileName, read(file));
					return "LOADED";
				} catch (IOException | JSONException | IllegalArgumentException e) {
					return "ERROR";
				}
			}

			@Override protected void onPostExecute(String result) {
				// Runs on the main thread; the action ends in LOADED, FILE_NOT_FOUND or ERROR.
				AudioCacheSaver.finish(AudioCacheLoader.this,
						"com.solbevia.rejekionodewe.AudioCacheLoader.broadcast." + result, intent, startId);
			}
		}.execute();
		return START_NOT_STICKY;
	}

	/**
	 * Reads a cache file as AudioCacheSaver.write writes it.
	 */
	static AudioCacheMap read(File file) throws IOException, JSONException {
		byte[] data = new byte[(int)file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		}
		JSONArray entries = new JSONArray(new String(data, "UTF-8"));
		// Built with the default capacity and no delete listener, so a file with more entries than
		// that keeps only the newest, and the files of dropped entries are deleted with no one
		// hearing the outcome.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		for (int i = 0; i < entries.length(); ++i) {
			JSONObject entry = entries.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.path = entry.getString("path");
			item.available = entry.getBoolean("available");
			// valueOf throws IllegalArgumentException for a name that is not in ItemStatus.
			item.status = ItemStatus.valueOf(entry.getString("status"));
			item.progress = entry.getInt("progress");
			map.put(entry.getString("uri"), item);
		}
		return map;
	}
}
