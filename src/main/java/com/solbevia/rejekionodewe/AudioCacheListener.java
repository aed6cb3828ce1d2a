/*
 * Declares the callback AudioCacheMap.setStatus calls with each uri and its new status.
 */
package com.solbevia.rejekionodewe;

import com.solbevia.rejekionodewe.CacheItem.ItemStatus;

/**
 * Listeners that an AudioCacheMap tells of changes.
 */
public interface AudioCacheListener {
	interface StatusListener {
		void onStatusChanged(String uri, ItemStatus status);
	}
}
