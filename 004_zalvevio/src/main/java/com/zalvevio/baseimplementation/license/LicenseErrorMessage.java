package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.resource.StringResources;

import java.io.File;
import java.util.StringTokenizer;

import org.slf4j.Logger;

/**
 * This class extracts and formats the information returned from the
 * license libraries when a license error occurs.
 */

public class LicenseErrorMessage{

   /**
    * Parses one raw license error string into a title, a description and network or file details.
    * A null string fails at the first equals; an empty or all-space string fails at the first
    * nextToken.
    */
   private static final Logger log = ClcLogger.getLogger(ClcLogger.Core, "LmxError");

   /**
    * The message which indicates that the license server wasn't found.
    */
   public static final String LICENSE_SERVER_NOT_FOUND  = "License Server Not Found";

   /**
    * Host, port and file path start as "" so that their getters return an empty string rather than
    * null when parsing finds nothing.
    */
   private boolean      networkLicense = false;
   private String       host           ="";
   private String       port           ="";
   private String       detail;
   private String       rawMessage;
   private String       title;
   private String       description;
   private String       filePath       = "";
   private LicenseFile  licenseFile;
   private boolean      evaluation;
   private boolean      extendedEvaluation;

    /**
     * Constructs an error message based on a supplied message string.
     * @param errorMessage the raw error message
     */
    public LicenseErrorMessage( final String errorMessage ){
        // parse the error string
        rawMessage = errorMessage;

        // check for special cases
        if ( errorMessage.equals( LICENSE_SERVER_NOT_FOUND ) ) {
            // Only an exact match takes this branch; detail stays null because
            // setMessagesFromDetail is never reached.
            networkLicense = true;
            // network license - init the messages
            title = "Unable to locate license server.";
            description = "This Workbench is configured to automatically locate a license " +
                          "server on your local network, but was not able to do so. Please " +
                          "make sure you are connected to the network and try again." +
                          "\n\n" +
                          "If the problem persists, please contact your local license server " +
                          "administrator.";

            // can't find the network info in this case
            host = "Not found";
            port = "Not found";
            return;
        }

        // This is a substring match, and the branch returns before setMessagesFromDetail, so its
        // title and description are final.
        if ( errorMessage.contains( "Unable to connect to license server" ) ) {
            networkLicense = true;
            // network license - init the messages
            title = "Unable to connect to license server.";
            description = "This Workbench is configured to connect to a license " +
                          "server on your local network, but was not able to do so. Please " +
                          "make sure you are connected to the network and try again." +
                          "\n\n" +
                          "If the problem persists, please contact your local license server " +
                          "administrator.";

            // fall back to these if the configured server can't be read
            host = "Not found";
            port = "Not found";

            // Host is assigned before the port is read, so a failure on the second call leaves a
            // real host paired with "Not found".
            try{
                host = LmxCenter.getInstance().getLicenseServerConfig().getHost();
                port = "" + LmxCenter.getInstance().getLicenseServerConfig().getPort();
            }
            catch( Exception anything ){
           }

            return;
        }

        // The message contains information about the type of vendor library which the
        // license used, and this is embedded using the format:
        //   "[TYPE] --ADDITIONAL INFO-- - detail of error"

        // extract the type followed by the following information
        StringTokenizer errorParser = new StringTokenizer( rawMessage, " " );
        // The first space-separated token is the type tag, such as "[NETWORK]" or "[LOCAL]".
        String typeString = errorParser.nextToken();

        // what type of license do we have here?
        if ( typeString.equals( "[NETWORK]" ) ) {
            // After parsing, detail is everything after the first " - ". Without that separator
            // indexOf gives -1, so detail starts at index 2 of the raw message.
            networkLicense = true;

            // parse the <port>@<hostname>
            try {
                // For example, "6200@lic1" gives port "6200" and host "lic1". A missing token or a
                // missing '@' leaves both at "".
                String[] tokens = StringTools.split( errorParser.nextToken(), '@' );
                host = tokens[ 1 ];
                port = tokens[ 0 ];
            }
            catch ( Exception anything ) {
                // bad syntax - silently ignore
            }

            // extract detail
            detail = rawMessage.substring( rawMessage.indexOf( " - " ) + 3, rawMessage.length() );
        }
        else if ( typeString.equals( "[LOCAL]" ) ){
            // Only the single space-delimited token is taken as the path, so a path containing
            // spaces is cut at the first space.
            networkLicense = false;

            // parse the path to the license file
            filePath = errorParser.nextToken();
            // If the file cannot be read, filePath keeps the raw path from the message,
            // licenseFile stays null and both evaluation flags stay false.
            try {
                licenseFile = new LicenseFile( new File( filePath ) );
                // On success the path is replaced by the bare file name, as getFilePath documents.
                this.filePath = licenseFile.getFileName();
                // These flags select the evaluation-specific wording for expired local licenses.
                this.evaluation = licenseFile.hasEvaluationLicense();
                this.extendedEvaluation = licenseFile.hasExtendedEvaluationLicense();
            }
            catch (Exception anything) {
                log.error("",anything);
            }

            // extract detail
            detail = rawMessage.substring( rawMessage.indexOf( " - " ) + 3, rawMessage.length() );
        }
        else{
            // unknown license type - treat detail as complete message
            detail = rawMessage;
            // An unknown tag falls through to the local-license wording in setMessagesFromDetail,
            // because networkLicense is still false.
            log.error( "Unknown error with msg: " + rawMessage );
        }

        // init the messages
        setMessagesFromDetail();
    }

