package com.zalvevio.baseimplementation.license;

import com.xformation.lmx.LmxStatus;
import com.xformation.lmx.LmxException;

import java.util.StringTokenizer;

/**
 * This class is responsible for formating license problems
 * which have been thrown.
 */

public class LmxErrorInfo{

   private boolean networkError = false;
   private String  host         = "";
   private String  port         = "";
   private String  featureName  = "";
   LmxException    exception;
   LmxStatus       errorCode;
   private String  title;
   private String  description;
   private LicenseFile licenseFile;
   private boolean evaluation;
   private boolean extendedEvaluation;

    /**
     * Constructor with LMX exception.
     * @param ex the original lmx exception
     */
    public LmxErrorInfo( final LmxException ex, boolean isEvaluation, boolean isExtendedEvaluation ){
        // The exception must be non-null; its error code drives all of the wording.
        exception = ex;
        errorCode = ex.getErrorCode();

        // Switching on a null error code throws a NullPointerException.
        switch (errorCode){
            case LMX_NOT_ENOUGH_LICENSES:
                title = "No more licenses available";
                description = "A connection was successfully established to the license server, " +
                              "but all the licenses for this product are currently in use." +
                              "\n\n" +
                              "If the problem persists, please contact your local license server " +
                              "administrator.";
                // networkError is set only here and in the two network cases below. It stays false
                // for every other code, including LMX_NETWORK_DENY and LMX_FEATURE_NOT_FOUND.
                networkError = true;
                break;
            // Send and receive failures share a single message.
            case LMX_NETWORK_RECEIVE_ERROR:
            case LMX_NETWORK_SEND_ERROR:
                title = "Error communicating with license server";
                description = "The specified license server could not be contacted." +
                              "\n\n" +
                              "If the problem persists, please contact your local license server " +
                              "administrator.";
                networkError = true;
                break;
            case LMX_NO_NETWORK_HOST:
                title = "Unable to connect to license server";
                description = "The specified license server could not be contacted." +
                              "\n\n" +
                              "If the problem persists, please contact your local license server " +
                              "administrator.";
                networkError = true;
                break;
            case LMX_NETWORK_DENY:
                title = "This computer was denied access to the license server";
                description = "This may be caused by a server configuration that is denying access from " +
                              "your computer. It may also be caused by the license server version being " +
                              "older than this application. " +
                              "\n\n"+
                              "The specific reason can be found in the license server log file. Please " +
                              "contact your local license server administrator to resolve this issue.";
                break;
            case LMX_FEATURE_NOT_FOUND:
                title = "The server does not have a license for this product";
                description = "A connection was successfully established to the license server, but no license is " +
                              "available for this product." +
                              "\n\n" +
                              "If this problem persists, please contact your local license server " +
                              "administrator.";
                break;
            case LMX_BAD_VERSION:
                title = "Your license is not valid for this version";
                description = "The version of your workbench does not match the version of the license." +
                              "\n\n" +
                              "If you are using a license server, please contact your local license server " +
                              "administrator.";
                break;
            case LMX_BAD_HOSTID:
                title = "Your License is locked to another computer";
                description = "The license is locked to the Host-ID of another computer. It cannot be used on this system.";
                break;
            case LMX_BAD_SYSTEMCLOCK:
                title = "System clock has been turned back";
                description = "File modification dates indicate that your system clock has been turned back. This " +
                              "prevents your time-limited license from being used." +
                              "\n\n" +
                              "If you have set your system clock back, please reset it to the correct time.";
                break;
            case LMX_VIRTUAL_DENY:
                title = "Your license cannot be used on a virtual machine";
                description = "Please install the software on a non-virtual system.";
                break;
            case LMX_TOO_LATE_DATE:
                title = "Your license has expired";
                description = "If you are using a license server, please contact your local license server administrator.";
                break;
            case LMX_TS_DENY:
                title = "Your license cannot be used on a Terminal Server";
                description = "The static license of this application can only be used on a local desktop or laptop computer.";
                break;
            // Unlisted codes show both the code and the message extracted from the library error
            // string.
            default:
                title = "An unexpected license error occured";
                description = "Error Code: " + errorCode + "\nError Message: "  + extractErrorMessage(ex.getErrorStr());
        }
    }


    /**
     * Returns whether or not this license error relates to a network license.
     * This is used to determined what additional component (eg hostname and
     * port) need to be shown in order to properly report on the issue.
     * @return true if the error relates to a network based license
     */
    public boolean isNetworkError () {
        return networkError;
    }

    /**
     * When this is a network license this returns the address of
     * the license server.
     * @return the host address of the server
     */
    public String getHost() {
        return host;
    }

    /**
     * When this is a network license this returns the port of the
     * license server.
     * @return the TCP port of the server
     */
    public String getPort() {
        return port;
    }

    /**
     * Returns the feature used in this context.
     * @return the feature which cased the problem
     */
    public String getFeatureName() {
        return featureName;
    }

    /**
     * Returns the license file.
     * @return the license file
     */
    public LicenseFile getLicenseFile() {
        return licenseFile;
    }

    /**
     * Returns the short title of the license problem.
     * @return the title of the problem
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns a long description of the license problem.
     * @return a long description of the problem
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns whether or not this issue arises from an evaluation
     * license.
     * @return true if the license is an evaluation license
     */
    public boolean isEvaluation(){
        return evaluation;
    }

    /**
     * Returns whether or not this issue arises from an extended evaluation
     * license.
     * @return true if the license is an extended evaluation license
     */
    public boolean isExtendedEvaluation(){
        return extendedEvaluation;
    }


    /**
     * Returns the text after the first ") " on the first line containing "(Err:". For example, "X
     * (Err: 12) Y" gives "Y". Without ") " indexOf gives -1, so the line is returned from index 1.
     * A null string throws, and no matching line gives "No error message".
     */
    private static final String extractErrorMessage( final String errorStr ){
        // The error string contains vendor library specific details. We need
        // to extract only the part after the error code
        StringTokenizer tokenizer = new StringTokenizer( errorStr, "\n" );
        while( tokenizer.hasMoreTokens() ){
            String nextToken = tokenizer.nextToken();
            if( nextToken.contains( "(Err:" ) ){
                return nextToken.substring( nextToken.indexOf( ") " ) + 2);
            }
        }

        return "No error message";
    }
}
