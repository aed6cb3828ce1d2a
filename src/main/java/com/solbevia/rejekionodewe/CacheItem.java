/*
 * Holds one uri's mutable cache state; copy and empty give callers independent instances.
 */
package com.solbevia.rejekionodewe;

/**
 * The state an AudioCacheMap keeps for one uri.
 */
public class CacheItem {
	public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	// An empty path means no file is allocated yet.
	public String path = "";
	// True while the downloaded file is in the cache.
	public boolean available;
	public ItemStatus status = ItemStatus.READY;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * All fields are immutable values or primitives, so the copy shares nothing with the original.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.path = path;
		item.available = available;
		item.status = status;
		item.progress = progress;
		return item;
	}
}
