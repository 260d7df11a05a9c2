package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.util.pagesetup.PageSetup;

/**
 * KeyObject that stores a {@link PageSetup}.
 *
 */
public interface PageSetupKey extends Key<String> {
	/**
	 * Converts a given {@link PageSetup}-object to a {@link String} and writes it to parameters.
	 * 
	 * @param setup setup to store
	 */
	void putSetup(PageSetup setup);

	/**
	 * Gets a {@link PageSetup}-object from the key.
	 * 
	 * @return The recovered PageSetup.
	 */
	PageSetup getSetup();
}
