/*
 * Runs a multi-step Swing dialog that walks the user through getting a license for a feature or a
 * plugin, and reports the outcome as an int code. Each constructor records the feature name and
 * version, either passed in or read from a LicensablePlugin, fetches the LmxCenter singleton, then
 * calls init(). localInit builds the header image, the button bar and a support footer, and starts
 * on an InitialStep. Button commands reach actionPerformed, which moves forward through handleNext
 * and showStep, keeps visited steps on a stack for Previous, and sets returnCode before dispose.
 * showWizard returns whatever returnCode holds when setVisible returns, starting from RESULT_FAIL.
 */
package com.zalvevio.framework.license.wizard;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.gui.components.HyperLinkTextArea;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.framework.license.dialogs.ProxyDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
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

public class LicenseWizard extends AbstractTwoToneDialog implements LicenseWizardDialog {
   private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LicenseWizard");

   private static final long serialVersionUID = -1022218810477176379L;

   /**
    * Outcome codes for showWizard: resolved after the last step's task succeeds, fail on cancel,
    * skip, escape or window close, and run-limited from the Viewing Mode button.
    */
   public static final int RESULT_RESOLVED = 1;
   private static final int RESULT_FAIL = 2;
   public static final int RESULT_RUN_LIMITED = 3;
   /**
    * HTML fragments that wrap the support footer text in localInit.
    */
   private static final String HTML_HEADER = "<html><body>";
   private static final String HTML_FOOTER = "</body></html>";
   private static final String HTML_P_START = "<p><font face='arial, sans-serif' size='3'>";
   private static final String HTML_P_END = "</font></p>";
   /**
    * Stack of steps shown before the current one: showStep pushes and showPreviousStep pops the
    * last entry, so its size is how far back Previous can go.
    */
   private final java.util.List<LicenseWizardStep> previousSteps = new ArrayList<LicenseWizardStep>();
   private LicenseWizardStep currentStep;
   private JButton nextButton;
   private JButton previousButton;
   private HyperLinkTextArea supportArea;
   private JPanel stepHolderPanel;
   private String name;
   private final String featureName;
   private final int majorVersion;
   private final int minorVersion;
   /**
    * License backend singleton; localInit and getEula call it directly, so they depend on
    * getInstance having succeeded in the constructor.
    */
   LmxCenter center;
   private LicensablePlugin plugin = null;
   private boolean isPlugin = false;
   private boolean canCancel = false;
   /**
    * Starts as RESULT_FAIL so that any exit without an explicit outcome counts as failure.
    */
   private int returnCode = RESULT_FAIL;
   /**
    * Set only by the constructors that take a cause; otherwise null, which hasError reports as no
    * error.
    */
   private LicenseErrorCause errorCause;

   /**
    * Feature-based constructor with a Frame owner: name stays null and isPlugin false, so the
    * program image, the LmxCenter EULA and the Quit or Viewing Mode buttons are used.
    */
   public LicenseWizard(
      Frame owner, String featureName, int majorVersion, int minorVersion, boolean canCancel
   ) {
      super(owner);
      this.featureName = featureName;
      this.majorVersion = majorVersion;
      this.minorVersion = minorVersion;
      this.canCancel = canCancel;
      // A failure to get the LmxCenter is only logged; construction still goes on to init().
      try {
         center = LmxCenter.getInstance();
      } catch (Exception e) {
         LOGGER.error("", e);
      }
      init();
   }

   public LicenseWizard(
      Dialog owner,
      String featureName,
      int majorVersion,
      int minorVersion,
      boolean canCancel,
      LicenseErrorCause cause
   ) {
      super(owner);
      this.errorCause = cause;
      this.featureName = featureName;
      this.majorVersion = majorVersion;
      this.minorVersion = minorVersion;
      this.canCancel = canCancel;
      try {
         center = LmxCenter.getInstance();
      } catch (Exception e) {
         LOGGER.error("", e);
      }
      init();
   }

   /**
    * Plugin-based constructor: feature name, versions and display name all come from the plugin,
    * and isPlugin switches the header image, the EULA source and the close button to Skip.
    */
   public LicenseWizard(Frame owner, LicensablePlugin plugin, boolean canCancel) {
      super(owner);
      featureName = plugin.getLicenseFeatureName();
      majorVersion = plugin.getMajorVersion();
      minorVersion = plugin.getMinorVersion();
      name = plugin.getName();
      isPlugin = true;
      this.canCancel = canCancel;
      this.plugin = plugin;
      try {
         center = LmxCenter.getInstance();
         // Logs whether the license directory is writable, the same check that later disables the
         // proxy button.
         LOGGER.info("License Dir Writable: " + center.isLicenseDirWritable());
      } catch (Exception e) {
         LOGGER.error("", e);
      }

      init();
   }

