/*
 * Holds one feature license's identity, version, licensee, type and remaining time, built either
 * from an LMX feature record or from a LicenseInformation model, and turns these values into
 * display text. Both constructors copy the fields and then call parseOptions. That method reads
 * the comment as '|'-separated name=value options, which also set the evaluation flags and the
 * order id. The int constants encode the license type. getExpiryText, getLicenseTypeName and
 * getStatus branch on that type together with expires, in which -1 and -2 have special meanings
 * for local and network licenses.
 */
package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.client.thin.model.LicenseInformation;
import com.xformation.lmx.LmxFeatureInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;

/**
 * The LicenseFeature class handles the details about a certain feature license.
 */

public class LicenseFeature {
    private static final Logger LOGGER = ClcLogger.LifeCycle;
    /**
     * Type codes compared against the value taken from getLicenseType or getType in the
     * constructors. Values not listed here reach the default branches and read 'Undefined'.
     */
    public static final int UNDEFINED = -1;
    public static final int LOCAL = 0;
    public static final int NETWORK = 1;
    public static final int BORROWED = 2;
    public static final int GRACE = 3;
    public static final int TRIAL = 4;
    public static final int PROTECTION = 5;
    private String featureName;
    private String featureId;
    private int majorVersion;
    private int minorVersion;
    private String licensee;
    private String comment;
    /**
     * Stays empty unless the comment contains an 'id=' option.
     */
    private String orderId = "";
    private boolean evaluation = false;
    private boolean extendedEvaluation = true;
    private int borrowPeriod;
    /**
     * For local and network licenses, a positive value counts hours, 0 means under an hour, -1
     * means expired and -2 means never. getExpiryText shows trial values as days.
     */
    private int expires;
    private int type;
    private String path;
    /**
     * A caller-controlled marker that nothing else in this class reads or changes.
     */
    private boolean flagged = false;
    /**
     * Option names mapped to values, taken from the comment. A later duplicate name overwrites the
     * earlier one.
     */
    private Map<String, String> options;

    public String getOrderId() {
        return orderId;
    }

    /**
     * Initializes the feature
     */
    public LicenseFeature(String featureId, LmxFeatureInfo featureInfo, int expires, String comment, String licensee) {
        super();
        this.featureId = featureId;
        this.expires = expires;
        this.featureName = featureInfo.getFeatureName();
        this.path = featureInfo.getPath();
        this.borrowPeriod = featureInfo.getBorrowHours();
        this.type = featureInfo.getLicenseType();
        this.licensee = licensee;
        this.comment = comment;
        this.majorVersion = featureInfo.getMajorVer();
        this.minorVersion = featureInfo.getMinorVer();
        options = new HashMap<String, String>();
        // Must run after comment and featureName are assigned, because parseOptions reads both.
        parseOptions();
    }

    public LicenseFeature(LicenseInformation licenseInfo) {
        featureId = licenseInfo.getFeatureId();
        expires = licenseInfo.getExpires();
        this.featureName = licenseInfo.getFeatureName();
        this.path = licenseInfo.getPath();
        this.borrowPeriod = licenseInfo.getBorrowPeriod();
        this.type = licenseInfo.getType();
        this.licensee = licenseInfo.getLicensee();
        this.comment = licenseInfo.getComment();
        this.majorVersion = licenseInfo.getMajorVersion();
        this.minorVersion = licenseInfo.getMinorVersion();
        options = new HashMap<String, String>();
        parseOptions();
    }

