/*
 * Maps object ids, or type and subtype pairs, to icon resource paths read from
 * objecticons.properties, then has IconLoader turn each path into an icon. The properties are
 * loaded once when the class is first used and are read by every lookup. Only the type and subtype
 * lookup caches its results, in a map guarded by locking on that map.
 */
package com.zalvevio.api.base.icon;

import com.zalvevio.api.base.logging.ClcLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;

import org.slf4j.Logger;

/**
 * This class can fetch a certain icon for a component or any other content
 * for that matter. It can also be used to fetch icons for classes.
 *
 *
 */
public final class IconFetcher {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, IconFetcher.class);
	/**
	 * Assigned before load is attempted, so a missing or unreadable properties file leaves it
	 * empty rather than null. Lookups then find no path instead of failing.
	 */
	private static Properties iconProperties = null;

	static {
		try {
			ClassLoader cl = IconFetcher.class.getClassLoader();
			iconProperties = new Properties();
			// If the resource is absent, getResourceAsStream returns null and load throws. That
			// exception is logged by the catch below, and the class still initialises.
			iconProperties.load(cl.getResourceAsStream("objecticons.properties"));
		} catch (RuntimeException e) {
			LOGGER.error("Problem loading icon properties", e);
		} catch (Exception e) {
			LOGGER.error("Problem loading icon properties", e);
		}
	}

	private IconFetcher() {
	}
	/**
	 * Cache keyed by the string getKey builds. It holds only icons that loaded to a non-null
	 * value.
	 */
	private static Map<String, Icon> iconMap = new HashMap<String, Icon>();

	/**
	 * Not cached, so each call reaches IconLoader again. An unknown or null id gives a null path,
	 * which IconLoader answers with its fall-back icon.
	 */
	public static Icon fetchIcon(String objectId) {
		String iconPath = getIconPath(objectId, true);
		return IconLoader.loadIcon(iconPath);
	}

	private static String getIconPath(String objectId, boolean notify) {
		String iconPath = null;
		if (objectId != null) {
			iconPath = iconProperties.getProperty(objectId);
			if (iconPath == null && notify) {
				LOGGER.error("iconPath for " + objectId + " was null. You should update objecticons.properties in clc-base.");
			}
		}
		return iconPath;
	}

	/**
	 * For example, type "dna" with subType "rna" tries the key "dna.rna" first and falls back to
	 * "dna" when that key has no path.
	 */
	public static Icon fetchIcon(String type, String subType) {
		String key = getKey(type, subType);

		Icon res;
		synchronized (iconMap) {
			res = iconMap.get(key);
		}
		if (res == null) {
			// The subtype key is looked up quietly, because a miss there is expected whenever only
			// the type has a mapping.
			String iconPath = getIconPath(key, false);
			if (iconPath == null && subType != null) {
				iconPath = getIconPath(type, true);
			}
			if (iconPath != null) {
				res = IconLoader.loadIcon(iconPath);

				// When no path is found at all, nothing is cached and null is returned, so the
				// lookup runs again on the next call.
				if (res != null) {
					synchronized (iconMap) {
						iconMap.put(key, res);
					}
				}
			}
		}

		return res;
	}

	public static synchronized void setIcon(String type, String subType, Icon icon) {
		iconMap.put(getKey(type, subType), icon);
	}

	private static String getKey(String type, String subType) {
		// For example, ("dna", null) and ("dna", "null") both give "dna", and ("dna", "rna") gives
		// "dna.rna".
		return subType == null || "null".equals(subType) ? type : type + "." + subType; // Also handle subtype = "null".
	}
}
