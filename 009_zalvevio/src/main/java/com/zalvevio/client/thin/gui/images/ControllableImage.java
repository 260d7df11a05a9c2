/*
 * Image whose picture and click response are switched together. Disabling shows the disabled URL
 * and makes the shared MuteableClickListener deaf.
 */
package com.zalvevio.client.thin.gui.images;

import com.zalvevio.client.thin.gui.admin.MuteableClickListener;
import com.google.gwt.user.client.ui.Image;

public class ControllableImage extends Image {
	private MuteableClickListener clickListener;
	private String enabledImageUrl;
	private String disabledImageUrl;
	
	public ControllableImage(MuteableClickListener clickListener, String enabledImageUrl, String disabledImageUrl) {
		this.clickListener = clickListener;
		this.enabledImageUrl = enabledImageUrl;
		this.disabledImageUrl = disabledImageUrl;
		// Starts hearing clicks. No URL is set until setEnabled is called.
		clickListener.setDeaf(false);

		addClickListener(clickListener);
	}


	public MuteableClickListener getClickListener() {
		return clickListener;
	}


	/**
	 * Only replaces the stored reference. The listener added in the constructor stays attached,
	 * and later setEnabled calls toggle the new one.
	 */
	public void setClickListener(MuteableClickListener clickListener) {
		this.clickListener = clickListener;
	}


	public String getEnabledImageUrl() {
		return enabledImageUrl;
	}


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
		// The listener is deaf exactly when the image is disabled.
		clickListener.setDeaf(!enabled);
	}
}
