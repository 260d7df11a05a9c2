/*
 * The first prepare call runs doInit and every later call runs doRefresh. Because prepare is
 * final, subclasses cannot bypass that switch.
 */
package com.zalvevio.plugins.manager.panels;

import javax.swing.JPanel;

public abstract class InitializablePanel extends JPanel {

	private static final long serialVersionUID = 752266692201786583L;

	private boolean isInitialized = false;

	public final void prepare() {
		if (!isInitialized) {
			doInit();
		} else {
			doRefresh();
		}

		isInitialized = true;
	}

	protected abstract void doInit();

	protected abstract void doRefresh();

}
