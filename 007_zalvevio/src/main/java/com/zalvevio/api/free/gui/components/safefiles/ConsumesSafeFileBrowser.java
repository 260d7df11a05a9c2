package com.zalvevio.api.free.gui.components.safefiles;

/**
 * Interface for classes that can be configured with a safe file browser
 * in this manner the configuration is postponed to the time at which
 * it is most convenient.
 *
 */
public interface ConsumesSafeFileBrowser
{

	/**
	 * Configure with a safe file browser
	 * @param browser Safe file browser interface 
	 */
	void setSafeFileBrowser(SafeFileBrowser browser);
}