   public LicenseWizard(
      Frame owner, LicensablePlugin plugin, boolean canCancel, LicenseErrorCause cause
   ) {
      super(owner);
      featureName = plugin.getLicenseFeatureName();
      majorVersion = plugin.getMajorVersion();
      minorVersion = plugin.getMinorVersion();
      name = plugin.getName();
      isPlugin = true;
      this.canCancel = canCancel;
      this.plugin = plugin;
      this.errorCause = cause;
      try {
         center = LmxCenter.getInstance();
         LOGGER.info("License Dir Writable: " + center.isLicenseDirWritable());
      } catch (Exception e) {
         LOGGER.error("", e);
      }

      init();
   }

   public LicenseWizard(
      Dialog owner, String featureName, int majorVersion, int minorVersion, boolean canCancel
   ) {
      super(owner);
      this.featureName = featureName;
      this.majorVersion = majorVersion;
      this.minorVersion = minorVersion;
      this.canCancel = canCancel;
      try {
         center = LmxCenter.getInstance();
         LOGGER.info("License Dir Writable: " + center.isLicenseDirWritable());
      } catch (Exception e) {
         LOGGER.error("", e);
      }

      init();
   }

   public LicenseWizard(Dialog owner, LicensablePlugin plugin, boolean canCancel) {
      super(owner);
      featureName = plugin.getLicenseFeatureName();
      majorVersion = plugin.getMajorVersion();
      minorVersion = plugin.getMinorVersion();
      name = plugin.getName();
      isPlugin = true;
      this.canCancel = canCancel;
      this.plugin = plugin;
      try {
         center = LmxCenter.getInstance();
         LOGGER.info("License Dir Writable: " + center.isLicenseDirWritable());
      } catch (Exception e) {
         LOGGER.error("", e);
      }
      init();
   }

   public LicenseWizard(
      Frame owner,
      String featureName,
      int majorVersion,
      int minorVersion,
      boolean canCancel,
      LicenseErrorCause cause
   ) {
      super(owner);
      this.featureName = featureName;
      this.majorVersion = majorVersion;
      this.minorVersion = minorVersion;
      this.canCancel = canCancel;
      this.errorCause = cause;
      try {
         center = LmxCenter.getInstance();
         LOGGER.info("License Dir Writable: " + center.isLicenseDirWritable());
      } catch (Exception e) {
         LOGGER.error("", e);
      }
      init();
   }

