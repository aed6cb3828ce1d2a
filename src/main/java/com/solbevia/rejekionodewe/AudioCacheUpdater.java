/*
 * Applies one finished download to a named cache file, whether or not that map is currently
 * loaded, and writes the result back. It reuses AudioCacheLoader.read, AudioCacheSaver.write and
 * finish, so the file format and the result broadcast match those of the other workers.
 */
package com.solbevia.rejekionodewe;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.solbevia.rejekionodewe.CacheItem.ItemStatus;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one (action SET_DOWNLOADED): KEY
 * becomes available at PATH with status DOWNLOADED in AUDIO_CACHE_FILENAME, which is then
 * written. Broadcasts SAVED or ERROR with the extras it was started with, KEY, PATH, AUTOPLAY
 * and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends Service {
	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	@Override public int onStartCommand(final Intent intent, int flags, final int startId) {
		AudioCacheSaver.startForeground(this, R.id.audio_update_notification);
		new AsyncTask<Void, Void, Boolean>() {
			@Override protected Boolean doInBackground(Void... params) {
				String fileName = intent.getStringExtra("com.solbevia.rejekionodewe.extra.AUDIO_CACHE_FILENAME");
				String key = intent.getStringExtra("com.solbevia.rejekionodewe.extra.KEY");
				File file = getFileStreamPath(fileName);
				try {
					// The registered map, else the file, else a new map.
					AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
					if (map == null) {
						// A map read here is changed and written but never registered.
						map = file.exists() ? AudioCacheLoader.read(file)
								: new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
					}
					// The setters create the entry when the key is new, which can evict the map's
					// eldest entry and delete its file.
					map.setPath(key, intent.getStringExtra("com.solbevia.rejekionodewe.extra.PATH"));
					map.setAvailable(key, true);
					map.setStatus(key, ItemStatus.DOWNLOADED);
					AudioCacheSaver.write(file, map);
					return true;
				} catch (IOException | JSONException | IllegalArgumentException e) {
					// Besides I/O and JSON failures, an IllegalArgumentException from an unknown
					// status name in the file also ends as ERROR.
					return false;
				}
			}

			@Override protected void onPostExecute(Boolean saved) {
				AudioCacheSaver.finish(AudioCacheUpdater.this,
						"com.solbevia.rejekionodewe.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"),
						intent, startId);
			}
		}.execute();
		return START_NOT_STICKY;
	}
}
