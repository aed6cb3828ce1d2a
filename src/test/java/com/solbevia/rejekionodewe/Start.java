/*
 * Runs only when named, using the Host rule: it sends START, then sends each action token from the
 * "actions" property and prints the broadcasts that token caused. Tokens are split on whitespace
 * and then on the first "=", and the same value goes into both extras.
 */
package com.solbevia.rejekionodewe;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, which the test command does not run: starts AudioCacheService and sends it
 * the actions in the system property "actions", in order, printing each AudioCache broadcast.
 * An action is NAME or NAME=VALUE: VALUE is FROM_URI for DOWNLOAD and DELETE, FILENAME for
 * SAVE_CACHE and LOAD_CACHE; open=NAME opens a cache file through the binder, as an app does.
 *
 * mvn -B -q test -Dtest=Start -Dactions="open=my.cache DOWNLOAD=http://127.0.0.1:8000/a.mp3"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Rule public final Host host = new Host();

	@Test public void start() {
		AudioCacheService service = host.send(Host.action("START"));
		// With the property unset the split gives one empty token, so "> " is printed and nothing
		// is sent.
		for (String action : System.getProperty("actions", "").trim().split("\\s+")) {
			// The limit of 2 keeps a value that itself contains "=" whole.
			String[] parts = action.split("=", 2);
			String value = parts.length > 1 ? parts[1] : "";
			System.out.println("> " + action);
			if (parts[0].equals("open")) {
				((ServiceBinder<AudioCacheService>)service.onBind(new Intent())).getService()
						.openCache(value, false);
				host.settle();
			} else if (parts[0].length() > 0) {
				// Both extras carry the same value, so one token serves any action that reads
				// either.
				host.send(Host.action(parts[0])
						.putExtra(Host.PREFIX + "extra.FROM_URI", value)
						.putExtra(Host.PREFIX + "extra.FILENAME", value));
			}
			for (Intent intent : host.broadcasts) {
				Bundle extras = intent.getExtras();
				// PREFIX is stripped from the action and from each extra key to shorten the line.
				StringBuilder line = new StringBuilder(intent.getAction().replace(Host.PREFIX, ""));
				for (String key : extras.keySet()) {
					line.append(' ').append(key.replace(Host.PREFIX, "")).append('=').append(extras.get(key));
				}
				System.out.println(line);
			}
			// Clearing here keeps each token's output to the broadcasts it caused.
			host.broadcasts.clear();
		}
	}
}
