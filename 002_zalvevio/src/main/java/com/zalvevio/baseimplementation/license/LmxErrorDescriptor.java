/*
 * Turns an LmxException into a user-facing title and message by switching on its LmxStatus error
 * code in the constructor; callers then read the results through the getters. The branches for
 * running out of licenses, send or receive errors and an unreachable host also raise the
 * server-unavailable flag. Codes without their own case fall to a generic title, whose message
 * joins the code with the text pulled from the library's error string by extractErrorMessage.
 */
package com.zalvevio.baseimplementation.license;

import com.xformation.lmx.LmxStatus;
import com.xformation.lmx.LmxException;

import java.util.StringTokenizer;

/**
 * A LmxErrorDescriptor object contains info for interpreting an LMX error condition
 *
 */
public class LmxErrorDescriptor {

    private String serverName = "";
    private String serverAddress = "";
    private String serverPort = "";
    /**
     * Stays false unless the constructor takes one of the three branches that concern reaching or
     * using the license server.
     */
    private boolean serverUnavailable = false;
    LmxException lmxError;
    LmxStatus errorCode;
    /**
     * Each path through the constructor's switch, including default, assigns both title and
     * message, so neither is null after construction.
     */
    private String title;
    private String message;
    private LicenseFile licenseFile;
    private boolean denied;
    private boolean locked;

    /**
     * Creates the title and message for the given LMX error
     */
    public LmxErrorDescriptor(LmxException lmxError, boolean serverDiscovered,
							  boolean usingSavedSettings) {
        super();
        this.lmxError = lmxError;
        // lmxError must be non-null, and so must its error code, because a switch on a null enum
        // value throws NullPointerException.
        this.errorCode = lmxError.getErrorCode();

        switch (errorCode) {
            // Running out of licenses counts as the server being unavailable here, so callers that
            // branch on isServerUnavailable treat it the same as a lost connection.
            case LMX_NOT_ENOUGH_LICENSES:
                title = "No more licenses available";
                message = "A connection was successfully established to the license server, but all the licenses for this product are currently in use.\n\n"+
                    "If the problem persists, please contact your local license server administrator.";
                serverUnavailable = true;
                break;
            // Send and receive failures share one branch through fall-through and produce the same
            // title and message.
            case LMX_NETWORK_RECEIVE_ERROR:
            case LMX_NETWORK_SEND_ERROR:
                title = "Error communicating with license server";
                message = "The specified license server could not be contacted.\n\n"+
                    "If the problem persists, please contact your local license server administrator.";
                serverUnavailable = true;
                break;
            case LMX_NO_NETWORK_HOST:
                title = "Unable to connect to license server";
                message = "The specified license server could not be contacted.\n\n"+
                    "If the problem persists, please contact your local license server administrator.";
                serverUnavailable = true;
                break;
            case LMX_NETWORK_DENY:
                title = "This computer was denied access to the license server";
                message = "This may be caused by a server configuration that is denying access from your computer. It may also be caused by the license server version being older than this application. \n\n"+
                    "The specific reason can be found in the license server log file. Please contact your local license server administrator to resolve this issue.";
                break;
            case LMX_FEATURE_NOT_FOUND:
                title = "The server does not have a license for this product";
                message = "A connection was successfully established to the license server, but no license are available for this product.\n\n"+
                    "If the problem persists, please contact your local license server administrator.";
                break;
            case LMX_BAD_VERSION:
                title = "Your license is not valid for this version";
                message = "The version of your workbench does not match the version of the license.\n\n"+
                    "If you are using a license server, please contact your local license server administrator.";
                break;
            case LMX_BAD_HOSTID:
                title = "Your License is locked to another computer";
                message = "The license is locked to the Host-ID of another computer. It cannot be used on this system.";
                break;
            case LMX_BAD_SYSTEMCLOCK:
                title = "System clock has been turned back";
                message = "File modification dates indicate that your system clock has been turned back. This prevents your time-limited license from being used.\n\n"+
                    "If you have set your system clock back, please reset it to the correct time.";
                break;
            case LMX_VIRTUAL_DENY:
                title = "Your license cannot be used on a virtual machine";
                message = "Please install the software on a non-virtual system.";
                break;
            case LMX_TOO_LATE_DATE:
                title = "Your license has expired";
                message = "If you are using a license server, please contact your local license server administrator.";
                break;
            case LMX_TS_DENY:
                title = "Your license cannot be used on a Terminal Server";
                message = "The static license of this application can only be used on a local desktop or laptop computer.";
                break;
            // Example: a code with no case and the error string line 'Failed (Err: 7) Timeout'
            // gives a message of 'Error Code: ' plus the code name, a newline, and 'Error Message:
            // Timeout'.
            default: title = "An unexpected license error occured";
                message = "Error Code: "+errorCode+"\nError Message: "+ extractErrorMessage(lmxError.getErrorStr());
        }
    }

    /**
     * Returns true if the error concerns the availability of the license server
     */
    public boolean isServerUnavailable() {
        // True only for the three server-related branches chosen in the constructor.
        return this.serverUnavailable;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getServerPort() {
        return serverPort;
    }

    public LicenseFile getLicenseFile() {
        return licenseFile;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public boolean isDenied() {
        return denied;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Splits on newlines and returns the text after the first ') ' of the first line that contains
     * '(Err:'. For example, 'Failed (Err: 7) Timeout' yields 'Timeout'. When no line carries that
     * tag, including for an empty string, the fixed fallback text is returned. data must be
     * non-null, since StringTokenizer cannot tokenize null.
     */
    private final static String extractErrorMessage(String data) {
        String defaultMessage = "No error message";
        StringTokenizer st = new StringTokenizer(data, "\n");
        while(st.hasMoreTokens()) {
            String token = st.nextToken();
            if(token.contains("(Err:")) {
                return token.substring(token.indexOf(") ")+2);
            }
        }
        return defaultMessage;
    }

}
