/*
 * Shows a heading, a wrapped message and an OK button for a failed license server reconnect. The
 * constructor fills the title and message fields from the exception before calling init. localInit
 * then lays out those two fields in two rows of a GridBagLayout. OK disposes the dialog, and no
 * result is reported back to the caller.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.xformation.lmx.LmxException;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.slf4j.Logger;

/**
 * A dialog displayed to the user when reconnect attempts against a license server fail.
 */
public class LicenseServerReconnectErrorDialog extends AbstractTwoToneDialog {

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "LicenseServerReconnectErrorDialog");

	private static final long serialVersionUID = 4342990985692700886L;

	/**
	 * Both fields keep these initial values when the exception is not an LmxException.
	 */
	private String title = "";
	private String message = "";


	/**
	 * Constructs a dialog describing the given error.
	 * @param d the parent of this dialog.
	 * @param exception the exception that caused this dialog to open.
	 */
	public LicenseServerReconnectErrorDialog(Dialog d, Exception exception) {
		super(d);
		updateMessages(exception);
		init();
	}

	private void updateMessages(Exception exception) {
		// instanceof is false for null and for other exception types, so those cases change
		// nothing here.
		if(exception instanceof LmxException) {

			LmxException lmxException = (LmxException) exception;
			// The code is logged for every LmxException, including the four cases that get their
			// own text.
			logger.warn(lmxException.getErrorCode().toString());

			// Four known codes get fixed text. Any other code reaches default, whose message ends
			// with the code's string form.
			switch (lmxException.getErrorCode()) {


			case LMX_NO_NETWORK_HOST:
				title = "Unable to reconnect to the license server";
				message = "The server could not be contacted. Please make sure your computer is connected to the appropriate network and try again.";
				break;

			case LMX_NOT_ENOUGH_LICENSES:
				title = "No more licenses available on the server";
				message = "Please wait for a license to become available and try again.";
				break;

			case LMX_NETWORK_DENY:
				title = "License request rejected";
				message = "The license server rejected your request for a license.";
				break;

			case LMX_FEATURE_NOT_FOUND:
				title = "No suitable license found";
				message = "The license server no longer has a license for this product.";
				break;

			// default is the last branch, so it needs no break.
			default:
				title = "Unable to reconnect to the license server";
				message = "An error occurred while attempting to restablish the connection to the license server. Error code: " + lmxException.getErrorCode();
			}			
		}
	}

	@Override
	protected String getTitleString() {
		return "Connection Error";
	}


	@Override
	protected void localInit() {
		setTopPanelEnabled(true);
		setBottomPanelEnabled(true);
		setSize(375, 200);
		// "ok" is the only command actionPerformed acts on.
		addRightButton("OK", "ok");

		Font defaultFont = (new JLabel()).getFont();

		JPanel centerPanel = getMainPanel();
		GridBagLayout gbl = new GridBagLayout();
		centerPanel.setLayout(gbl);

		// Row 0 holds the heading: weightx 1 with HORIZONTAL fill stretches it across the panel,
		// anchored top left with 30-pixel side margins.
		GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 30, 10, 30), 0, 0);

		// Head text
		JLabel headTextLabel = new JLabel(title);
		headTextLabel.setOpaque(false);
		headTextLabel.setFont(CLCStyles.FONT_STRONG);
		centerPanel.add(headTextLabel, gbc);

		// The layout copies the constraints when a component is added, so changing the insets, row
		// and fill here affects only the message row and not the heading.
		gbc.insets = new Insets(0, 30, 5, 30);

		gbc.gridy++;
		gbc.fill = GridBagConstraints.BOTH;

		// Message text
		JTextArea msgTextArea = new JTextArea();
		msgTextArea.setOpaque(false);
		msgTextArea.setFont(defaultFont);
		msgTextArea.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Word wrapping keeps long messages, such as the default one with an error code, inside
		// the 375-pixel width.
		msgTextArea.setLineWrap(true);
		msgTextArea.setWrapStyleWord(true);
		msgTextArea.setEditable(false);
		msgTextArea.setText(message);
		centerPanel.add(msgTextArea, gbc);

	}

	/**
	 * Shows the dialog.
	 */
	public void showDialog() {
		setVisible(true);
	}


	@Override
	public void actionPerformed(ActionEvent ae) {
		// Any other command leaves the dialog open.
		if (ae.getActionCommand().equals("ok")) {			
			dispose();
		}
	}

}
