/*
 * Represents an option that names either one specific combinable report type or a wildcard over a
 * report identifier, and converts both to and from strings. getAsString puts "specific." or
 * "wildcard." before the value, and getFromString strips that prefix and rebuilds the matching
 * subclass, throwing IllegalArgumentException when neither prefix is present. equals and hashCode
 * are abstract, so each subclass defines value equality; a Specific never equals a Wildcard. The
 * static factories wrap single values or whole collections.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ReportTypeOption {
    
    /**
     * Implementations begin the result with their subclass prefix, which is what getFromString
     * dispatches on.
     */
    public abstract String getAsString();
    
    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object obj);
    
    public static ReportTypeOption getFromString(String s) {
        // The two prefixes cannot both match, so the order of the checks does not matter. Example:
        // "wildcard.X" gives a Wildcard holding the identifier "X"; a null string throws
        // NullPointerException from startsWith.
        if (s.startsWith(Specific.PREFIX)) {
            String remainder = s.substring(Specific.PREFIX.length());
            CombinableReportType reportType = CombinableReportType.getFromString(remainder);
            return new Specific(reportType);
        } else if (s.startsWith(Wildcard.PREFIX)) {
            String remainder = s.substring(Wildcard.PREFIX.length());
            ReportIdentifier reportIdentifier = new ReportIdentifier(remainder);
            return new Wildcard(reportIdentifier);
        } else {
            throw new IllegalArgumentException("Invalid report type option: " + s);
        }
    }
    
    public static Specific specific(CombinableReportType reportType) {
        return new Specific(reportType);
    }
    
    /**
     * Constructs multiple report type options.
     *
     * @param reportTypes - multiple report types to make option from
     * @return the list of report type options
     */
    public static List<? extends Specific> specifics(CombinableReportType... reportTypes) {
        // List.of rejects null elements with NullPointerException, so a null report type fails
        // here before any option is built.
        return specifics(List.of(reportTypes));
    }
    
    /**
     * Constructs multiple report type options.
     *
     * @param reportTypes - multiple report types to make option from
     * @return the list of report type options
     */
    public static List<? extends Specific> specifics(Collection<? extends CombinableReportType> reportTypes) {
        // Returns a new list in the collection's iteration order, with one option per element and
        // duplicates kept.
        List<Specific> result = new ArrayList<>(reportTypes.size());
        for (CombinableReportType reportType : reportTypes) {
            result.add(specific(reportType));
        }
        return result;
    }
    
    public static Wildcard wildcard(ReportIdentifier reportIdentifier) {
        return new Wildcard(reportIdentifier);
    }
    
    /**
     * Constructs multiple report type options.
     *
     * @param reportIdentifiers - multiple report identifiers to make option from
     * @return the list of report type options
     */
    public static List<? extends Wildcard> wildcards(ReportIdentifier... reportIdentifiers) {
        return wildcards(List.of(reportIdentifiers));
    }
    
    /**
     * Constructs multiple report type options.
     *
     * @param reportIdentifiers - multiple report identifiers to make option from
     * @return the list of report type options
     */
    public static List<? extends Wildcard> wildcards(Collection<? extends ReportIdentifier> reportIdentifiers) {
        List<Wildcard> result = new ArrayList<>(reportIdentifiers.size());
        for (ReportIdentifier reportIdentifier : reportIdentifiers) {
            result.add(wildcard(reportIdentifier));
        }
        return result;
    }
    
    
    public static class Specific extends ReportTypeOption {
        public static final String PREFIX = "specific.";
        
        private final CombinableReportType reportType;
                
        public Specific(CombinableReportType reportType) {
            this.reportType = reportType;
        }

        /**
         * Gets the report type.
         *
         * @return encapsulated report-type
         */
        public CombinableReportType getReportType() {
            return reportType;
        }
        
        @Override
        public String getAsString() {
            return PREFIX + reportType.getAsString();
        }

        @Override
        public int hashCode() {
            // Hashes and compares only the report type, so two Specific objects with equal types
            // are interchangeable in sets and maps.
            return reportType.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Specific) {
                Specific that = (Specific) obj;
                return reportType.equals(that.getReportType());
            }
            return false;
        }

        @Override
        public String toString() {
            // Unlike getAsString, this omits the prefix.
            return reportType.toString();
        }
        
    }
    
    public static class Wildcard extends ReportTypeOption {
        public static final String PREFIX = "wildcard.";
        
        private final ReportIdentifier reportIdentifier;
        
        public Wildcard(ReportIdentifier reportIdentifier) {
            // Rejects null up front with IllegalArgumentException, so hashCode, equals and
            // getAsString can use the identifier without checks.
            if (reportIdentifier == null) {
                throw new IllegalArgumentException("The report identifier cannot be null");
            }
            this.reportIdentifier = reportIdentifier;
        }

        public ReportIdentifier getReportIdentifier() {
            return reportIdentifier;
        }
        
        @Override
        public String getAsString() {
            return PREFIX + reportIdentifier.getAsString();
        }

        @Override
        public int hashCode() {
            return reportIdentifier.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Wildcard) {
                Wildcard that = (Wildcard) obj;
                // Equality rests only on the identifier, in line with hashCode.
                return this.reportIdentifier.equals(that.reportIdentifier);
            }
            return false;
        }

        @Override
        public String toString() {
            return reportIdentifier.toString();
        }
        
    }
    
}
