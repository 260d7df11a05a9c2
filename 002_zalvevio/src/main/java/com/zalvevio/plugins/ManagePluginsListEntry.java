/*
 * Shows one installed plugin or module as a list row with buttons to update, import a license,
 * uninstall, and enable or disable it. init builds the layout from the descriptor and keeps the
 * labels, text area and buttons in fields, so setEnabledState can later grey them out and swap the
 * Enable and Disable buttons in place. actionPerformed dispatches on each button's action command.
 * Uninstall and update run on a new thread behind a ProgressTaskMonitor and repopulate the whole
 * list on success. Enable and disable run behind an ErrorOnlyTaskMonitor and restyle only this
 * row, on the event thread, when the plugin manager reports success.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.gui.components.list.StyledList;
import com.zalvevio.api.clc.gui.components.list.StyledListEntry;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.license.wizard.LicenseWizardFactory;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
 * List entry showing information about installed plugins.
 */
class ManagePluginsListEntry extends StyledListEntry implements ActionListener {

	static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "ManagePluginsListEntry");

	private static final long serialVersionUID = 1193883993397500076L;

	/**
	 * Source of every displayed value and of the id passed to each plugin-manager call.
	 */
	final InstallableDescriptor descriptor;
	private final PluginManagerDialog dialog;
	final WorkbenchManager workbench;

	// UI components that needs to be toggled between enabled/disabled
	private JLabel iconLabel;
	/**
	 * Assigned only when an update is available; stays null otherwise.
	 */
	private JLabel updateIconLabel;
	private JLabel nameLabel;
	private JLabel versionLabel;
	private JLabel providerLabel;
	private JLabel supportLabel;
	private JTextArea descriptionArea;
	/**
	 * Always created in init, but added to the layout only when there is a restart or denial
	 * message.
	 */
	private JLabel statusLabel;

	// Button container for Disable/Enable button switching
	private JPanel buttonPanel;
	/**
	 * Enable and Disable are both created up front; only one is in buttonPanel at a time, and
	 * setEnabledState swaps them.
	 */
	private JButton uninstallButton;
	private JButton disableButton;
	private JButton enableButton;
	private JButton updateButton;

	ManagePluginsListEntry(final InstallableDescriptor descriptor, final StyledList list, final PluginManagerDialog dialog,
			final WorkbenchManager workbench) {
		// init runs last because it reads descriptor and workbench.
		super(list, descriptor.getId());
		this.descriptor = descriptor;
		this.dialog = dialog;
		this.workbench = workbench;
		init();
	}

	@Override
	protected void init() {
		setLayout(new GridBagLayout());

		// Icon cell in column 0 spanning three rows; this constraints object is mutated and reused
		// for every later add.
		GridBagConstraints c = new GridBagConstraints(0, 0, 1, 3, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(2, 7, 2, 7), 0, 0);

		// Plugin/Module icon
		if (descriptor.isModule()) {
			iconLabel = new JLabel(IconLoader.loadIcon("plugindialog/module_32_n.png"));
		} else {
			iconLabel = new JLabel(IconLoader.loadIcon("plugindialog/plugin_32_n.png"));
		}
		// A disabled plugin's row starts greyed out; setEnabledState changes this later without
		// rebuilding the entry.
		iconLabel.setEnabled(!descriptor.isDisabled());
		add(iconLabel, c);

		// Update/Uninstall icon
		c.gridheight = 5;
		// The update marker goes in column 2, spans five rows and is pinned top-right; its icon
		// depends on whether the pending update is an uninstall.
		c.gridx = 2;
		c.anchor = GridBagConstraints.NORTHEAST;
		c.insets = new Insets(5, 5, 0, 10);
		if (descriptor.isUpdateAvailable()) {
			if (descriptor.getUpdate().isUninstall()) {
				updateIconLabel = new JLabel(IconLoader.loadIcon("uninstall.png"));
			} else {
				updateIconLabel = new JLabel(IconLoader.loadIcon("update.png"));
			}
			add(updateIconLabel, c);
		}

		// Downloadable Name
		c.gridheight = 1;
		// Back to column 1 and a single row; weightx 1.0 gives this column the extra width.
		c.gridx = 1;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 0, 0, 0);

		// Suffixes stack, so a disabled beta reads "Name [Beta] (Disabled)".
		String name = descriptor.getName();
		if (descriptor.isBeta()) {
			name = name + " [Beta]";
		}
		if (descriptor.isDisabled()) {
			name = name + " (Disabled)";
		}

		final Font strongFont = CLCStyles.FONT_STRONG;
		final Font smallFont = CLCStyles.FONT_SMALL;
		nameLabel = new JLabel(name);
		nameLabel.setEnabled(!descriptor.isDisabled());
		nameLabel.setFont(strongFont);
		add(nameLabel, c);

		// Vendor
		c.gridy++;
		c.anchor = GridBagConstraints.WEST;
		providerLabel = new JLabel("Provider: " + descriptor.getVendorName());
		providerLabel.setFont(smallFont);
		providerLabel.setEnabled(!descriptor.isDisabled());
		add(providerLabel, c);

		// Vendor email
		c.gridy++;
		c.anchor = GridBagConstraints.WEST;
		supportLabel = new JLabel("Support contact: " + descriptor.getVendorEmail());
		supportLabel.setFont(smallFont);
		supportLabel.setEnabled(!descriptor.isDisabled());
		add(supportLabel, c);

		// Version
		c.gridy++;
		c.anchor = GridBagConstraints.WEST;
		// Example: version 2.1, beta version 3 and build 77 give "Version: 2.1 beta 3 (Build:
		// 77)".
		String versionName = "Version: " + descriptor.getVersion();
		if (descriptor.isBeta()) {
			versionName = versionName + " beta " + descriptor.getBetaVersion();
		}

		final String buildId = descriptor.getBuildId();
		// The build suffix is added only when the build id is not empty; buildId must be non-null
		// here, or equals throws.
		if (!buildId.equals("")) {
			versionName = versionName + " (Build: " + descriptor.getBuildId() + ")";
		}

		versionLabel = new JLabel(versionName);
		versionLabel.setFont(smallFont);
		versionLabel.setEnabled(!descriptor.isDisabled());
		add(versionLabel, c);

		// Description
		c.gridy++;
		// Description returns to column 0 and spans two columns, so it runs under the icon.
		c.gridx = 0;
		c.gridwidth = 2;
		c.insets = new Insets(5, 5, 1, 5);
		c.anchor = GridBagConstraints.WEST;

		descriptionArea = new JTextArea(descriptor.getDescription());
		descriptionArea.setEditable(false);
		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);
		descriptionArea.setFont(smallFont);
		descriptionArea.setOpaque(false);
		descriptionArea.setEnabled(!descriptor.isDisabled());
		add(descriptionArea, c);
		descriptionArea.addMouseListener(this);

		// EXPIRES
		c.gridy++;
		// The expiry label is added only when a date is present, but the row index has advanced
		// either way.
		Optional<Date> optExpiryDate = descriptor.getExpiryDate();
		if (optExpiryDate.isPresent()) {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			JLabel expiresLabel = new JLabel("Expires: " + dateFormat.format(optExpiryDate.get()));
			expiresLabel.setFont(smallFont);
			add(expiresLabel, c);
		}

		// Restart/denial warnings
		c.gridy++;
		c.anchor = GridBagConstraints.WEST;

		statusLabel = new JLabel("");
		statusLabel.setFont(smallFont);
		statusLabel.setEnabled(!descriptor.isDisabled());
		statusLabel.setForeground(CLCStyles.COLOR_ERROR);
		// The restart notice takes precedence: a denial message is shown only for a plugin already
		// loaded at startup. With neither, the label is never added.
		if (!descriptor.isLoadedAtStartup()) {
			statusLabel.setText("This plugin will be loaded the next time the Workbench is restarted.");
			add(statusLabel, c);
		} else if (descriptor.isDenied()) {
			statusLabel.setText(descriptor.getDeniedMsg());
			add(statusLabel, c);
		}

		// Action buttons
		c.gridy++;
		// The button row spans all three columns, so the right-aligned panel reaches under the
		// update icon's column.
		c.gridwidth = 3;
		c.insets = new Insets(1, 5, 2, 5);

		// uninstall, update, disable, license buttons
		JButton licenseButton = new JButton("Import a new License");
		licenseButton.setOpaque(false);
		licenseButton.setActionCommand("license");
		licenseButton.addActionListener(this);

		uninstallButton = new JButton("Uninstall");
		uninstallButton.setOpaque(false);
		uninstallButton.setActionCommand("uninstall");
		uninstallButton.addActionListener(this);

		disableButton = new JButton("Disable");
		disableButton.setOpaque(false);
		disableButton.setActionCommand("disable");
		disableButton.addActionListener(this);

		enableButton = new JButton("Enable");
		enableButton.setOpaque(false);
		enableButton.setActionCommand("enable");
		enableButton.addActionListener(this);

		updateButton = new JButton("Update");
		updateButton.setOpaque(false);
		updateButton.setActionCommand("update");
		updateButton.addActionListener(this);

		// Must use a button panel to dynamically swap Disable/Enable buttons
		buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.setOpaque(false);
		if (descriptor.isUpdateAvailable() && !descriptor.getUpdate().isUninstall()) {
			buttonPanel.add(updateButton);
		}
		if (descriptor.isCommercial()) {
			buttonPanel.add(licenseButton);
		}
		buttonPanel.add(uninstallButton);
		if (descriptor.isDisabled()) {
			buttonPanel.add(enableButton);
		} else {
			buttonPanel.add(disableButton);
		}
		add(buttonPanel, c);

		// Disable actions if no write privileges
		if (!workbench.getPluginManager().isPluginDirectoryWritable()) {
			disableButton.setEnabled(false);
			disableButton.setToolTipText("You do not have sufficient privileges to perform this action.");
			enableButton.setEnabled(false);
			enableButton.setToolTipText("You do not have sufficient privileges to perform this action.");
			uninstallButton.setEnabled(false);
			uninstallButton.setToolTipText("You do not have sufficient privileges to perform this action.");
			updateButton.setEnabled(false);
			updateButton.setToolTipText("You do not have sufficient privileges to perform this action.");
			licenseButton.setEnabled(false);
			licenseButton.setToolTipText("You do not have sufficient privileges to perform this action.");
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Dispatches on the commands set in init. Every command except license calls
		// announceChange right after starting its background work; license opens the license
		// wizard for this descriptor and announces nothing.
		if (e.getActionCommand().equals("uninstall")) {
			uninstall();
			dialog.announceChange();
		} else if (e.getActionCommand().equals("update")) {
			update();
			dialog.announceChange();
		} else if (e.getActionCommand().equals("disable")) {
			disablePlugin();
			dialog.announceChange();
		} else if (e.getActionCommand().equals("enable")) {
			enablePlugin();
			dialog.announceChange();
		} else if (e.getActionCommand().equals("license")) {
			LicenseWizardFactory.INSTANCE.createLicenseDialog(dialog, descriptor, true).showWizard();
		}
	}

	// All UI components that need to be toggled between enabled and disabled
	// when plugins are disabled or enabled
	final void setEnabledState(final boolean state) {
		// Must run on the event thread, which enablePlugin and disablePlugin arrange through
		// invokeLater.
		nameLabel.setEnabled(state);
		versionLabel.setEnabled(state);
		providerLabel.setEnabled(state);
		supportLabel.setEnabled(state);
		descriptionArea.setEnabled(state);
		iconLabel.setEnabled(state);

		if (state) {
			nameLabel.setText(descriptor.getName());
			// Enable or Disable is always the panel's last child, so removing one and adding the
			// other puts the new button in the same place; revalidate and repaint make the swap
			// show without repopulating the list.
			buttonPanel.remove(enableButton);
			buttonPanel.add(disableButton);
			buttonPanel.revalidate();
			buttonPanel.repaint();
		} else {
			nameLabel.setText(descriptor.getName() + " (Disabled)");
			buttonPanel.remove(disableButton);
			buttonPanel.add(enableButton);
			buttonPanel.revalidate();
			buttonPanel.repaint();
		}
	}

	//
	// Uninstall/update/disable/enable actions, run in background threads
	//
	private void uninstall() {
		// The monitor is shown later on the event thread while the uninstall runs on a new thread;
		// on success the whole list repopulates, replacing this entry. Failures are only logged.
		final ProgressTaskMonitor monitor = new ProgressTaskMonitor(dialog, "Uninstall Plugin");

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				monitor.setVisible(true);
			}
		});

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					workbench.getPluginManager().uninstallPlugin(descriptor.getId(), monitor);
					monitor.completeTask();
					logger.info("Uninstall done. Repopulating list");
					parentList.populateInThread();
				} catch (Exception ex) {
					logger.error("", ex);
				}
			}
		});

		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}

	private void update() {
		final ProgressTaskMonitor monitor = new ProgressTaskMonitor(dialog, "Update Plugin");

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				monitor.setVisible(true);
			}
		});

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Installs the descriptor's pending update; init offers the Update button only
					// when that update is not an uninstall.
					workbench.getPluginManager().installFromUrl(descriptor.getUpdate(), monitor);
					monitor.completeTask();
					logger.info("Update done. Repopulating list");
					parentList.populateInThread();
				} catch (Exception ex) {
					logger.error("", ex);
				}
			}
		});

		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}

	private void disablePlugin() {
		// No progress dialog and no list refresh: on a true result only this row is restyled,
		// queued to the event thread because this code runs on the worker; a false result leaves
		// the row unchanged.
		final ErrorOnlyTaskMonitor monitor = new ErrorOnlyTaskMonitor(dialog, "Disable Plugin");

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (workbench.getPluginManager().disablePlugin(descriptor.getId(), monitor)) {
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								setEnabledState(false);
							}
						});
					}
				} catch (Exception ex) {
					logger.error("", ex);
				}
			}
		});

		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}

	private void enablePlugin() {
		// Same pattern as disablePlugin, calling enablePlugin on the plugin manager and restyling
		// the row with setEnabledState(true) on success.
		final ErrorOnlyTaskMonitor monitor = new ErrorOnlyTaskMonitor(dialog, "Enable Plugin");

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (workbench.getPluginManager().enablePlugin(descriptor.getId(), monitor)) {
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								setEnabledState(true);
							}
						});
					}
				} catch (Exception ex) {
					logger.error("", ex);
				}
			}
		});

		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}

}
