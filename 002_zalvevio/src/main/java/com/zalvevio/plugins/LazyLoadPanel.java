package com.zalvevio.plugins;

import javax.swing.JPanel;

/*******************************************************************************
 *										LazyLoadPanel
 ******************************************************************************/

/**
 Panel that is built on its first activation and refreshed on later ones
 **/

public abstract class LazyLoadPanel extends JPanel {

	/***************************************************************************
	 *                                Instance Fields
	 **************************************************************************/
	/**
	 The serial version UID of this class
	 **/
	private static final long serialVersionUID = 752266692201786583L;

	private boolean initialized = false;

	/***************************************************************************
	 *                                Methods
	 **************************************************************************/

	public final void activate() {
		// The first call builds the panel, and every later call only refreshes it.
		if (!initialized) {
			initialize();
		} else {
			refresh();
		}
		// The flag is set only after initialize() returns, so if initialize() throws, the next
		// activate() builds again.
		initialized = true;
	}

	protected abstract void initialize();

	protected abstract void refresh();
}
