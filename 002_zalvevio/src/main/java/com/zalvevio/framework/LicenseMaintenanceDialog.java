package com.zalvevio.framework;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.util.CLCHyperlinkListener;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.license.LicenseDetails;
import com.zalvevio.baseimplementation.license.LmxCenter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

/**
 * A dialog displayed to the user if her license is disabled due to a maintenance problem.
 */
public class LicenseMaintenanceDialog extends AbstractTwoToneDialog {

	/**
	 * Result codes are returned by showAndGetResult; 0, used for the License Wizard, has no named
	 * constant.
	 */
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "LicenseMaintenanceDialog");


	private static final long serialVersionUID = 7653653135168539290L;
	/** Result flag indicating that the user wants to try re-connecting to a license server. */
	public static final int RESULT_RETRY = 1;
	/** Result flag indicating that the user has cancelled the process. */
	public static final int RESULT_CANCEL = 2;
	/** Result flag indicating that the user wants to run the workbench in limited mode. */
	public static final int RESULT_LIMITED = 3;


	/**
	 * Starts as RESULT_CANCEL, so any close that does not go through actionPerformed reports a
	 * cancel.
	 */
	private int result = RESULT_CANCEL;
	private final LicenseDetails license;
	/** Flag indicating whether the user has the right to modify the license directory. */
	private boolean writable = true;

	private final boolean pluginSkipEnabled = false;
	private final LicensablePlugin plugin = null;
	private ClassLoader pluginClassLoader;

	/**
	 * Constructs a license maintenance dialog based on the expired license provided.
	 * @param mw the parent of this dialog.
	 * @param lm the license manager to use.
	 * @param license the expired license to display.
	 */
	public LicenseMaintenanceDialog(Frame mw, LmxCenter lm, LicenseDetails license) {
		// Parent and fields must be set before init(), because localInit reads license and
		// writable.
		super(mw);
		this.license = license;
		// Taken once, at construction; it decides both the wizard button state and the note text.
		this.writable = lm.isLicenseDirWritable();
		init();
	}

	/**
	 * Returns false, so localInit always shows the limited-mode and quit buttons rather than Skip
	 * Plugin.
	 */
	private boolean canSkipPlugin() {
		return false;
	}

	@Override
	protected String getTitleString() {
		return "License Maintenance expired";
	}


	@Override
	protected void localInit() {
		WorkbenchManager.getSharedInstance();

		pluginClassLoader = ApplicationContext.PLUGIN_CLASS_LOADER;
		// Falls back to the thread's context class loader when no plugin class loader is set.
		if(pluginClassLoader == null) pluginClassLoader = Thread.currentThread().getContextClassLoader();


		setTopPanelEnabled(false);
		setBottomPanelEnabled(true);
		setSize(500, 350);
		// Each action command here must match a branch in actionPerformed, or the button does
		// nothing.
		if(canSkipPlugin()) {
			addRightButton("Skip Plugin", "cancel", "The plugin will not be loaded for this session...");
		} else {
			addRightButton("Run in Limited Mode", "limited", "Start the workbench without a license in limited mode...");
			addRightButton("Quit Workbench", "quit", "Quit the workbench...");
		}

		JButton wizard = new JButton("License Wizard");
		wizard.setOpaque(false);
		wizard.setActionCommand("configure");
		wizard.addActionListener(this);
		// The disabled wizard button and the red note below both follow the same writable flag.
		if(!writable) {
			wizard.setEnabled(false);
			wizard.setToolTipText("You do not have sufficient privileges to perform this action...");
		} else {
			wizard.setToolTipText("Import a license from a file, download a license or change your license server configuation...");
		}
		addLeftComponent(wizard);


		String titleOpen = "<font face='verdana, tahoma, arial' size=4><b>";
		String titleClose = "</b></font>";
		String textOpen = "<font face='verdana, tahoma, arial' size=3>";
		String textClose = "</font>";
		String noteOpen = "<font face='verdana, tahoma, arial' size=2>";
		String noteClose = "</font>";

		// break the order ids into lines of at most 65 characters
		String orderIds = license.getOrderIds();
		StringBuilder oids = new StringBuilder();
		// Cuts the order ids into 65-character chunks joined by HTML line breaks. A 150-character
		// string gives 65 + break + 65 + break + 20. An exact multiple such as 130 gets no
		// trailing break. An empty string gives an empty result, and a null string throws
		// NullPointerException at length().
		int i0 = 0, b = 65;
		while(i0 < orderIds.length()) {
			int i1 = i0 + b;
			if(i1 < orderIds.length()) {
				oids.append(orderIds.substring(i0, i1));
				oids.append("<br>");
				i0 = i1;
			} else {
				oids.append(orderIds.substring(i0, orderIds.length()));
				i0 = orderIds.length();
			}
		}

		String pn = ProgramInfo.getProductName();
		// Order ids are inserted into the HTML as they are; only the line breaks are added.
		String message = "<html>\n"
				+ "<body>\n"

				+ "<p>" + titleOpen + "Your license is not valid for this version" + titleClose + "</p>"

				+ "<p>" + textOpen
				+ "Because your license(s) are no longer covered by Example Corp's maintenance program they are not valid for this version of " + pn + "."
				+ textClose + "</p>"

				+ "<p>" + textOpen

				+ " Please contact us by email to <a href='"+ StringResources.SUPPORT_MAIL+"'>"+ StringResources.SUPPORT_MAIL+ "</a> or visit <a href='http://vendor.example'>vendor.example</a> for further contact details." 
				+ textClose + "</p>"

				+ "<p>" + textOpen
				+ "The Order-ID of the disabled license is:<br>"
				+ textClose + noteOpen + oids + noteClose + "</p>"

				+ "</body>\n"
				+ "</html>";


		JPanel main = getMainPanel();
		main.setLayout(new BorderLayout());

		JEditorPane pane = new JEditorPane();
		pane.setContentType("text/html");
		pane.setText(message);
		pane.setBorder(new EmptyBorder(0, 30, 0, 30));
		pane.setFont((new JLabel().getFont()));
		pane.setEditable(false);
		// Without this listener the mail and web links in the message would not respond to clicks.
		pane.addHyperlinkListener(new CLCHyperlinkListener(WorkbenchManager.getSharedInstance(), this));

		JTextArea noteText = new JTextArea();
		if(writable) {
			noteText.setText("To download a license based on a License Order-ID, import a license, or setup a license server connection, please click the License Wizard button.");
			noteText.setForeground(Color.black);
		} else {
			noteText.setText("You do not have sufficient permissions to import new licenses or change license server settings. If you need to do this, please start the workbench from an administrator account or contact your systems administrator.");
			noteText.setForeground(Color.red);
		}
		// With a null highlighter, selected text in the note is not shown as highlighted.
		noteText.setHighlighter(null);
		noteText.setEditable(false);
		noteText.setLineWrap(true);
		noteText.setWrapStyleWord(true);
		noteText.setFont(CLCStyles.FONT_DEFAULT);
		noteText.setOpaque(false);
		noteText.setBorder(new EmptyBorder(5, 30, 10, 30));
		main.add(noteText, BorderLayout.SOUTH);

		// add the main message text
		main.add(pane, BorderLayout.CENTER);
	}

	/**
	 * Do open the dialog, wait for the user to choose an action, and then return the result.
	 * @return the user result, 0 for the license wizard, RESULT_RETRY, RESULT_CANCEL or RESULT_LIMITED.
	 */
	public int showAndGetResult() {
		// The result is read as soon as setVisible returns, so it reflects the user's choice only
		// once the dialog has been disposed.
		setVisible(true);
		return result;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Both "cancel" and "quit" map to RESULT_CANCEL. Unknown commands leave the result
		// unchanged and the dialog open.
		if (ae.getActionCommand().equals("retry")) {
			logger.info("Retry");
			result = RESULT_RETRY;
			dispose();
		} else if (ae.getActionCommand().equals("cancel")) {
			result = RESULT_CANCEL;
			dispose();
		} else if(ae.getActionCommand().equals("quit")) {
			result = RESULT_CANCEL;
			dispose();
		} else if(ae.getActionCommand().equals("configure")) {
			// 0: the user wants to open the license wizard
			result = 0;
			dispose();
		} else if(ae.getActionCommand().equals("limited")) {
			result = RESULT_LIMITED;
			dispose();
		}
	}

}
