/*
 * Image that shows one of two stored URLs depending on an enabled flag.
 */
package com.zalvevio.client.thin.gui.images;

import com.google.gwt.user.client.ui.Image;

public class EnablealbleImage extends Image {
	private String enabledImageUrl;
	private String disabledImageUrl;
	
	/**
	 * No URL is shown until setEnabled is called.
	 */
	public EnablealbleImage(String enabledImageUrl, String disabledImageUrl) {
		this.enabledImageUrl = enabledImageUrl;
		this.disabledImageUrl = disabledImageUrl;
	}

	public String getEnabledImageUrl() {
		return enabledImageUrl;
	}

	/**
	 * Changing a stored URL takes effect only on the next setEnabled call.
	 */
	public void setEnabledImageUrl(String enabledImageUrl) {
		this.enabledImageUrl = enabledImageUrl;
	}

	public String getDisabledImageUrl() {
		return disabledImageUrl;
	}

	public void setDisabledImageUrl(String disabledImageUrl) {
		this.disabledImageUrl = disabledImageUrl;
	}

	public void setEnabled(boolean enabled) {
		if (enabled) {
			setUrl(enabledImageUrl);
		} else {
			setUrl(disabledImageUrl);
		}
	}
}
