/*
 * Shows the details of a license error and records which way out the user chose. showDialog
 * returns that choice as an int: RESULT_RETRY, RESULT_QUIT, RESULT_LIMITED, or 0 when the License
 * Assistant was requested. Each constructor reads whether the license directory is writable and
 * turns the LmxException into a summary and details through LmxErrorDescriptor before init builds
 * the dialog, so those fields must be ready first. The buttons offered depend on whether a license
 * server is configured (Retry) and whether the dialog is for a plugin (Skip Plugin instead of
 * Limited Mode and Quit). Each button only sets result and disposes the dialog, leaving the caller
 * to act on the choice.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.components.HyperLinkTextArea;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.baseimplementation.license.LmxErrorDescriptor;
import com.xformation.lmx.LmxException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

public class LicenseProblemDialog extends AbstractTwoToneDialog {
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "LMXErrorDialog");
	private static final long serialVersionUID = -4611848063580282026L;
	private final LmxCenter licenseManager;
	public final static int RESULT_RETRY = 1;
	public final static int RESULT_QUIT = 2;
	public final static int RESULT_LIMITED = 3;
	/**
	 * Starts as RESULT_QUIT, so the dialog reports quit unless a handled command sets something
	 * else.
	 */
	private int result = RESULT_QUIT;

	private String summary = "";
	private String details = "";
	private final boolean canConfigure = true;
	/**
	 * When false, the License Assistant button is disabled and a permissions note is added to the
	 * main panel.
	 */
	private boolean canEdit = true;
	private boolean pluginMode = false;
	/**
	 * Must be non-null when pluginMode is true, since buildMainPanel reads its name and version.
	 */
	private LicensablePlugin plugin = null;

	/**
	 * Creates an error dialog
	 * 
	 * @param owner
	 * @param licenseManager
	 * @param cause
	 */
	public LicenseProblemDialog(Frame owner, LmxCenter licenseManager, LmxException cause) {
		super(owner);
		this.licenseManager = licenseManager;
		// canEdit is read before init, because localInit and buildMainPanel both branch on it.
		canEdit = licenseManager.isLicenseDirWritable();
		loadMessages(cause);
		init();
	}

	/**
	 * Same setup as the Frame constructor, for a dialog owned by another dialog.
	 */
	public LicenseProblemDialog(Dialog owner, LmxCenter licenseManager, LmxException cause) {
		super(owner);
		this.licenseManager = licenseManager;
		canEdit = licenseManager.isLicenseDirWritable();
		loadMessages(cause);
		init();
	}

	public LicenseProblemDialog(Frame owner, LmxCenter licenseManager, LmxException cause, LicensablePlugin licensablePlugin) {
		super(owner);
		this.licenseManager = licenseManager;
		// pluginMode and plugin are set before loadMessages and init, because the dialog built
		// there branches on pluginMode and reads the plugin's name and version.
		pluginMode = true;
		canEdit = licenseManager.isLicenseDirWritable();
		this.plugin = licensablePlugin;
		loadMessages(cause);
		init();
	}

	/**
	 * Returns true for server licenses
	 * 
	 * @return
	 */
	private boolean isServerLicense() {
		return licenseManager.getLicenseServerConfig().isUseLicenseServerEnabled();
	}

	/**
	 * Returns true if retrying is allowed, that is when a license server is in use
	 * 
	 * @return
	 */
	private boolean canRetry() {
		return licenseManager.getLicenseServerConfig().isUseLicenseServerEnabled();
	}

	/**
	 * Returns true if the dialog is opened as part of a plugin loading process
	 * 
	 * @return
	 */
	private boolean isPluginDialog() {
		return pluginMode;
	}

	/**
	 * Loads the LMX error descriptions based on the thrown LMX exception
	 * 
	 * @param cause
	 */
	private void loadMessages(LmxException cause) {
		// Both flags handed to the descriptor come from the same license server setting, so they
		// are always equal here.
		LmxErrorDescriptor descriptor = new LmxErrorDescriptor(cause, canRetry(), isServerLicense());
		summary = descriptor.getTitle();
		details = descriptor.getMessage();
	}

	/**
	 * Returns the String to use as a dialog titel
	 */
	@Override
	protected String getTitleString() {
		return "License Problem";
	}

	/**
	 * Local initialization of the dialog
	 */
	@Override
	protected void localInit() {
		setTopPanelEnabled(true);
		setBottomPanelEnabled(true);
		setSize(500, 360);

		// Plugin dialogs leave out Limited Mode, so their choices are Retry, when available, and
		// Skip Plugin.
		if (!isPluginDialog()) {
			addRightButton("Limited Mode", "limited", "Start the Workbench in limited mode");
		}

		// Retry is offered only when a license server is in use, so RESULT_RETRY cannot occur
		// otherwise.
		if (canRetry()) {
			addRightButton("Retry", "retry", "Request a license from the server again...");
		}

		if (isPluginDialog()) {
			// Skip Plugin sends cancel, which actionPerformed maps to RESULT_QUIT just like Quit.
			addRightButton("Skip Plugin", "cancel", "The plugin will not be loaded for this session...");
		} else {
			addRightButton("Quit", "quit", "Quit the workbench...");
		}

		JButton button = new JButton("License Assistant");
		button.setOpaque(false);
		button.setActionCommand("configure");
		button.addActionListener(this);
		// Without write access to the license directory, the assistant button stays visible but
		// disabled, and its tooltip says why.
		if (!canEdit) {
			button.setEnabled(false);
			button.setToolTipText("You do not have sufficient privileges to perform this action...");
		} else {
			button.setToolTipText("Import a license from a file, download a license or change your license server configuation...");
		}
		addLeftComponent(button);

		JLabel label;

		if (pluginMode) {
			label = new JLabel(com.zalvevio.api.base.icon.IconLoader.loadIcon("plugin_top.png"));
		} else {
			// Plugin dialogs use the plugin header image; all others use the program's dialog
			// image.
			label = new JLabel(IconLoader.loadIcon(ProgramInfo.getDialogImagePath()));
		}
		getTopPanel().add(label, BorderLayout.CENTER);

		JPanel mainPanel = getMainPanel();

		// Builds the main panel
		buildMainPanel(mainPanel);
	}

	/**
	 * Builds the dialog main panel
	 * 
	 * @param mainPanel
	 */
	void buildMainPanel(JPanel mainPanel) {
		mainPanel.setLayout(new GridBagLayout());
		// weightx 1 stretches every row across the panel, and rows go down by gridy starting at 0.
		GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0d, 0d, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(15, 30, 15, 30), 0, 0);

		JLabel text = new JLabel();
		if (pluginMode) {
			// For example, a plugin named Foo with major version 2 and minor version 1 gets the
			// heading Foo 2.1.
			text.setText(plugin.getName() + " " + plugin.getMajorVersion() + "." + plugin.getMinorVersion());
		} else {
			text.setText(ProgramInfo.getProductName() + " " + ProgramInfo.getShortVersionString());
		}
		text.setOpaque(false);
		text.setFont(CLCStyles.FONT_STRONG);
		mainPanel.add(text, c);

		c.insets = new Insets(0, 30, 5, 30);
		c.gridy++;
		text = new JLabel(summary);
		text.setOpaque(false);
		text.setFont(CLCStyles.FONT_STRONG);
		mainPanel.add(text, c);

		c.gridy++;
		// Only the details row gets vertical weight and fills both ways, so it takes any spare
		// height and scrolls when its text is longer.
		c.weighty = 1d;
		c.fill = GridBagConstraints.BOTH;
		HyperLinkTextArea area = new HyperLinkTextArea();
		// details sits between the HTML wrapper and a fixed line pointing to the license FAQ.
		area.setText("<html><body>" + "<p>" + "<font face='arial, sans-serif' size='3'>" + details + "<br><br>"
				+ "For more detailed information regarding license related issues,<br>"
				+ "please see the FAQ page for " + "<a href ='http://www.acme.example/licensefaq'>Acme licenses and myAcme</a>."
				+ "</font>" + "</p>" + "</body></html>");

		JScrollPane pane = new JScrollPane(area);
		pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		pane.setBorder(new EmptyBorder(0, 0, 0, 0));
		pane.setBackground(Color.WHITE);
		mainPanel.add(pane, c);

		if (!canEdit) {
			c.gridy++;
			// weighty goes back to 0, so the permissions note keeps its natural height and the
			// details area keeps the spare space.
			c.weighty = 0d;
			c.insets = new Insets(0, 20, 5, 20);
			c.fill = GridBagConstraints.HORIZONTAL;
			area = new HyperLinkTextArea();
			area.setOpaque(false);
			area.setText("<html><body><p><font face='arial, sans-serif' size='3'>You do not have sufficient permissions to import new licenses or change license server settings. If you need to do this, please start the workbench from an administrator account or contact your systems administrator.</font></p></body></html>");
			area.setEnabled(false);
			mainPanel.add(area, c);
		}

	}

	/**
	 * Shows dialog
	 */
	public int showDialog() {
		setVisible(true);
		// Returns result as it stands when setVisible returns.
		return result;
	}

	@Override
	/**
	 * Checks action commands and closes the dialog
	 */
	public void actionPerformed(ActionEvent e) {
		// Every handled command sets result and then disposes the dialog. An unmatched command
		// changes nothing and leaves the dialog open.
		if (e.getActionCommand().equals("retry")) {
			logger.info("Retry");
			result = RESULT_RETRY;
			dispose();
		} else if (e.getActionCommand().equals("cancel")) {
			result = RESULT_QUIT;
			dispose();
		} else if (e.getActionCommand().equals("quit")) {
			result = RESULT_QUIT;
			dispose();
		} else if (e.getActionCommand().equals("configure")) {
			// the license assistant was requested
			result = 0;
			dispose();
		} else if (e.getActionCommand().equals("limited")) {
			result = RESULT_LIMITED;
			dispose();
		}

	}

}
