/*
 * Turns a license error message string into a user-facing headline and description, plus the host,
 * port or license file it refers to. The constructor first checks two fixed messages, the
 * auto-discovery failure and the connection failure, and fills in their texts directly; for the
 * connection failure it reads host and port from the LmxCenter singleton. Any other message is
 * split on spaces: a leading [NETWORK] tag yields port and host, a leading [LOCAL] tag yields a
 * license file that is loaded to learn whether it holds an evaluation license, and an untagged
 * message is kept whole. setupDescription then picks the texts from the network flag and the
 * message content. All state is set once in the constructor and only read afterwards.
 */
package com.zalvevio.baseimplementation.license.error;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.baseimplementation.license.file.LmxFile;

import java.io.File;
import java.util.StringTokenizer;

import org.slf4j.Logger;

public class LmxError {

    private static final Logger LOGGER = ClcLogger.getLogger(
            ClcLogger.Core, "LmxError");

    /**
     * Compared with equals, not contains, so only a message exactly equal to this text takes the
     * auto-discovery branch.
     */
    public static final String AUTODISCOVERY_NOT_FOUND = "License Server Not Found";

    /**
     * Host, port and file start empty and keep that value whenever the message carries no such
     * part or parsing it fails.
     */
    private String host = "";
    private String port = "";
    private String file = "";
    private boolean network = false;
    /**
     * Holds the text after the first " - " for tagged messages or the whole message for untagged
     * ones; it stays null in the two fixed-message branches, which do not call setupDescription.
     */
    private String message;
    private String completeMsg;
    private String headline;
    private String description;
    private LmxFile lmxFile;

    /**
     * Both flags are only read from a [LOCAL] license file that loads, so they stay false for
     * network messages and for unreadable files.
     */
    private boolean isEvaluation;
    private boolean isExtendedEvaluation;

    /**
     * msg must be non-null, since equals is called on it first; a message that is empty or all
     * spaces, and matches neither fixed text, makes nextToken throw NoSuchElementException out of
     * the constructor.
     */
    public LmxError(String msg) {
        completeMsg = msg;

// [NETWORK] <port>@<host> - Request for more licenses than available (Err:-4) The server returned 4 License(s) for the feature, all in use.
// [LOCAL] <filename> - Feature not found (Err:-5) Please check the feature name, version and .lic file validity

        if (msg.equals(AUTODISCOVERY_NOT_FOUND)) {
            // The auto-discovery case has no server address to report, so host and port are set to
            // a placeholder instead of staying empty.
            network = true;
            headline = "Unable to locate license manager.";
            description = "This Workbench is configured to automatically locate a license manager on your local network, but was not able to do so."
                    + " Please make sure you are connected to the network and try again.\n\nIf the problem persists, please contact your local license manager administrator.";
            host = "Not found";
            port = "Not found";

        } else if (msg.contains("Unable to connect to license server")) {
            network = true;
            headline = "Unable to connect to license manager.";
            description = "This Workbench is configured to connect to a license manager on your local network, but was not able to do so."
                    + " Please make sure you are connected to the network and try again.\n\nIf the problem persists, please contact your local license manager administrator.";
            // The placeholders are assigned first so that they remain if the configuration lookup
            // below throws.
            host = "Not found";
            port = "Not found";

            // Exceptions from the lookup are swallowed; if the second call fails, host already
            // holds the configured value while port still reads Not found.
            try {
                host = LmxCenter.getInstance().getLicenseServerConfig().getHost();
                port = "" + LmxCenter.getInstance().getLicenseServerConfig().getPort();
            } catch (Exception e) {
            }

        } else {
            // Space is the only delimiter, so the first token is the tag, and for tagged messages
            // the second token is the address or file path; a path containing spaces would be cut
            // at the first space.
            StringTokenizer t = new StringTokenizer(completeMsg, " ");
            String token = t.nextToken();
            if (token.equals("[NETWORK]")) {
                network = true;
                try {
                    String hoststr = t.nextToken();
                    // Splits "<port>@<host>" on '@': for 27000@srv, hostarr[0] is the port 27000
                    // and hostarr[1] the host srv; if reading hostarr[1] throws, neither field is
                    // assigned because host is set before port.
                    String hostarr[] = StringTools.split(hoststr, '@');
                    host = hostarr[1];
                    port = hostarr[0];

                } catch (Exception e) {
                }
                // The reason text starts three characters after " - ", skipping the separator; for
                // "[NETWORK] 27000@srv - Feature not found (Err:-5)" the message becomes "Feature
                // not found (Err:-5)".
                message = completeMsg.substring(completeMsg.indexOf(" - ") + 3,
                        completeMsg.length());

            } else if (token.equals("[LOCAL]")) {
                network = false;
                // The raw path token is kept as the file name until the license file loads and
                // supplies its own name.
                file = t.nextToken();
                try {
                    // Loading the file is what reveals whether it holds an evaluation or extended
                    // evaluation license, which setupDescription uses to word the expiry text.
                    lmxFile = new LmxFile(new File(file));
                    file = lmxFile.getFileName();
                    isEvaluation = lmxFile.isEvaluation();
                    isExtendedEvaluation = lmxFile.isExtendedEvaluation();
                } catch (Exception e) {
                    // A file that cannot be read is logged and tolerated; lmxFile stays null and
                    // both evaluation flags stay false.
                    LOGGER.error("", e);
                }

                message = completeMsg.substring(completeMsg.indexOf(" - ") + 3,
                        completeMsg.length());

            } else {
                // Without a known tag the whole message is used and network stays false, so
                // setupDescription falls to its local branch.
                message = completeMsg;
                LOGGER.error("Unknown error with msg: " + completeMsg);
            }

            // Runs only for messages parsed by tag, after network, message and the evaluation
            // flags are set, because it reads all of them.
            setupDescription();
        }
    }

