package com.zalvevio.framework;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.components.HyperLinkTextArea;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.baseimplementation.license.LmxCenter;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

/**
 * A wizard that guides users through license activation.
 */
public class LicenseWizard extends AbstractTwoToneDialog {

	/**
	 * Result codes share values with LicenseMaintenanceDialog: cancel is 2 and limited is 3.
	 */
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "LicenseWizard");

	private static final long serialVersionUID = -1022218810477176379L;

	/** Result flag indicating that the user has finished the wizard. */
	public static final int RESULT_FINISHED = 1;
	/** Result flag indicating that the user wants to run the workbench in limited mode. */
	public static final int RESULT_LIMITED = 3;

	/**
	 * History of shown steps; the last element is the step that Previous returns to.
	 */
	private final List<WizardStepPanel> previousSteps = new ArrayList<WizardStepPanel>();
	private WizardStepPanel currentStep;
	private JButton nextButton;
	private JButton previousButton;
	private HyperLinkTextArea supportText;
	private JPanel stepPanel;

	private String pluginName;
	private final String featureName;
	private final int majorVersion;
	private final int minorVersion;

	LmxCenter licenseManager;

	private LicensablePlugin plugin = null;
	private boolean pluginMode = false;
	private boolean cancelAllowed = false;
	/**
	 * Defaults to LicenseMaintenanceDialog.RESULT_CANCEL (2), so closing without a choice reports
	 * cancel.
	 */
	private int result = LicenseMaintenanceDialog.RESULT_CANCEL;

	/**
	 * Constructs a license wizard to check out a license based on a feature name and version.
	 * @param parent the parent of this wizard.
	 * @param featureName the feature name used to identify the license.
	 * @param majorVersion the major version of the license.
	 * @param minorVersion the minor version of the license.
	 * @param cancelAllowed a flag indicating whether to allow the user to cancel the operation and continue anyway.
	 */
	public LicenseWizard(Frame parent, String featureName, int majorVersion, int minorVersion, boolean cancelAllowed) {
		super(parent);			
		this.featureName = featureName;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;					
		this.cancelAllowed = cancelAllowed;
		try {
			licenseManager = LmxCenter.getInstance();
		} catch (Exception e) {
			// A failure to get the manager is logged, not rethrown, and init() still runs.
			logger.error("", e);
		}
		init();
	}

	/**
	 * Constructs a license wizard to check out a license based on a plugin.
	 * @param parent the parent of this wizard.
	 * @param plugin the plugin to use.
	 * @param cancelAllowed a flag indicating whether to allow the user to cancel the operation and continue anyway.
	 */
	public LicenseWizard(Frame parent, LicensablePlugin plugin, boolean cancelAllowed) {
		super(parent);			
		// Plugin must be non-null; feature name, versions and name are all taken from it.
		this.featureName = plugin.getLicenseFeatureName();
		this.majorVersion = plugin.getMajorVersion();
		this.minorVersion = plugin.getMinorVersion();
		this.pluginName = plugin.getName();			
		this.pluginMode  = true;
		this.cancelAllowed = cancelAllowed;
		this.plugin = plugin;
		try {
			licenseManager = LmxCenter.getInstance();
			logger.info("License Dir Writable: " + licenseManager.isLicenseDirWritable());
		} catch (Exception e) {
			logger.error("", e);
		}
		init();
	}

	/**
	 * Constructs a license wizard to check out a license based on a feature name and version.
	 * @param parent the parent of this wizard.
	 * @param featureName the feature name used to identify the license.
	 * @param majorVersion the major version of the license.
	 * @param minorVersion the minor version of the license.
	 * @param cancelAllowed a flag indicating whether to allow the user to cancel the operation and continue anyway.
	 */
	public LicenseWizard(Dialog parent, String featureName, int majorVersion, int minorVersion, boolean cancelAllowed) {
		super(parent);			
		this.featureName = featureName;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;					
		this.cancelAllowed = cancelAllowed;
		try {
			licenseManager = LmxCenter.getInstance();
			logger.info("License Dir Writable: " + licenseManager.isLicenseDirWritable());
		} catch (Exception e) {
			logger.error("", e);
		}
		init();
	}

	/**
	 * Constructs a license wizard to check out a license based on a plugin.
	 * @param parent the parent of this wizard.
	 * @param plugin the plugin to use.
	 * @param cancelAllowed a flag indicating whether to allow the user to cancel the operation and continue anyway.
	 */
	public LicenseWizard(Dialog parent, LicensablePlugin plugin, boolean cancelAllowed) {
		super(parent);			
		this.featureName = plugin.getLicenseFeatureName();
		this.majorVersion = plugin.getMajorVersion();
		this.minorVersion = plugin.getMinorVersion();
		this.pluginName = plugin.getName();			
		this.pluginMode  = true;
		this.cancelAllowed = cancelAllowed;
		this.plugin = plugin;
		try {
			licenseManager = LmxCenter.getInstance();
			logger.info("License Dir Writable: " + licenseManager.isLicenseDirWritable());
		} catch (Exception e) {
			logger.error("", e);
		}
		init();
	}

	@Override
	protected void localInit() {
		setSize(680, 680);
		setTopPanelEnabled(true);
		setBottomPanelEnabled(true);

		JLabel toplabel;
		if(pluginMode) {
			toplabel = new JLabel(IconLoader.loadIcon("plugin_top.png"));
		} else {
			toplabel = new JLabel(IconLoader.loadIcon(ProgramInfo.getDialogImagePath()));
		}
		// Plugin mode shows a fixed plugin image; otherwise the product's dialog image is used.
		getTopPanel().add(toplabel, "Center");

		nextButton = new JButton("Next");
		nextButton.setActionCommand("next");
		nextButton.addActionListener(this);
		nextButton.setDefaultCapable(true); // makes the enter button work
		// Makes Enter trigger the Next/Finish button.
		getRootPane().setDefaultButton(nextButton);

		previousButton = new JButton("Previous");
		previousButton.setActionCommand("previous");
		previousButton.addActionListener(this);
		previousButton.setEnabled(false);

		JButton proxyButton = new JButton("Proxy Settings");
		proxyButton.setOpaque(false);
		proxyButton.setActionCommand("proxy");
		proxyButton.addActionListener(this);	   
		// The proxy button follows the license directory permission, not a separate proxy
		// permission.
		if(!licenseManager.isLicenseDirWritable()){
			proxyButton.setEnabled(false);
			proxyButton.setToolTipText("You do not have sufficient privileges to change your proxy settings.");
		}
		addLeftComponent(proxyButton);


		// Limited Mode is offered only when cancel is not allowed and this is not a plugin
		// license.
		if(!cancelAllowed && !pluginMode) {
			addRightButton("Limited Mode", "limited");
		}
		// Button order differs by platform: on macOS Previous/Next go after the cancel/skip/quit
		// button, elsewhere before it.
		if(!Platform.isMacOSX()) {
			addRightComponent(previousButton);
			addRightComponent(nextButton);
		}
		if(cancelAllowed) {
			addRightButton("Cancel", "cancel");
		} else if(pluginMode) {
			JButton b = new JButton("Skip loading this plugin");
			b.setActionCommand("cancel");
			b.addActionListener(this);
			b.setToolTipText("Skips loading the plugin for this session - the plugin will be loaded the next time you start the workbench.");
			addRightComponent(b);
		} else {
			addRightButton("Quit", "quit");
		}
		if(Platform.isMacOSX()) {
			addRightComponent(previousButton);
			addRightComponent(nextButton);
		}


		JPanel main = getMainPanel();
		main.setLayout(new BorderLayout());					

		supportText = new HyperLinkTextArea();
		supportText.setOpaque(false);
		supportText.setBorder(new EmptyBorder(5,0,5,0));
		// The support link carries the request as query parameters, for example
		// ...SupportRequest?feature=F&major=2&minor=0&hostid=H.
		String text = "<html><body><center>"
				+ "<p><font face='arial, sans-serif' size='3'>If you experience any problems, please contact <a href='" + LmxCenter.getWebServiceBaseURL() + "/SupportRequest?feature=" + getFeatureName() + "&major=" + getMajorVersion() + "&minor=" + getMinorVersion() + "&hostid=" + licenseManager.getHostId() + "'>Example Corp Support</a><br><font size=2 color=\"#999999\" >Host-ID: " + licenseManager.getHostId() + "</font></font></p>"
				+ "</center></body></html>";
		supportText.setText(text);

		main.add(supportText, BorderLayout.SOUTH);

		stepPanel = new JPanel(new BorderLayout());
		stepPanel.setBorder(new EmptyBorder(5,5,0,5));
		stepPanel.setOpaque(false);
		main.add(stepPanel, BorderLayout.CENTER);

		// add the welcome step
		currentStep = new WelcomeStep(this);
		stepPanel.add(currentStep, BorderLayout.CENTER);		
	}


	/**
	 * Previous needs both a non-empty history and the step's consent. When canGoNext is true, Next
	 * turns into Finish with the "finish" command.
	 */
	final void updateButtons() {
		if(previousSteps.size()>0 && currentStep.canGoBack()) {
			previousButton.setEnabled(true);
		} else {
			previousButton.setEnabled(false);
		}

		if(currentStep.isAccepted()) {
			nextButton.setEnabled(true);
			nextButton.setDefaultCapable(true);
		} else {
			nextButton.setEnabled(false);
			nextButton.setDefaultCapable(false);
		}

		if(currentStep.canGoNext()) {
			nextButton.setText("Finish");
			nextButton.setActionCommand("finish");
		} else {
			nextButton.setText("Next");
			nextButton.setActionCommand("next");
		}
	}

	/**
	 * Queues updateButtons on the event dispatch thread, so it can be requested from the
	 * StepRunner thread.
	 */
	void updateButtonsLater() {
		SwingUtilities.invokeLater(new ButtonUpdateRunnable(this));
	}


	/**
	 * The current step is pushed to history before being replaced, then the panel is relaid out.
	 * onShow runs afterwards on a separate thread.
	 */
	private void showStep(WizardStepPanel p) {
		previousSteps.add(this.currentStep);
		this.currentStep = p;

		stepPanel.removeAll();
		stepPanel.add(p, BorderLayout.CENTER);
		updateButtons();
		stepPanel.validate();
		stepPanel.repaint();
		repaint();

		StepRunner sr = new StepRunner(this, p);
		sr.start();
	}

	void goToPreviousStep() {
		// Does nothing when there is no history. Going back does not start a StepRunner, so onShow
		// is not repeated.
		if(previousSteps.size() < 1) return;
		currentStep = previousSteps.get(previousSteps.size() - 1);
		previousSteps.remove(currentStep);
		stepPanel.removeAll();
		stepPanel.add(currentStep, BorderLayout.CENTER);		
		updateButtons();
		stepPanel.validate();
		stepPanel.repaint();		
		repaint();
	}


	@Override
	public void actionPerformed(ActionEvent ae) {
		// "quit" is outside the else chain and ends the process through System.exit.
		if(ae.getActionCommand().equals("quit")) {
			exitApplication();
		}
		if (ae.getActionCommand().equals("cancel")) {			
			result = LicenseMaintenanceDialog.RESULT_CANCEL;
			dispose();
		} 
		else
			if(ae.getActionCommand().equals("next")) {
				goToNextStep();				
			} 
			else
				if(ae.getActionCommand().equals("finish")) {
					finishWizard();
				} 
				else
					if(ae.getActionCommand().equals("previous")) {
						goToPreviousStep();				
					} else
						if(ae.getActionCommand().equals("proxy")) {
							new ProxySettingsDialog(this);				
						} 
						else 
							if(ae.getActionCommand().equals("limited")) {
								result = LicenseWizard.RESULT_LIMITED;
								dispose();
							} 
							else
								if(ae.getActionCommand().equals("key_escape")) {
									// The Esc key was pressed - treat as cancel
									result = LicenseMaintenanceDialog.RESULT_CANCEL;
									dispose();
								}
								else
									if(ae.getActionCommand().equals("key_enter") && currentStep.isAccepted()) {
										// The enter key was pressed - this should be treated as equivalent to the next button
										if(currentStep.canGoNext()) {
											finishWizard();		
										} else {
											goToNextStep();				
										}
									}
	}

	private void goToNextStep() {
		// If validation fails, the wizard stays on the current step and only logs.
		if(currentStep.validateStep()) {
			showStep(currentStep.getNextStep());							
		} else {
			logger.error("Error during step task");
		}
	}

	private void finishWizard() {
		// RESULT_FINISHED is set only after the last step validates.
		if(currentStep.validateStep()) {
			result = RESULT_FINISHED;
			dispose();
		} else {
			logger.error("Error during step task");
		}
	}


	@Override
	public void windowClosing(WindowEvent we) {
		// Closing the window counts as cancel, whatever step is showing.
		result = LicenseMaintenanceDialog.RESULT_CANCEL;
		dispose();
	}

	/**
	 * The name of the plugin that we are obtaining a license for.
	 * @return the name of the plugin.
	 */
	@Override
	public String getName() {
		// Overrides Component.getName; returns null when the wizard was built from a feature name.
		return pluginName;
	}

	/**
	 * The feature name we require.
	 * @return the feature name.
	 */
	public String getFeatureName() {
		return featureName;
	}

	/**
	 * The major version we require.
	 * @return the major version.
	 */
	public int getMajorVersion() {
		return majorVersion;
	}

	/**
	 * The minor version we require.
	 * @return the minor version.
	 */
	public int getMinorVersion() {
		return minorVersion;
	}

	/**
	 * Return the final EULA text.
	 * @return the EULA text.
	 */
	public String getEulaText() {
		// Plugin mode takes the EULA from the plugin, otherwise from the license manager.
		if(pluginMode) return plugin.getEulaText();
		else return licenseManager.getLicenseText();
	}

	/**
	 * Check the license mode
	 * @return true if the wizard is used in plugin mode
	 */
	public boolean isPlugin() {
		return pluginMode;
	}

	/**
	 * Returns the plugin instance that is being configured.
	 * @return the plugin instance.
	 */
	public LicensablePlugin getPlugin() {
		return plugin;
	}

	@Override
	protected String getTitleString() {
		return "License Assistant";
	}

	/**
	 * Do open the wizard, wait for the user to finish or leave it, and then return the result.
	 * @return the user result, RESULT_FINISHED, RESULT_LIMITED or the cancel result.
	 */
	public int showAndGetResult() {
		setVisible(true);
		return result;
	}


	private void exitApplication() {
		// Terminates the JVM at once; the wizard returns no result.
		System.exit(0);
	}

}
