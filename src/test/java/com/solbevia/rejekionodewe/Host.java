/*
 * A JUnit rule that stands in for the system around AudioCacheService under Robolectric. before
 * registers one local receiver for the AudioCache broadcast actions, and after destroys the
 * services, unregisters that receiver and stops any server. send and settle drive the work: a
 * start only records the intent, and settle repeatedly idles the main looper and turns each
 * recorded intent into a created, started controller kept in services. Tests call send or settle
 * first, then read service or received.
 */
package com.solbevia.rejekionodewe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part that Robolectric leaves out: builds and starts each service that is started,
 * idles the main looper until all is quiet, and keeps each AudioCache broadcast it receives.
 */
public class Host extends ExternalResource {
	/**
	 * Joined with "AudioCache.broadcast.", "AudioCache.action." or "extra." to form the full
	 * action and extra names.
	 */
	static final String PREFIX = "com.solbevia.rejekionodewe.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, created on the first start and reused after that, so later
	 * starts reach the same instance; insertion order sets the order in which after destroys them.
	 */
	final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/**
	 * Holds every broadcast in arrival order; nothing here clears it.
	 */
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Raised before each startCommand, so start ids run 1, 2, 3 across all services.
	 */
	private int startId;
	private HttpServer server;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Override protected void before() {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Each name becomes one action, such as "DOWNLOADED" giving PREFIX +
		// "AudioCache.broadcast.DOWNLOADED".
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
				"STATUS_CHANGE", "ERROR", "DELETED", "LOADED", "SAVED", "CANCELLED"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/**
	 * Destroys what is still running, so no receiver outlives the test.
	 */
	@Override protected void after() {
		// Only services still in the map are destroyed, because destroy(Class) removes its entry
		// first.
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Serves "audio of PATH" as audio/mpeg on 127.0.0.1, a path ending in .html as text/html and a
	 * path starting with /missing as 404, one starting with /slow a second late. Returns the
	 * server's base uri.
	 */
	String serve() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below for the returned uri.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/slow")) {
				pause(1000);
			}
			// For "/a.mp3" the body is "audio of /a.mp3", 15 bytes, and that length is sent in the
			// headers before the body.
			byte[] body = ("audio of " + path).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type",
					path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A 404 response still carries the same body.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * action("DOWNLOAD") gives PREFIX + "AudioCache.action.DOWNLOAD", addressed to
	 * AudioCacheService by class.
	 */
	static Intent action(String name) {
		return new Intent(PREFIX + "AudioCache.action." + name)
				.setClass(RuntimeEnvironment.getApplication(), AudioCacheService.class);
	}

	/**
	 * Starts the intent's service as the system would, then settles.
	 */
	AudioCacheService send(Intent intent) {
		app.startService(intent);
		settle();
		// Works only because settle has built the controller for the started intent.
		return service();
	}

	AudioCacheService service() {
		// The map holds no controller until a start has been settled, and none after destroy.
		return (AudioCacheService)services.get(AudioCacheService.class).get();
	}

	void destroy(Class<?> cls) {
		// Removing the entry means a later start builds and creates a new instance.
		services.remove(cls).destroy();
		settle();
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	void settle() {
		// Twenty seconds by default.
		settle(20000);
	}

	/**
	 * Idles the main looper and starts what is started until nothing is queued, posted or running,
	 * or until the time is up.
	 */
	void settle(long millis) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
		long deadline = System.currentTimeMillis() + millis;
		// Ends after three quiet rounds in a row, each followed by a 5 ms pause, or at the
		// deadline without failing; a started service or a busy AsyncTask pool sets the count back
		// to zero.
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < deadline; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				start(started);
				quiet = 0;
			} else if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
				quiet = 0;
			} else {
				++quiet;
			}
			pause(5);
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			Class<? extends Service> cls
					= (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = services.get(cls);
			if (controller == null) {
				// create runs onCreate once, only when the class has no controller yet.
				controller = Robolectric.buildService(cls, intent).create();
				services.put(cls, controller);
			}
			// The intent reaches onStartCommand with flags 0 and the next start id.
			controller.withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The broadcasts received whose action ends with the name, such as "DOWNLOADED".
	 */
	List<Intent> received(String name) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// Matching on "." plus the name keeps a name from matching an action that merely ends
			// in the same letters.
			if (intent.getAction().endsWith("." + name)) {
				found.add(intent);
			}
		}
		return found;
	}
}
