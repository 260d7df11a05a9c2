package com.zalvevio.framework;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.license.LicenseBlacklistException;
import com.zalvevio.baseimplementation.license.LicenseCoreCountException;
import com.zalvevio.baseimplementation.license.LicenseDetails;
import com.zalvevio.baseimplementation.license.LicenseFeature;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.baseimplementation.license.LmxInterfaceDelegate;
import com.xformation.lmx.LmxStatus;
import com.xformation.lmx.LmxException;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * This class determines how to interact with the user if any issues are reported from the license-system. It will
 * popup wizards and dialogs suggesting solutions.
 */
public class LicenseResolver extends LmxInterfaceDelegate {

	private static final Logger log = ClcLogger.LifeCycle;

	final LmxCenter licenseManager;
	final WorkbenchManager workbenchManager;
	MessageWindow waitDialog;
	private LicenseConnectionLostDialog monitorDialog;

	/**
	 * Constructor.
	 *
	 * @param lmgr The license manager.
	 * @param W The workbench manager.
	 */
	public LicenseResolver(LmxCenter lmgr, WorkbenchManager W) {
		super(lmgr);

		licenseManager = lmgr;
		workbenchManager = W;
	}

	/**
	 * Handles an issue found by the license-system. If necessary a GUI will be presented to the user.
	 *
	 * @param id application feature id
	 * @param v1 application feature version 1
	 * @param v2 application feature version 2
	 * @param inputException Exception received from the system.
	 * @return A signal code.
	 */
	@SuppressWarnings("cast")
	@Override
	public int handleApplicationFeatureException(String id, int v1, int v2, Exception inputException) {
		log.error("RESOLVER: Application Feature Exception with message: " + inputException.getMessage());

		// Each specific exception type gets its own dialog. Results 1, 2 and 3 are returned
		// unchanged, and any other result falls through to the license wizard below.
		if (inputException instanceof LicenseCoreCountException) {
			LicenseCoreCountDialog coreCountDialog = new LicenseCoreCountDialog(workbenchManager.getCurrentMainFrame(), licenseManager);
			int status = coreCountDialog.showAndGetChoice();
			if (status == 1) {
				return 1;
			} else if (status == 2) {
				return 2;
			} else if (status == 3) {
				return 3;
			}

		} else if (inputException instanceof LicenseBlacklistException) {
			LicenseBlacklistException licenseBlacklistException = (LicenseBlacklistException) inputException;
			LicenseBlacklistDialog blacklistDialog = new LicenseBlacklistDialog(workbenchManager.getCurrentMainFrame(), licenseManager, licenseBlacklistException.getLicense());
			int status = blacklistDialog.showAndGetChoice();
			if (status == 1) {
				return 1;
			} else if (status == 2) {
				return 2;
			} else if (status == 3) {
				return 3;
			}
		} else if (inputException instanceof LicenseDetails) {
			LicenseDetails licenseDetailsException = (LicenseDetails) inputException;
			LicenseMaintenanceDialog licenseMaintenanceDialog = new LicenseMaintenanceDialog(workbenchManager.getCurrentMainFrame(), licenseManager, licenseDetailsException);
			int status = licenseMaintenanceDialog.showAndGetResult();
			if (status == 1) {
				return 1;
			} else if (status == 2) {
				return 2;
			} else if (status == 3) {
				return 3;
			}

		} else {

			// fall back to generic LMX exception
			LmxException exception = (LmxException) inputException;
			// Any other exception type is treated as an LmxException; the cast above throws
			// ClassCastException for anything else.
			log.error(exception.getErrorCode().toString());
			log.error(exception.getErrorStr());

			// A missing feature shows the problem dialog only when a license server is in use.
			// Every other error code always shows it.
			if (exception.getErrorCode() != LmxStatus.LMX_FEATURE_NOT_FOUND || licenseManager.getLicenseServerConfig().isUseLicenseServerEnabled()) {
				LicenseProblemDialog licenseProblem = new LicenseProblemDialog(workbenchManager.getCurrentMainFrame(), licenseManager, exception);
				int status = licenseProblem.showDialog();
				if (status == 1) {
					return 1;
				} else if (status == 2) {
					return 2;
				} else if (status == 3) {
					return 3;
				}
			}
		}

		// -------------LICENSE WIZARD ------------------
		LicenseWizard licenseWizard = new LicenseWizard(workbenchManager.getCurrentMainFrame(), id, v1, v2, false);
		// The wizard's 1 and 3 are passed through; every other result becomes 2.
		int wStatus = licenseWizard.showAndGetResult();
		if (wStatus == 1) {
			return 1;
		} else if (wStatus == 3) {
			return 3;
		} else {
			return 2;
		}

	}

