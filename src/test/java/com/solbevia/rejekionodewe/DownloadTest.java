/*
 * Robolectric tests of downloads run through AudioCacheService against the server that host.serve
 * provides: two downloads with autoplay, the already-cached shortcut, HTTP and content-type
 * errors, cancelling by stopping FileDownloader, and deleting a cached file.
 */
package com.solbevia.rejekionodewe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.solbevia.rejekionodewe.CacheItem.ItemStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule public final Host host = new Host();

	/**
	 * Sends DOWNLOAD for the uri and returns the service that host.send gives back.
	 */
	private AudioCacheService download(String uri) {
		return host.send(Host.action("DOWNLOAD").putExtra(Host.PREFIX + "extra.FROM_URI", uri));
	}

	private String content(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	@Test public void downloadsEachUriIntoTheCache() throws Exception {
		String base = host.serve();
		AudioCacheService service = host.send(Host.action("START"));
		service.openCache("download.cache", false);
		host.settle();
		// One immutable broadcast PendingIntent is shared by both requests as AUTOPLAY_INTENT.
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"),
				PendingIntent.FLAG_IMMUTABLE);
		for (String name : new String[] {"/a.mp3", "/b.mp3"}) {
			host.app.startService(Host.action("DOWNLOAD")
					.putExtra(Host.PREFIX + "extra.FROM_URI", base + name)
					.putExtra(Host.PREFIX + "extra.AUTOPLAY", true)
					.putExtra(Host.PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
		}
		// Settles before any assertion so that both downloads have finished.
		host.settle();

		List<String> downloaded = new ArrayList<>();
		for (Intent intent : host.received("DOWNLOADED")) {
			downloaded.add(intent.getStringExtra(Host.PREFIX + "extra.TO_PATH"));
		}
		for (String name : new String[] {"/a.mp3", "/b.mp3"}) {
			assertTrue(service.isCached(base + name));
			// The server's body for each name is the text "audio of" followed by the name.
			assertEquals("audio of " + name, content(service.getFilePath(base + name)));
			assertTrue(downloaded.contains(service.getFilePath(base + name)));
		}
		// Two broadcasts are recorded on the application itself, one per autoplay download; the
		// result broadcasts are local and are not counted here.
		assertEquals(2, shadowOf(host.app).getBroadcastIntents().size());
		// The cache file on disk already holds the second download.
		assertTrue(AudioCacheLoader.read(host.app.getFileStreamPath("download.cache"))
				.isCached(base + "/b.mp3"));
		// The foreground notification is gone once no download is running.
		assertTrue(shadowOf(service).isForegroundStopped());

		// A cached uri is not fetched again, and the notification still goes with the next download.
		download(base + "/a.mp3");
		assertEquals(1, host.received("ALREADY_IN_CACHE").size());
		download(base + "/missing.mp3");
		// A failed download also ends the foreground state.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test public void serverErrorsAndUnacceptableTypesAreErrors() throws Exception {
		String base = host.serve();
		AudioCacheService service = download(base + "/missing.mp3");
		// page.html comes back as text/html; charset=utf-8, which the download rejects.
		download(base + "/page.html");

		assertEquals(ItemStatus.ERROR, service.getItem(base + "/missing.mp3").status);
		assertEquals(ItemStatus.ERROR, service.getItem(base + "/page.html").status);
		assertEquals("HTTP 404 Not Found", host.received("ERROR").get(0)
				.getStringExtra(Host.PREFIX + "extra.FILE"));
		// For these download errors the error text arrives in FILE.
		assertEquals("Unacceptable type: text/html; charset=utf-8", host.received("ERROR").get(1)
				.getStringExtra(Host.PREFIX + "extra.FILE"));
		// The rejected body never reached the target path.
		assertFalse(new File(service.getFilePath(base + "/page.html")).exists());
		// An empty uri is refused with false.
		assertFalse(service.download(""));
	}

	@Test public void stoppingTheDownloaderCancelsTheDownload() throws Exception {
		String uri = host.serve() + "/slow.mp3";
		AudioCacheService service = host.send(Host.action("START"));
		service.download(uri);
		// Waits 300 ms so the download of slow.mp3 has started before the downloader is destroyed.
		host.settle(300);
		host.destroy(FileDownloader.class);

		assertEquals(ItemStatus.CANCELLED, service.getItem(uri).status);
		// Cancelling leaves no file at the allocated path.
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test public void deleteRemovesTheDownloadedFile() throws Exception {
		String base = host.serve();
		AudioCacheService service = download(base + "/a.mp3");
		String path = service.getFilePath(base + "/a.mp3");
		// DELETE names the uri in FROM_URI, as DOWNLOAD does.
		host.send(Host.action("DELETE").putExtra(Host.PREFIX + "extra.FROM_URI", base + "/a.mp3"));

		assertFalse(new File(path).exists());
		assertFalse(service.isCached(base + "/a.mp3"));
		assertEquals(path, host.received("DELETED").get(0).getStringExtra(Host.PREFIX + "extra.TO_PATH"));

		// A directory with something in it cannot be deleted.
		File directory = new File(path + ".folder");
		new File(directory, "inside").mkdirs();
		service.currentCache.setPath("folder", directory.getPath());
		service.setAvailable("folder", true);
		service.deleteCache("folder");
		host.settle();
		// A failed delete keeps the entry cached and reports ERROR with the path.
		assertTrue(service.isCached("folder"));
		assertEquals("Unable to delete file " + directory.getPath(), host.received("ERROR").get(0)
				.getStringExtra(Host.PREFIX + "extra.ERROR_MESSAGE"));
	}
}