   protected void localInit() {
      // Height is the preferred height clamped to the usable screen height but never below 600,
      // e.g. a 1080 screen with a 40 pixel taskbar gives min(1040, 810) = 810, while a 550 usable
      // height gives 600.
      Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
      int maxHeight = getGraphicsConfiguration().getBounds().height - screenInsets.top - screenInsets.bottom;
      int preferredHeight = Platform.isMacOSX() ? 830 : 810;
      int height = Math.max(Math.min(maxHeight, preferredHeight), 600);
      setSize(680, height);
      LOGGER.info(
         "LicenseWizard: maxHeight=" + maxHeight + ", preferredHeight=" + preferredHeight + ", chosen height:" + height);

      setTopPanelEnabled(true);
      setBottomPanelEnabled(true);

      // top panel
      JLabel pic;
      // Plugins get a fixed plugin banner; otherwise the program's own dialog image is shown.
      if (isPlugin) {
         pic = new JLabel(IconLoader.loadIcon("plugin_top.png"));
      } else {
         pic = new JLabel(IconLoader.loadIcon(ProgramInfo.getDialogImagePath()));
      }
      getTopPanel().add(pic, BorderLayout.CENTER);

      // bottom buttons
      nextButton = new JButton("Next");
      nextButton.setActionCommand("next");
      nextButton.addActionListener(this);
      nextButton.setDefaultCapable(true);
      // Making Next the root pane's default button lets Enter trigger it.
      getRootPane().setDefaultButton(nextButton);
      previousButton = new JButton("Previous");
      previousButton.setActionCommand("previous");
      previousButton.addActionListener(this);
      // Disabled at first because the initial step has nothing before it.
      previousButton.setEnabled(false);
      JButton proxyButton = new JButton("Proxy Settings");
      proxyButton.setOpaque(false);
      proxyButton.setActionCommand("proxy");
      proxyButton.addActionListener(this);

      // Proxy settings are disabled when the license directory cannot be written.
      if (!center.isLicenseDirWritable()) {
         proxyButton.setEnabled(false);
         proxyButton.setToolTipText("You do not have sufficient privileges to change your proxy settings.");

      }

      addLeftComponent(proxyButton);

      // Viewing Mode appears only for a non-plugin wizard that cannot be cancelled, and ends it
      // with RESULT_RUN_LIMITED.
      if (!canCancel && !isPlugin) {
         addRightButton("Viewing Mode", "limited");
      }

      // Previous and Next go before the exit button here and after it on macOS, so the button
      // order depends on the platform.
      if (!Platform.isMacOSX()) {
         addRightComponent(previousButton);
         addRightComponent(nextButton);
      }

      // Exactly one exit button is added: Cancel when allowed, else Skip for plugins (same
      // "cancel" command, so RESULT_FAIL), else Quit, which ends the process.
      if (canCancel) {
         addRightButton("Cancel", "cancel");
      } else if (isPlugin) {
         JButton skipButton = new JButton("Skip loading this plugin");
         skipButton.setActionCommand("cancel");
         skipButton.addActionListener(this);
         skipButton.setToolTipText(
            "Skips loading the plugin for this session - the plugin will be loaded the next time you start the workbench.");
         addRightComponent(skipButton);
      } else {
         addRightButton("Quit", "quit");
      }

      if (Platform.isMacOSX()) {
         addRightComponent(previousButton);
         addRightComponent(nextButton);
      }

      // main panel
      JPanel mainPanel = getMainPanel();
      mainPanel.setLayout(new BorderLayout());

      this.supportArea = new HyperLinkTextArea();
      supportArea.setOpaque(false);
      supportArea.setBorder(new EmptyBorder(5, 0, 5, 0));
      // Footer shows the support link and the host ID from the LmxCenter.
      String supportMsg =
         HTML_HEADER + "<center>" + HTML_P_START + "If you experience any problems, please contact <a href='"
            + StringResources.SUPPORT_URL + "'>" + StringResources.SUPPORT_NAME
            + "</a><br><font size=2 color=\"#999999\" >Host-ID: " + center.getHostId() + "</font>" + HTML_P_END
            + "</center>" + HTML_FOOTER;
      supportArea.setText(supportMsg);
      mainPanel.add(supportArea, BorderLayout.SOUTH);

      this.stepHolderPanel = new JPanel(new BorderLayout());
      stepHolderPanel.setBorder(new EmptyBorder(5, 5, 0, 5));
      stepHolderPanel.setOpaque(false);
      mainPanel.add(stepHolderPanel, BorderLayout.CENTER);

      // The first step is never pushed onto previousSteps, so Previous can never go back before
      // it.
      currentStep = new InitialStep(this);
      stepHolderPanel.add(currentStep, BorderLayout.CENTER);
   }

   // Moves the dialog up if it extends below the usable screen area
   protected void updatePosition() {
      super.updatePosition();
      Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
      Rectangle screenBounds = getGraphicsConfiguration().getBounds();
      Rectangle dialogBounds = getBounds();
      // Example: screen height 1080 with a 40 pixel bottom inset, dialog at y 300 with height 810,
      // so maxY is 1110 and heightAboveBottom is 1040 - 1110 = -70; newY becomes max(0, 230) =
      // 230.
      int heightAboveBottom = (int) ((screenBounds.getMaxY() - screenInsets.bottom) - dialogBounds.getMaxY());
      if (heightAboveBottom < 0) {
         // Move up by the overflow, but not above the top inset of the screen
         int newY = Math.max(screenBounds.y + screenInsets.top, dialogBounds.y + heightAboveBottom);
         dialogBounds.y = newY;
         setBounds(dialogBounds);
      }
   }

   /**
    * Recomputes the button states from the current step; on the last step Next is relabelled
    * Finish and its command becomes "finish", so the same button calls handleFinish.
    */
   private void refreshButtons() {
      if (previousSteps.size() > 0 && currentStep.canGoToPrevious()) {
         previousButton.setEnabled(true);
      } else {
         previousButton.setEnabled(false);
      }
      if (currentStep.canGoToNext()) {
         nextButton.setEnabled(true);
         nextButton.setDefaultCapable(true);
      } else {
         nextButton.setEnabled(false);
         nextButton.setDefaultCapable(false);
      }
      if (currentStep.isLastStep()) {
         nextButton.setText("Finish");
         nextButton.setActionCommand("finish");
      } else {
         nextButton.setText("Next");
         nextButton.setActionCommand("next");
      }
   }