    /**
     * Returns whether or not this license error relates to a network license.
     * This is used to determined what additional component (eg hostname and
     * port) need to be shown in order to properly report on the issue.
     * @return true if the error relates to a network based license
     */
    public boolean isNetworkLicense() {
        return networkLicense;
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
     * When this is a local license this returns the name of
     * the license file, or the path if the file could not be read.
     * @return the name or path of the license file
     */
    public String getFilePath() {
        return filePath;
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
     * Returns the original, raw message undigested.
     * @return the original, raw message
     */
    public String getRawMessage() {
        return rawMessage;
    }

    /**
     * Returns the short title of the license problem.
     * @return the title of the problem
     */
    public String getTitleText() {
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
     * Sets the title and description based on the detail which
     * has been extracted from the raw message.
     */
    private void setMessagesFromDetail( ){
        // Requires a non-null detail; the constructor calls this only after setting it. Checks run
        // in order and the first matching phrase wins.
        if ( networkLicense ) {
            if (detail.indexOf( "Request for more licenses than available" ) >= 0) {
                title = "No license available at the moment";
                description = "All licenses obtainable from the server are currently in use.\n"+
                              "If the problem persists, please contact your local license server administrator.\n\n"+
                              "Additional licenses can be purchased by contacting Example Software Sales on "+
                              StringResources.SALES_MAIL+
                              ".\n\n" +
                              "Click Viewing Mode to get access to basic functionalities.";
            }
            else if( detail.indexOf( "Feature not found" ) >= 0 ){
                title = "The server does not have a license for this product";
                description = "No license is available on the server. For additional assistance, please contact "+
                              "your local license server administrator."+
                              "\n\n"+
                              "A suitable license can be purchased by contacting Example Software Sales on "+
                              StringResources.SALES_MAIL;;
            }
            else if( detail.indexOf( "Unable to connect to license server" ) >= 0 ){
                title = "Unable to contact the license server";
                // Host and port come from the parsed "<port>@<host>" token and are "" if that
                // parse failed.
                description = "The specified license server with the address " +
                              getHost() +
                              ":" +
                              getPort() +
                              " could not be contacted. Please make sure you are connected the network "+
                              "and try again." +
                              "\n\n" +
                              "If the problem persists, please contact your local license server " +
                              "administrator.";
            }
            else if( detail.indexOf( "Software version does not match" ) >= 0 ){
                title = "The license is not valid for this version";
                description = "The version of your workbench does not match the version of the license. " +
                              "Please contact your local license server administrator." +
                              "\n\n" +
                              "A suitable license can be purchased by contacting Example Software Sales on "+
                              StringResources.SALES_MAIL;;
            }
            else if( detail.indexOf( "Software expired" ) >= 0 ){
                title = "The license has expired";
                description = "The license on your license server has expired. Please contact your local " +
                              "license server administrator." +
                              "\n\n"+
                              "Additional licenses can be can be purchased by contacting Example " +
                              "Software Sales on "+
                              StringResources.SALES_MAIL;
            }
            else if( detail.indexOf( "Hostid does not match license" ) >= 0 ){
                title = "This computer was denied access to the license";
                description = "The license on your license server has beeen locked to a fixed set of clients " +
                              "and cannot be used from this computer. Please contact your local license server " +
                              "administrator." +
                              "\n\n"+
                              "Additional licenses can be can be purchased by contacting Example " +
                              "Software Sales on "+
                              StringResources.SALES_MAIL;
            }
            else if( detail.indexOf( "Rejected actively from license server" ) >= 0 ){
                title = "This computer was denied access to the license server";
                description = "This may be caused by a server configuration which is denying access from your " +
                              "computer. It may also be caused by the license server version being older than the workbench" +
                              " you are currently using. " +
                              "\n\n"+
                              "The specific reason can be found in the license server log file. Please contact " +
                              "your local license server administrator to resolve this issue." +
                              "\n\n" +
                              "The latest version of the license server can always be obtained by contacting "+
                              StringResources.SUPPORT_NAME+" on "+ StringResources.SUPPORT_MAIL;
            }
            else {
                // The network fallback shows only the extracted detail.
                title = "License server error";
                description = "An unknown error occurred while attempting to check out a license from " +
                              "the license server." +
                              "\n\n" +
                              "The error code was:\n " + detail;

            }
        }
        else{
            if( detail.indexOf( "Feature not found" ) >= 0 ){
                title = "The file does not contain a license for this product";
                description = "This file does not contain a license for your product. "+
                              "\n\n"+
                              "A suitable license can be purchased by contacting Example Software Sales on "+
                              StringResources.SALES_MAIL;;
            }
            else if( detail.indexOf( "Software expired" ) >= 0 ){
                // Evaluation is checked before extended evaluation, so a file flagged as both gets
                // the evaluation wording.
                if ( evaluation ) {
                    title = "The evaluation license has expired";
                    description = "The evaluation license contained in this file has expired." +
                                  "\n\n" +
                                  "A commercial license can be can be purchased by contacting Example Software Sales on "+
                                  StringResources.SALES_MAIL;;
                }
                else if ( extendedEvaluation ) {
                    title = "The extended evaluation license has expired";
                    description = "The extended evaluation license contained in this file has expired." +
                                  "\n\n" +
                                  "A commercial license can be can be purchased by contacting Example Software Sales on "+
                                  StringResources.SALES_MAIL;;
                }
                else {
                    title = "The license has expired";
                    description = "The license contained in this file has expired." +
                                  "\n\n" +
                                  "A new license can be can be purchased by contacting Example Software Sales on "+
                                  StringResources.SALES_MAIL; ;
                }
            }
            else if( detail.indexOf( "Software version does not match" ) >= 0 ){
                title = "The license is not valid for this version";
                description = "The license contained in this file is not valid for this version." +
                              "\n\n" +
                              "An upgraded license can be purchased by contacting Example Software Sales on "+
                              StringResources.SALES_MAIL;;
            }
            else if( detail.indexOf( "Hostid does not match license" ) >= 0 ){
                title = "Host-ID does not match with license";
                description = "The license contained in this file has been locked to a Host-ID, and can used on the computer with this Host-ID." +
                              "\n\n" +
                              "Additional licenses can be can be purchased by contacting Example Software Sales on "+
                              StringResources.SALES_MAIL;;
            }
            else if( detail.indexOf( "Software not allowed to run on a terminal server client" ) >= 0 ){
                title = "The License cannot be used on a terminal server";
                description = "The license contained in this file can only be used on a local desktop or laptop computer." +
                              "\n\n" +
                              "A network licensing solution can be can be purchased by contacting Example Software Sales on "+
                              StringResources.SALES_MAIL;;
            }
            else if( detail.indexOf( "Invalid license key" ) >= 0 ){
                title = "The license file is corrupt";
                description = "The license contained in this file is corrupt and cannot be used." +
                              "\n\n" +
                              "For assistance please contact "+
                              StringResources.SUPPORT_NAME+" on "+ StringResources.SUPPORT_MAIL;
            }
            else{
                // The local fallback shows the whole raw message, not just the detail.
                title = "License error";
                description = "An error prevented the license from being loaded. The error message was:\n" + rawMessage;
            }
        }
    }
}
