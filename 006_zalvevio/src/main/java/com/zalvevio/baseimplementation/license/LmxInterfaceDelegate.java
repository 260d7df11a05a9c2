package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.api.base.util.StringTools;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * This abstract delegate is a bridge between the different types of clients
 * (both the desktop and server version should create concrete implementations
 * of this class) and the LmxCenter.
 */
public abstract class LmxInterfaceDelegate {

    /**
     * Result codes for handleApplicationFeatureException, handlePluginFeatureException and
     * handleExpiredFeatures. Implementations should return only one of these three values.
     */
    public static final int RESULT_RESOLVED = 1;
    public static final int RESULT_FAIL = 2;
    public static final int RESULT_RUN_LIMITED = 3;

    /**
     * The number of days remaining before the license will expire.
     * When fewer days remain, the number of remaining days will be
     * reported in the GUI.
     */
    private static final int REMAINING_DAYS_DISPLAY_THRESHOLD = 21;

    /**
     * Shared with subclasses. buildRemainingDaysMessage reads the licensing state from it on every
     * call, so it must be non-null before that method is used.
     */
    protected LmxCenter lmxCenter;

    public LmxInterfaceDelegate(LmxCenter lmxCenter) {
        this.lmxCenter = lmxCenter;
    }

    /**
     * Method called by the LmxCenter when user wants to run a given application
     * feature and does not have any license for this feature. The delegate
     * might try to activate the local user license for the feature. Other
     * potential measures is communication with the user. The method shall
     * return if the feature was resolved, running fail or run limited. The
     * delegate shall not take any further action like posting an error message.
     *
     * @param featureName
     * @param majorVersion
     * @param minorVersion
     * @param originalException In case required to create a new excpetion to
     * be displayed and a new stack trace should not be constructed.
     * @return {@link #RESULT_RESOLVED} if the feature was sucessfully resolved,
     * {@link #RESULT_FAIL} if resolve failed or {@link #RESULT_RUN_LIMITED} if
     * the feature should be run in limited way.
     */
    public abstract int handleApplicationFeatureException(
            final String featureName,
            final int majorVersion,
            final int minorVersion,
            final Exception originalException);

    /**
     * Method called by the LmxCenter when user wants to run a plugin but a
     * corresponding instance is not properly licensed. The delegate might try
     * to find correct license for this plugin. Other potential measures is
     * communication with the user. The method shall return if the feature was
     * resolved, running fail or run limited. The delegate shall not take any
     * further action like posting an error message.
     *
     * @param plugin
     * @param originalException In case required to create a new exception to
     * be displayed and a new stack trace should not be constructed.
     * @return {@link #RESULT_RESOLVED} if the feature was sucessfully resolved,
     * {@link #RESULT_FAIL} if resolve failed or {@link #RESULT_RUN_LIMITED} if
     * the feature should be run in limited way.
     */
    public abstract int handlePluginFeatureException(
            final LicensablePlugin plugin,
            final Exception originalException);

    /**
     * Method invoked by the LmxCenter when connection lost to the server. LmxCenter
     * will then attempt to connect to another server so the delegate implementation
     * can set its state to a pessimistic mode before the resolution is done. If
     * the resolution shall be done here (e.g. by activating local license), the LmxCenter
     * can in principle be locked for some time. If proper error measures take
     * place here, it is enough to just return from the method.
     */
    public abstract void handleLicenseServerConnectionLost();

    /**
     * Method invoked by the LmxCenter when it detects that some of the licenses
     * expired. The delegate should notify the user and return a result code
     * indicating if the delegate could resolve the expiration.
     *
     * @param expired
     */
    public abstract int handleExpiredFeatures(final Set<LicenseFeature> expired);

    /**
     *
     * @param licenseFeature
     * @param licenseOwnerText
     * @param originalProductLicenses In the most cases one of the original
     * product license shall be enought for the message as for licenses like
     * genomics server module a product license will be enough for the user
     * to understand what will expire. Giving a full list is potentially harmful
     * as products can be bundled into various packages so the list might have
     * length 3 but the user actually has only 2 (or 1) packages.
     */
    public abstract void handleFeatureNearingExpiration(
            final LicenseFeature licenseFeature,
            final String licenseOwnerText,
            final List<LicenseFeature> originalProductLicenses);

    public abstract void handleServerCheckoutBegin();

    public abstract void handleServerCheckoutDone();

    public abstract void handleApplicationRemainingDays();

    /**
     * Computes a message describing the time remaining on the application license,
     * or {@code null} if no message needs to be shown.
     */
    protected String buildRemainingDaysMessage() {
        // Gives "Viewing Mode" when limited, a day-count text, or null. For example, a
        // non-evaluation license with 20 days left gives a message, while one with 21 or more
        // gives null.
        String remainingDaysText;

        // Limited mode takes precedence: evaluation state and remaining days are not consulted at
        // all.
        if (lmxCenter.isLimited()) {
            remainingDaysText = "Viewing Mode";
        } else {
            // An empty Optional, meaning no expiry is known, yields null, so no message is shown.
            Optional<Integer> expiresDays = lmxCenter.getApplicationExpiresDays();

            remainingDaysText = expiresDays.map(days -> {
                // Evaluation licenses always report their remaining days, whatever the threshold.
                if (lmxCenter.isEvaluation()) {
                    return "Evaluation " + StringTools.getCountString(
                            days, "day") + " remaining";
                } else if (days >= REMAINING_DAYS_DISPLAY_THRESHOLD) {
                    // There is no need to display a message if the days
                    // remaining are outside of the threshold period.
                    return null;
                } else {
                    // Every count below 21, including 0, gets this text, so it does not
                    // distinguish the last day from later ones.
                    return "License expiring in " + StringTools.getCountString(days, "day");
                }
            }).orElse(null);
        }

        return remainingDaysText;
    }
}
