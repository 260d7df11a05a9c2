package com.zalvevio.api.free.util.bugsubmission;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Holds the URL that bug submissions are sent to. The default URL can be
 * overridden by the "url" entry of the "bugsubmission" local settings.
 *
 *
 */
public final class BugSubmission {
    /**
     * Logger this class belongs to
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "BugSubmission");
    /**
     * The URL of the script that handles bug submissions.
     */
    public static URL CLC_URL;

    static {
        // Starts as null so CLC_URL stays null if neither the default nor the setting gives a
        // valid URL.
        URL url = null;
        try {
            url = new URL("https://bugs.example/reportbug.php");
        } catch (MalformedURLException e) {
            LOGGER.error("", e);
        }

        // If the setting is present but unparsable, the error is logged and the default is kept,
        // because url is only reassigned after parsing succeeds.
        try {
            Properties bugProperties = PersistenceFactory.getLocalSettingsManager().getSettings("bugsubmission");
            if (bugProperties != null && bugProperties.containsKey("url")) {
                url = new URL(bugProperties.getProperty("url").trim());
                LOGGER.info("Setting bug submission url to: " + url);
            }
        } catch (Exception e) {
            LOGGER.error("Unable to parse bug submission URL", e);
        }

        CLC_URL = url;
    }

    private BugSubmission() {
    }
}
