package com.zalvevio.progene.base.algo.report;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps track of the encoding of retyping types in report keys.
 */
public class ReportRetypingTools {

    /**
     * Parsing splits at the first separator after PREFIX, so the user report type must not contain
     * it. The forward key may contain it. For example, "retyped.T.a.b" parses to type "T" and
     * forward key "a.b".
     */
    private static final String SEPARATOR = ".";
    public static final String PREFIX = "retyped" + SEPARATOR;
    
    /**
     * Creates a key for the retyped section.
     *
     * @param forwardToKey section key the retyping creates a section for
     * @param userReportType user-defined report type for the section
     * @return retyped section key
     */
    public static String createRetypedKey(String forwardToKey, String userReportType) {       
        // For example, createRetypedKey("abc", "T") gives "retyped.T.abc".
        return PREFIX + userReportType + SEPARATOR + forwardToKey;
    }

    /**
     * Checks, whether the given key was created for a report retyping.
     *
     * @param key section key
     * @return true if resulted from a report retyping, false - otherwise
     */
    public static boolean isKeyForRetyped(String key) {
        // The key must not be null. The prefix alone is not enough: "retyped.T" has no separator
        // after the prefix and is not retyped.
        if (!key.startsWith(PREFIX)) {
            return false;
        }
        String afterPrefix = key.substring(PREFIX.length());
        return afterPrefix.contains(SEPARATOR);
    }
    
    /**
     * Parses a retyped key to its original forwarding key, and
     * the user-defined type.
     *
     * @param key retyped key
     * @return parsed key
     * @throws IllegalArgumentException if the given string is 
     *     not in retyped format
     */
    public static ParsedRetypedKey parseRetyped(String key)
            throws IllegalArgumentException {
        
        if (!isKeyForRetyped(key)) {
            throw new IllegalArgumentException("Key is not retyped");
        }
        String afterPrefix = key.substring(PREFIX.length());
        String userReportType = StringUtils.substringBefore(afterPrefix, SEPARATOR);
        String forwardToKey = StringUtils.substringAfter(afterPrefix, SEPARATOR);
        return new ParsedRetypedKey(forwardToKey, userReportType);
    }
    
    /**
     * Contains parsed retyped key.
     */
    public static class ParsedRetypedKey {
        private final String forwardToKey;
        private final String userReportType;
        
        public ParsedRetypedKey(String forwardToKey, String userReportType) {
            this.forwardToKey = forwardToKey;
            this.userReportType = userReportType;
        }
        
        /**
         * Gets the forwarding key of the retyping.
         *
         * @return forwarding key
         */
        public String getForwardToKey() {
            return forwardToKey;
        }
        
        /**
         * Gets the the retyping user-defined type.
         *
         * @return user-defined type
         */
        public String getUserReportType() {
            return userReportType;
        }
        
    }
}