    public boolean isNetwork() {
        return network;
    }

    public String getHostName() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getFileName() {
        return file;
    }

    public LmxFile getLmxFile() {
        return lmxFile;
    }

    public String getMessage() {
        return headline;
    }

    public String getCompleteMsg() {
        return completeMsg;
    }

    public String getHeadline() {
        return headline;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEvaluation() {
        return isEvaluation;
    }

    public boolean isExtendedEvaluation() {
        return isExtendedEvaluation;
    }

    /**
     * Chooses headline and description by substring search in message, testing the branches in
     * order so the first matching phrase wins; network decides which list of phrases is searched,
     * and an unmatched message gets a generic text that quotes the error.
     */
    private void setupDescription() {
        if (network) {
            if (message.indexOf("Request for more licenses than available") >= 0) {
                headline = "No license available at the moment";
                description = "All licenses obtainable from the server are currently in use.\n"
                        + "If the problem persists, please contact your local license manager administrator."
                        + "\n\nAdditional licenses can be purchased by contacting "
                        + "QIAGEN Bioinformatics Sales on " + StringResources.SALES_MAIL + "."
                        + "\n\nClick Viewing Mode to get access to basic functionalities.";
            } else if (message.indexOf("Feature not found") >= 0) {
                headline = "The server does not have a license for this product";
                description = "No license is available on the server."
                        + " For additional assistance, please contact your local license manager administrator."
                        + "\n\nA suitable license can be purchased by contacting "
                        + "QIAGEN Bioinformatics Sales on " + StringResources.SALES_MAIL;
            } else if (message.indexOf("Unable to connect to license server") >= 0) {
                headline = "Unable to contact the license manager";
                // Quotes the host and port parsed from the tag, for example srv:27000, or empty
                // parts if that parse failed.
                description = "The specified license manager with the address " + getHostName() + ":" + getPort() + " could not be contacted."
                        + " Please make sure you are connected the network and try again.\n\nIf the problem persists, please contact your local license manager administrator.";
            } else if (message.indexOf("Software version does not match") >= 0) {
                headline = "The license is not valid for this version";
                description = "The version of your workbench does not match the version of the license."
                        + " Please contact your local license manager administrator."
                        + "\n\nA suitable license can be purchased by contacting "
                        + "QIAGEN Bioinformatics Sales on " + StringResources.SALES_MAIL;
            } else if (message.indexOf("Software expired") >= 0) {
                headline = "The license has expired";
                description = "The license on your license manager has expired."
                        + " Please contact your local license manager administrator."
                        + "\n\nAdditional licenses can be can be purchased by contacting "
                        + "QIAGEN Bioinformatics Sales on " + StringResources.SALES_MAIL;
            } else if (message.indexOf("Hostid does not match license") >= 0) {
                headline = "This computer was denied access to the license";
                description = "The license on your license manager has beeen locked to a fixed set of clients and cannot be used from this computer."
                        + " Please contact your local license server administrator.\n\n"
                        + "Additional licenses can be can be purchased by contacting "
                        + "QIAGEN Bioinformatics Sales on " + StringResources.SALES_MAIL;
            } else if (message.indexOf("Rejected actively from license server") >= 0) {
                headline = "This computer was denied access to the license manager";
                description = "This may be caused by a server configuration which is denying access from your computer."
                        + " It may also be caused by the license manager version being older than the workbench you are currently using. \n\n"
                        + "The specific reason can be found in the license manager log file. "
                        + "Please contact your local license manager administrator to resolve this issue.\n\n"
                        + "The latest version of the license manager can always be obtained by contacting "
                        + StringResources.SUPPORT_NAME + " on " + StringResources.SUPPORT_MAIL;
            } else {
                // The network fallback quotes the stripped reason text, not the full message.
                headline = "License manager error";
                description = "An unknown error occurred while attempting to check out a license from the license manager.\n\n" + "The error code was:\n "
                        + message;
            }
        } else {
            // Local errors have their own phrase list; an expired local license is worded by the
            // kind of license found in the file.
            if (message.indexOf("Feature not found") >= 0) {
                headline = "The file does not contain a license for this product";
                description = "This file does not contain a license for your product. "
                        + "\n\nA suitable license can be purchased by contacting QIAGEN Bioinformatics Sales on " + StringResources.SALES_MAIL;
            } else if (message.indexOf("Software expired") >= 0) {
                // The evaluation flag is tested before the extended evaluation flag, so a file
                // reporting both gets the evaluation wording.
                if (isEvaluation) {
                    headline = "The evaluation license has expired";
                    description = "The evaluation license contained in this file has expired."
                            + "\n\nA commercial license can be can be purchased by contacting "
                            + "QIAGEN Bioinformatics Sales on " + StringResources.SALES_MAIL;
                } else if (isExtendedEvaluation) {
                    headline = "The extended evaluation license has expired";
                    description = "The extended evaluation license contained in this file has expired."
                            + "\n\nA commercial license can be can be purchased by contacting "
                            + "QIAGEN Bioinformatics Sales on " + StringResources.SALES_MAIL;
                } else {
                    headline = "The license has expired";
                    description = "The license contained in this file has expired."
                            + "\n\nA new license can be can be purchased by contacting "
                            + "QIAGEN Bioinformatics Sales on " + StringResources.SALES_MAIL;
                }
            } else if (message.indexOf("Software version does not match") >= 0) {
                headline = "The license is not valid for this version";
                description = "The license contained in this file is not valid for this version."
                        + "\n\nAn upgraded license can be purchased by contacting "
                        + "QIAGEN Bioinformatics Sales on " + StringResources.SALES_MAIL;
            } else if (message.indexOf("Hostid does not match license") >= 0) {
                headline = "Host-ID does not match with license";
                description = "The license contained in this file has been locked to a Host-ID, and can used on the computer with this Host-ID."
                        + "\n\nAdditional licenses can be can be purchased by contacting "
                        + "QIAGEN Bioinformatics Sales on " + StringResources.SALES_MAIL;
            } else if (message.indexOf("Software not allowed to run on a terminal server client") >= 0) {
                headline = "The License cannot be used on a terminal server";
                description = "The license contained in this file can only be used on a local desktop or laptop computer."
                        + "\n\nA network licensing solution can be can be purchased by contacting "
                        + "QIAGEN Bioinformatics Sales on " + StringResources.SALES_MAIL;
            } else if (message.indexOf("Invalid license key") >= 0) {
                headline = "The license file is corrupt";
                description = "The license contained in this file is corrupt and cannot be used."
                        + "\n\nFor assistance please contact " + StringResources.SUPPORT_NAME
                        + " on " + StringResources.SUPPORT_MAIL;
            } else {
                headline = "License error";
                // Unlike the network fallback, the local fallback quotes completeMsg, including
                // the [LOCAL] tag and the file path.
                description = "An error prevented the license from being loaded. The error message was:\n" + completeMsg;
            }
        }
    }
}
