/*
 * Shows one plugin-management list that fills the panel inside a 10-pixel empty margin. The list
 * is built on the first prepare call and populated on a background thread, and each later prepare
 * repopulates that same list instance.
 */
package com.zalvevio.plugins.manager.panels;

import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.manager.WorkbenchManagerDialog;
import com.zalvevio.plugins.manager.components.ManagePluginsList;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ManagePluginsPanel extends InitializablePanel {

	private static final long serialVersionUID = 1954054602779254399L;

	private ManagePluginsList list;

	private final WorkbenchManager manager;
	private final WorkbenchManagerDialog parent;

	public ManagePluginsPanel(WorkbenchManagerDialog parent, WorkbenchManager manager) {
		this.manager = manager;
		this.parent = parent;
	}

	@Override
	protected void doInit() {
		setLayout(new BorderLayout());
		final JPanel listHolderPanel = new JPanel(new BorderLayout());
		listHolderPanel.setOpaque(false);
		listHolderPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		this.list = new ManagePluginsList(parent, manager);
		listHolderPanel.add(this.list, BorderLayout.CENTER);
		add(listHolderPanel, BorderLayout.CENTER);

		this.list.populateInThread();
	}

	@Override
	protected void doRefresh() {
		// This relies on list being set, which holds because InitializablePanel.prepare only calls
		// doRefresh after doInit has run.
		this.list.populateInThread();
	}

}
