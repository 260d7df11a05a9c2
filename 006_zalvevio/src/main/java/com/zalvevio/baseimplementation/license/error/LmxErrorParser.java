/*
 * Maps the error code of an LmxException to a user-facing headline and description in one switch
 * in the constructor. Codes with a known meaning get fixed texts; any other code gets a generic
 * headline and a description quoting the code and the reason text that getLmxDescription pulls
 * from the exception's message. The network flag is raised only for the license-count and
 * connection-failure codes. All state is set in the constructor and only read through the getters
 * afterwards.
 */
package com.zalvevio.baseimplementation.license.error;

import com.zalvevio.baseimplementation.license.file.LmxFile;
import com.xformation.lmx.LmxException;
import com.xformation.lmx.LmxStatus;

import java.util.StringTokenizer;

public class LmxErrorParser {

    /**
     * The constructor assigns none of host, port, file, lmxFile or the evaluation flags, so their
     * getters return these initial values: empty strings, null and false.
     */
    private String host = "";
    private String port = "";
    private String file = "";
    private boolean network = false;

    LmxException lmxE;
    LmxStatus lmxStatus;
    private String headline;
    private String description;
    private LmxFile lmxFile;
    private boolean isEvaluation;
    private boolean isExtendedEvaluation;

    /**
     * getErrorCode must not return null here, because switching on a null enum value throws
     * NullPointerException.
     */
    public LmxErrorParser(LmxException lmxE, boolean useLicenseServer, boolean autoDiscover) {
        this.lmxE = lmxE;
        lmxStatus = lmxE.getErrorCode();

        switch (lmxStatus) {
            case LMX_NOT_ENOUGH_LICENSES:
                headline = "No more licenses available";
                description = "A connection was successfully established to the license manager, but all the licenses for this product are currently in use."
                        + "\n\nIf the problem persists, please contact your local license manager administrator.";
                // Only this case and the three connection-failure cases below set network; every
                // other case leaves it false.
                network = true;
                break;

            // Receive and send failures fall through to one shared message.
            case LMX_NETWORK_RECEIVE_ERROR:
            case LMX_NETWORK_SEND_ERROR:
                headline = "Error communicating with license manager";
                description = "The specified license manager could not be contacted."
                        + "\n\nIf the problem persists, please contact your local license manager administrator.";
                network = true;
                break;

            case LMX_NO_NETWORK_HOST:
                headline = "Unable to connect to license manager";
                description = "The specified license manager could not be contacted."
                        + "\n\nIf the problem persists, please contact your local license manager administrator.";
                network = true;
                break;

            // network is not set in this case, so isNetwork returns false for a denial from the
            // license manager.
            case LMX_NETWORK_DENY:
                headline = "This computer was denied access to the license manager";
                description = "This may be caused by a server configuration that is denying access from your computer."
                        + " It may also be caused by the license manager version being older than this application. \n\n"
                        + "The specific reason can be found in the license manager log file. "
                        + "Please contact your local license manager administrator to resolve this issue.";
                break;

            case LMX_FEATURE_NOT_FOUND:
                headline = "The server does not have a license for this product";
                description = "A connection was successfully established to the license manager, but no license is available for this product."
                        + "\n\nIf this problem persists, please contact your local license manager administrator.";
                break;

            case LMX_BAD_VERSION:
                headline = "Your license is not valid for this version";
                description = "The version of your workbench does not match the version of the license."
                        + "\n\nIf you are using a license manager, please contact your local license manager administrator.";
                break;

            case LMX_BAD_HOSTID:
                headline = "Your License is locked to another computer";
                description = "The license is locked to the Host-ID of another computer. It cannot be used on this system.";
                break;

            case LMX_BAD_SYSTEMCLOCK:
                headline = "System clock has been turned back";
                description = "File modification dates indicate that your system clock has been turned back. "
                        + "This prevents your time-limited license from being used."
                        + "\n\nIf you have set your system clock back, please reset it to the correct time.";
                break;

            case LMX_VIRTUAL_DENY:
                headline = "Your license cannot be used on a virtual machine";
                description = "Please install the software on a non-virtual system.";
                break;
            case LMX_TOO_LATE_DATE:
                headline = "Your license has expired";
                description = "If you are using a license manager, please contact your local license manager administrator.";
                break;
            case LMX_TS_DENY:
                headline = "Your license cannot be used on a Terminal Server";
                description = "The static license of this application can only be used on a local desktop or laptop computer.";
                break;

            // Every code without its own case ends here, so this description is the only place the
            // raw code appears.
            default:
                headline = "An unexpected license error occured";
                // String concatenation prints lmxStatus through its toString, and the reason comes
                // from the first message line tagged with an error code.
                description = "Error Code: " + lmxStatus + "\nError Message: " + getLmxDescription(lmxE.getErrorStr());
                break;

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
     * Scans the newline-separated message for the first line containing "(Err:" and returns what
     * follows the first ") " on it; for "Feature not found (Err:-5) Please check the feature name"
     * it returns "Please check the feature name".
     */
    private static final String getLmxDescription(String fullMsg) {
        StringTokenizer t = new StringTokenizer(fullMsg, "\n");
        while (t.hasMoreTokens()) {
            String token = t.nextToken();
            if (token.contains("(Err:")) {
                return token.substring(token.indexOf(") ") + 2);
            }
        }
        // Returned when no line carries an error code, including for an empty message.
        return "No error message";
    }

}
