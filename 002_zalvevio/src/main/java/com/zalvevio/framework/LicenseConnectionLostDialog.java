/*
 * Tells the user that the license server connection was lost and offers to reconnect or quit.
 * Reconnect asks the LmxCenter passed to the constructor to check out again every feature it
 * currently reports as checked out. If all succeed, the dialog is hidden rather than disposed, so
 * showDialog can bring it back later. A license error stops the loop at the first failing feature
 * and opens LicenseServerReconnectErrorDialog, while this dialog stays visible for another
 * attempt. Quit disposes the dialog and then leaves the workbench in one of two ways, depending on
 * whether it is still launching.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.license.LicenseFeature;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.xformation.lmx.LmxException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.slf4j.Logger;

public class LicenseConnectionLostDialog extends AbstractTwoToneDialog {
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "NewLicenseConnectionLostDialog");
	private static final long serialVersionUID = 4739761192603549223L;
	/**
	 * Supplied by the caller and used only for the recheckout on reconnect.
	 */
	private final LmxCenter licenseManager;
	private JLabel errorLabel;
	private JButton reconnectButton;

	/**
	 * Creates a dialog reporting a lost license server connection
	 * 
	 * @param owner
	 * @param licenseManager
	 */
	public LicenseConnectionLostDialog(Frame owner, LmxCenter licenseManager) {
		super(owner);
		this.licenseManager = licenseManager;
		// licenseManager is assigned before init so it is set by the time the dialog is built and
		// its buttons can fire.
		init();
	}

	/**
	 * Returns the string to use as title
	 */
	@Override
	protected String getTitleString() {
		return "License Server Problem";
	}

	/**
	 * Local initialization of the dialog
	 */
	@Override
	protected void localInit() {
		setTopPanelEnabled(true);
		setBottomPanelEnabled(true);
		setSize(510, 350);

		reconnectButton = new JButton("Reconnect");
		reconnectButton.setActionCommand("reconnect");
		reconnectButton.addActionListener(this);
		// Added as a component rather than through addRightButton, so the button reference is kept
		// in a field.
		addRightComponent(reconnectButton);

		addRightButton("Quit", "quit");

		JLabel label = new JLabel(IconLoader.loadIcon("licenseserver_top.png"));
		getTopPanel().add(label, BorderLayout.WEST);

		JPanel mainPanel = getMainPanel();

		Font font = new JLabel().getFont();
		mainPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.5d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 30, 2, 30), 0, 0);
		JTextArea text = new JTextArea("The connection to the license server has been lost.");
		text.setOpaque(false);
		text.setFont(font.deriveFont(Font.BOLD));
		text.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setEditable(false);
		mainPanel.add(text, c);

		c.insets = new Insets(10, 30, 5, 30);
		// Rows are stacked by incrementing gridy: the heading at 0, the two explanatory texts at 1
		// and 2, and the error label at 3.
		c.gridy++;
		text = new JTextArea("Clicking the Reconnect button below will attempt to reestablish a connection. "
				+ "If a connection cannot be established please click Quit to exit the workbench. You will of course be allowed to save your data.");
		text.setOpaque(false);
		text.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setEditable(false);
		text.setFont(font);
		mainPanel.add(text, c);

		c.insets = new Insets(10, 30, 5, 30);
		c.gridy++;
		text = new JTextArea("If the problems persists, please contact your local license server administrator.");
		text.setOpaque(false);
		text.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setEditable(false);
		text.setFont(font);
		mainPanel.add(text, c);

		c.insets = new Insets(10, 30, 5, 30);
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.CENTER;
		// Red label under the texts; it is created with empty text.
		errorLabel = new JLabel("", JLabel.CENTER);
		errorLabel.setOpaque(false);
		errorLabel.setForeground(Color.red);
		errorLabel.setFont(font);
		mainPanel.add(errorLabel, c);
	}

	/**
	 * Shows the dialog unless it is already visible
	 */
	public void showDialog() {
		logger.info("Showing dialog");
		// Skips setVisible when the dialog is already showing, so a repeated call only logs.
		if (!isVisible()) {
			setVisible(true);
		}
		logger.info("...done");
	}

	@Override
	public void actionPerformed(java.awt.event.ActionEvent e) {
		if (e.getActionCommand().equals("quit")) {
			// The dialog is disposed before the exit path runs.
			dispose();
			quit();
			return;
		}
		if (e.getActionCommand().equals("reconnect")) {
			try {
				// Features are rechecked in the order the map's values iterate. An exception from
				// any one skips the rest and leaves the dialog open.
				Iterator<LicenseFeature> it = licenseManager.getCheckedOutFeatures().values().iterator();
				while (it.hasNext()) {
					LicenseFeature feature = it.next();
					licenseManager.recheckoutFeature(feature);
				}

				// Hidden rather than disposed, so the same instance can be shown again through
				// showDialog.
				setVisible(false);
			} catch (LmxException lmx) {
				logger.error("Reconnect error: " + lmx.getErrorCode());
				new LicenseServerReconnectErrorDialog(this, lmx).showDialog();
			} catch (Exception ex) {
				// Errors other than license errors are only logged; no message is shown and the
				// dialog stays open.
				logger.error("", ex);
			}
		}
	}

	/**
	 * Exits the workbench
	 */
	private void quit() {
		// Always exits without a print flag: exitWorkbench(false) during launch, otherwise
		// exit_action fired with event id 1.
		WorkbenchManager manager = WorkbenchManager.getSharedInstance();
		if (manager.isLaunching()) {
			WorkbenchManager.getSharedInstance().exitWorkbench(false);
		} else {
			manager.getActionManager().getAction("exit_action").actionPerformed(new ActionEvent(this, 1, ""));
		}

	}

}
