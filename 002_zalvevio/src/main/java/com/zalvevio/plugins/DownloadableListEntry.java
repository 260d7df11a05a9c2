/*
 * Renders one downloadable plugin or module as a row in a StyledList and installs it on demand.
 * The constructor stores its collaborators and calls init, which lays out the icon, text rows, an
 * optional commercial warning and a status panel with the install button in a GridBagLayout.
 * Selecting the row loads the item's HTML page into the shared MiniBrowser. Clicking the button
 * runs installFromUrl on a new thread behind a ProgressTaskMonitor; on success the parent list
 * repopulates and the browser is reset. actionPerformed calls dialog.announceChange right after
 * starting that thread, without waiting for the install.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.plugin.DownloadableManager;
import com.zalvevio.api.clc.gui.components.list.StyledList;
import com.zalvevio.api.clc.gui.components.list.StyledListEntry;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.baseimplementation.plugin.BasePluginManager;
import com.zalvevio.framework.components.MiniBrowser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.text.DateFormat;
import java.util.Date;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 *
 * List entry showing information about downloadable plugins.
 */
class DownloadableListEntry extends StyledListEntry implements ActionListener {

	static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "DownloadableListEntry");

	private static final long serialVersionUID = -3903951024355735497L;

	private final Downloadable downloadable;
	/**
	 * Used from the install thread as well as from select, which hands it this entry's page.
	 */
	final MiniBrowser linkHandler;
	private final AbstractTwoToneDialog dialog;
	/**
	 * Supplies both the write check that enables the install button and the installFromUrl call
	 * that does the install.
	 */
	final DownloadableManager downloadManager;

	DownloadableListEntry(final StyledList list, final Downloadable plugin, final MiniBrowser linkHandler,
			final AbstractTwoToneDialog dialog, final DownloadableManager downloadManager) {
		// The id passed to super keys this entry in the list; init runs last because it reads
		// every field assigned here.
		super(list, plugin.getId());
		downloadable = plugin;
		this.linkHandler = linkHandler;
		this.dialog = dialog;
		this.downloadManager = downloadManager;
		init();
	}

	/**
	 * Extends row selection with a browser update: loadUrl is called on every select, and a
	 * missing HTML URL is passed on as null rather than skipped.
	 */
	@Override
	public void select() {
		super.select();
		final URI htmlUrl = downloadable.getHtmlUrl();
		linkHandler.loadUrl(htmlUrl != null ? htmlUrl.toString() : null);
	}

	@Override
	protected void init() {
		setLayout(new GridBagLayout());

		// Icon cell: column 0, spanning three rows, with 7-pixel side insets. The same constraints
		// object is mutated and reused for every later add, so each change below carries over to
		// all following rows.
		GridBagConstraints c = new GridBagConstraints(0, 0, 1, 3, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(2, 7, 2, 7), 0, 0);
		// Icon
		JLabel icon = null;
		if (downloadable.isModule()) {
			icon = new JLabel(IconLoader.loadIcon("plugindialog/module_32_n.png"));
		} else {
			icon = new JLabel(IconLoader.loadIcon("plugindialog/plugin_32_n.png"));
		}

		add(icon, c);

		// Downloadable Name
		c.gridheight = 1;
		// Text column: gridheight is reset to one row above, and weightx 1.0 lets this column take
		// all extra width.
		c.gridx = 1;
		c.weightx = 1.0;
		c.insets = new Insets(0, 0, 0, 0);
		c.anchor = GridBagConstraints.WEST;

		String name = downloadable.getName();
		if (downloadable.isBeta()) {
			name = name + " [Beta]";
		}

		// A throwaway JLabel supplies the look-and-feel default font, from which a bold and a
		// 10-point variant are derived.
		final Font baseFont = new JLabel().getFont();
		final Font strongFont = baseFont.deriveFont(Font.BOLD);
		final Font smallFont = baseFont.deriveFont(10F);
		final JTextArea nameLabel = createTextArea(downloadable.getName());
		nameLabel.setFont(strongFont);
		add(nameLabel, c);

		// Vendor
		c.gridy++;
		c.anchor = GridBagConstraints.WEST;
		JLabel providerLabel = new JLabel("Provider: " + downloadable.getVendorName());
		providerLabel.setFont(smallFont);
		add(providerLabel, c);

		// Vendor email
		c.gridy++;
		c.anchor = GridBagConstraints.WEST;
		JLabel supportLabel = new JLabel("Support contact: " + downloadable.getVendorEmail());
		supportLabel.setFont(smallFont);
		add(supportLabel, c);

		// Version
		c.gridy++;
		// Each gridy++ advances one row, so name, provider, support and version sit in rows 0 to 3
		// of column 1 beside the icon.
		JLabel versionLabel = new JLabel("Version: " + downloadable.getLongVersionString());
		versionLabel.setFont(smallFont);
		add(versionLabel, c);

		// Description
		c.gridy++;
		// Description returns to column 0 and spans both columns, so it runs under the icon at
		// full width in row 4.
		c.gridx = 0;
		c.gridwidth = 2;
		c.insets = new Insets(2, 5, 4, 5);
		c.anchor = GridBagConstraints.WEST;

		JTextArea descriptionArea = createTextArea(downloadable.getDescription());
		descriptionArea.setFont(smallFont);
		add(descriptionArea, c);
		// Registers this entry as a mouse listener on the description area, so mouse events over
		// the text reach the entry too.
		descriptionArea.addMouseListener(this);

		// Warnings.
		if (downloadable.isCommercial()) {
			// The warning text is chosen in steps: license required by default; with an evaluation
			// available, a positive day count such as 30 gives "Commercial plugin - 30 day
			// evaluation license available.", while zero or fewer days gives the generic
			// evaluation text.
			String commercialText = "Commercial plugin - A commercial license is required.";
			if (downloadable.isEvaluationAvailable()) {
				if (downloadable.getEvaluationDays() > 0) {
					commercialText = "Commercial plugin - " + downloadable.getEvaluationDays()
							+ " day evaluation license available.";
				} else {
					commercialText = "Commercial plugin - An evaluation license is available.";
				}
			}
			// The warning takes a row only for commercial items, so the status panel below lands
			// in row 6 with it and row 5 without.
			c.gridy++;
			JLabel commercialWarning = new JLabel(commercialText);
			commercialWarning.setFont(smallFont);
			commercialWarning.setForeground(Color.red);
			add(commercialWarning, c);
		}
		c.gridy++;

		// Size, expiry and install button
		JButton installButton = new JButton("Download and Install");
		installButton.setOpaque(false);
		installButton.addActionListener(this);

		// Size on top and the optional expiry below on the left, the install button on the right;
		// all panels are non-opaque so the entry's own background shows through.
		JPanel subPanel = new JPanel(new BorderLayout());
		subPanel.setOpaque(false);
		JLabel sizeLabel = new JLabel("Size: " + downloadable.getSize());
		sizeLabel.setFont(smallFont);
		subPanel.add(sizeLabel, BorderLayout.NORTH);

		Optional<Date> optExpiryDate = downloadable.getExpiryDate();
		if (optExpiryDate.isPresent()) {
			// MEDIUM date style formats the expiry date for the default locale.
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			JLabel expiresLabel = new JLabel("Expires: " + dateFormat.format(optExpiryDate.get()));
			expiresLabel.setFont(smallFont);
			subPanel.add(expiresLabel, BorderLayout.SOUTH);
		}
		JPanel statusPanel = new JPanel(new BorderLayout());
		statusPanel.add(subPanel, BorderLayout.WEST);
		statusPanel.add(installButton, BorderLayout.EAST);
		statusPanel.setOpaque(false);

		add(statusPanel, c);

		// The button is still built and shown when the local install location is not writable; it
		// is just disabled and given a tooltip.
		if (!downloadManager.isLocallyWriteable()) {
			installButton.setEnabled(false);
			installButton.setToolTipText("You do not have sufficient privileges to perform this action.");
		}
	}

	/**
	 * Shared setup for read-only wrapping text: no highlighter, so no selection is drawn, wrapping
	 * at word boundaries, and a transparent background.
	 */
	private JTextArea createTextArea(String text) {
		JTextArea textArea = new JTextArea(text);
		textArea.setHighlighter(null);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setOpaque(false);
		return textArea;
	}

	/**
	 * Starts the install and returns at once, so announceChange fires on the event thread before
	 * the background install has finished.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		logger.info("Download and install: " + downloadable.getId());
		installDownloadable(downloadable);
		dialog.announceChange();
	}

	/**
	 * The progress monitor is shown through invokeLater and the install runs on a new thread, so
	 * the event thread stays free to paint the monitor. completeTask, repopulation and the browser
	 * reset happen only after installFromUrl returns normally; a declined license is logged at
	 * info level, and any other exception is logged as an error, leaving the list as it was.
	 */
	private void installDownloadable(final Downloadable downloadable) {

		final ProgressTaskMonitor monitor = new ProgressTaskMonitor(dialog, "Plugin installation");
		final Downloadable downloadable1 = downloadable;

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				monitor.setVisible(true);
			}
		});

		//
		// Does work of downloading plugin in background thread
		//
		final Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					downloadManager.installFromUrl(downloadable1, monitor);
					monitor.completeTask();
					logger.info("Install done... repopulating list");
					// populateInThread rebuilds the list off this worker; loadUrl is then given
					// null in place of the installed item's page.
					parentList.populateInThread();
					linkHandler.loadUrl(null);
				} catch (BasePluginManager.LicenseNotAcceptedException ex) {
					logger.info("License agreement was not accepted for " + downloadable1.getName());
				} catch (Exception ex) {
					logger.error("", ex);
				}
			}
		});

		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}
}
