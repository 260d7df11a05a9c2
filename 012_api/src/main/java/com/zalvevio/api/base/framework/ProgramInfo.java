package com.zalvevio.api.base.framework;

import com.zalvevio.api.base.framework.installables.Version;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.Null;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.swing.Icon;

import org.slf4j.Logger;

/**
 * This class holds information about the version of the software execuiting.
 * 
 * <p>The purpose of this class is to make information about the running 
 * edition available to client code. This may be used to control availability of
 * client features availability in the user interface.</p>
 * <p>The program version is given as a set of numbers defined from the 
 * properties in the file "programinfo.properties".</p>
 * 
 */
public final class ProgramInfo
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ProgramInfo.class);
    private static String productName;
    private static String productId;
    private static long version;
    private static long frameworkVersion;
    private static com.zalvevio.api.base.framework.installables.Version apiVersion = new Version(0, 0, 0);
    private static long workflowVersion;
    private static long referenceYamlVersion;
    private static String companyName;
    private static String http;
    private static long build;
    private static String copyright;
    private static String buildRev;
    private static String buildDate;
    private static String fullProductName;
    private static String splashImage;
    private static String logoImage;
    private static String wizardImage;
    private static String dialogImage;
    private static String dialogImageLeft;
    private static String iconImage;
    private static String canvasImage;
    private static String canvasImageLimited;
    private static boolean isBeta = false;
    private static int betaVersion = 0;
    private static Date betaExpire = null;
    private static boolean isServer = false;
    private static boolean isGridworker = false;
    private static boolean isWorkflowEngine = false;
    private static Icon programIcon;
    
    private static String productHomeDir;
    private static String settingsDir = null;
    
    private static FeatureSet featureSet = null;

    static {
            // loading version properties
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // The resource is looked up through the calling thread's context class loader, so the
            // result depends on which loader is set when this class is first initialized.
            InputStream programInfoPropertiesStream = cl.getResourceAsStream("programinfo.properties");
            // With no properties file, every field keeps its default: null strings, version 0, API
            // version 0.0.0 and a null feature set.
            if (programInfoPropertiesStream == null) {
                LOGGER.warn("No program-info properties file could be found.");
            } else {
                Properties versionProperties = new Properties();
                try {
                    versionProperties.load(programInfoPropertiesStream);
                    setFromProperties(versionProperties);
                } catch (IOException e) {
                    LOGGER.error("Problem initializing.", e);
                }
            }
            // This is set after the properties are read, because setFromProperties never uses it.
            // It defaults to the working directory at class load.
            productHomeDir = System.getProperty("user.dir");
    }

    /**
     * VERSION, FRAMEWORK_VERSION, BUILD, API_MAJOR_VERSION and PRODUCT_ID are required. A missing
     * number makes parseLong or parseInt throw NumberFormatException, which is not caught here.
     * WORKFLOW_VERSION, REFERENCE_YAML_VERSION and the API minor and revision default to 0.
     */
    static void setFromProperties(final Properties versionProperties) {
        // The system property, when set, takes precedence over PRODUCT_NAME.
        if ((productName = System.getProperty("id_product_name")) == null) {
            productName = versionProperties.getProperty("PRODUCT_NAME");
        }
        productId = versionProperties.getProperty("PRODUCT_ID");
        featureSet = FeatureSet.getFeatureSet(productId);
        version = Long.parseLong(versionProperties.getProperty("VERSION"));
        frameworkVersion = Long.parseLong(versionProperties.getProperty("FRAMEWORK_VERSION"));
        apiVersion = getApiVersion(versionProperties);
        workflowVersion = Long.parseLong(versionProperties.getProperty("WORKFLOW_VERSION", "0"));
        companyName = versionProperties.getProperty("COMPANY_NAME"); 	
        http = versionProperties.getProperty("HTTP"); 	
        build = Long.parseLong(versionProperties.getProperty("BUILD"));
        copyright = versionProperties.getProperty("COPYRIGHT");	
        // Only the exact, case-sensitive string "true" turns on beta mode.
        isBeta = versionProperties.getProperty("BETA", "false").equals("true");
        buildDate = versionProperties.getProperty("DATE", "");
        buildRev = versionProperties.getProperty("REV", "");
        referenceYamlVersion = Long.parseLong(versionProperties.getProperty("REFERENCE_YAML_VERSION", "0"));

        // The server flags below are only ever set to true, so calling this again with other
        // properties never clears them. A grid worker or the workflow engine also counts as a
        // server.
        if (productId.endsWith("server")) {
            	isServer = true;
        }

        if (System.getProperty("gridworker", "false").equals("true")) {
            isGridworker = true;
            isServer = true;
        }

        if (Null.equals(featureSet, FeatureSet.WORKFLOW_ENGINE)) {
            isWorkflowEngine = true;
            isServer = true;
        }

        try {
            if (versionProperties.containsKey("BETA_EXPIRE")) {
                // The SHORT US format reads month/day/year with a two-digit year, e.g. "12/31/24".
                // If parsing fails, betaExpire keeps its previous value.
                DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
                betaExpire = f.parse(versionProperties.getProperty("BETA_EXPIRE"));
            }
        } catch (Exception e) {
            LOGGER.error("Unable to parse BETA_EXPIRE property", e);
        }

        try {
            // A missing BETA_VERSION makes parseInt(null) throw, and betaVersion then stays 0,
            // which the version string treats as having no beta number.
            betaVersion = Integer.parseInt(versionProperties.getProperty("BETA_VERSION"));
        } catch (Exception e) {
            // don't care - if things go wrong, we don't display anything
        }
        
        // This must run after version, isBeta and betaVersion are set, since getShortVersionString
        // reads them. With product name "X", version 2051 and beta 2, the result is "X 20.5.1 Beta
        // 2", plus the suffix property if present.
        if ((fullProductName = System.getProperty("id_full_product_name")) == null) {
            fullProductName = getProductName() + " " + getShortVersionString();
            String suffix = System.getProperty("id_full_product_name_suffix");
            if (suffix != null) {
                fullProductName += " " + suffix;
            }
        }

        // Each image path can be overridden by its own system property. Otherwise the beta variant
        // is picked from isBeta, which is already set above.
        if ((splashImage = System.getProperty("id_splash_image")) == null) {
            if (isBeta()) {
                splashImage = "splashscreen_top_beta.png";
            }
            else {
                splashImage = "splashscreen_top.png";
            }
        }
        
        if ((logoImage = System.getProperty("id_logo_image")) == null) {
            logoImage = "splash_logo_black2.png";
        }

        if ((wizardImage = System.getProperty("id_wizard_image")) == null) {
            wizardImage = "wizard.png";
        }

        if ((dialogImage = System.getProperty("id_dialog_image")) == null) {
            if (isBeta()) {
                dialogImage = "informationdialog_top_beta.png";
            }
            else {
                dialogImage = "informationdialog_top.png";
            }
        }

        if ((dialogImageLeft = System.getProperty("id_dialog_image_left")) == null) {
            if (isBeta()) {
                dialogImageLeft = "informationdialog_top-left_beta.png";
            }
            else {
                dialogImageLeft = "informationdialog_top-left.png";
            }            
        }
        
        
        if ((canvasImage = System.getProperty("id_canvas_image")) == null) {
            if (isBeta()) {
                canvasImage = "emptyworkspace_beta.png";
            }
            else {
                canvasImage = "emptyworkspace.png";
            }  
        }
        
        if ((canvasImageLimited = System.getProperty("id_canvas_image_limited")) == null) {
            if (isBeta()) {
                canvasImageLimited = "emptyworkspace_viewing_beta.png";
            }
            else {
                canvasImageLimited = "emptyworkspace_viewing.png";
            }  
        }
        if ((iconImage = System.getProperty("id_icon_image")) == null) {
            iconImage = "program_icon_256.png";
        }
    }

    /**
     * The feature set for the currently running program.
     * @return the feature set for this program
     */
    public static FeatureSet getFeatureSet() {
        return featureSet;
    }

    private static Version getApiVersion(final Properties versionProperties) {
        // A missing API_MAJOR_VERSION throws, while minor and revision default to 0.
        int major = Integer.parseInt(versionProperties.getProperty(API_MAJOR_VERSION));
        int minor = Integer.parseInt(versionProperties.getProperty(API_MINOR_VERSION, "0"));
        int rev = Integer.parseInt(versionProperties.getProperty(API_REV_VERSION, "0"));
        Version apiVersion = new Version(major, minor, rev);
        return apiVersion;
    }

    static final String API_MAJOR_VERSION = "API_MAJOR_VERSION";
    static final String API_MINOR_VERSION = "API_MINOR_VERSION";
    static final String API_REV_VERSION = "API_REV_VERSION";

    public static Icon getProgramIcon() {
        return programIcon;
    }

    public static void setProgramIcon(Icon programIcon) {
        ProgramInfo.programIcon = programIcon;
    }
    
    /**
    Static methods and fields only!
    */
    private ProgramInfo() {
        // The assertion only fires with assertions enabled; the private constructor already blocks
        // outside instantiation.
        assert false : "Don’t instantiate";
    }

    /**
     * Gets a string containing the name of the company supplying this program.
     * 
     * @return the company name
     */
    public static String getCompanyName(){
        	return companyName;
    }
	
    /**
     * Gets a string with a name of this program to be displayed.
     * 
     * @return the program name
     */
    public static String getProductName(){
        	return productName;
    }
    /**
     * Gets a string with an Id of this program.
     * 
     * @return the product id
     */
    public static String getProductId(){
        	return productId;
    }
    
    /**
     * Gets the direct download URL for this product
     * 
     * @return the download URL
     */
    public static String getProductDownloadUrl(){
        // Only the main and genomics products get a per-product link. A product named "My Tool"
        // gets "<HTTP>/products/my-tool-direct-download".
        if(isMainProduct() || isGenomicsProduct()) {
    		return getHTTP() + "/products/" + getDirectDownloadName();
    	} else {
    		return getHTTP() + "/products";
    	}
    }
    
    /**
     * Gets a compact string containing the version of this program.
     * 
     * @return the <version> compact version string.
     * @see #getFullProductName()
     */
    public static String getShortVersionString(){
        // The beta number is appended only when it is non-zero, e.g. "20.5.1 Beta" or "20.5.1 Beta
        // 2".
        String versionString = getShortVersionString(version);
            if(isBeta()){
                versionString += " Beta";
                int betaVersion = getBetaVersion();
                if(betaVersion != 0){
                        versionString +=" " + betaVersion;
      	        }
	}
        return versionString;
    }

    /**
     * The version number packs its parts in decimal: the last digit is the revision, the one
     * before it is the minor, and the rest is the major. So 2051 gives "20.5.1", and 2050 gives
     * "20.5" because a zero revision is left out. The minor is always shown.
     */
    public static String getShortVersionString(final long versionNumber) {
        StringBuilder sb = new StringBuilder(20);
        sb.append(getMajorVersion(versionNumber)).append('.').append(getMinorVersion(versionNumber));
        int revision = getRevisionVersion(versionNumber);
        if (revision != 0) {
            sb.append('.').append(revision);
        }
        return sb.toString();
    }

    /**
     * Gets a string containing the full name of this program including its version.
     * 
     * @return A string with the format: {@code <program name> <version>}.
     * @see #getShortVersionString()
     * @see #getProductName()
     */
    public static String getFullProductName(){
        return fullProductName;
    }
    
    /**
     * Gets a string representing the major version of this program.
     * @param versionNumber the version number to query.
     * @return a string representing the major version. This is all but the last two digits of the version number.
     */
    public static String getMajorVersionString(long versionNumber) {
        return String.valueOf(getMajorVersion(versionNumber));
    }
    
    public static int getMajorVersion(long versionNumber) {
	// 2051 / 100 = 20; the minor and revision digits are dropped.
	return (int)(versionNumber / 100);
    }

    /**
     * Gets a string representing the major version of this program.
     * @return The major version. This is all but the last two digits of the version number.
     */
    public static String getMajorVersionString(){
    	return getMajorVersionString(version);
    }
    
    public static int getMajorVersion(){
        	return getMajorVersion(version);
    }

    public static int getMinorVersion(long versionNumber) {
        	// 2051 % 100 = 51, and 51 / 10 = 5.
        	return (int)((versionNumber % 100) / 10);
    }

    public static int getMinorVersion(){
        return getMinorVersion(version);
    }

    public static int getRevisionVersion(final long versionNumber) {
        	// 2051 % 10 = 1.
        	return (int)(versionNumber % 10);
    }

    public static int getRevisionVersion(){
	return getRevisionVersion(version);
    }

    public static long getFrameworkVersion(){
	return frameworkVersion;	
    }

    public static Version getApiVersion() {
        return apiVersion;
    }

    public static long getWorkflowVersion() {
        return workflowVersion;
    }

    public static String getVersionString(){
        return getShortVersionString() + " build " + build;
    }

    public static long getVersion(){
        	return version;
    }
    
    public static long getReferenceYamlVersion() {
        return referenceYamlVersion;
    }
    
    public static long getBuild(){
        	return build;
    }

    public static String getCopyright(){
        	return copyright;
    }

    public static String getHTTP(){
       		return http;
    }

    /**
     * Gets the home directory of the application.
     * <p>Applications often use this value as their default.</p>
     * @return  the home directory of the application.
     */
    public static String getProductHomeDir() {
        	return productHomeDir;
    }

    public static String getSettingsDir() {
            // The default is computed on each call from the current home directory, so
            // setProductHomeDir moves it too, unless an explicit directory was set. Passing null
            // to setSettingsDir restores the default.
            if (settingsDir == null) {
                return productHomeDir + File.separator + "settings";
            }
            return settingsDir;
    }

    public static String getDataDir() {
            // This always follows the current home directory and cannot be set separately.
            return productHomeDir + File.separator + "data";
    }
    
    public static void setProductHomeDir(final String prodHome) {
        LOGGER.info("Setting product home dir: " + prodHome);
        	ProgramInfo.productHomeDir = prodHome;
    }

    public static void setSettingsDir(final String newSettingsDir) {
        LOGGER.info("Setting settings dir: " + newSettingsDir);
        settingsDir = newSettingsDir;
    }

    public static String getSplashImagePath(){
        	return splashImage;
    }
    
    public static String getLogoImagePath() {
        	return logoImage;
    }
    
    public static String getWizardImagePath() {
        	return wizardImage;
    }
    
    public static String getDialogImagePath() {
        	return dialogImage;
    }
    
    public static String getLeftAdjustedDialogImagePath() {
        	return dialogImageLeft;
    }
    
    public static String getIconImagePath() {
        	return iconImage;
    }

    public static String getCanvasImagePath(){
            return canvasImage;
    }
    
    public static String getCanvasImageLimitedPath(){
            return canvasImageLimited;
    }
    
    public static boolean isBeta() {
    	return isBeta;
    }

    public static int getBetaVersion() {
        	return betaVersion;
    }

    /**
     * Gets a boolean indicating whether this program is a beta version that
     * shuts down after a specific date.
     * 
     * @return  A boolean indicator for whether this a beta version that 
     * expires.
     */
    public static boolean isBetaExpired(){
        // The check ignores isBeta; only the BETA_EXPIRE property decides expiry. It counts as
        // expired only once the date is strictly before now.
        if(betaExpire == null) {
            return false;
        }
        return betaExpire.before(new Date());
    }
	
    /**
     * Gets the expiration date of the beta version.
     * 
     * @return the date of expiration of the beta version or null if this
     * version doesn’t expire.
     */
    public static Date getBetaExpireDate(){
        	// A copy is returned so callers cannot change the stored expiry date.
        	return (betaExpire == null) ? null : new Date(betaExpire.getTime());
    }

    /** Same as isGenomicsProduct */
    public static boolean isNgsProduct() {
        return isGenomicsProduct();
    }

    /** @return true if this is genomics product  */
    public static boolean isGenomicsProduct() {
        return Null.equals(getFeatureSet(), FeatureSet.GENOMICS);
    }

    public static boolean isMainProduct() {
        return Null.equals(getFeatureSet(), FeatureSet.MAIN);
    }
    
    /** @return true if this is not a developer product  */
    public static boolean isWorkflowProduct() {
        // Only the plain DEVELOPER_KIT set makes this false. The server and genomics developer-kit
        // sets still return true, unlike isADeveloperKitProduct.
        return !ProgramInfo.isDeveloperKit();
    }

    private static boolean isDeveloperKit() {
        return Null.equals(getFeatureSet(), FeatureSet.DEVELOPER_KIT);
        
    }

    /** @return true if this is a developer product  */
    public static boolean isADeveloperKitProduct() {
        return    Null.equals(getFeatureSet(), FeatureSet.DEVELOPER_KIT_SERVER)
                || Null.equals(getFeatureSet(), FeatureSet.DEVELOPER_KIT)
                || Null.equals(getFeatureSet(), FeatureSet.DEVELOPER_KIT_GENOMICS);
    }

    public static boolean isServer() {
            return isServer;
    }

    public static boolean isGridWorker() {
            return isGridworker;
    }

    public static boolean isWorkflowEngine() {
            return isWorkflowEngine;
    }

    public static String getBuildRev() {
        return buildRev;
    }

    public static String getBuildDate() {
        return buildDate;
    }

    public static void printProgramInfo(PrintStream stream) {
        stream.println("Product: " + getProductName());
        stream.println("Version: " + getVersionString());
        stream.println("Build: " + getBuild());
        stream.println("Framework: " + getFrameworkVersion());
        stream.println("API: " + getApiVersion().toStringForUrl());
        stream.println("Workflow: " + getWorkflowVersion());
        // The constant is the receiver, so a null feature set just skips this line.
        if (FeatureSet.WORKFLOW_ENGINE.equals(getFeatureSet())) {
            stream.println("CWE API version: 1.0.1");
        }
        stream.println("Build Rev: " + getBuildRev());
        stream.println("Build Date: " + getBuildDate());
    }
    
    public static void logProgramInfo(Logger log) {
        log.info("Product: " + getProductName());
        log.info("Version: " + getVersionString());
        log.info("Build: " + getBuild());
        log.info("Framework: " + getFrameworkVersion());
        log.info("API: " + getApiVersion().toStringForUrl());
        log.info("Workflow: " + getWorkflowVersion());
        if (FeatureSet.WORKFLOW_ENGINE.equals(getFeatureSet())) {
            log.info("CWE API version: 1.0.1");
        }
        log.info("Build Rev: " + getBuildRev());
        log.info("Build Date: " + getBuildDate());
    }
    
    
    /**
     * The argument must be no newer than this program's workflow version and lie in the same
     * hundred. With 305 here, 301 passes, 306 fails as newer, and 299 fails because 2 is not 3.
     */
    public static boolean isWorkflowVersionCompatible(final long argWorkflowVersion) {
            if (argWorkflowVersion > workflowVersion) {
                return false;
            }
            if ((int) (workflowVersion / 100) != (int) (argWorkflowVersion / 100)) {
                return false;
            }
            return true;
    }

    /**
     * Converts a version number in "xxx", or "xyz", format to a Version object.
     * Digits: x=major, y=minor, z=revision
     *
     * @throws IllegalArgumentException if the string is not at least 3 digits and contains
     *                                  digits only.
     */
    public static Version versionNumberToObject(final String versionNumber) {
        // This check only covers length and the first character. Later non-digits make parseInt or
        // charToInt throw NumberFormatException, which is itself an IllegalArgumentException.
        if (versionNumber.length() < 3 || !Character.isDigit(versionNumber.charAt(0))) {
            throw new IllegalArgumentException(
                    "Version number must be at least 3 digits and only digits, was " + versionNumber);
        }

        // The last two characters are the minor and revision, and everything before them is the
        // major. So "2051" gives 20.5.1 and "123" gives 1.2.3, matching getShortVersionString.
        int indexOfMinor = versionNumber.length() - 2;
        int major = Integer.parseInt(versionNumber.substring(0, indexOfMinor));
        int minor = charToInt(versionNumber.charAt(indexOfMinor));
        int rev = charToInt(versionNumber.charAt(indexOfMinor + 1));

        return new Version(major, minor, rev);
    }

    private static int charToInt(final char theDigit) {
        int numValue = Character.digit(theDigit, 10);
        if (numValue == -1) {
            throw new NumberFormatException("Not a digit: " + theDigit);
        }
        return numValue;
    }

    private static String getDirectDownloadName() {
        // The name is lower-cased in the default locale, and spaces become hyphens.
        return productName.toLowerCase().replace(" ", "-") + "-direct-download";
    }
}