   /**
    * Queues refreshButtons on the Swing event thread, so steps and background work can request a
    * refresh from any thread.
    */
   void update() {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            refreshButtons();
         }
      });
   }

   /**
    * Pushes the old step, swaps the new one into the holder panel and refreshes the buttons, then
    * runs performTaskOnShow on a new thread so the event thread is not blocked; the buttons are
    * refreshed again once that task returns.
    */
   private void showStep(LicenseWizardStep newStep) {
      previousSteps.add(currentStep);
      currentStep = newStep;
      stepHolderPanel.removeAll();
      stepHolderPanel.add(newStep, BorderLayout.CENTER);
      refreshButtons();
      stepHolderPanel.validate();
      stepHolderPanel.repaint();
      repaint();
      final LicenseWizardStep step = newStep;
      Thread t = new Thread(() -> {
         step.performTaskOnShow();
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               update();
            }
         });
      });
      t.start();
   }

   /**
    * Pops the last step and shows it again as the same object, so its fields keep their values and
    * performTaskOnShow is not run again; with an empty stack it does nothing.
    */
   void showPreviousStep() {
      if (previousSteps.size() < 1) {
         return;
      }
      currentStep = previousSteps.get(previousSteps.size() - 1);
      previousSteps.remove(currentStep);
      stepHolderPanel.removeAll();
      stepHolderPanel.add(currentStep, BorderLayout.CENTER);
      refreshButtons();
      stepHolderPanel.validate();
      stepHolderPanel.repaint();
      repaint();
   }

   /**
    * Maps each action command to an outcome; "cancel", "limited" and "key_escape" set returnCode
    * before dispose, so showWizard sees the matching result.
    */
   public void actionPerformed(ActionEvent e) {
      if (e.getActionCommand().equals("quit")) {
         quitWorkbench();
      }
      if (e.getActionCommand().equals("cancel")) {
         returnCode = RESULT_FAIL;
         dispose();
      } else if (e.getActionCommand().equals("next")) {
         handleNext();
      } else if (e.getActionCommand().equals("finish")) {
         handleFinish();
      } else if (e.getActionCommand().equals("previous")) {
         showPreviousStep();
      } else if (e.getActionCommand().equals("proxy")) {
         new ProxyDialog(this);
      } else if (e.getActionCommand().equals("limited")) {
         returnCode = RESULT_RUN_LIMITED;
         dispose();
      } else if (e.getActionCommand().equals("key_escape")) {
         returnCode = RESULT_FAIL;
         dispose();
      } else if (e.getActionCommand().equals("key_enter")) {
         // Enter acts like the Next or Finish button, and only when the step allows moving on.
         if (currentStep.canGoToNext()) {
            if (currentStep.isLastStep()) {
               handleFinish();
            } else {
               handleNext();
            }
         }
      }

   }

   /**
    * Advances only when the current step's task returns true; otherwise the wizard stays on the
    * same step and logs the error.
    */
   private void handleNext() {
      if (currentStep.performTaskBeforeNext()) {
         LicenseWizardStep nextStep = currentStep.getNextStep();
         showStep(nextStep);
      } else {
         LOGGER.error("Error during step task");
      }
   }

   /**
    * RESULT_RESOLVED is set only after the last step's task succeeds; on failure the dialog stays
    * open.
    */
   private void handleFinish() {
      if (currentStep.performTaskBeforeNext()) {
         returnCode = RESULT_RESOLVED;
         dispose();
      } else {
         LOGGER.error("Error during step task");
      }
   }

   /**
    * Closing the window counts as failure, the same as Cancel.
    */
   public void windowClosing(WindowEvent e) {
      returnCode = RESULT_FAIL;
      dispose();
   }

   public String getName() {
      return name;
   }

   public String getFeatureName() {
      return featureName;
   }

   public int getMajorVersion() {
      return majorVersion;
   }

   public int getMinorVersion() {
      return minorVersion;
   }

   /**
    * Plugins supply their own EULA text; otherwise the text comes from the LmxCenter.
    */
   public String getEula() {
      if (isPlugin) {
         return plugin.getEulaText();
      }
      return center.getLicenseText();
   }

   public boolean isPlugin() {
      return isPlugin;
   }

   public LicensablePlugin getPlugin() {
      return plugin;
   }

   protected String getTitleString() {
      return "License Assistant";
   }

   /**
    * Returns returnCode as it stands when setVisible returns.
    */
   public int showWizard() {
      setVisible(true);
      return returnCode;
   }

   public LicenseErrorCause getErrorCause() {
      return errorCause;
   }

   public boolean hasError() {
      return errorCause != null;
   }

   /**
    * Ends the JVM with status 0.
    */
   private static void quitWorkbench() {
      System.exit(0);
   }

}
