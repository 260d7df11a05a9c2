/*
 * Shows the installed plugins in a ManagePluginsList inset 10 pixels on every side. The list is
 * built on first activation through LazyLoadPanel, tied to the owning plugin manager dialog, and
 * filled by populateInThread; each later activation only refills that same list instead of
 * rebuilding the components.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Panel listing the installed plugins
 */

public class InstalledPluginsPanel extends LazyLoadPanel {

	/***************************************************************************
	 * Instance fields
	 **************************************************************************/

	/**
	 * The serial version UID of this class
	 */
	private static final long serialVersionUID = 1954054602779254399L;

	/**
	 * List of installed plugins
	 */
	private ManagePluginsList pluginsPanel;

	/**
	 * The workbench manager
	 */
	private final WorkbenchManager workbenchManager;

	/**
	 * The owning plugin manager dialog
	 */
	private final PluginManagerDialog source;

	/***************************************************************************
	 * Constructors
	 **************************************************************************/

	/**
	 * @param source
	 * 
	 * @param wmgr
	 */
	public InstalledPluginsPanel(PluginManagerDialog source, WorkbenchManager wmgr) {
		this.workbenchManager = wmgr;
		this.source = source;
	}

	/***************************************************************************
	 * Methods
	 **************************************************************************/

	@Override
	protected void initialize() {
		setLayout(new BorderLayout());

		final JPanel pluginsListWrapperPanel = new JPanel(new BorderLayout());
		pluginsListWrapperPanel.setOpaque(false);
		pluginsListWrapperPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		// Created here rather than in the constructor, so refresh relies on initialize having run
		// first, which activate ensures.
		pluginsPanel = new ManagePluginsList(source, workbenchManager);

		pluginsListWrapperPanel.add(pluginsPanel, BorderLayout.CENTER);

		add(pluginsListWrapperPanel, BorderLayout.CENTER);

		pluginsPanel.populateInThread();
	}

	@Override
	protected void refresh() {
		// Reuses the list built in initialize and refills it in place.
		pluginsPanel.populateInThread();

	}

}
