/*
 * Robolectric tests of how AudioCacheService and its workers move cache files: saving and
 * reopening, conditional saving, failed loads, loading again, merging another file, and a download
 * that lands in a file that is no longer current.
 */
package com.solbevia.rejekionodewe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solbevia.rejekionodewe.CacheItem.ItemStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
	@Rule public final Host host = new Host();

	/**
	 * Settles so that the load started by openCache finishes before the test goes on.
	 */
	private AudioCacheService open(String fileName) {
		AudioCacheService service = host.send(Host.action("START"));
		service.openCache(fileName, false);
		host.settle();
		return service;
	}

	private Intent saveCache(boolean onlyIfChanged) {
		return Host.action("SAVE_CACHE").putExtra(Host.PREFIX + "extra.ONLY_IF_CHANGED", onlyIfChanged);
	}

	@Test public void savedCacheOpensInANewService() {
		AudioCacheService service = open("saved.cache");
		service.currentCache.setPath("a", "/a.mp3");
		service.setAvailable("a", true);
		// b gets an entry through its status alone, with no path.
		service.setStatus("b", ItemStatus.ERROR);
		host.send(saveCache(false));
		assertEquals("saved.cache", host.received("SAVED").get(0)
				.getStringExtra(Host.PREFIX + "extra.FILENAME"));
		host.destroy(AudioCacheService.class);
		// A new process has no registered maps.
		AudioCacheService.registerCache("saved.cache", null);

		service = host.send(Host.action("START"));
		service.openCache("saved.cache", false);
		// Changed while the file loads, so merged into the loaded map.
		service.setAvailable("meanwhile", true);
		host.settle();
		// Exactly one LOADED arrives, even though an entry was changed while the file loaded.
		assertEquals(1, host.received("LOADED").size());
		assertTrue(service.isCached("meanwhile"));
		assertTrue(service.isCached("a"));
		assertEquals("/a.mp3", service.getFilePath("a"));
		// The status survives the round trip by its enum name.
		assertEquals(ItemStatus.ERROR, service.getItem("b").status);
	}

	@Test public void saveOnlyIfChangedSavesOnlyChanges() throws Exception {
		AudioCacheService service = open("changed.cache");
		host.send(saveCache(false));
		// Nothing changed since the first save, so this second request saves nothing.
		host.send(saveCache(true));
		assertEquals(1, host.received("SAVED").size());
		Thread.sleep(2);
		service.setStatus("a", ItemStatus.QUEUED);
		// The change after the last save makes this request save again.
		host.send(saveCache(true));
		assertEquals(2, host.received("SAVED").size());
	}

	@Test public void missingOrUnreadableFileIsAnError() throws Exception {
		host.send(Host.action("START"));
		// The missing file is never created, and the broken one is not JSON, so read fails while
		// parsing it.
		host.send(Host.action("LOAD_CACHE").putExtra(Host.PREFIX + "extra.FILENAME", "missing.cache"));
		try (FileWriter writer = new FileWriter(host.app.getFileStreamPath("broken.cache"))) {
			writer.write("not a cache");
		}
		host.send(Host.action("LOAD_CACHE").putExtra(Host.PREFIX + "extra.FILENAME", "broken.cache"));
		// Both loads end in an ERROR broadcast, and neither ends in LOADED.
		assertEquals(2, host.received("ERROR").size());
		assertEquals(0, host.received("LOADED").size());
	}

	@Test public void anotherFileLoadsAgain() throws Exception {
		host.send(Host.action("START"));
		AudioCacheMap other = new AudioCacheMap(8, null);
		for (String uri : new String[] {"first", "second"}) {
			other.setAvailable(uri, true);
			// The file is rewritten before each load, so the second load sees both entries.
			AudioCacheSaver.write(host.app.getFileStreamPath("another.cache"), other);
			host.send(Host.action("LOAD_CACHE").putExtra(Host.PREFIX + "extra.FILENAME", "another.cache"));
		}
		// The registered map comes from the second load, so loading a name again replaces the
		// earlier map.
		assertTrue(AudioCacheService.getRegisteredCache("another.cache").isCached("second"));
	}

	@Test public void mergeAndDeleteUnitesTheEntries() throws Exception {
		AudioCacheMap other = new AudioCacheMap(8, null);
		other.setAvailable("theirs", true);
		AudioCacheSaver.write(host.app.getFileStreamPath("other.cache"), other);
		AudioCacheService service = open("merged.cache");
		service.setAvailable("ours", true);
		// The loader is started directly rather than through an action on the service.
		host.app.startService(new Intent(host.app, AudioCacheLoader.class)
				.putExtra(Host.PREFIX + "extra.FILENAME", "other.cache")
				.putExtra(Host.PREFIX + "extra.MERGE_AND_DELETE", true));
		host.settle();

		assertTrue(service.isCached("theirs"));
		assertTrue(service.isCached("ours"));
		// MERGE_AND_DELETE removes the source file after merging and marks its name as not found.
		assertFalse(host.app.getFileStreamPath("other.cache").exists());
		assertTrue(AudioCacheService.isMarkedNotFound(host.app, "other.cache"));
		assertEquals("other.cache", host.received("LOADED").get(0)
				.getStringExtra(Host.PREFIX + "extra.FILENAME"));
	}

	@Test public void downloadForAnotherFileLandsInThatFile() throws Exception {
		String uri = host.serve() + "/a.mp3";
		AudioCacheService service = open("first.cache");
		// Switches files right after starting the download, before it can finish.
		service.download(uri);
		service.openCache("second.cache", false);
		host.settle();

		// The finished download is recorded in first.cache on disk, while second.cache, now
		// current, never gets the uri.
		AudioCacheMap first = AudioCacheLoader.read(host.app.getFileStreamPath("first.cache"));
		assertTrue(first.isCached(uri));
		assertEquals(ItemStatus.DOWNLOADED, first.getItem(uri).status);
		assertFalse(service.hasEntry(uri));
		assertEquals(first.getPath(uri), host.received("DOWNLOADED").get(0)
				.getStringExtra(Host.PREFIX + "extra.TO_PATH"));
	}
}
