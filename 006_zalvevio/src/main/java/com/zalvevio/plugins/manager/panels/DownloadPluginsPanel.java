/*
 * Builds a two-column panel with a downloadable-plugin list on the left and a mini browser on the
 * right. Both are created on the first initialization, and the list is then filled on a background
 * thread. Each later refresh repopulates the list and loads a null URL into the browser.
 * selectPlugin waits for population before it schedules the selection on the Swing event thread.
 */
package com.zalvevio.plugins.manager.panels;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.plugin.DownloadableManager;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.components.MiniBrowser;
import com.zalvevio.plugins.manager.components.DownloadableList;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

public class DownloadPluginsPanel extends InitializablePanel {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "DownloadPluginsPanel");

	private static final long serialVersionUID = 2366074668700673132L;

	private DownloadableList downloadList;
	private MiniBrowser miniBrowser;

	private final WorkbenchManager manager;
	private final AbstractTwoToneDialog parent;
	private final DownloadableManager downloadableResource;
	private final String baseUrl;

	public DownloadPluginsPanel(final AbstractTwoToneDialog parent, final WorkbenchManager manager, DownloadableManager downloadableResource, String baseUrl) {
		this.manager = manager;
		this.parent = parent;
		this.downloadableResource = downloadableResource;
		this.baseUrl = baseUrl;
	}

	@Override
	protected void doInit() {
		setLayout(new BorderLayout());

		final JPanel leftHolderPanel = new JPanel(new BorderLayout()) {
			private static final long serialVersionUID = -4083662201661379550L;

			@Override
			public Dimension getPreferredSize() {
				// The width is fixed at 375 pixels and the height comes from the layout. Because
				// the panel sits in BorderLayout WEST, which uses the preferred width, the left
				// column stays 375 pixels wide.
				return new Dimension(375, super.getPreferredSize().height);
			}
		};
		leftHolderPanel.setOpaque(false);
		leftHolderPanel.setBorder(new EmptyBorder(10, 10, 10, 5));

		final JPanel rightHolderPanel = new JPanel(new BorderLayout());
		rightHolderPanel.setOpaque(false);
		rightHolderPanel.setBorder(new EmptyBorder(10, 5, 10, 10));

		// If the MiniBrowser constructor throws, the error is logged and neither holder panel is
		// added to this panel.
		try {
			this.miniBrowser = new MiniBrowser(parent, manager);
			rightHolderPanel.add(this.miniBrowser, BorderLayout.CENTER);

			add(leftHolderPanel, BorderLayout.WEST);
			add(rightHolderPanel, BorderLayout.CENTER);
		} catch (Exception e) {
			LOGGER.error("", e);
		}

		// The list is created after the browser block so that it receives whatever instance the
		// miniBrowser field holds at that point.
		this.downloadList = new DownloadableList(miniBrowser, parent, manager, downloadableResource, baseUrl);
		leftHolderPanel.add(this.downloadList, BorderLayout.CENTER);

		downloadList.populateInThread();
	}

	@Override
	protected void doRefresh() {
		downloadList.populateInThread();
		miniBrowser.loadUrl(null);
	}

	public void selectPlugin(final String pluginId) {
		try {
			// The wait lasts at most 3000 ms. If the thread is interrupted, the method returns and
			// nothing is selected.
			this.downloadList.waitWhilePopulating(3000l);
		} catch (InterruptedException e1) {
			return;
		}
		// The select call is queued with invokeLater, so it runs on the Swing event thread and not
		// on the calling thread.
		SwingUtilities.invokeLater(() -> this.downloadList.select(pluginId));
	}

}
