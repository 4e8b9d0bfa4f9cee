/*
 * Each report gets its own thread named stats, so the caller never blocks.
 */
package io.galtalio.voiceengine;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Sends the engine's call statistics to the vendor's report service, without waiting for it.
 */
public class HttpUtil {

	public static void sendStatsRequest(final String url) {
		new Thread("stats") {
			public void run() {
				try (InputStream in = new URL(url).openStream()) {
					// The body is read and discarded so the request runs to its end.
					while (in.read() >= 0)
						;
				} catch (IOException e) {
					// a lost report is not retried
				}
			}
		}.start();
	}
}
