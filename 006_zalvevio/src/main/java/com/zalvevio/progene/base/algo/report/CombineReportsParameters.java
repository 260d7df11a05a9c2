/*
 * Defines the parameters for combining reports: two optional boolean keys (plots instead of
 * tables, extra outlier tables), a section-selection key tied to the report-order helper, and the
 * helper's own ordering keys. The constructor gathers all of these in one KeyContainer, which then
 * serves defaults, key names and key objects. Checking goes through an inner checker that runs
 * this object's validate for the whole set and disables only the keys the order helper reports as
 * disabled.
 */
package com.zalvevio.progene.base.algo.report;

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
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;

import java.util.Collection;
import java.util.Set;

public class CombineReportsParameters extends AlgoParametersInterpreter {

    /**
     * The "Report content" and "Include" groups are both children of this top-level group, so the
     * two boolean keys and the section key are shown under separate headings within it.
     */
    public final ParameterGroup topGroup = ParameterGroup.topLevel("CombinedResequencingReport", "Set contents");
    public final ParameterGroup contentGroup = ParameterGroup.childOf(topGroup, "Report content");
    public final ParameterGroup includeGroup = ParameterGroup.childOf(topGroup, "Include");

    static final String SINGLE_SAMPLE_PARAMETER_LABEL = "Reports originate from a single sample";

    /**
     * Field initializers run in textual order, and exclude below calls this helper's
     * asOrderedReportStrategy. Moving this declaration below exclude would pass a null helper
     * there.
     */
    public final ReportOrderParametersHelper orderParametersHelper = new ReportOrderParametersHelper(this);

    /**
     * The label works out to "Show summary items as plots". With the false default, summaries come
     * out as tables unless the user opts in.
     */
    public final BooleanKey showPlots = Keys.newBooleanKey(CombineReportsParameters.this, "show-as-plots")
            .withOptionKey("show-as-plots")
            .labelled("Show " + "Summary item".toLowerCase() + "s as plots")
            .describedAs("When checked, the summary items will be displayed as plots. When unchecked, the summaries " +
                    "will be displayed as tables.")
            .defaultsTo(false)
            .optional()
            .inGroup(contentGroup)
            .done();

    public final BooleanKey addDetailedOutliersTables = Keys.newBooleanKey(CombineReportsParameters.this, "add-outliers-tables")
            .withOptionKey("add-outliers-tables")
            .labelled("Include tables for outliers")
            .describedAs("When checked, additional tables will be added, with the names of the outlier samples. ")
            .defaultsTo(false)
            .optional()
            .inGroup(contentGroup)
            .done();

    /**
     * Chooses which report sections take part in the combined report. The order helper's strategy
     * lets the section list follow the chosen report order, and the workflow settings hide the
     * key's label.
     */
    public final CombinedSectionsKey exclude = new CombinedSectionsKeyBuilder(this)
            .inGroup(includeGroup)
            .strategy(CombinedReportSectionItemsStrategy.COMBINED_REPORT)
            .orderedReportStrategy(orderParametersHelper.asOrderedReportStrategy())
            .workflowSettings(WorkflowSettingsForKey.begin().hideLabel(true).finish())
            .done();

    /**
     * The constructor is the only place keys are added. setToDefault, getKeys and getKeyObjects
     * all read from this container, so a new key must also be registered here or it is never reset
     * or listed.
     */
    private final KeyContainer keys = new KeyContainer();

    public CombineReportsParameters(AlgoParameters algoParameters) {
        super(algoParameters);
        // order keys first, so the remaining keys are listed after them
        keys.addKeys(orderParametersHelper.getOrderKeys());
        // Added after the order keys, so these three are listed in this order after them.
        keys.addKeys(showPlots, addDetailedOutliersTables, exclude);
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

    public String getClassKey() {
        return "combine_reports";
    }

    @Override
    public KeyChecker createKeyChecker(ApplicationContext applicationContext) {
        return new CombineReportsKeyChecker(applicationContext);
    }

    private class CombineReportsKeyChecker extends CachingKeyChecker {

        private final ApplicationContext applicationContext;

        public CombineReportsKeyChecker(ApplicationContext applicationContext) {
            // The checker is built on the same AlgoParameters as the enclosing interpreter, so it
            // checks the values this object holds.
            super(CombineReportsParameters.this.getAlgoParameters());
            this.applicationContext = applicationContext;
        }

        @Override
        public void validate(Collection<? extends Key<?>> keys,
                             AlgoInputSelection input,
                             ParameterValidationHandler dest,
                             Activity activity) throws InterruptedException
        {
            // The keys and input arguments are ignored. Validation always covers the whole
            // parameter set, using the context captured at creation.
            CombineReportsParameters.this.validate(dest, applicationContext, activity);
        }

        @Override
        public boolean isEnabled(Key<?> key,
                                 AlgoInputSelection inputs,
                                 Activity activity) throws InterruptedException
        {
            // Only the order helper can disable a key. Every other key, including showPlots and
            // exclude, stays enabled whatever the inputs.
            if (!orderParametersHelper.isEnabled(key)) {
                return false;
            }
            return true;
        }
    }

}
