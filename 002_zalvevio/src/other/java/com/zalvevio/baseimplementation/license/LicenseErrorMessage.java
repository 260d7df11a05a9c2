/*
 * Turns a raw license error string into a title and description for display, and also records the
 * server address and port, the license file path and the evaluation flags. The constructor
 * classifies the string: two fixed network cases set their texts and return early. Otherwise the
 * first space-separated token selects network handling ([NETWORK]), local-file handling ([LOCAL])
 * or unknown handling, and each of these fills detail. buildMessages then matches known phrases in
 * detail to pick the texts, so it has to run after the parsing has set networkFlag, detail and the
 * evaluation flags.
 */
package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.resource.StringResources;

import java.io.File;
import java.util.StringTokenizer;

import org.slf4j.Logger;

/**
 * This class creates a descriptive error message string based on a raw status
 * code returned by the LMX system during certification
 */
public class LicenseErrorMessage {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LmxError");
  /**
   * Matched by exact equality in the constructor, so a raw string that only contains this phrase
   * does not take that branch.
   */
  public static final String SERVER_NOT_FOUND = "License Server Not Found";
  private String serverAddress = "";
  private String serverPort = "";
  private String filePath = "";
  /**
   * Chooses which phrase list buildMessages searches, network or local file.
   */
  private boolean networkFlag = false;
  private String title;
  private String description;
  /**
   * Holds the part of the raw message after ' - ' for the two prefixed forms, or the whole message
   * otherwise. It is read only by buildMessages.
   */
  private String detail;
  private String rawMessage;
  /**
   * licenseFile, evaluation and extendedEvaluation are set only on the [LOCAL] path, and only when
   * the file loads without an exception.
   */
  private LicenseFile licenseFile;
  private boolean evaluation;
  private boolean extendedEvaluation;
/**
   * Parses the raw status code and creates proper descriptions
   *
   * @param rawError the status code from the LMX engine
   */
  public LicenseErrorMessage(String rawError) {
    super();
    rawMessage = rawError;
    if (rawError.equals(SERVER_NOT_FOUND)) {
      //we received an error indication
      networkFlag = true;
      title = "Unable to locate license server.";
      description = "This Workbench is configured to automatically locate a license server on your local network, but was not able to do so. Please make sure you are connected to the network and try again.\n\nIf the problem persists, please contact your local license server administrator.";
      serverAddress = "Not found";
      serverPort = "Not found";
      return;
    }
    // The placeholders below are replaced by the configured server address and port when
    // LicenseManager2 can supply them. Any exception along the way keeps 'Not found'.
    if (rawError.contains("Unable to connect to license server")) {
      networkFlag = true;
      title = "Unable to connect to license server.";
      description = "This Workbench is configured to connect to a license server on your local network, but was not able to do so. Please make sure you are connected to the network and try again.\n\nIf the problem persists, please contact your local license server administrator.";
      serverAddress = "Not found";
      serverPort = "Not found";
      try {
        serverAddress = LicenseManager2.getInstance().getLicenseSettings().getServerIp();
        // The int port is turned into a string by concatenating it with an empty string.
        serverPort = LicenseManager2.getInstance().getLicenseSettings().getServerPort() +"";

      }catch (Exception ex) { ; }
      // Returning here skips buildMessages, so the title and description set above remain the
      // final texts.
      return;
    }
    //we split the string into pieces
    StringTokenizer st = new StringTokenizer(rawMessage, " ");

    String prefix = st.nextToken();

    if (prefix.equals("[NETWORK]"))  {
      networkFlag = true;
      try {
        // the server token has the form port@address
        String server = st.nextToken();
        // For a raw message such as '[NETWORK] 6200@host - Feature not found', the token
        // '6200@host' gives port '6200' and address 'host'. Any exception in this step leaves both
        // at their empty-string defaults.
        String[] sData = StringTools.split(server, '@');
        serverAddress = sData[1];
        serverPort = sData[0];
      } catch (Exception ex) { ; }

      // Takes everything after the first ' - '. For the example above, that makes detail 'Feature
      // not found'.
      detail = rawMessage.substring((rawMessage.indexOf(" - ")+3), rawMessage.length());

    }   else if (prefix.equals("[LOCAL]"))   {
      networkFlag = false;
      // The token after '[LOCAL]' is taken as the license file path. When the file loads, it is
      // replaced by the name reported by LicenseFile.
      filePath = st.nextToken();
      try {
        licenseFile = new LicenseFile(new File(filePath));
        filePath = licenseFile.getFileName();
        evaluation = licenseFile.hasEvaluation();
        extendedEvaluation = licenseFile.hasExtendedEvaluation();
      } catch (Exception ex) {
        LOGGER.error("", ex);
      }
      detail = rawMessage.substring((rawMessage.indexOf(" - ")+3), rawMessage.length());

    } else {
      // With an unknown prefix, the whole raw message becomes detail. Because networkFlag is still
      // false, the local-file texts apply.
      detail = rawMessage;
      LOGGER.error("Unknown error with msg: "+rawMessage);
    }
    // Runs only for the three prefix paths, after networkFlag, detail and the evaluation flags are
    // final.
    buildMessages();
  }

  public boolean isNetwork() { return networkFlag; }
  public String getServerAddress() { return serverAddress; }
  public String getServerPort() { return serverPort; }
  public String getFilePath() { return filePath; }
  public LicenseFile getLicenseFile() { return licenseFile; }
  public String getTitle() { return title; }
  public String getDetail() { return rawMessage; }
  public String getSummary() { return title; }
  public String getDescription() { return description; }
  public boolean isEvaluation() { return evaluation; }

  public boolean isExtendedEvaluation() { return extendedEvaluation; }

