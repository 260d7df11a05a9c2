package com.zalvevio.baseimplementation.license.file;

import java.util.Date;
import java.util.StringTokenizer;

/**
 * Represent one feature in an LMX file.
 *
 *
 */
public class LmxFileFeature {
    /**
     * The feature name.
     */
    private String feature;

    /**
     * The major version.
     */
    private int majorVersion;

    /**
     * The minor version.
     */
    private int minorVersion;

    /**
     * The licensee.
     */
    private String licensee;

    /**
     * The license vendor.
     */
    private String vendor;

    /**
     * The expiration date.
     */
    private Date end;

    /**
     * The start date.
     */
    private String start;

    /**
     * Comment.
     */
    private String Comment;

    /**
     * Type evaluation.
     */
    private boolean evaluation = false;

    /**
     * Type extended evaluation.
     */
    private boolean extendedEvaluation = false;

    /**
     * Order Id.
     */
    private String orderId = "";

    /**
     * Create a new feature.
     *
     * @param feature the feature name.
     */
    public LmxFileFeature(final String feature) {
        this.feature = feature;
    }

    /**
     * Get licensee on feature.
     * 
     * @return The licensee name.
     */
    public String getLicensee() {
        return licensee;
    }

    /**
     * Set the licensee.
     *
     * @param licensee the value to set.
     */
    public void setLicensee(final String licensee) {
        this.licensee = licensee;
    }

    /**
     * Get the license vendor.
     *
     * @return The vendor.
     */
    public String getVendor() {
        return vendor;
    }

    /**
     * Set the license vendor.
     * @param vendor the vendor.
     */
    public void setVendor(final String vendor) {
        this.vendor = vendor;
    }

    /**
     * Get the expiration date.
     * @return The expiration date.
     */
    public Date getEnd() {
        return end;
    }

    /**
     * Set the expiration date.
     * @param end the expiration date.
     */
    public void setEnd(final Date end) {
        this.end = end;
    }

    /**
     * Get the start date.
     * @return The start date.
     */
    public String getStart() {
        return start;
    }

    /**
     * Set the start date.
     * @param start The start date.
     */
    public void setStart(String start) {
        this.start = start;
    }

    /**
     * Get the comment.
     * @return The comment.
     */
    public String getComment() {
        return Comment;
    }

    /**
     * Set the Comment.
     * @param comment The comment.
     */
    public void setComment(final String comment) {
        // Stores the raw comment and derives the evaluation flags and order id from its
        // "|"-separated tokens. For example, "type=evaluation | id=123" sets evaluation and
        // orderId "123". Flags are only ever set here, never cleared by a later call.
        this.Comment = comment;
        StringTokenizer t = new StringTokenizer(comment, "|");
        while (t.hasMoreTokens()) {
            String token = t.nextToken().trim();

            // Tokens are trimmed and then matched exactly and case-sensitively, so
            // "type=Evaluation" sets nothing.
            if (token.equals("type=evaluation")) {
                evaluation = true;
            }
            if (token.equals("type=extended evaluation")) {
                extendedEvaluation = true;
            }
            // If several id tokens occur, the last one wins. A bare "id=" gives an empty id.
            if (token.startsWith("id=")) {
                orderId = token.substring(token.indexOf("=") + 1, token.length());
            }
        }
    }

    /**
     * Get the feature name.
     *
     * @return The name.
     */
    public String getFeature() {
        return feature;
    }


    /**
     * Get the major version.
     *
     * @return The major version.
     */
    public int getMajorVersion() {
        return majorVersion;
    }

    /**
     * Set the major version.
     * @param majorVersion The major version.
     */
    public void setMajorVersion(final int majorVersion) {
        this.majorVersion = majorVersion;
    }

    /**
     * Get the minor version.
     * @return The minor version.
     */
    public int getMinorVersion() {
        return minorVersion;
    }

    /**
     * Set the minor version.
     * @param minorVersion The minor version.
     */
    public void setMinorVersion(final int minorVersion) {
        this.minorVersion = minorVersion;
    }

    /**
     * See if a feature is valid for a given version.
     *
     * @param majorVersion The major version to check.
     * @param minorVersion The minor version to check.
     * @return true if the license is valid for the given version.
     */
    public boolean isValidForVersion(final int majorVersion, final int minorVersion) {
        if (majorVersion <= this.majorVersion
                && minorVersion <= this.minorVersion) {
            return true;
        }
        return false;
    }

    /**
     * Check that the date do not exceed the end date.
     *
     * @param d The date to check.
     * @return True if the date do not exceed the end date.
     */
    public boolean isValidForDate(final Date d) {

        // A feature without an END date never expires.
        if (end == null) {
            return true;
        }


        // The end is parsed as midnight at the start of that day in local time. Any moment on the
        // end day itself is therefore no longer valid, and an exactly equal date is also invalid.
        if (end.after(d)) {
            return true;
        }
        return false;
    }


    /**
     * Get evaluation type.
     * @return true if an evaluation.
     */
    public boolean isEvaluation() {
        return evaluation;
    }

    /**
     * Get evaluation extended type.
     * @return true if an extended evaluation.
     */
    public boolean isExtendedEvaluation() {
        return extendedEvaluation;
    }

    /**
     * Get licence order id.
     * @return order id.
     */
    public String getLicenseOrderId() {
        // Returns "" unless the comment held an id token.
        return orderId;
    }
}
