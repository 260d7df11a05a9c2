/*
 * Answers license callbacks by writing messages to the life-cycle logger and returning int codes.
 * For an application feature exception, one framed block is logged per instance, built by
 * extractErrorMessage from whatever exception type is received. Plugin exceptions are logged on
 * every call. The remaining-days status is logged only when its text differs from the one seen on
 * the previous call; two instance fields carry this state between calls.
 */
package com.zalvevio.server.model.license;

import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.api.base.license.LicenseFailureReason;
import com.zalvevio.api.base.license.LicenseOperationException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.baseimplementation.license.LicenseFeature;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.baseimplementation.license.LmxInterfaceDelegate;
import com.xformation.lmx.LmxException;

import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.Logger;

/**
 * Writes license events to the life-cycle log. The int results are handed back to
 * LmxCenter.
 */
public class ServerLicenseDelegate extends LmxInterfaceDelegate {

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.LifeCycle, ServerLicenseDelegate.class);

	//Set once the first feature error has been logged, so it is not logged again
	private boolean featureErrorReported = false;

	/**
	 * Status text seen on the previous handleApplicationRemainingDays call, or null, kept so that
	 * repeated text is not logged again.
	 */
	private String lastRemainingDaysMessage;

	public ServerLicenseDelegate(LmxCenter lm) {
		super(lm);
	}

	@Override
	public int handleApplicationFeatureException(String featureName, int clientID, int errorCode, Exception e) {
		// Only the first call on an instance logs. The flag is set below on every call, and code 3
		// is returned either way.
		if(!featureErrorReported){
			logger.error("LICENSE ISSUE: Server License Exception with the following message(s):");
			logger.error("-------------");

			try {
				String errorMsg = extractErrorMessage(e);
				// Splits on newlines and skips empty lines and the two boilerplate prefixes. For
				// example "LM-X Error: 7\nFeature x missing\nFor further information see..." logs
				// only "Feature x missing".
				StringTokenizer st = new StringTokenizer(errorMsg, "\n");
				boolean matchedMessage = false;
				boolean printedRawMessage = false;
				while (st.hasMoreTokens()) {
					String chunk = st.nextToken();
					if(!Null.isEmpty(chunk)){
						if(chunk.startsWith("For further information")){
							continue;
						}
						if(chunk.startsWith("LM-X Error:")){
							continue;
						}
						matchedMessage = true;
						printedRawMessage = true;
						logger.error(chunk);
					}
				}

				// If every line was skipped, a generic line is logged instead of nothing.
				if (!matchedMessage) {
					logger.error("No valid license found.");
					printedRawMessage = true;
				}

				if (!printedRawMessage) {
					logger.error("Unkown license issue: ",e);
				}
			} catch (RuntimeException ignored) {
				//Failures while formatting the message are ignored
			}

			logger.error("-------------");
			logger.info("Continuing in limited (Job-node only) mode");
		}
		featureErrorReported = true;
		return 3;
	}

	/**
	 * Picks the text by exception type: the LmxException error string, the
	 * LicenseOperationException core message (also logging the extended message for
	 * INTERNAL_ERROR), or otherwise getMessage. A null result falls back to the class name, so
	 * callers never tokenize null.
	 */
	private static String extractErrorMessage(Exception e) {
		String errorMsg = "";
		if (e instanceof LmxException) {
			LmxException lmxEx = (LmxException) e;
			errorMsg = lmxEx.getErrorStr();
		} else if (e instanceof LicenseOperationException) {
			LicenseOperationException loe = (LicenseOperationException) e;
			errorMsg = loe.getCoreMessage();
			if(loe.getReason().equals(LicenseFailureReason.INTERNAL_ERROR)){
				logger.error("Internal error\n" + loe.getExtendedMessage(),e);
			}
		} else {
			errorMsg = e.getMessage();
		}

		if(errorMsg == null){
			errorMsg = e.getClass().getName();
		}
		return errorMsg;
	}
	@Override
	public void handleLicenseServerConnectionLost() {
		logger.error("LICENSE ISSUE: License Server Connection Lost");

	}

	public void handleLicenseServerConnectionOK(){

	}

    @Override
    public int handleExpiredFeatures(Set<LicenseFeature> features) {
        logger.error("LICENSE ISSUE: Handle expired features");
        // Returns 2 regardless of which features are passed.
        return 2;
    }

	@Override
	public void handleFeatureNearingExpiration(LicenseFeature feature, String message, List<LicenseFeature> brokenFeatures) {
		logger.info(message + " will expire in: " + feature.getExpireString());
	}

	/**
	 * Not guarded by featureErrorReported, so every failing plugin logs its own block and returns
	 * 2.
	 */
	@Override
	public int handlePluginFeatureException(LicensablePlugin plugin, Exception e) {
		String errorMsg = extractErrorMessage(e);
		logger.error("LICENSE ISSUE: Plugin License Exception for " + plugin.getName() + " with the following messages:");
		logger.error("-------------");
		logger.error(errorMsg);
		logger.error("-------------");
		logger.error("The plugin will not be loaded.");
		return 2;
	}

	@Override
	public void handleServerCheckoutBegin() {
		logger.info("LICENSE: Checking out a license from the license server...");
	}

	@Override
	public void handleServerCheckoutDone() {
		logger.info("LICENSE: Done checking out license.");

	}

	@Override
	public void handleApplicationRemainingDays() {
		String statusText = buildRemainingDaysMessage();
		// A null status is not logged but is still stored. So the sequence "A", null, "A" logs "A"
		// twice.
		if(statusText != null && !statusText.equals(lastRemainingDaysMessage)){
			logger.info("LICENSE: " + statusText);
		}
		lastRemainingDaysMessage = statusText;
	}
}