  /**
   * Checks phrases in a fixed order, and the first match wins. For example, a detail containing
   * both 'Feature not found' and 'Software expired' is reported as a missing feature. Network
   * errors and local-file errors use separate phrase lists. Unmatched text falls to a generic
   * title that embeds detail for network errors and the raw message for local ones.
   */
  private void buildMessages() {
    if (networkFlag) {
      if (detail.indexOf("Request for more licenses than available")>=0) {
        title = "No license available at the moment";
        description = "All licenses obtainable from the server are currently in use.\nIf the problem persists, please contact your local license server administrator.\n\nAdditional licenses can be purchased by contacting QIAGEN Bioinformatics Sales on "+StringResources.SALES_MAIL+".\n\nClick Limited Mode to get access to basic functionalities.";
      } else if (detail.indexOf("Feature not found")>=0) {
        title = "The server does not have a license for this product";
        description = "No license is available on the server. For additional assistance, please contact your local license server administrator.\n\nA suitable license can be purchased by contacting QIAGEN Bioinformatics Sales on "+StringResources.SALES_MAIL;
      } else if (detail.indexOf("Unable to connect to license server")>=0) {
        title = "Unable to contact the license server";
        // Uses the address and port parsed from the server token, so '6200@host' appears as
        // 'host:6200'. When that parse failed, both parts are empty.
        description = "The specified license server with the address "+getServerAddress()+":"+getServerPort()+" could not be contacted. Please make sure you are connected the network and try again.\n\nIf the problem persists, please contact your local license server administrator.";
      } else if (detail.indexOf("Software version does not match")>=0) {
        title = "The license is not valid for this version";
        description = "The version of your workbench does not match the version of the license. Please contact your local license server administrator.\n\nA suitable license can be purchased by contacting QIAGEN Bioinformatics Sales on "+StringResources.SALES_MAIL;
      }
      else if (detail.indexOf("Software expired")>=0) {
        title = "The license has expired";
        description = "The license on your license server has expired. Please contact your local license server administrator.\n\nAdditional licenses can be can be purchased by contacting QIAGEN Bioinformatics Sales on "+StringResources.SALES_MAIL;
      } else if (detail.indexOf("Hostid does not match license")>=0) {
        title = "This computer was denied access to the license";
        description = "The license on your license server has beeen locked to a fixed set of clients and cannot be used from this computer."+" Please contact your local license server administrator.\n\nAdditional licenses can be can be purchased by contacting QIAGEN Bioinformatics Sales on "+StringResources.SALES_MAIL;
      } else if (detail.indexOf("Rejected actively from license server")>=0) {
        title = "This computer was denied access to the license server";
        description = "This may be caused by a server configuration which is denying access from your computer. It may also be caused by the license server version being older than the workbench you are currently using. \n\nThe specific reason can be found in the license server log file. Please contact your local license server administrator to resolve this issue.\n\nThe latest version of the license server can always be obtained by contacting QIAGEN Advanced Genomics Support on "+StringResources.SUPPORT_MAIL;
      }
      else {
        title = "License server error";
        description = "An unknown error occurred while attempting to check out a license from the license server.\n\nThe error code was:\n "+detail;
      }
    } else {
      if (detail.indexOf("Feature not found")>=0) {
        title = "The file does not contain a license for this product";
        description =   "This file does not contain a license for your product. \n\nA suitable license can be purchased by contacting QIAGEN Bioinformatics Sales on "+StringResources.SALES_MAIL;
      } else if (detail.indexOf("Software expired")>=0) {
        // evaluation is tested before extendedEvaluation, so a file that reports both gets the
        // plain evaluation wording.
        if (evaluation) {
          title = "The evaluation license has expired";
          description = "The evaluation license contained in this file has expired.\n\nA commercial license can be can be purchased by contacting QIAGEN Bioinformatics Sales on "+StringResources.SALES_MAIL;
        } else if (extendedEvaluation) {
          title = "The extended evaluation license has expired";
          description = "The extended evaluation license contained in this file has expired.\n\nA commercial license can be can be purchased by contacting QIAGEN Bioinformatics Sales on "+StringResources.SALES_MAIL;

        } else {
          title = "The license has expired";
          description = "The license contained in this file has expired.\n\nA new license can be can be purchased by contacting QIAGEN Bioinformatics Sales on "+StringResources.SALES_MAIL;
        }
      } else if (detail.indexOf("Software version does not match")>=0) {
        title = "The license is not valid for this version";
        description = "The license contained in this file is not valid for this version.\n\nAn upgraded license can be purchased by contacting QIAGEN Bioinformatics Sales on "+StringResources.SALES_MAIL;
      } else if (detail.indexOf("Hostid does not match license")>=0) {
        title = "Host-ID does not match with license";
        description = "The license contained in this file has been locked to a Host-ID, and can used on the computer with this Host-ID.\n\nAdditional licenses can be can be purchased by contacting QIAGEN Bioinformatics Sales on "+StringResources.SALES_MAIL;
      } else if (detail.indexOf("Software not allowed to run on a terminal server client")>=0) {
        title = "The License cannot be used on a terminal server";
        description = "The license contained in this file can only be used on a local desktop or laptop computer.\n\nA network licensing solution can be can be purchased by contacting QIAGEN Bioinformatics Sales on "+StringResources.SALES_MAIL;
      } else if (detail.indexOf("Invalid license key")>=0) {
        title = "The license file is corrupt";
        description = "The license contained in this file is corrupt and cannot be used.\n\nFor assistance please contact QIAGEN Advanced Genomics Support on "+StringResources.SUPPORT_MAIL;
      } else {
        title = "License error";
        description = "An error prevented the license from being loaded. The error message was:\n"+rawMessage;
      }
    }
  }
}