    /**
     * Each '|'-separated piece is trimmed. A piece containing '=' is split at its first '=', so
     * 'a=b=c' gives name 'a' and value 'b=c'. For example, 'type=evaluation | id=123' stores both
     * options, sets evaluation and sets orderId to '123'. Pieces without '=' are only logged.
     */
    private void parseOptions() {

        LOGGER.info("Parsing options for license feature: "+featureName);
        LOGGER.info(comment);
        StringTokenizer st = new StringTokenizer(comment, "|");
        while(st.hasMoreTokens()) {
            String option = st.nextToken().trim();
            if(option.contains("=")) {
                String name = option.substring(0, option.indexOf('='));
                String value = option.substring(option.indexOf('=')+1, option.length());
                options.put(name, value);
            }
            LOGGER.info(option);
            if(option.equals("type=evaluation")) {
                LOGGER.info("Setting evaluation to true");
                evaluation = true;
            }
            // An extended evaluation also counts as an evaluation, so isEvaluation returns true
            // for both kinds.
            if(option.equals("type=extended evaluation")) {
                LOGGER.info("Setting Extended evaluation to true");
                extendedEvaluation = true;
                evaluation = true;
            }
            // The id is taken from the trimmed piece, so it matches the value stored under the
            // 'id' option.
            if(option.startsWith("id=")) {
                orderId = option.substring(option.indexOf("=")+1, option.length());
                LOGGER.info("OrderId: "+orderId);
            }
        }
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getFeatureId() {
        return featureId;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getBorrowPeriod() {
        return borrowPeriod;
    }

    public String getLicensee() {
        return licensee;
    }

    /**
     * A zero or negative borrow period shows as '-'. Otherwise the hours are formatted by
     * BorrowPeriod.describeHours.
     */
    public String getBorrowPeriodDescription() {
        if (borrowPeriod>0)  {
            return BorrowPeriod.describeHours(borrowPeriod);
        } else {
            return "-";
        }
    }

    /**
     * For local and network licenses, positive values under 24 show as hours; larger ones show as
     * whole days, rounded down, so 50 gives '2 Days'. A value of 0 gives 'Less than an hour', -1
     * gives 'Expired' and -2 gives 'Never'. Borrowed licenses treat any negative value as expired.
     * Grace shows the bare number, and trial adds ' days'.
     */
    public String getExpiryText() {
        switch (type) {
            case LOCAL:
                if (expires>0) {
                    if(expires<24) {
                        return expires+" Hours";
                    }
                    else {
                        return (expires/24)+" Days";
                    }
                }
                if(expires==0) {
                    return "Less than an hour";
                }
                if(expires==-1) {
                    return "Expired";
                }
                if(expires==-2) {
                    return "Never";
                }
            case NETWORK:
                if (expires>0) {
                    if(expires<24) {
                        return expires+" Hours";
                    }
                    else {
                        return (expires/24)+" Days";
                    }
                }
                if(expires==0) {
                    return "Less than an hour";
                }
                if(expires==-1) {
                    return "Expired";
                }
                if(expires==-2) {
                    return "Never";
                }
            case BORROWED:  if (expires<0)   {
                return "Expired";
            } else if (expires==0)   {
                return "Less than an hour";
            }   else {
                return "about "+expires+" hour(s)";
            }

            case GRACE: return expires+"";
            case TRIAL: return expires+" days";

            case PROTECTION: return "-";
            default:   return "Undefined";
        }
    }

    /**
     * The local label depends on the evaluation flag. The network label embeds path, so a path of
     * '6200@host' gives 'Network (6200@host)'. Any exception is logged, and an empty string is
     * returned.
     */
    public String getLicenseTypeName() {
        try {
        switch (type) {
            case LOCAL: if(isEvaluation()) { return "Local Evaluation License"; } else { return "Local License"; }
            case NETWORK: try {
                return "Network ("+path+")";
            }catch (Exception ex) {
                LOGGER.error("", ex);
            }
            case BORROWED:  return "Borrowed";
            case GRACE: return "Grace";
            case TRIAL: return "Trial";
            case PROTECTION: return "Local (Protection)";
            default:   return "Undefined";
        }
        } catch (Exception ex) { LOGGER.error("", ex); return "";}
    }

    public boolean isNetwork() {
        return type==NETWORK;
    }

    public boolean isNetworkLicense() {
        return type==NETWORK;
    }

    public boolean isBorrowed() {
        return type==BORROWED;
    }

    /**
     * Local and network licenses count as expired only when expires is exactly -1, and borrowed
     * ones for any negative value. Every other type always reports 'Valid'.
     */
    public String getStatus() {
        if (  (type==LOCAL || type==NETWORK) && ( expires==-1) ) {
            return "Expired";
        } else if (  (type==BORROWED) && ( expires<0) ) {
            return "Expired";
        } else {
            return "Valid";
        }
    }

    public boolean isEvaluation() {
        return evaluation;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean hasOption(String optionName) {
        return options.containsKey(optionName);
    }

    public String getOption(String optionName) {
        return options.get(optionName);
    }

    public String getPath() {
        return path;
    }

    public String getComment() {
        return comment;
    }

    public int getExpires() {
        return expires;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns a fresh HashMap, so changes the caller makes do not reach this feature's own
     * options.
     */
    public Map<String, String> getOptions() {
        Map<String, String> returnMap = new HashMap<String, String>();
        returnMap.putAll(options);
        return returnMap;
    }



}
