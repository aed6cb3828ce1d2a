/*
 * Holds per-uri CacheItem state in insertion order behind the object's own lock, and evicts the
 * first-added entry once the size passes the capacity, deleting its file through a FileDeleter.
 * Setters create the entry on first use, so any setter may trigger an eviction. Readers get
 * copies, while put stores the caller's object; only setStatus notifies statusListener, and it
 * does so outside the lock.
 */
package com.solbevia.rejekionodewe;

import android.net.Uri;
import android.os.Environment;

import com.solbevia.rejekionodewe.CacheItem.ItemStatus;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by uri, eldest first. Past its capacity the eldest entry is dropped and its
 * file deleted. The main thread and the workers' threads both use a map, so every access locks it.
 */
public class AudioCacheMap {
	/**
	 * Hears the outcome of deleting the file of an entry dropped for capacity.
	 */
	public interface DeleteListener {
		/**
		 * Called on the main thread with the result of File.delete, and only for dropped entries
		 * whose path is non-empty and whose file existed.
		 */
		void onDelete(String uri, String filePath, boolean status);
	}

	/**
	 * A placeholder that holds nothing.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Both listeners are read into a local before each use, so clearing one from another thread
	 * between the null check and the call cannot lead to a call on null.
	 */
	DeleteListener deleteListener;
	AudioCacheListener.StatusListener statusListener;
	/**
	 * Insertion order, not access order: updating or replacing an existing uri keeps its place, so
	 * eldest means first added.
	 */
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>() {
			@Override protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// LinkedHashMap asks this after every insert, which here always happens under the
				// map's lock; with capacity 2 the third new uri makes the size 3 and drops the
				// first. Capacity 0 drops each new entry at once.
				boolean full = size() > capacity;
				if (full) {
					deleteFile(eldest.getKey(), eldest.getValue().path);
				}
				return full;
			}
		};
	}

	private void deleteFile(final String uri, final String path) {
		// When there is no allocated path or no file, nothing is deleted and the listener is not
		// called.
		if (path.length() > 0 && new File(path).exists()) {
			new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override public void onResult(boolean success) {
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDelete(uri, path, success);
					}
				}
			}).execute(path);
		}
	}

	/**
	 * The entry for the uri, made when there is none.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public synchronized boolean hasEntry(String uri) {
		return items.containsKey(uri);
	}

	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.available;
	}

	/**
	 * A copy of the entry, or an empty item when there is none.
	 */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.copy() : CacheItem.empty();
	}

	public String getPath(String uri) {
		return getItem(uri).path;
	}

	public synchronized void setPath(String uri, String path) {
		entry(uri).path = path;
	}

	public String getFileName(String uri) {
		return new File(getPath(uri)).getName();
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
	}

	/**
	 * A path in getDirectory() named after the uri's last segment that no entry and no file holds
	 * yet: "a.mp3", then "a-1.mp3", "a-2.mp3" and so on.
	 */
	public synchronized String allocatePath(String uri) {
		// A query is not part of the last segment, so song.mp3?x=1 yields song.mp3; a uri with no
		// path segment falls back to audio.
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null) {
			name = "audio";
		}
		// Because the test is dot > 0, a leading dot stays in the base: ".mp3" has no extension
		// and becomes ".mp3-1" when taken.
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// Nothing is recorded here, so the caller must call setPath before the next call or the
		// same path comes back.
		for (int i = 1; file.exists() || holds(file.getAbsolutePath()); ++i) {
			file = new File(getDirectory(), base + "-" + i + extension);
		}
		return file.getAbsolutePath();
	}

	private boolean holds(String path) {
		for (CacheItem item : items.values()) {
			if (item.path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	public void setStatus(String uri, ItemStatus status) {
		synchronized (this) {
			entry(uri).status = status;
		}
		// The listener runs on the caller's thread after the lock is released.
		AudioCacheListener.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	public synchronized void setAvailable(String uri, boolean available) {
		entry(uri).available = available;
	}

	public synchronized void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	public void setProgressWithStatus(String uri, int progress, ItemStatus status) {
		// These are two separate locked steps, so a reader in between sees the new progress with
		// the old status.
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	/**
	 * Adds or replaces the uri's entry. The map keeps the item itself.
	 */
	public synchronized void put(String uri, CacheItem item) {
		items.put(uri, item);
	}

	/**
	 * Copies of the entries, eldest first.
	 */
	public synchronized Map<String, CacheItem> copyItems() {
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			copies.put(entry.getKey(), entry.getValue().copy());
		}
		return copies;
	}

	/**
	 * Copies the other map's entries in. On the same uri the other's entry wins.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// The other map's entries are copied under its lock and then put one by one under this
		// map's lock, so the merge is not atomic; new uris go to the end and may evict this map's
		// eldest entries.
		for (Map.Entry<String, CacheItem> entry : other.copyItems().entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}
}
