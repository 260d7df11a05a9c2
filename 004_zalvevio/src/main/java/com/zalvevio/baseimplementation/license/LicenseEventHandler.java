package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.api.base.util.StringTools;

import java.util.List;
import java.util.Set;

/**
 * An abstract ancestor for objects delegated to handle different aspects of
 * license management.
 */
public abstract class LicenseEventHandler {
    /**
     * Action flag indicating that the operation should continue
     */
    public static final int ACTION_CONTINUE = 1;

    /**
     * Action flag indicating that the operation(s) should be skipped
     */
    public static final int ACTION_SKIP = 2;

    /**
     * Action flag indicating the operation should be skipped, and any
     * additional work stopped.
     */
    public static final int ACTION_EXIT = 3;

    /**
     * Shared with subclasses; getStatusText dereferences it, so a null manager fails with a
     * NullPointerException there.
     */
    protected LmxCenter manager;

    /**
     * Constructs an handler for license events.
     *
     * @param manager the manager responsible to this
     */
    public LicenseEventHandler(final LmxCenter manager) {
        this.manager = manager;
    }

    /**
     * Handle an application feature license exception, telling the calling
     * method whether or not to continue despite the license problem
     */
    public abstract int handleApplicationFeatureException(
        String fe, int major, int minor, Exception e);

    /**
     * Handle a plugin feature license exception, telling the calling method
     * whether or not to continue loading the plugin despite the
     * license problem
     * @param licensablePlugin the plugin being loaded
     */
    public abstract int handlePluginFeatureException(
        LicensablePlugin licensablePlugin, Exception e);

    /**
     * Handle a license server connection problem
     */
    public abstract void handleLicenseServerConnectionLost();

    /**
     * Called by the manager when expired features are found
     *
     * @param expiredFeatures a set of features that have expired
     * @return an action, i.e. one of (ACTION_CONTINUE | ACTION_SKIP |
     * ACTION_EXIT) telling whether or not to continue despite the problem
     */
    public abstract int handleExpiredFeatures(Set<LicenseFeature> expiredFeatures);

    /**
     * Inform the user that a feature will be expiring soon
     *
     * @param feature the feature nearing expiration
     * @param featureName the name of the feature nearing expiration
     * @param features a list of features
     */
    public abstract void handleFeatureNearingExpiration(LicenseFeature feature, String featureName, List<LicenseFeature> features);

    /**
     * Inform the user that a license checkout procedure is beginning
     */
    public abstract void handleServerCheckoutBegin();

    /**
     * Inform the user that a license checkout procedure has completed
     */
    public abstract void handleServerCheckoutDone();

    /**
     * The number of days remaining has changed, most likely since the
     * date changed or because we got a new license. In any case, the
     * manager is set up to return the correct number of days and
     * you may want to update the UI accordingly.
     */
    public abstract void handleApplicationRemainingDays();

    /**
     * Returns the current status text the registered
     * listeners should be displaying if available.
     */
    protected String getStatusText() {
        // Returns "Viewing Mode" when limited; otherwise, when remaining days are known,
        // evaluation text for any count, or expiry text for a non-evaluation license under 21
        // days. Null means there is nothing to show.
        final String statusText;

        // Limited mode takes priority, so neither the evaluation state nor the remaining days are
        // consulted.
        if (manager.isLimited()) {
            statusText = "Viewing Mode";
        } else {
            statusText = manager.getApplicationExpiresDays()
                                .map(remainingDays -> {
                                         final String txt;

                                         // Evaluation licenses always get a status text, whatever
                                         // the number of days left.
                                         if (manager.isEvaluation()) {
                                             txt = "Evaluation " + StringTools.getCountString(remainingDays, "day") +
                                                 " remaining";
                                         } else if (remainingDays < 21) {
                                             // The threshold is strict: 20 remaining days gives
                                             // "License expiring in " plus the count string for
                                             // 20, while 21 gives null.
                                             txt = "License expiring in " + StringTools.getCountString(remainingDays, "day");
                                         } else {
                                             txt = null;
                                         }

                                         return txt;
                                     }).orElse(null);
        }

        // Also null when getRemainingDays is empty, because of the orElse above.
        return statusText;
    }
}
