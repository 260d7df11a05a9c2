/*
 * Resolves license problems reported by the LM-X layer by showing Swing dialogs and turning the
 * user's answers into integer codes 1, 2 or 3 for the caller. Each handler logs the error, then
 * runs the dialog on the event dispatch thread through Edt, mostly with executeAndWait so the
 * calling thread blocks until the user answers. Application and plugin errors try an error dialog
 * first and fall back to the license wizard. Expiration warnings all go through displayDialog,
 * which checks a persisted user setting plus an in-session set before showing anything. The
 * checkout begin and done callbacks share the statusDialog field, so done relies on begin having
 * run.
 */
package com.zalvevio.framework.license.resolver;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.api.base.license.LicenseOperationException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.free.framework.usersettings.UserSettingsManager;
import com.zalvevio.api.free.workbench.MainFrame;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.license.LicenseCoreCountException;
import com.zalvevio.baseimplementation.license.LicenseFeature;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.baseimplementation.license.LmxInterfaceDelegate;
import com.zalvevio.client.thin.model.LicenseInformation;
import com.zalvevio.framework.license.LicenseProblemDialog;
import com.zalvevio.framework.license.NewLicenseConnectionLostDialog;
import com.zalvevio.framework.license.dialogs.LicenseExpirationDialog;
import com.zalvevio.framework.license.dialogs.LicenseStatusDialog;
import com.zalvevio.framework.license.messages.LMXErrorDialog;
import com.zalvevio.framework.license.messages.LicenseCoreCountDialog;
import com.zalvevio.framework.license.utils.PremiumModules;
import com.zalvevio.framework.license.wizard.LicenseWizardDialog;
import com.zalvevio.framework.license.wizard.LicenseWizardFactory;
import com.xformation.lmx.LmxException;
import com.xformation.lmx.LmxStatus;

