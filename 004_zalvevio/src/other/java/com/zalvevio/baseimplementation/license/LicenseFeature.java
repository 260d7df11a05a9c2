/*
 * Describes one license feature, built either from an LMX feature record plus a separately
 * supplied expiry in hours or from a LicenseInformation object. Both constructors copy the fields
 * and then parse the comment string into key/value options, an evaluation flag and an order id.
 * The integer type uses the codes LOCAL to PROTECTION and the expiry field uses the EXPIRED and
 * NEVER markers; describeExpiry, describeType and getStatus turn these into display text. Equality
 * and hashing depend only on featureId and majorVersion.
 */
package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.client.thin.model.LicenseInformation;
import com.xformation.lmx.LmxFeatureInfo;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;

public final class LicenseFeature {
    private static final Duration REFRESH_PERIOD = Duration.ofHours(4L);
    private static final Logger LOGGER = ClcLogger.LifeCycle;

    /**
     * Type codes held in type; the switch statements below use the same numbers as literals.
     */
    public static final int NO_LICENSE = -1;
    public static final int LOCAL = 0;
    public static final int NETWORK = 1;
    public static final int BORROWED = 2;
    public static final int GRACE = 3;
    public static final int TRIAL = 4;
    public static final int PROTECTION = 5;
    private Instant lastRefresh;
    /**
     * Special values of expiresHours: -1 marks an expired license and -2 one that never expires.
     */
    public static final int EXPIRED = -1;
    public static final int NEVER = -2;
    private int majorVersion;
    private int minorVersion;
    private int borrowHours;
    private int expiresHours;
    private int type;
    private boolean evaluation;
    private boolean acknowledged;
    private Map<String, String> options;
    private String path;
    private String endDate;
    private String featureName;
    private String featureId;
    private String licensee;
    private String comment;
    private String orderId;

    public LicenseFeature(LmxFeatureInfo info, int expiresHours) {
        this.evaluation = false;
        this.acknowledged = false;
        this.orderId = "";
        // Here featureId is the feature name itself, so two LMX features with the same name and
        // major version compare equal.
        this.featureId = info.getFeatureName();
        this.expiresHours = expiresHours;
        this.endDate = info.getEndDate();
        this.featureName = info.getFeatureName();
        this.path = info.getPath();
        this.borrowHours = info.getBorrowHours();
        this.type = info.getLicenseType();
        this.licensee = info.getLicensee();
        this.comment = info.getComment();
        this.majorVersion = info.getMajorVer();
        this.minorVersion = info.getMinorVer();
        this.refreshTimestamp();
        // options must exist before parseOptions fills it.
        this.options = new HashMap<String, String>();
        this.parseOptions();
    }

    /**
     * Unlike the other constructor, this one leaves endDate null, so getEndDate returns null for
     * such features.
     */
    public LicenseFeature(LicenseInformation licenseData) {
        this.evaluation = false;
        this.acknowledged = false;
        this.orderId = "";
        this.featureId = licenseData.getFeatureId();
        this.expiresHours = licenseData.getExpires();
        this.featureName = licenseData.getFeatureName();
        this.path = licenseData.getPath();
        this.borrowHours = licenseData.getBorrowPeriod();
        this.type = licenseData.getType();
        this.licensee = licenseData.getLicensee();
        this.comment = licenseData.getComment();
        this.majorVersion = licenseData.getMajorVersion();
        this.minorVersion = licenseData.getMinorVersion();
        this.options = new HashMap<String, String>();
        this.refreshTimestamp();
        this.parseOptions();
    }

    /**
     * Splits the comment at '|' and trims each piece; a piece containing '=' becomes an option
     * keyed by the text before the first '='. For example "type=evaluation | id=42" gives the
     * options type=evaluation and id=42, sets evaluation and makes 42 the order id. Spaces around
     * '=' are kept, so "type = evaluation" yields the key "type " and leaves evaluation unset.
     */
    private void parseOptions() {
        LOGGER.info("Parsing options for license feature: " + this.featureName);
        LOGGER.info(this.comment);
        StringTokenizer tokenizer = new StringTokenizer(this.comment, "|");

        while (tokenizer.hasMoreTokens()) {
            String dummy = tokenizer.nextToken().trim();
            if (dummy.contains("=")) {
                String key = dummy.substring(0, dummy.indexOf('='));
                String value = dummy.substring(dummy.indexOf('=') + 1, dummy.length());
                this.options.put(key, value);
            }

            LOGGER.info(dummy);
            if (dummy.equals("type=evaluation") || dummy.equals("type=extended evaluation")) {
                LOGGER.info("Setting evaluation to true");
                this.evaluation = true;
            }

            // Only a piece starting exactly with id= sets the order id, and a later such piece
            // replaces an earlier one.
            if (dummy.startsWith("id=")) {
                this.orderId = dummy.substring(dummy.indexOf("=") + 1, dummy.length());
                LOGGER.info("OrderId: " + this.orderId);
            }
        }
    }

    public String getFeatureName() {
        return this.featureName;
    }

    public String getFeatureId() {
        return this.featureId;
    }

    public int getMajorVersion() {
        return this.majorVersion;
    }

