/*
 * Presents a dialog telling the user that licenses have expired, with a button that tries to check
 * each expired feature out again and a button that quits the workbench. The set of expired
 * features is stored at construction and walked in actionPerformed when the recheckout button
 * fires. Each feature is retried until it succeeds or the user stops asking for a retry. Failures
 * are routed to LicenseProblemDialog, and from there optionally to LicenseWizard, whose results
 * decide whether the same feature is attempted again. Quitting goes through quit, which picks
 * between a direct workbench exit and the workbench's exit action.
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
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.slf4j.Logger;

public class ExpiredLicenseDialog extends AbstractTwoToneDialog {
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "LicenseProblemDialog");
	private static final long serialVersionUID = 2270707895850997168L;
	/**
	 * Null when LmxCenter.getInstance failed in the constructor.
	 */
	private LmxCenter licenseManager;
	private final boolean allowRetry = false;
	private final Set<LicenseFeature> expiredLicenses;

	/**
	 * Creates a defective license dialog
	 * 
	 * @param owner
	 * @param expired
	 */
	public ExpiredLicenseDialog(Frame owner, Set<LicenseFeature> expired) {
		super(owner);
		this.expiredLicenses = expired;
		// If the license center cannot be obtained, the error is only logged and licenseManager
		// stays null. A later recheckout attempt then throws, and the general catch in
		// actionPerformed turns that into a LicenseWizard prompt.
		try {
			licenseManager = LmxCenter.getInstance();
		} catch (Exception e) {
			logger.error("", e);
		}
		// expiredLicenses and licenseManager are assigned before init so they are already in place
		// when the dialog is built.
		init();
	}

	/**
	 * Returns the String to use as the dialog title
	 */
	@Override
	protected String getTitleString() {
		return "Expired licenses";
	}

	/**
	 * Local initializiation of the dialog
	 */
	@Override
	protected void localInit() {
		setTopPanelEnabled(true);
		setBottomPanelEnabled(true);
		setSize(510, 340);

		// actionPerformed matches the action command quit, not the button label.
		addRightButton("Quit Workbench", "quit");

		JLabel label = new JLabel(IconLoader.loadIcon("licenseserver_top.png"));
		getTopPanel().add(label, BorderLayout.WEST);

		Font font = new JLabel().getFont();

		JPanel mainPanel = getMainPanel();
		mainPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.5d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 30, 2, 30), 0, 0);
		JTextArea text = new JTextArea("One or more of your licenses has expired...");
		text.setOpaque(false);
		text.setFont(font.deriveFont(Font.BOLD));
		text.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setEditable(false);
		mainPanel.add(text, c);

		c.insets = new Insets(15, 30, 5, 30);
		c.gridy = 1;
		text = new JTextArea("By clicking the button below you can attempt to recheckout the licenses and fix the problem. \n\nIf the licenses are successfully checked out again you can continue using the application. " +
				"If not, you will have to close the application and start it again. You will of course be allowed to save your work.");

		text.setOpaque(false);
		text.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setEditable(false);
		text.setFont(font);
		mainPanel.add(text, c);

		c.insets = new Insets(10, 70, 5, 70);
		c.gridy = 2;
		JButton button = new JButton("Attempt to recheckout licenses");
		// fix is the command actionPerformed uses to start the recheckout loop over the expired
		// features.
		button.setActionCommand("fix");
		button.setOpaque(false);
		button.addActionListener(this);
		mainPanel.add(button, c);

	}

	/**
	 * Shows the dialog
	 */
	public boolean showDialog() {
		setVisible(true);
		// Returns false whatever the user did in the dialog.
		return false;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("quit")) {
			quit(false);
			dispose();
		} else if (e.getActionCommand().equals("fix")) {
			// Each feature gets its own retry loop. Success on one feature disposes the dialog,
			// but the iteration still goes on to the remaining features.
			Iterator<LicenseFeature> it = expiredLicenses.iterator();
			while (it.hasNext()) {
				boolean repeat = true;
				LicenseFeature f = it.next();
				while (repeat) {
					repeat = false;
					MessageWindow msg = new MessageWindow(this, "Contacting license server", "Attempting to recheckout licenses.");
					msg.setVisible(true);
					msg.repaintNow();

					try {
						logger.info("Attempting to fix: " + f.getFeatureName());
						licenseManager.recheckoutFeature(f);
						msg.dispose();
						dispose();
					} catch (LmxException e2) {
						msg.dispose();
						LicenseProblemDialog errorDialog = new LicenseProblemDialog(this, licenseManager, e2);
						int result = errorDialog.showDialog();

						if (result == LicenseProblemDialog.RESULT_RETRY) {
							repeat = true;
						} else if (result == 0) {
							// the license assistant was requested
							LicenseWizard lw = new LicenseWizard(this, f.getFeatureName(), f.getMajorVersion(), f.getMinorVersion(), true);
							// A wizard result of 1 retries the same feature; any other result
							// moves on.
							if (lw.showAndGetResult() == 1) {
								repeat = true;
							}
						}

					} catch (Exception e3) {
						// Any other failure, including a null licenseManager, is logged and goes
						// straight to the LicenseWizard without the problem dialog.
						logger.error("", e3);
						LicenseWizard lw = new LicenseWizard(this, f.getFeatureName(), f.getMajorVersion(), f.getMinorVersion(), true);
						if (lw.showAndGetResult() == 1) {
							repeat = true;
						}
					}
				}

			}
		}
	}

	/**
	 * Quit the Workbench
	 */
	private void quit(boolean print) {
		// The only call site in this class passes print as false. While the workbench is launching
		// it is exited directly. Afterwards the registered exit_action is fired instead, with
		// event id 3 when print is true and 1 otherwise.
		WorkbenchManager manager = WorkbenchManager.getSharedInstance();
		if (manager.isLaunching()) {
			WorkbenchManager.getSharedInstance().exitWorkbench(print);
		} else {
			if (print) {
				manager.getActionManager().getAction("exit_action").actionPerformed(new ActionEvent(this, 3, ""));
			} else {
				manager.getActionManager().getAction("exit_action").actionPerformed(new ActionEvent(this, 1, ""));
			}

		}
	}

}
