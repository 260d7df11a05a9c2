/*
 * A JPanel whose preferred width is fixed at 375 pixels while its preferred height is whatever its
 * layout reports, used to hold one column steady in a BorderLayout side slot.
 */
package com.zalvevio.plugins;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

class FixedWidthPanel extends JPanel {

	/***************************************************************************
	 *                              Instance Fields
	 **************************************************************************/

	final DownloadPluginsPanel owner;
	/**
	 * The serial version UID of this class
	 */
	private static final long serialVersionUID = -4083662201661379550L;

	/***************************************************************************
	 *                              Constructors
	 **************************************************************************/
	FixedWidthPanel(final DownloadPluginsPanel downloadPluginsPanel, final LayoutManager layoutManager) {
		super(layoutManager);
		owner = downloadPluginsPanel;
	}

	/***************************************************************************
	 *                              Methods
	 **************************************************************************/
	@Override
	public Dimension getPreferredSize() {
		// Only the width is overridden; for example a layout asking for 520 by 300 still yields
		// 375 by 300.
		return new Dimension(375, super.getPreferredSize().height);
	}
}
