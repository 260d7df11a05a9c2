/*
 * Resolves an icon path to an ImageIcon, searching first the thread's context class loader and
 * then the plugin class loader. It falls back to the bundled icon_missing.png when the path is
 * null, cannot be found, or fails the Windows case check. Returned icons remember their resource
 * URL and paint with bicubic interpolation.
 */
package com.zalvevio.api.base.icon;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;

import org.slf4j.Logger;

public final class IconLoader {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "Icon");
	private static final String FALL_BACK_ICON_PATH = "icon_missing.png";

	public static int flag = 0;

	private IconLoader() {
	}

	/**
	 * Keeps the URL's external form so callers can tell which resource an icon was loaded from.
	 */
	public static class IconLoaderIcon extends ImageIcon {

		private final String resource;

		public IconLoaderIcon(URL resource) {
			super(resource);
			this.resource = resource.toExternalForm();
		}

		public String getResource() {
			return resource;
		}

		@Override
		public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
			// Bicubic interpolation for smoother scaling
			if (g instanceof Graphics2D) {
				((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			}
			super.paintIcon(c, g, x, y);
		}
	}

	public static final ImageIcon loadIcon(String path) {
		
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (path == null) {
			LOGGER.warn("Fall-back icon used for null path");
			return getFallBackIcon(cl);
		}
		// Surrounding spaces are dropped before the lookup and the case check, but log messages
		// for a missing path show it as given.
		String usedPath = path.trim();
		URL resource = cl.getResource(usedPath);
		// Icons shipped with plugins are visible only through the plugin class loader, so it is
		// asked only after the context loader misses.
		if (resource == null && ApplicationContext.PLUGIN_CLASS_LOADER != null) {
			resource = ApplicationContext.PLUGIN_CLASS_LOADER.getResource(usedPath);
		}

		if (resource == null) {
			LOGGER.warn("Fall-back icon used for non-existing path '{}'", path);
			return getFallBackIcon(cl);
		}

		try {
			// A path that resolved only because Windows ignores letter case is rejected here, so
			// the same path cannot fail later on a case-sensitive system.
			validateLookup(usedPath, resource);
		} catch (InvalidIconPathException e) {

			LOGGER.warn("Invalid icon path '" + usedPath + "'", e);
			
			return getFallBackIcon(cl);

		}
		return new IconLoaderIcon(resource);
	}

	/**
	 * Does nothing on other platforms. On Windows, canonicalising the file path yields the real
	 * letter case on disk. For example, the path "Icons/dna.png" resolving to ".../icons/dna.png"
	 * matches ignoring case but not exactly, so the exception names "icons/dna.png".
	 */
	public static void validateLookup(String path, URL resource) throws InvalidIconPathException {
		if (Platform.isWindows()) {
			try {
				String actualPath = new File(resource.getPath()).getCanonicalPath().replace('\\', '/');
				// A path whose suffix does not match even when case is ignored is not checked
				// further and counts as valid.
				if (actualPath.toLowerCase().endsWith(path.toLowerCase())) {
					if (!actualPath.endsWith(path)) {
						throw new InvalidIconPathException(
								String.format(
										"Specified icon path '%s' relies on case insensitivity and would only work on Windows. Actual path is '%s'.",
										path,
										actualPath.substring(actualPath.length() - path.length())
								)
						);
					}
				}
			} catch (IOException ioException) {
				// Assume its valid. Probably an in-jar path
			}
		}
	}

	/**
	 * Uses the same class loader as the failed lookup.
	 */
	private static IconLoaderIcon getFallBackIcon(ClassLoader cl) {
		return new IconLoaderIcon(getFallBackIconResource(cl));
	}

	public static URL getFallBackIconResource(ClassLoader cl) {
		return cl.getResource(FALL_BACK_ICON_PATH);
	}
}