import java.awt.HeadlessException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class GuiLicenseDelegate extends LmxInterfaceDelegate {

  private static final Logger LOGGER =
      ClcLogger.getLogger(ClcLogger.LifeCycle, GuiLicenseDelegate.class);
  /**
   * Source of the current main frame, plugin manager and user settings for every handler; it is
   * dereferenced without null checks.
   */
  private final WorkbenchManager manager;
  /**
   * Assigned by handleServerCheckoutBegin and hidden and disposed by handleServerCheckoutDone,
   * both on the event dispatch thread.
   */
  private LicenseStatusDialog statusDialog;
  /**
   * Created on the first lost connection and reused afterwards, so it stays bound to the frame
   * that was current at that time.
   */
  private NewLicenseConnectionLostDialog licenseServerproblemDialog;

  /**
   * We retain this set of warned about evaluation features to ensure we don't bother the user again
   * about a feature that is due to expire in this session.
   */
  private Set<LicenseFeature> expiringEvaluationFeatureWarnedAbout = new HashSet<>();

  public GuiLicenseDelegate(final LmxCenter center, WorkbenchManager manager) {
    super(center);
    this.manager = manager;
  }

  @Override
  public int handleApplicationFeatureException(
      final String featureName, final int majorVersion, final int minorVersion, Exception e) {
    LOGGER.error("RESOLVER: Application Feature Exception with message: " + e.getMessage());

    // A core-count problem gets its own dialog, and the LM-X error handling below is skipped.
    if (e instanceof LicenseCoreCountException) {
      // Settings stored from a previous sessions to not fit the license currently taken. Show a
      // dialog informing the user.
      int res;
      try {
        res =
            Edt.executeAndWait(
                () -> {
                  LicenseCoreCountDialog d =
                      new LicenseCoreCountDialog(manager.getCurrentMainFrame(), lmxCenter);
                  return d.showDialog();
                });
      } catch (Exception e1) {
        LOGGER.error("Could not show license core count dialog: ", e1);
        // If the dialog cannot be shown, this is reported as 2 rather than letting the exception
        // escape.
        return 2;
      }
      // Any result other than 1, 2 or 3 leaves this branch and falls through to the license wizard
      // at the end of the method.
      if (res == 1) // re-try
      return 1;
      else if (res == 2) // failed
      return 2;
      else if (res == 3) // have not changed anything, do next try
      return 3;
    } else {
      // Requires e to be an LmxException or a LicenseOperationException whose cause is one,
      // because of the unchecked cast below.
      if (e instanceof LicenseOperationException) {
        e = (Exception) ((LicenseOperationException) e).getCause();
      }
      LmxException lmxE = (LmxException) e;
      LOGGER.error("LM-X error code " + lmxE.getErrorCode().toString());
      LOGGER.error("LM-X error string " + lmxE.getErrorStr());

      // We only use the LMXErrorDailog if either the error code was _not_ LMX_FEARTE_NOT_FOUND or
      // Use License Server is enabled:
      if (lmxE.getErrorCode() != LmxStatus.LMX_FEATURE_NOT_FOUND
          || lmxCenter.getLicenseServerConfig().isUseLicenseServerEnabled()) {
        // Reached for every error except feature-not-found, and also for feature-not-found when a
        // license server is in use. A plain missing feature without a server goes straight to the
        // wizard.
        int res;
        try {
          res =
              Edt.executeAndWait(
                  () -> {
                    // For a too-late date, an expiration dialog for a placeholder feature is shown
                    // before the error dialog. Its result is ignored, and displayDialog may skip
                    // it if the user already declined it.
                    if (lmxE.getErrorCode().equals(LmxStatus.LMX_TOO_LATE_DATE)) {
                      LicenseFeature feature = createNewEmptyExpiredLicenseFeature(featureName);
                      displayDialog(feature, Collections.emptyList(), feature.getFeatureName());
                    }

                    LMXErrorDialog d =
                        new LMXErrorDialog(manager.getCurrentMainFrame(), lmxCenter, lmxE);
                    return d.showDialog();
                  });
        } catch (Exception e1) {
          LOGGER.error("Could not show LM-X error dialog: ", e1);
          return 2;
        }
        if (res == 1) // re-try
        return 1;
        else if (res == 2) // failed
        return 2;
        else if (res == 3) // have not changed anything, do next try
        return 3;
      }
    }

    // Last resort. It is reached when the error dialog was skipped, or when a dialog above
    // returned a value outside 1 to 3.
    int res;
    try {
      res =
          Edt.executeAndWait(
              () -> {
                LicenseWizardDialog w =
                    LicenseWizardFactory.INSTANCE.createLicenseDialog(
                        manager.getCurrentMainFrame(), featureName, majorVersion, minorVersion, false);
                return w.showWizard();
              });
    } catch (Exception e1) {
      LOGGER.error("Could not show license wizard: ", e1);
      return 2;
    }
    // Unlike the blocks above, every wizard result other than 1 and 3, including 0 or negative
    // values, maps to 2.
    if (res == 1) // re-try
    return 1;
    else if (res == 3) // have not changed anything, do next try
    return 3;
    else return 2;
  }

  /**
   * Builds a placeholder feature that uses featureName as both id and name, with the running
   * program's version, so that displayDialog has something to key and label an expiry dialog with.
   */
  private LicenseFeature createNewEmptyExpiredLicenseFeature(String featureName) {
    LicenseInformation info = new LicenseInformation();
    info.setBorrowPeriod(0);
    info.setComment("");
    info.setExpires(-1);
    info.setFeatureId(featureName);
    info.setFeatureName(featureName);
    info.setLicensee("");
    info.setMajorVersion(ProgramInfo.getMajorVersion());
    info.setMinorVersion(ProgramInfo.getMinorVersion());
    info.setOrderId("");
    info.setPath("");
    info.setType(0);
    LicenseFeature feature = new LicenseFeature(info);
    return feature;
  }

  @Override
  public int handlePluginFeatureException(final LicensablePlugin plugin, Exception e) {
    LOGGER.error("RESOLVER: Plugin Feature Exception");
    LOGGER.error(e.getMessage());

    // Unlike the application handler, a LicenseOperationException is not unwrapped here, so e
    // itself must be an LmxException.
    final LmxException lmxE = (LmxException) e;

    LOGGER.error("LM-X error code " + lmxE.getErrorCode().toString());
    LOGGER.error("LM-X error string " + lmxE.getErrorStr());

    try {
      // The whole decision runs on the event dispatch thread. Error dialog results 1 and 2 are
      // returned directly, and anything else falls through to the wizard. A wizard result of 1
      // gives 1, and any other result gives 3.
      return Edt.executeAndWait(
          new Callable<Integer>() {
            @Override
            public Integer call() {
              // We only use the LMXErrorDailog if either the error code was _not_
              // LMX_FEARTE_NOT_FOUND or Use License Server is enabled:
              if (lmxE.getErrorCode() != LmxStatus.LMX_FEATURE_NOT_FOUND
                  || lmxCenter.getLicenseServerConfig().isUseLicenseServerEnabled()) {
                LMXErrorDialog d =
                    new LMXErrorDialog(
                        manager.getCurrentMainFrame(), lmxCenter, lmxE, plugin);
                int res = d.showDialog();
                if (res == 1) // re-try
                return 1;
                else if (res == 2) // failed
                return 2;
              }

              LicenseWizardDialog w =
                  LicenseWizardFactory.INSTANCE.createLicenseDialog(
                      manager.getCurrentMainFrame(), plugin, false);
              int res = w.showWizard();
              if (res == 1) return 1;

              return 3;
            }
          });
    } catch (InterruptedException e1) {
    } catch (Exception e1) {
      LOGGER.info("Unable to display license wizard", e1);
    }
    // Reached only when the dialog could not run, either because of interruption (not logged) or
    // another exception (logged at info level).
    return 2;
  }

  @Override
  public void handleLicenseServerConnectionLost() {
    try {
      // Blocks the calling thread until the dialog has been shown. Only interruption is caught, so
      // other failures propagate.
      Edt.executeAndWait(
          () -> {
            showLicenseServerProblemDialog();
          });
    } catch (InterruptedException e) {
      LOGGER.info("Connection to license server lost. Could not show dialog", e);
    }
  }

  @Override
  public int handleExpiredFeatures(final Set<LicenseFeature> expiredFeatures) {
    LOGGER.error("RESOLVER: Handle expired features");

    // Combines the outcome of every dialog shown below, and is true only if all of them succeeded.
    boolean ok;
    try {
      ok =
          Edt.executeAndWait(
              () -> {
                boolean dialogOk = true;

                LicenseFeature appFeature = lmxCenter.getApplicationFeature();

                // Special handling of application feature: If it is evaluation and it expires, we
                // display the evaluation dialog for this rather than showing it in the
                // LicenseProblemDialog:
                if (expiredFeatures.contains(appFeature) && appFeature.isEvaluation()) {
                  // Removes the application feature from the caller's set, so the set must be
                  // mutable. The problem dialog later lists the remaining features without it.
                  expiredFeatures.remove(appFeature);

                  // The other expired evaluation features are passed along with the application
                  // feature.
                  List<LicenseFeature> expFeatures =
                      expiredFeatures
                          .stream()
                          .filter(f -> f.isEvaluation())
                          .collect(Collectors.toList());
                  // The compound &= evaluates displayDialog even when dialogOk is already false,
                  // so no dialog is skipped because an earlier one failed.
                  dialogOk &=
                      displayDialog(
                          appFeature, expFeatures, ProgramInfo.getProductName());
                } else {
                  // Each evaluation feature gets its own expiry dialog with no additional
                  // features. Non-evaluation features only appear in the problem dialog.
                  for (LicenseFeature feature : expiredFeatures) {
                    if (feature.isEvaluation()) {
                      dialogOk &=
                          displayDialog(feature, Collections.emptyList(), feature.getFeatureName());
                    }
                  }
                }

                // Always shown, even when the set is now empty or holds only evaluation features
                // that were already handled.
                LicenseProblemDialog d =
                    new LicenseProblemDialog(manager.getCurrentMainFrame(), expiredFeatures);
                dialogOk &= d.showDialog();
                return dialogOk;
              });
    } catch (Exception e) {
      // Any failure, including interruption, is reported as 2.
      return 2;
    }
    if (ok) return 1;
    else return 2;
  }

  /**
   * Shows the license expiration dialog for a given feature, unless the user has already been
   * warned about it.
   *
   * <p>The Feature parameter is required and used to compute whether the warning has been shown
   * before.
   *
   * @param feature the feature that is about to expire
   * @param additionalFeatures other features related to the expiration
   * @param featureName The name (e.g. Product Name or Plugin name) used to look up the name shown
   *     in the dialog.
   * @return true if the dialog was not shown or the user clicked Ok (continue), otherwise false.
   * @throws HeadlessException
   */
  private boolean displayDialog(
      final LicenseFeature feature, final List<LicenseFeature> additionalFeatures, final String
      featureName)
      throws HeadlessException {
    String displayName;
    // The product check compares the feature's own name, ignoring case, while the plugin lookup
    // below uses the featureName argument with an exact match.
    if (feature.getFeatureName().equalsIgnoreCase(ProgramInfo.getProductId())) {
      displayName = ProgramInfo.getProductName();
    } else {
      PluginManager pluginManager = manager.getPluginManager();
      if(PremiumModules.isApremiumModulesFeature(featureName)) {
        displayName = PremiumModules.getPremiumModulesProductName();
      } else {
        // Searches dynamic plugins, then installed ones, for a matching license feature name.
        // findAny means any match may be used when several plugins share the name, and the raw
        // featureName is used when none match.
        displayName =
            Stream.concat(
                pluginManager.getDynamicPlugins().stream(), pluginManager.getInstalledPlugins().stream())
                .filter(p -> featureName.equals(p.getLicenseFeatureName()))
                .map(p -> p.getName())
                .findAny()
                .orElse(featureName);
      }
    }

    // The display name is computed even when the dialog is then skipped.
    if (!shouldShowDialog(feature)) {
      return true;
    }

    UserSettingsManager userSettingsManager = manager.getUserSettingsManager();
    LicenseExpirationDialog dialog = null;
    try {
      dialog =
          Edt.executeAndWait(
              () -> {
                LicenseExpirationDialog localDialog =
                    new LicenseExpirationDialog(
                        manager.getCurrentMainFrame(), displayName, feature.getExpires());
                localDialog.show();
                return localDialog;
              });
      // Confirming turns the dialog off permanently for this key and writes the settings at once.
      // Any other close only suppresses it for the rest of the session through the in-memory set.
      if (dialog != null && dialog.isOk()) {
        userSettingsManager.setDialogShouldShow(getDialogKey(feature), false);
        userSettingsManager.writeSettings();
      } else {
        expiringEvaluationFeatureWarnedAbout.add(feature);
      }
    } catch (Exception e) {
      LOGGER.error("Showing UpcomingLicenseExpirationDialog: ", e);
    }

    // False on cancel and also when showing the dialog threw, in which case nothing is recorded
    // and the dialog may appear again.
    return dialog != null && dialog.isOk();
  }

  @Override
  public void handleFeatureNearingExpiration(
      LicenseFeature feature, String featureName, List<LicenseFeature> additionalFeatures) {
    try {
      // The boolean result is ignored, because the user's choice is already recorded inside
      // displayDialog.
      displayDialog(feature, additionalFeatures, featureName);
    } catch (Exception e) {
      LOGGER.error("Could not display license expiration dialog.", e);
    }
  }

  /**
   * Both the persisted setting and the session set must allow the dialog.
   */
  private boolean shouldShowDialog(final LicenseFeature feature) {
    String showDialogKey = getDialogKey(feature);
    UserSettingsManager userSettingsManager = manager.getUserSettingsManager();
    return userSettingsManager.shouldDialogShow(showDialogKey)
        && !expiringEvaluationFeatureWarnedAbout.contains(feature);
  }

  /**
   * For a feature with id "abc" and major version 3, the key is
   * "com.zalvevio.framework.license.resolver.GuiLicenseDelegate.handleFeatureNearingExpiration-abc-3".
   * The minor version is not included, so one decline covers every minor version.
   */
  private static String getDialogKey(final LicenseFeature feature) {
    return GuiLicenseDelegate.class.getName()
        + ".handleFeatureNearingExpiration-"
        + feature.getFeatureId()
        + "-"
        + feature.getMajorVersion();
  }

  @Override
  public void handleServerCheckoutBegin() {
    LOGGER.info("CHECKOUT BEGIN...");
    // Runs the dialog creation through Edt without waiting for a result, so the checkout continues
    // while the dialog is on screen.
    Edt.execute(
        () -> {
          statusDialog =
              new LicenseStatusDialog(
                  manager.getCurrentMainFrame(),
                  "Contacting license manager",
                  "Attempting to acquire a network-license");
          statusDialog.setVisible(true);
        });
  }

  @Override
  public void handleServerCheckoutDone() {
    LOGGER.info("CHECKOUT END...");
    Edt.execute(
        () -> {
          // Uses the dialog stored by handleServerCheckoutBegin.
          statusDialog.setVisible(false);
          statusDialog.dispose();
        });
  }

  @Override
  public void handleApplicationRemainingDays() {
    // The message is built on the calling thread, and only the title update runs on the event
    // dispatch thread. It uses getMainFrame and does nothing if that frame is null.
    String remainingDaysText = buildRemainingDaysMessage();
    Edt.execute(
        () -> {
          MainFrame mainFrame = manager.getMainFrame();
          if (mainFrame != null) {
            mainFrame.setTitleExtra(remainingDaysText);
          }
        });
  }

  private void showLicenseServerProblemDialog() {
    // Lazy creation, so repeated connection losses show the same dialog instance.
    if (licenseServerproblemDialog == null) {
      licenseServerproblemDialog =
          new NewLicenseConnectionLostDialog(manager.getCurrentMainFrame(), lmxCenter);
    }
    licenseServerproblemDialog.showDialog();
  }
}