	/**
	 * Handles an issue with the given plugin.
	 *
	 * @param plugin The plugin generating the license issue.
	 * @param inputException The license-exception generated reflecting the issue.
	 * @return A signal code.
	 */
	@Override
	public int handlePluginFeatureException(LicensablePlugin plugin, Exception inputException) {
		log.error("RESOLVER: Plugin Feature Exception");
		log.error(inputException.getMessage());

		// Precondition: plugin license exceptions must be LmxExceptions.
		LmxException exception = (LmxException) inputException;
		log.error(exception.getErrorCode().toString());
		log.error(exception.getErrorStr());

		try {
			// The dialogs run on the event thread while this thread waits for the returned code.
			Integer R = Edt.executeAndWait(new PluginFeatureTask(this, exception, plugin));
			return R;
		} catch (InterruptedException E) {

		} catch (Exception e) {
			log.info("Unable to display license wizard", e);
		}
		// Interruption, or any failure while showing the dialogs, returns 2.
		return 2;
	}

	/**
	 * Shows a dialog informing that the connection to the license server was lost.
	 */
	@Override
	public void handleLicenseServerConnectionLost() {
		try {
			// Waits on the event thread for startMonitor. A failure is only logged.
			Edt.executeAndWait(new LicenseMonitorTask(this));
		} catch (Exception e) {
			log.info("Connection to license server lost. Could not show dialog", e);
		}
	}

	/**
	 * Handles expired features.
	 *
	 * @param expiredFeatures The features expired.
	 * @return A signal code.
	 */
	@Override
	public int handleExpiredFeatures(Set<LicenseFeature> expiredFeatures) {
		log.error("RESOLVER: Handle expired features");
		ExpiredLicenseDialog expiredLicenseDialog = new ExpiredLicenseDialog(workbenchManager.getCurrentMainFrame(), expiredFeatures);
		// A true result from showDialog maps to 1, false maps to 2.
		if (expiredLicenseDialog.showDialog()) {
			return 1;
		} else {
			return 2;
		}
	}

	/**
	 * Shows a dialog indicating that a checkout communication with the server is in progress.
	 */
	@Override
	public void handleServerCheckoutBegin() {
		log.info("CHECKOUT BEGIN...");
		// The wait window is created on the event thread and stored in waitDialog for
		// handleServerCheckoutDone to hide.
		Edt.execute(new ShowContactingDialog(this));
	}

	/**
	 * Hides the dialog indicating that a checkout communication with the server is in progress.
	 */
	@Override
	public void handleServerCheckoutDone() {
		log.info("CHECKOUT END...");
		Edt.execute(new HideContactingDialog(this));
	}

	/**
	 * Logs that a feature will expire soon.
	 *
	 * @param feature The feature nearing expiration.
	 * @param featureName The name shown for the feature.
	 * @param additionalFeatures Other features expiring with it.
	 */
	@Override
	public void handleFeatureNearingExpiration(LicenseFeature feature, String featureName, List<LicenseFeature> additionalFeatures) {
		log.info(featureName + " will expire in: " + feature.getExpireString());
	}

	/**
	 * Shows the remaining days of the application license in the main frame title.
	 */
	@Override
	public void handleApplicationRemainingDays() {
		final String remainingDaysText = buildRemainingDaysMessage();
		Edt.execute(new Runnable() {
			public void run() {
				if (workbenchManager.getMainFrame() != null) {
					workbenchManager.getMainFrame().setTitleExtra(remainingDaysText);
				}
			}
		});
	}

	/**
	 * One connection-lost dialog is reused for the resolver's lifetime. It is created on first
	 * use, against the main frame current at that time.
	 */
	final void startMonitor() {
		if (monitorDialog == null) {
			monitorDialog = new LicenseConnectionLostDialog(workbenchManager.getCurrentMainFrame(), licenseManager);
		}
		monitorDialog.show();
	}

}
