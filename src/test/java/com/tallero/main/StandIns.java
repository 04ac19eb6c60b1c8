/*
 * Starts one TrackingServer for the whole test JVM on the first call, reuses it on later calls,
 * and points tallero.host at it.
 */
package com.tallero.main;

import stubs.TrackingServer;

/** The stand-ins one test JVM shares, started once and pointed at by the app's server setting. */
public final class StandIns {

	public static TrackingServer server;

	private StandIns() {
	}

	public static synchronized void start() throws java.io.IOException {
		if (server == null) {
			server = new TrackingServer().start();
			System.setProperty("tallero.host", server.host());
		}
	}
}
