package com.zalvevio.baseimplementation.license;

import java.util.Date;
import java.util.StringTokenizer;

/**
 * This class represents a feature licensed through a local license file.
 */

public class LicenseFileFeature{
     /**
      * Unset versions are 0, and a null expiry means the feature does not expire.
      */
     private String    name;
     private int       majorVersion;
     private int       minorVersion;
     private String    licensee;
     private String    vendor;
     private Date      expiryDate;
     private String    subject;
     private String    comment;
     private boolean   evaluation = false;
     private boolean   extendedEvaluation = false;
     private String    id = "";

    public LicenseFileFeature( final String name ) {
        this.name = name;
    }

    /**
     *
     * @return the licensee for this feature
     */
    public String getLicensee() {
        return licensee;
    }

    /**
     *
     * @param licensee the licensee for this feature
     */
    public void setLicensee( final String licensee ){
        this.licensee = licensee;
    }

    /**
     *
     * @return the vendor for this feature
     */
    public String getVendor() {
        return vendor;
    }

    /**
     *
     * @param  vendor the vendor
     */
    public void setVendor( final String vendor ){
        this.vendor = vendor;
    }

    /**
     *
     * @return the expiry date
     */
    public Date getExpiryDate() {
        return expiryDate;
    }

    /**
     *
     * @param expiryDate the expiry date
     */
    public void setExpiryDate( final Date expiryDate ){
        this.expiryDate = expiryDate;
    }

    /**
     *
     * @return the subject for this feature
     */
    public String getSubject() {
        return subject;
    }

    /**
     *
     * @param subject the subject for this feature
     */
    public void setSubject( final String subject ){
        this.subject = subject;
    }

    /**
     *
     * @return the comment for this feature
     */
    public String getComment() {
        return comment;
    }

    /**
     *
     * @param comment the comment for this feature
     */
    public void setComment( final String comment ){
        // Tokens are split on "|" and trimmed. For example, "type=evaluation | id=42" sets
        // evaluation and id "42". A null comment throws, and a later call never clears flags set
        // earlier.
        this.comment = comment;

        // check if this is an evaluation license
        StringTokenizer commentParts = new StringTokenizer( comment, "|" );
        while( commentParts.hasMoreTokens() ){
            String nextToken = commentParts.nextToken().trim();

            if( nextToken.equals( "type=evaluation" ) ){
                evaluation = true;
            }
            if( nextToken.equals( "type=extended evaluation" ) ){
                extendedEvaluation = true;
            }
            if( nextToken.startsWith( "id=" ) ){
                // The id is everything after the first "=", so further "=" characters stay in the
                // value.
                id = nextToken.substring( nextToken.indexOf( "=" ) + 1, nextToken.length() );
            }
        }
    }


    /***
     *
     * @return the name of this feature
     */
    public String getName() {
        return name;
    }


    /***
     *
     * @return the major version
     */
    public int getMajorVersion() {
        return majorVersion;
    }

    /**
     *
     * @param majorVersion the major version
     */
    public void setMajorVersion( final int majorVersion ) {
        this.majorVersion = majorVersion;
    }

    /***
     *
     * @return the minor version
     */
    public int getMinorVersion() {
        return minorVersion;
    }

    /**
     *
     * @param minorVersion the minor version
     */
    public void setMinorVersion( final int minorVersion ) {
        this.minorVersion = minorVersion;
    }

    /**
     * This function checks whether or not a feature supports the given
     * version number.
     * @param major the requested major version number
     * @param minor the requested minor version number
     * @return true if the feature supports the given version, false otherwise
     */
    public boolean supportsVersion( final int major, final int minor ){
        // Major and minor are compared separately. A 7.5 feature supports 7.3 and 6.2, but not
        // 6.8, because 8 exceeds 5.
        if( major <= majorVersion && minor <= minorVersion ){
            return true;
        }

        //else
        return false;
    }


    /**
     * Checks whether or not the feature is valid on a given date.
     * @param date the date to check
     * @return true if the feature is unlimited or expires after the given date
     */
    public boolean isValidOn( final Date date ){
        if( expiryDate == null ){
            // No expiry date means valid on any date.
            return true;
        }

        // else
        return expiryDate.after( date );
    }

    /**
     * Returns whether or not this feature is an evaluation license.
     * @return true if this feature is an evaluation license
     */
    public boolean isEvaluation(){
        return evaluation;
    }

    /**
     * Returns whether or not this feature is an extended evaluation license.
     * @return true if this feature is an extended evaluation license
     */
    public boolean isExtendedEvaluation(){
        return extendedEvaluation;
    }

    /**
     * The ID which belongs to this license.
     * @return the id of the license
     */
    public String getId(){
        return id;
    }
}
