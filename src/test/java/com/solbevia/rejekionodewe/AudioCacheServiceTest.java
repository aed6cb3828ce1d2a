/*
 * Robolectric tests of AudioCacheService and AudioCacheMap, each run inside the Host rule:
 * starting the service, bound access, eviction past capacity, saving on destroy, merging and path
 * allocation. The tests get the service from host.send, call host.settle before asserting on
 * broadcasts or files, and fetch broadcasts with host.received by the last part of their action.
 */
package com.solbevia.rejekionodewe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solbevia.rejekionodewe.CacheItem.ItemStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	@Rule public final Host host = new Host();

	/**
	 * The receivers of AudioCacheService registered with LocalBroadcastManager.
	 */
	private int serviceReceivers() throws ReflectiveOperationException {
		// Counts through LocalBroadcastManager's private mReceivers map, read by reflection, whose
		// keys are the registered receivers.
		Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		field.setAccessible(true);
		int count = 0;
		for (Object receiver : ((Map<?, ?>)field.get(LocalBroadcastManager.getInstance(host.app))).keySet()) {
			// Counts receivers declared inside AudioCacheService, inner or anonymous, by their
			// enclosing class.
			if (receiver.getClass().getEnclosingClass() == AudioCacheService.class) ++count;
		}
		return count;
	}

	private static File file(String path, String text) throws IOException {
		// Creates any missing parent directories and overwrites the file with the text.
		new File(path).getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(path)) {
			writer.write(text);
		}
		return new File(path);
	}

	@Test public void startMakesTheChannelAndRegistersTheReceivers() throws Exception {
		AudioCacheService service = host.send(Host.action("START"));
		NotificationManager manager
				= (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Audio cache", manager.getNotificationChannel("audio_cache").getName());
		// One START yields four receivers; the destroy test expects all four to be gone again.
		assertEquals(4, serviceReceivers());
		assertFalse(service.hasEntry("http://127.0.0.1/a.mp3"));
	}

	@Test public void boundClientReadsAndSetsEntries() {
		host.send(Host.action("START"));
		AudioCacheService service = ((ServiceBinder<AudioCacheService>)host.service()
				.onBind(new Intent())).getService();
		assertSame(host.service(), service);
		String uri = "http://127.0.0.1/music/song.mp3";
		service.currentCache.setPath(uri, service.getDirectory() + "/song.mp3");
		service.setProgressWithStatus(uri, 40, ItemStatus.DOWNLOADING);
		service.setAvailable(uri, true);
		// Settles first so that the STATUS_CHANGE broadcast has been delivered.
		host.settle();

		assertTrue(service.isCached(uri));
		assertEquals("song.mp3", service.getFileName(uri));
		assertEquals(service.getDirectory() + "/song.mp3", service.getFilePath(uri));
		assertEquals(40, service.getItem(uri).progress);
		assertEquals(ItemStatus.DOWNLOADING, service.getItem(uri).status);
		Intent change = host.received("STATUS_CHANGE").get(0);
		// The status goes out by its enum name, and the uri goes out in FILE.
		assertEquals("DOWNLOADING", change.getStringExtra(Host.PREFIX + "extra.STATUS"));
		assertEquals(uri, change.getStringExtra(Host.PREFIX + "extra.FILE"));
	}

	@Test public void mapPastItsCapacityDeletesTheEldestFiles() throws IOException {
		AudioCacheService service = host.send(Host.action("START"));
		String directory = service.getDirectory();
		File first = file(directory + "/first.mp3", "first");
		// A directory with a file in it cannot be deleted.
		File second = file(directory + "/second/inside.mp3", "inside").getParentFile();
		service.currentCache.setPath("first", first.getPath());
		service.currentCache.setPath("second", second.getPath());
		// With capacity N this adds N entries after first and second, N+2 in all, so exactly the
		// two eldest are dropped and uri0 survives.
		for (int i = 0; i < AudioCacheService.getDefaultCapacity(); ++i) {
			service.setProgress("uri" + i, 0);
		}
		host.settle();

		assertFalse(first.exists());
		assertFalse(service.hasEntry("first"));
		assertFalse(service.hasEntry("second"));
		assertTrue(service.hasEntry("uri0"));
		assertEquals(first.getPath(), host.received("DELETED").get(0)
				.getStringExtra(Host.PREFIX + "extra.TO_PATH"));
		// Deleting the non-empty directory fails, and the service turns that into an ERROR naming
		// the uri and the path.
		Intent error = host.received("ERROR").get(0);
		assertEquals("second", error.getStringExtra(Host.PREFIX + "extra.FILE"));
		assertEquals("Unable to delete file " + second.getPath(),
				error.getStringExtra(Host.PREFIX + "extra.ERROR_MESSAGE"));
	}

	@Test public void stopSavesUnsavedChangesAndRemovesTheReceivers() throws Exception {
		AudioCacheService service = host.send(Host.action("START"));
		service.openCache("stop.cache", false);
		host.settle();
		// This change is made after the load has settled and is never saved explicitly, so only
		// the destroy can have written it.
		service.setStatus("http://127.0.0.1/a.mp3", ItemStatus.ERROR);
		host.destroy(AudioCacheService.class);

		assertEquals(0, serviceReceivers());
		// Reads the file straight from disk rather than through a registered map.
		assertTrue(AudioCacheLoader.read(host.app.getFileStreamPath("stop.cache"))
				.hasEntry("http://127.0.0.1/a.mp3"));
	}

	@Test public void mergeFromKeepsBothAndTheOtherWins() {
		AudioCacheMap map = new AudioCacheMap(8, null);
		map.setPath("a", "/old/a.mp3");
		map.setPath("b", "/b.mp3");
		AudioCacheMap other = new AudioCacheMap(8, null);
		other.setPath("a", "/new/a.mp3");
		other.setAvailable("c", true);
		map.mergeFrom(other);

		assertEquals("/new/a.mp3", map.getPath("a"));
		assertEquals("/b.mp3", map.getPath("b"));
		assertTrue(map.isCached("c"));
		// An entry that is not available is not cached.
		assertFalse(map.isCached("a"));
	}

	@Test public void allocatePathSkipsHeldPathsAndExistingFiles() throws IOException {
		AudioCacheMap map = new AudioCacheMap(8, null);
		String directory = map.getDirectory();
		// The query is left out of the name.
		String path = map.allocatePath("http://127.0.0.1/music/song.mp3?x=1");
		assertEquals(directory + "/song.mp3", path);
		map.setPath("held", path);
		file(directory + "/song-1.mp3", "exists");
		// song.mp3 is held by an entry and song-1.mp3 exists on disk, so the next free name is
		// song-2.mp3.
		assertEquals(directory + "/song-2.mp3", map.allocatePath("http://127.0.0.1/other/song.mp3"));
	}
}
