/*
 * A hyperlink whose clicks are switched off by muting its click listener rather than by disabling
 * the widget.
 */
package com.zalvevio.client.thin.gui.admin;

import com.google.gwt.user.client.ui.Hyperlink;

/**
 * A hyperlink which can be turned on and off
 *
 */
public class ControllableHyperink extends Hyperlink {
	private MuteableClickListener clickListener;

	public ControllableHyperink(String text, MuteableClickListener globalClickListener) {
		super.setText(text);
		this.clickListener = globalClickListener;
		clickListener.setDeaf(false);
		addClickListener(clickListener);
	}

	public MuteableClickListener getClickListener() {
		return clickListener;
	}

	public void setClickListener(MuteableClickListener clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * Only flips the listener's deaf flag; if the same listener object is given to several links,
	 * muting one mutes them all.
	 */
	public void setEnabled(boolean enabled) {
		clickListener.setDeaf(!enabled);
	}

}
