/*
 * Defines three optional true/false settings for combining several reports into one, and the rules
 * that switch them on or off in the parameter editor. One setting names the sample, grouped under
 * sample naming; two shape the report content, grouped under report content; all three default to
 * false. Every bulk operation goes through one key container. The key checker this class builds
 * enables and validates each key only while the keys it conflicts with are false.
 */
package com.zalvevio.genomics.base.algo.report;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;

import java.util.Collection;
import java.util.Set;

public class CombineReportsParameters extends AlgoParametersInterpreter {

    /**
     * Both child groups hang off this top-level group, so the editor shows naming and content as
     * sections of one panel.
     */
    public final ParameterGroup topGroup = ParameterGroup.topLevel("CombinedResequencingReport", "Set parameters");
    public final ParameterGroup sampleNamingGroup = ParameterGroup.childOf(topGroup, "Sample naming");
    public final ParameterGroup contentGroup = ParameterGroup.childOf(topGroup, "Report content");

    /**
     * The builder chain is cast back to BooleanKeyBuilder before inGroup and done, so the finished
     * key is typed as a BooleanKey.
     */
    public final BooleanKey singleSample = ((BooleanKeyBuilder) Keys.newBooleanKey(this, "single-sample").
            withOptionKey("single-sample").
            labelled("Reports originate from a single sample").
            describedAs("When checked, all input reports are considered to originate from the same sample," +
                    " and  the longest common prefix or suffix (whichever is longest) in the report names will " +
                    "be used as the sample name. When unchecked, the full name of the report will " +
                    "be used as the sample name.").
            defaultsTo(false).
            optional().
            inGroup(sampleNamingGroup)).
            done();

    public final BooleanKey showPlots = ((BooleanKeyBuilder) Keys.newBooleanKey(this, "show-as-plots").
            withOptionKey("show-as-plots").
            labelled("Show summary information as plots").
            describedAs("When checked, the summary information will be displayed as plots. When unchecked, the" +
                    " summaries will be displayed as tables.").
            defaultsTo(false).
            optional().
            inGroup(contentGroup)).
            done();

    public final BooleanKey addOutliers = ((BooleanKeyBuilder) Keys.newBooleanKey(this, "add-outliers-tables").
            withOptionKey("add-outliers-tables").
            labelled("Include tables for outliers").
            describedAs("When checked, additional tables will be added, with the names of the outlier samples. ").
            defaultsTo(false).
            optional().
            inGroup(contentGroup)).
            done();

    /**
     * Holds every key this class declares; setToDefault, getKeys and getKeyObjects all read from
     * it, so a new key must be added here to be reset, listed or checked.
     */
    KeyContainer keys = new KeyContainer(singleSample, showPlots, addOutliers);

    public CombineReportsParameters(AlgoParameters base) {
        super(base);
    }

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    /**
     * Fixed identifier under which this parameter set is filed, independent of the values the user
     * sets.
     */
    public String getClassKey() {
        return "combine_reports";
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // The checker reads the current key values on each call, so whether a key is enabled
        // follows the user's latest choices.
        return new CachingKeyChecker(getAlgoParameters()) {
            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection selection, Activity activity) throws InterruptedException {
                // A key the rules make inapplicable is shown disabled, not hidden.
                return isApplicable(key);
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection inputs, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // Keys that are disabled are skipped, so a disabled key's stored value never
                // produces a validation error.
                for (Key key : keys) {
                    try {
                        if (isApplicable(key)) {
                            key.validateCurrent(handler, applicationContext);
                        }
                    } catch (InterruptedException e) {
                        // The interrupt is rethrown unchanged so validation stops at the first key
                        // that was interrupted.
                        throw passThrough(e);
                    }
                }
            }

            // Single-sample naming excludes plots and outlier tables, and vice versa
            private final boolean isApplicable(Key<?> key) {

                // With the defaults (all false) every key is enabled; setting single-sample to
                // true disables plots and outlier tables, while single-sample itself stays enabled
                // because both of those are still false.
                if (key == showPlots) {
                    return !(Boolean) singleSample.get();
                } else if (key == singleSample) {
                    // Single-sample is disabled if either content option is true, e.g. plots true
                    // and outliers false gives !true && !false = false.
                    return !(Boolean) showPlots.get() && !(Boolean) addOutliers.get();
                } else if (key == addOutliers) {
                    return !(Boolean) singleSample.get();
                }

                // Any key outside the three gets no exclusion rule.
                return true;
            }

            private InterruptedException passThrough(InterruptedException e) {
                return e;
            }

        };

    }
}
