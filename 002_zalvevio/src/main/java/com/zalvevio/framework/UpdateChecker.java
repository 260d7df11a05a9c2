/*
 * Runs an update check on its own thread and uses the results to drive two dialogs. startCheck
 * starts the thread, and run checks the "workbench_version_check" policy; checkForUpdate then
 * posts product and platform details to the update server and stores the reply in updateAvailable,
 * latestVersion and latestMessage. Callers read these fields, or call showUpdateDialog, once the
 * check has finished; until then they hold false, 0 and "". The marketing splash path is separate:
 * shouldShowMarketingSplash decides from the license, dialog settings, a server status flag and a
 * stored timestamp, and showMarketingSplash shows the page and records that timestamp.
 */
package com.zalvevio.framework;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.license.LicenseManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.free.framework.usersettings.UserSettingsManager;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.Hashes;
import com.zalvevio.framework.components.MessageDialog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;

public class UpdateChecker extends Thread {
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "UpdateChecker");
    public final static String LAST_SKIPPED_VERSION_KEY = "lastSkippedVersion";
    public final static String MARKETING_SPLASH_KEY = "marketingSplashLastShown";
    /**
     * Set only by the checker thread in checkForUpdate; stays false when the policy denies the
     * check or the check fails.
     */
    private boolean updateAvailable = false;
    /**
     * Fourth line of the server reply, trimmed; showUpdateDialog displays it as HTML.
     */
    private String latestMessage = "";
    private long latestVersion = 0;

    private final WorkbenchManager workbenchManager;

    /**
     * Create an update checker
     */
    public UpdateChecker(WorkbenchManager workbenchManager) {
        super( "Update Checker" );
        this.workbenchManager = workbenchManager;
    }

    /**
     * Check for update
     */
    public void startCheck() {
        // Uses Thread.start, so each instance can run the check once; a second call throws
        // IllegalThreadStateException.
        start();
    }

    public void run() {
        checkPolicyAndUpdate();
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public boolean shouldShowMarketingSplash() {
        // Setting the system property "allwaysShowMarketingSplash" to "true" bypasses every other
        // condition, including the one-day interval.
        if( System.getProperty( "allwaysShowMarketingSplash", "false" ).equals( "true" ) ) {
            return true;
        }
        return isMarketingSplashDue();
    }

    public long getLatestVersion() {
        return latestVersion;
    }

    public void showUpdateDialog() {
        MessageDialog md = new MessageDialog( workbenchManager, "Updated version available" );
        md.setShowCheckbox( true );
        md.setDimensions( 500, 500 );
        // When showHtml returns true, the current latestVersion is saved in the user settings
        // under LAST_SKIPPED_VERSION_KEY.
        if( md.showHtml( latestMessage ) ) {
            workbenchManager.getUserSettingsManager().putObject( LAST_SKIPPED_VERSION_KEY, new Long( latestVersion ) );
        }
    }

    public void showMarketingSplash() {
        MessageDialog md = new MessageDialog( workbenchManager, "" );
        md.setDimensions( 608, 366 );
        md.setUseBorder( false );
        md.setShowCheckbox( false );
        // The timestamp is written before the dialog opens, so isMarketingSplashDue returns false
        // for the next 24 hours.
        workbenchManager.getUserSettingsManager().putObject( MARKETING_SPLASH_KEY, System.currentTimeMillis() );
        md.showHtmlWithoutIcon( buildMarketingUrl() );
    }

    /**
     * Builds the marketing splash URL from host, product id, language and license type.
     */
    private String buildMarketingUrl() {

        StringBuilder sb = new StringBuilder();
        String devHost = System.getProperty( "marketingSplashDevModeHost" );
        sb.append( "http://" );
        // The system property "marketingSplashDevModeHost" replaces the default host.
        if( devHost != null ) {
            sb.append( devHost );
        } else {
            sb.append( "www.vendor.example" );
        }
        sb.append( "/splashscreen/" );
        sb.append( ProgramInfo.getProductId() );
        sb.append( "/" );

        Locale l = Locale.getDefault();
        if( l.equals( Locale.JAPAN ) || l.equals( Locale.JAPANESE ) ) {
            sb.append( "jp" );
        } else if( l.equals( Locale.GERMANY ) || l.equals( Locale.GERMAN ) ) {
            sb.append( "de" );
        } else {
            sb.append( "en" );
        }
        sb.append( "/" );

        // An evaluation license takes precedence over a limited one; a full license adds no
        // segment, so the URL ends after the language.
        LicenseManager lm = workbenchManager.getLicenseManager();
        if( lm.isEvaluation() ) {
            sb.append( "evaluation" );
            sb.append( "/" );
        } else if( lm.isLimited() ) {
            sb.append( "limited" );
            sb.append( "/" );
        }

        return sb.toString();
    }

    /**
     * Only do check for update if policy allows it
     */
    private void checkPolicyAndUpdate() {
        if( Policy.getInstance().getPolicyEntryAllowed( "workbench_version_check" ) ) {
            checkForUpdate();
        } else {
            logger.info( "Workbench update-check denied by policy" );
        }
    }

    /**
     * Makes a blocking HTTP request on the calling thread.
     */
    private boolean isMarketingSplashDue() {


        String productId = ProgramInfo.getProductId();
        // Only evaluation clients and the clcseqview product get the marketing splash.
        if( !workbenchManager.getLicenseManager().isEvaluation() && !"clcseqview".equals( productId ) ) {
            return false;
        }

        UserSettingsManager usm = workbenchManager.getUserSettingsManager();

        // The splash is held back while the sample data dialog is still set to show, and for the
        // clccancerresearchwb product also while the new reference data dialog is.
        if( usm != null && usm.shouldDialogShow( "sample_data_dialog" ) ) {
            return false;
        }

        if( usm != null && "clccancerresearchwb".equals( productId ) ){
            if(usm.shouldDialogShow("new_reference_data_dialog")){
               return false;
           }
        }


        try {
            String statusUrl = "http://update.vendor.example/splash/active.php";
            URL url = new URL( statusUrl );
            URLConnection con = url.openConnection();
            con.setDoInput( true );
            con.setDoOutput( false );
            con.setUseCaches( false );
            con.setRequestProperty( "Content-Type",
                    "application/x-www-form-urlencoded" );

            //Determine if service is active
            InputStream in = con.getInputStream();
            BufferedReader br = new BufferedReader( new InputStreamReader( in ) );
            // The service counts as active only when the first reply line is exactly "true"; any
            // failure to connect or read also gives false.
            boolean isActive = "true".equals( br.readLine() );
            if( !isActive ) {
                return false;
            }
        } catch( Exception e ) {
            return false;
        }


        Object obj = usm.getObject( MARKETING_SPLASH_KEY );
        if( obj instanceof Long ) {
            // Example: a splash shown 23 hours ago gives a diff below 86,400,000 ms, so the result
            // is false; a stored value that is not a Long counts as never shown.
            long diff = System.currentTimeMillis() - ( (Long) obj );
            if( diff < (24 * 60 * 60 * 1000L) ) { // 1d
                return false;
            }
        }

        return true;
    }

    /**
     * Check if a newer version is available. This is done by sending the
     * registration id, product, platform and version information to the
     * update server and reading the newest version from its reply.
     */
    private void checkForUpdate() {
        String product = ProgramInfo.getProductName();

        String version = ProgramInfo.getShortVersionString();
        String platform = Hashes.getPlatformName();
        String platformVersion = Platform.getCurrentOSVersion();
        String platformArch = Platform.getCurrentArchName();

        // Each field is URL-encoded as ISO-8859-1 into one form body.
        final String myEncoding = "ISO-8859-1";
        try {
            String THEURL = "http://live.vendor.example/checkForUpdate.php";
            URL url = new URL( THEURL );
            URLConnection con = url.openConnection();
            con.setDoInput( true );
            // Enabling output makes the HTTP request a POST that carries the form body.
            con.setDoOutput( true );
            con.setUseCaches( false );
            con.setRequestProperty( "Content-Type",
                    "application/x-www-form-urlencoded" );

            //send registration and platform information to the update server
            DataOutputStream out = new DataOutputStream( con.getOutputStream() );

            // Sent empty when no registration settings exist.
            String pid = "";
            Properties prop = PersistenceFactory.getLocalSettingsManager().getRegistrationSettings( workbenchManager );
            if( prop != null ) {
                pid = (String) prop.get( "id" );
            }

            StringBuffer os = new StringBuffer();
            os.append( "pid=" ).append( URLEncoder.encode( pid, myEncoding ) ).
                    append( "&product=" ).append( URLEncoder.encode( product, myEncoding ) ).
                    append( "&platform=" ).append( URLEncoder.encode( platform, myEncoding ) );
            os.append( "&platformVersion=" ).append( URLEncoder.encode( platformVersion, myEncoding ) );
            os.append( "&platformArch=" ).append( URLEncoder.encode( platformArch, myEncoding ) );
            os.append( "&version=" ).append( URLEncoder.encode( version, myEncoding ) );
            out.writeBytes( os.toString() );

            // The body has to be fully written and closed before getInputStream sends the request
            // and reads the reply.
            out.flush();
            out.close();

            //Read the server's reply
            InputStream in = con.getInputStream();
            BufferedReader br = new BufferedReader( new InputStreamReader( in ) );
            String result;
            ArrayList<String> resultArray = new ArrayList<String>();
            result = "";
            while( ( result = br.readLine() ) != null ) {
                resultArray.add( result );
            }

			/*
             * Response should be:
             * Line 1: OK on success
             * Line 2: <version-number>
			 * Line 4: message shown to the user
             */

            in.close();
            // An empty reply makes get(0) throw, and a non-numeric second line makes parseLong
            // throw; both end in the outer catch, as a first line other than OK does, and that
            // catch only logs.
            if( resultArray.get( 0 ).equals( "OK" ) ) {
                try {
                    // Index 3 is the fourth line, and the third line is ignored. If the fourth
                    // line is missing, the error is logged and the version is still processed.
                    latestMessage = resultArray.get( 3).trim();
                } catch( Exception e ) {
                    logger.error( "", e );
                }
                long thisVersion = ProgramInfo.getVersion();
                latestVersion = Long.parseLong( resultArray.get( 1 ) );
                // Beta builds also flag an equal version: with this and latest both 5, a beta
                // reports an update and a release build does not.
                if( ProgramInfo.isBeta() ) {
					/*
					 * For beta programs notify user about every newer version
					 */
                    if( thisVersion > latestVersion ) {
                        // No newer version than this
                    } else {
                        logger.info( "newer version available: " + latestVersion );
                        updateAvailable = true;
                    }
                } else {
					/*
					 * For non-beta programs, only notify about strictly newer versions
					 */
                    if( thisVersion < latestVersion ) {
                        logger.info( "newer version available: " + latestVersion );
                        updateAvailable = true;
                    }
                }
            } else {
                // Sends a non-OK reply into the same logging catch that handles network errors.
                throw new Exception();
            }
        } catch( Exception e ) {
            logger.info( "Check for newer version failed: " + e.getMessage() );
        }
    }

}
