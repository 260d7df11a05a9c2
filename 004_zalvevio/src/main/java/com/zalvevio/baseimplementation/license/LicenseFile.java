package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * This class represents a local license file.
 */

public class LicenseFile{
   private static final Logger log = ClcLogger.getLogger(ClcLogger.Core, "LmxFile");

   private final String  absolutePath;
   private final String  fileName;
   private final Map<String,LicenseFileFeature> features;
   private boolean hasEvaluation = false;
   private boolean hasExtendedEvaluation = false;

    /**
     * Constructor with file to parse.
     * @param f the license file
     * @throws IOException when errors occur while reading the file
     */
    public LicenseFile( final File f) throws IOException{
        // Any line containing "FEATURE" anywhere starts a block. The name is everything after the
        // first space, or the whole line if there is none.
        this.absolutePath = f.getAbsolutePath();
        this.fileName     = f.getName();
        this.features     = new HashMap<>();

        BufferedReader in = new BufferedReader( new FileReader( f ) );

        String nextLine;
        while ( ( nextLine = in.readLine() ) != null ) {

            // Look for "FEATURE"
            if ( nextLine.indexOf( "FEATURE" ) == -1 ) {
                continue;
            }

            // We found a potential feature line. Get the feature's name
            String     featureName = nextLine.substring( nextLine.indexOf( " " ) + 1 );
            LicenseFileFeature feature = new LicenseFileFeature( featureName );

            // A block ends at a trimmed "}" or at end of file. The checks below are independent,
            // so one line can feed several fields.
            while ( ( nextLine = in.readLine() ) != null ) {
                nextLine = nextLine.trim();

                if ( nextLine.equals( "}" ) ) {
                    break;
                }

                // Check vendor
                if (nextLine.indexOf( "VENDOR" ) != -1) {
                    // The value starts two characters after "=", which assumes "KEY = value"; for
                    // example, "VENDOR = x" gives "x".
                    feature.setVendor( nextLine.substring( nextLine.indexOf( "=" ) + 2 ) );
                }

                // Get version information
                if (nextLine.indexOf( "VERSION" ) != -1) {
                    String versionString = nextLine.substring( nextLine.indexOf( "=" ) + 2 );
                    try{
                        // For example, "VERSION = 7.5" gives major 7 and minor 5. A value without
                        // a dot is logged and leaves both versions at 0.
                        feature.setMajorVersion( Integer.parseInt( versionString.substring( 0, versionString.indexOf( "." ) ) ) );
                        feature.setMinorVersion( Integer.parseInt( versionString.substring( versionString.indexOf( "." ) + 1, versionString.length() ) ) );
                    }
                    catch ( Exception anything ) {
                        log.error("",anything);
                    }
                }

                // Check expiration date
                if (nextLine.startsWith( "END" )) {
                    String endString = nextLine.substring( nextLine.indexOf( "=" ) + 2 );

                    try {
                        // A parse failure leaves the expiry null, which isValidOn treats as never
                        // expiring.
                        feature.setExpiryDate( new SimpleDateFormat( "yyyy-MM-dd" ).parse( endString ) );
                    }
                    catch (Exception anything) {
                        log.error("",anything);
                    }
                }

                // Get Licensee
                if (nextLine.indexOf( "LICENSEE" ) != -1) {
                    // The value may span several lines; continuation lines are consumed here, so
                    // the loop never sees them.
                    feature.setLicensee( readContinuedValue( nextLine, in ) );
                }

                // Get Comment
                if (nextLine.indexOf( "COMMENT" ) != -1) {
                    feature.setComment( readContinuedValue( nextLine, in ) );
                }
            }

            // Do we have an evaluation license?
            if( feature.isEvaluation() ){
                // The file-level flags are only ever set, so a single evaluation feature marks the
                // whole file.
                hasEvaluation = true;
            }

            // Do we have an extended evaluation license?
            if( feature.isExtendedEvaluation() ){
                // A later block with the same name replaces the earlier one in the map, but any
                // flag the earlier block set remains.
                hasExtendedEvaluation = true;
            }


            // Add it to the features
            features.put( featureName, feature );
        }
        in.close();
    }

    /**
     * Takes the text between the first and last quote. A trailing backslash appends the next line
     * recursively; for example, `"a" \` followed by `"b"` gives "ab". A failed segment, such as no
     * quotes or end of file, contributes "", so this never returns null.
     */
    private String readContinuedValue( final String line, final BufferedReader in ){
        try{
            String continuedString  = "";
            String firstEntry = line.substring( line.indexOf( "\"" ) + 1, line.lastIndexOf( "\"" ) );

            // Is this a continued comment?
            if( line.endsWith( "\\" ) ){
                return firstEntry + readContinuedValue( in.readLine(), in );
            }

            //else
            return firstEntry;
        }
        // ever the most paranoid coder...
        catch(Exception anything){
            return "";
        }
    }

    /**
     *
     * @return the absolute path of this file
     */
    public String getAbsolutePath() {
        return absolutePath;
    }


    /**
     *
     * @return the name of this file
     */
    public String getFileName() {
        return fileName;
    }


    /**
     *
     * @param featureName to check
     * @return the feature with this name
     */
    public LicenseFileFeature getFeature( final String featureName ) {
        return features.get( featureName );
    }

    /***
     *
     * @param featureName to check
     * @return true if the feature exist in this file
     */
    public boolean hasFeature( final String featureName ){
        return features.containsKey(featureName);
    }

    /**
     *
     * @return all features available in this file
     */
    public Collection<LicenseFileFeature> getFeatures() {
        // The map's values view; iteration order is not defined.
        return features.values();
    }

    /**
     *
     * @return true if this file has an evaluation license
     */
    public boolean hasEvaluationLicense(){
        return hasEvaluation;
    }

    /**
     *
     * @return true if this file has an extended evaluation license
     */
    public boolean hasExtendedEvaluationLicense(){
        return hasExtendedEvaluation;
    }

    @Override
    public String toString(){
        return absolutePath;
    }
}