    public int getMinorVersion() {
        return this.minorVersion;
    }

    public int getBorrowHours() {
        return this.borrowHours;
    }

    public String getLicensee()  {
        return this.licensee;
    }

    public Instant getLastRefresh() {
        return this.lastRefresh;
    }

    /**
     * Stores the current time plus REFRESH_PERIOD of four hours, so lastRefresh lies in the future
     * right after the call.
     */
    public void refreshTimestamp() {
        this.lastRefresh = Instant.now().plus(REFRESH_PERIOD);
    }

    public String describeBorrowPeriod() {
        // Zero or negative borrow hours show as "-"; otherwise 30 hours, for example, gives "1
        // day, 6 hours".
        return this.borrowHours > 0 ? LicenseDuration.describeHours(this.borrowHours) : "-";
    }

    /**
     * How expiresHours is read depends on type. Local and network show hours below a day and whole
     * days from 24 on (50 gives "2 Days"), 0 as less than an hour, and the -1 and -2 markers as
     * Expired and Never, with other negatives Undefined. Borrowed treats every negative as
     * Expired; grace shows the bare number, trial appends " days" to the same number without
     * converting it, and protection shows "-".
     */
    public String describeExpiry() {
        String result = "Undefined";
        switch (this.type) {
            case 0:
            case 1:
                if (this.expiresHours > 0) {
                    if (this.expiresHours < 24) {
                        return this.expiresHours + " Hours";
                    }

                    return this.expiresHours / 24 + " Days";
                }

                if (this.expiresHours == 0) {
                    return "Less than an hour";
                }

                if (this.expiresHours == -1) {
                    return "Expired";
                }

                if (this.expiresHours == -2) {
                    return "Never";
                }

                return "Undefined";
            case 2:
                if (this.expiresHours < 0) {
                    return "Expired";
                }

                if (this.expiresHours == 0) {
                    return "Less than an hour";
                }

                return "about " + this.expiresHours + " hour(s)";
            case 3:
                return this.expiresHours + "";
            case 4:
                return this.expiresHours + " days";
            case 5:
                return "-";
            default:
                return result;
        }
    }

    /**
     * Only the local label depends on the evaluation flag from parseOptions; the network label
     * includes the path.
     */
    public String describeType() {
        try {
            switch (this.type) {
                case 0:
                    return this.isEvaluation() ? "Local Evaluation License" : "Local License";
                case 1:
                    return "Network (" + this.path + ")";
                case 2:
                    return "Borrowed";
                case 3:
                    return "Grace";
                case 4:
                    return "Trial";
                case 5:
                    return "Local (Protection)";
                default:
                    return "Undefined";
            }
        } catch (Exception ex) {
            LOGGER.error("", ex);
            return "";
        }
    }

    public boolean isNetwork() {
        return this.type == 1;
    }

    public boolean isNetworkLicense() {
        return this.type == 1;
    }

    public boolean isBorrowed() {
        return this.type == 2;
    }

    public String getStatus() {
        // Expired only for a local or network license at the -1 marker, or for a borrowed one with
        // any negative value: local with -2 is Valid, borrowed with -2 is Expired, and grace,
        // trial and protection are always Valid.
        if (this.type != 0 && this.type != 1 || this.expiresHours != -1) {
            return this.type == 2 && this.expiresHours < 0 ? "Expired" : "Valid";
        } else {
            return "Expired";
        }
    }

    public boolean isEvaluation() {
        return this.evaluation;
    }

    public boolean isAcknowledged() {
        return this.acknowledged;
    }

    public void setAcknowledged(boolean signedOut) {
        this.acknowledged = signedOut;
    }

    public boolean hasOption(String key) {
        return this.options.containsKey(key);
    }

    public String getOption(String key) {
        return this.options.get(key);
    }

    public String getPath() {
        return this.path;
    }

    public String getComment() {
        return this.comment;
    }

    public int getExpires() {
        return this.expiresHours;
    }

    public int getType() {
        return this.type;
    }

    public final String getEndDate() {
        return this.endDate;
    }

    /**
     * Returns a copy, so callers cannot change the parsed options.
     */
    public Map<String, String> getOptions() {
        Map<String, String> result = new HashMap<String, String>();
        result.putAll(this.options);
        return result;
    }

    /**
     * Combines only featureId and majorVersion, matching equals; minor version, type and expiry
     * take no part, so versions 3.1 and 3.2 of a feature hash alike and compare equal.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        int result1 = prime * result + (this.featureId == null ? 0 : this.featureId.hashCode());
        result1 = prime * result1 + this.majorVersion;
        return result1;
    }

    /**
     * Equal when the classes match, the featureIds are equal or both null, and the major versions
     * match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (this.getClass() != obj.getClass()) {
            return false;
        } else {
            LicenseFeature other = (LicenseFeature)obj;
            if (this.featureId == null) {
                if (other.featureId != null) {
                    return false;
                }
            } else if (!this.featureId.equals(other.featureId)) {
                return false;
            }

            if (this.majorVersion != other.majorVersion) {
                return false;
            } else {
                return true;
            }
        }
    }

    public String getOrderId() {
        return this.orderId;
    }
}
