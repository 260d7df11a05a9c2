package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.license.LicensablePlugin;
import com.xformation.lmx.LmxException;

import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A LicenseEventHandler which reports the various license management
 * scenarios on the console.
 */
public class ConsoleLicenseHandler extends LicenseEventHandler {
    /**
     * Constructor with manager reference
     */
    public ConsoleLicenseHandler(final LmxCenter manager) {
        super(manager);
    }

    /**
     * Called by the manager when an exception is thrown during
     * application startup
     */
    @Override
    public int handleApplicationFeatureException(
        final String feature, final int major, final int minor, final Exception e
    ) {
        // Writes the diagnosis to standard error and always returns ACTION_SKIP. The feature and
        // version arguments are not printed.
        printError("LICENSE ISSUE: Application License Exception with the " +
                       "following message(s):");

        printError("-------------");

        // Any failure while reading the message, such as a null message reaching StringTokenizer,
        // is printed as a stack trace. The closing separator and ACTION_SKIP still follow.
        try {
            String message = e.getMessage();

            // The error string of an LmxException replaces getMessage, because it holds the
            // multi-line library text.
            if (e instanceof LmxException) {
                message = ((LmxException) e).getErrorStr();
            }

            // Each newline-separated line is one token; StringTokenizer drops empty lines between
            // consecutive newlines.
            StringTokenizer tokenizer = new StringTokenizer(message, "\n");
            boolean foundLicense = false;

            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();

                // Vendor boilerplate lines are filtered out, and only the remaining lines count as
                // real content.
                if (!token.equals("For further information go " +
                                      "to http://www.x-formation.com")
                        && !token.equals("LM-X Error:") && !token.equals("")) {
                    foundLicense = true;
                    printError(token);
                }
            }

            // If every line was boilerplate, a generic message is printed, so the block is never
            // empty.
            if (!foundLicense) {
                printError("License not found.");
            }
        } catch (Exception anything) {
            anything.printStackTrace();
        }

        printError("-------------");
        return ACTION_SKIP;
    }

    /**
     * Called by the manager when an exception is thrown during plugin loading
     */
    @Override
    public int handlePluginFeatureException(final LicensablePlugin p, final Exception e) {
        // A null message is printed as the text "null" by println.
        String message = e.getMessage();
        if (e instanceof LmxException) {
            message = ((LmxException) e).getErrorStr();
        }
        printError("LICENSE ISSUE: Plugin License Exception with the following messages:");
        printError("-------------");
        printError(message);
        printError("-------------");
        printError("The plugin will not be loaded.");
        // Always skipping means a license problem never lets the plugin load in console mode.
        return ACTION_SKIP;
    }

    @Override
    public int handleExpiredFeatures(final Set<LicenseFeature> expiredFeatures) {
        // The expired set is not listed, and the result is always ACTION_SKIP.
        printError("LICENSE ISSUE: Handle expired features");
        return ACTION_SKIP;
    }

    @Override
    public void handleFeatureNearingExpiration(final LicenseFeature feature, final String commaList, final List<LicenseFeature> features) {
        // The feature must be non-null, because its expiry is read for the message.
        printInfo(commaList + " will expire in: " + feature.getExpires());
    }

    /**
     * Called by the manager when the license server seems to be down
     */
    @Override
    public void handleLicenseServerConnectionLost() {
        printError("LICENSE ISSUE: License Server Connection Lost");
    }

    /**
     * Does nothing for console output.
     */
    public void refresh() {
    }


    /**
     * Reports that a license is being checked out from the license server
     */
    @Override
    public void handleServerCheckoutBegin() {
        printInfo("LICENSE: Checking out a license from the license server...");
    }

    /**
     * Reports that the license checkout has completed
     */
    @Override
    public void handleServerCheckoutDone() {
        printInfo("LICENSE: Done checking out license.");
    }

    @Override
    public void handleApplicationRemainingDays() {
        printInfo("LICENSE: Reporting remaining days to user.");
    }

    /**
     * Informational text goes to standard output and problems to standard error, so the two can be
     * redirected separately.
     */
    private static void printInfo(final String text){
        System.out.println(text);
    }

    private static void printError(final String text){
        System.err.println(text);
    }


}
