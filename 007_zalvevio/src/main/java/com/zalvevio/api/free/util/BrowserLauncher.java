package com.zalvevio.api.free.util;

import com.zalvevio.api.base.logging.ClcLogger;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;

/**
 * Tries to open a URL in the system's default browser.
 */
public class BrowserLauncher {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, BrowserLauncher.class);

	/**
	 * Opens the URL through the Java desktop feature, if the platform supports it.
	 */
	public static void openURL(String url) throws IOException {
		try {
			if (Desktop.isDesktopSupported()) {
				LOGGER.info("Opening (Java Desktop): " + url);
				Desktop desktop = Desktop.getDesktop();
				if (desktop.isSupported(Desktop.Action.BROWSE)) {
					// URI.create throws IllegalArgumentException on a malformed string. The catch
					// below turns that into an IOException.
					URI uri = URI.create(url);

					Desktop.getDesktop().browse(uri);
					return;
				}
			}
			// Reached when desktop or BROWSE support is missing. Nothing opens, and the caller
			// gets no exception.
			LOGGER.warn("Open browser not supported by platform");				
		}
		catch (Exception e)
		{
			LOGGER.warn("Opening URL through Java desktop feature failed: ", e);						
			throw new IOException("Opening URL failed", e);
		}
	}
}
