/*
 * Copies summary registrants from one report identifier onto another. On the first getRegistrants
 * call, it picks each registered summary registrant that covers the base identifier and passes the
 * key filter. It wraps each one in a ForwardingSampleReportSummaryRegistrant bound to the target
 * identifier, with a rewritten class key and the new caption, and keeps the result for later
 * calls. Instances come only from Builder.finish, which requires a key and both identifiers.
 */
package com.zalvevio.api.clc.report.summary.forward;

import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistrant;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistry;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class ByReportForwardSampleReportSummaryRegistrant {

    private final String key;
    private final ReportIdentifier applyToReportIdentifier;
    private final ReportIdentifier baseOnReportIdentifier;
    private final String newCaption;
    private final Function<String, String> modifyKeyFunction;
    private final Predicate<String> includeRegistrantPredicate;
    /**
     * Stays null until the first getRegistrants call, then holds the built list for every later
     * call.
     */
    private Collection<SampleReportSummaryRegistrant> registrants;

    private ByReportForwardSampleReportSummaryRegistrant(String key, ReportIdentifier applyToReportIdentifier, ReportIdentifier baseOnReportIdentifier, String newCaption, Function<String, String> modifyKeyFunction, Predicate<String> includeSectionPredicate) {
        this.key = key;
        this.applyToReportIdentifier = applyToReportIdentifier;
        this.baseOnReportIdentifier = baseOnReportIdentifier;
        this.newCaption = newCaption;
        this.modifyKeyFunction = modifyKeyFunction;
        // The predicate is applied to class keys of candidate registrants, not to sections.
        this.includeRegistrantPredicate = includeSectionPredicate;
    }


    public String getKey() {
        return key;
    }

    public ReportIdentifier getApplyToReportIdentifier() {
        return applyToReportIdentifier;
    }

    public Collection<? extends SampleReportSummaryRegistrant> getRegistrants() {
        // The list is built once. Registrants added to or removed from SampleReportSummaryRegistry
        // after the first call are not reflected in it.
        if (registrants == null) {
            final Collection<? extends SampleReportSummaryRegistrant> summaryRegistrants = SampleReportSummaryRegistry.getInstance().getRegistrants();
            final Collection<SampleReportSummaryRegistrant> result = new ArrayList<>();

            for (final SampleReportSummaryRegistrant baseOnRegistrant : summaryRegistrants) {
                final List<? extends ReportIdentifier> reportIdentifiers = baseOnRegistrant.getReportIdentifiers();
                // A registrant is kept only if its identifier list contains the base identifier by
                // equals and the predicate accepts its original, unmodified class key.
                final boolean include =
                        reportIdentifiers.contains(baseOnReportIdentifier) &&
                                includeRegistrantPredicate.test(baseOnRegistrant.getClassKey());
                if (include) {
                    // With prefixKeys("fwd-"), a base key "depth" becomes "fwd-depth". The default
                    // identity function keeps "depth".
                    final String newClassKey = modifyKeyFunction.apply(baseOnRegistrant.getClassKey());
                    // The copy's report identifiers become just applyToReportIdentifier, and its
                    // class key becomes the rewritten key. A null caption leaves the base
                    // registrant's report type name in effect. Evaluation, operator and names
                    // still come from the base registrant.
                    final ForwardingSampleReportSummaryRegistrant registrant = ForwardingSampleReportSummaryRegistrant.begin()
                            .applyTo(applyToReportIdentifier)
                            .baseOn(baseOnRegistrant)
                            .classKey(newClassKey)
                            .reportTypeName(newCaption)
                            .finish();
                    result.add(registrant);
                }
            }

            registrants = result;
        }
        return registrants;
    }



    public static Builder begin() {
        return new Builder();
    }

    /**
     * Defaults: the key function returns its input unchanged and the predicate accepts every class
     * key, so only key, applyTo and baseOn must be set.
     */
    public static class Builder {
        private String key;
        private ReportIdentifier applyToReportIdentifier;
        private ReportIdentifier baseOnReportIdentifier;
        private String newCaption;
        private Function<String, String> modifyKeyFunction = s -> s;
        private Predicate<String> includeRegistrantPredicate = section -> true;

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder applyTo(ReportIdentifier applyToReportIdentifier) {
            this.applyToReportIdentifier = applyToReportIdentifier;
            return this;
        }

        public Builder baseOn(ReportIdentifier baseOnReportIdentifier) {
            this.baseOnReportIdentifier = baseOnReportIdentifier;
            return this;
        }

        public Builder caption(final String newCaption) {
            this.newCaption = newCaption;
            return this;
        }

        public Builder modifyKeyFunction(Function<String, String> modifyKeyFunction) {
            this.modifyKeyFunction = modifyKeyFunction;
            return this;
        }
        /**
         * Replaces any earlier modifyKeyFunction; whichever of the two calls comes last wins.
         */
        public Builder prefixKeys(String prefix) {
            return modifyKeyFunction(s -> prefix + s);
        }

        public Builder includeRegistrantPredicate(Predicate<String> includeRegistrantPredicate) {
            this.includeRegistrantPredicate = includeRegistrantPredicate;
            return this;
        }

        /**
         * The checks run in the order key, applyTo, baseOn, and only the first one missing is
         * reported. Caption may stay null.
         */
        public ByReportForwardSampleReportSummaryRegistrant finish() {
            if (key == null) {
                throw new IllegalStateException("A key must be set");
            }
            if (applyToReportIdentifier == null) {
                throw new IllegalStateException("A report identifier to apply to must be set");
            }
            if (baseOnReportIdentifier == null) {
                throw new IllegalStateException("A report identifier to base on must be set");
            }

            return new ByReportForwardSampleReportSummaryRegistrant(key, applyToReportIdentifier, baseOnReportIdentifier, newCaption, modifyKeyFunction, includeRegistrantPredicate);
        }
    }
}
