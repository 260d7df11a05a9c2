/*
 * Lets the user edit the license server settings and applies them only when they have changed.
 * localInit copies the current server properties from LmxCenter into originalSettings and passes
 * them to a LicenseSettingsPanel. On OK or Enter, the panel's settings are compared with that copy
 * by their properties. Changed settings are saved through the local settings manager and then
 * passed to LmxCenter. showDialog reports true only when both of those steps succeeded.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.baseimplementation.license.LicenseServerConfiguration;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.baseimplementation.license.LicenseSettings;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.slf4j.Logger;

/**
 * Dialog for editing the license server settings
 */

public class LicenseServerSettingsDialog extends AbstractTwoToneDialog {

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "LicenseServerSettingsDialog");
	private static final long serialVersionUID = -4512924229590072107L;
	private LicenseSettingsPanel settingsPanel;
	/**
	 * Becomes true only after the settings were both saved and applied.
	 */
	private boolean saved = false;

	private LicenseSettings originalSettings;

	/**
	 * Creates a license server settings dialog
	 */
	public LicenseServerSettingsDialog(Dialog owner) {
		super(owner);
		init();
	}

	/**
	 * Returns a String to use as the title of the dialog
	 */
	@Override
	protected String getTitleString() {
		return "License Server Settings";
	}

	/**
	 * Local initialization of the dialog
	 */
	@Override
	protected void localInit() {
		// If reading the current configuration fails, the error is logged and originalSettings
		// stays null, which is what the settings panel then receives.
		originalSettings = null;
		try {
			originalSettings = new LicenseSettings(LmxCenter.getInstance().getLicenseServerConfig().getLicenseServerProperties());

		} catch (Exception e) {
			logger.error("", e);
		}

		setTopPanelEnabled(true);
		setBottomPanelEnabled(true);
		setSize(510, 480);
		// Closing the window disposes the dialog without saving, so saved stays false.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Only the order of OK and Cancel differs: on macOS Cancel comes first.
		if (Platform.isMacOSX()) {
			addRightButton("Cancel", "cancel");
			addRightButton("OK", "save");
		} else {
			addRightButton("OK", "save");
			addRightButton("Cancel", "cancel");
		}

		JLabel label = new JLabel(IconLoader.loadIcon("licenseserver_top.png"), SwingConstants.CENTER);
		getTopPanel().add(label);

		settingsPanel = new LicenseSettingsPanel(originalSettings);
		getMainPanel().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		getMainPanel().add(settingsPanel, c);

		settingsPanel.updateEnabledStates();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("save") || e.getActionCommand().equals("key_enter")) {
			LicenseSettings settings = settingsPanel.getSettings();
			// Comparing properties skips saving and reapplying when nothing changed. An unchanged
			// form just closes with saved still false.
			if (!settings.toProperties().equals(originalSettings.toProperties())) {
				try {
					PersistenceFactory.getLocalSettingsManager().saveLicenseSettings(settings.toProperties());
					LmxCenter.getInstance().setLicensePreferences(new LicenseServerConfiguration(settings.toProperties()));
					saved = true;
					dispose();
				} catch (Exception e1) {
					// On failure the dialog stays open and saved stays false, so the user can try
					// again or cancel.
					logger.error("", e1);
				}
			} else {
				dispose();
			}
		} else {
			// Any other command, such as cancel, closes the dialog without saving.
			dispose();
		}

	}

	/**
	 * Shows the dialog
	 */
	public boolean showDialog() {
		setVisible(true);
		return saved;
	}

}
