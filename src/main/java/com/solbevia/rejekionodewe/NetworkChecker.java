/*
 * Scans the device's network interfaces for one that is up and not loopback; the result says
 * nothing about whether any host can actually be reached.
 */
package com.solbevia.rejekionodewe;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network, without a Context and without calling any address.
 */
public class NetworkChecker {
	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isOnline() {
		try {
			for (NetworkInterface networkInterface
					: Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No interface can be read, so none is up.
		}
		return false;
	}
}
