/*
 * Defines the parameters for building a sample report. These are quality-control metric
 * conditions, an optional sample name pattern, a key selecting which combined sections to exclude,
 * and the ordering keys supplied by a shared helper. The constructor gathers all of these into one
 * container, which handles defaults and key listings. A private key checker sends validation to
 * the outer parameter set. It enables a key whenever the ordering helper does.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.progene.base.algo.report.CombinedSectionsKey;
import com.zalvevio.progene.base.algo.report.CombinedSectionsKeyBuilder;
import com.zalvevio.progene.base.algo.report.ReportOrderParametersHelper;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SampleReportParameters extends AlgoParametersInterpreter {

    public final static String METRICS_LABEL = "Metrics";

    public final ParameterGroup topGroup = ParameterGroup.topLevel("SampleReport", "Set QC");
    /**
     * Lowercasing and then capitalizing produces "Quality control", so the label becomes "Quality
     * control conditions (optional)".
     */
    public final ParameterGroup metricsGroup = ParameterGroup.childOf(topGroup, StringUtils.capitalize("Quality control".toLowerCase()) + " conditions (optional)");
    public final ParameterGroup sampleNameGroup = ParameterGroup.childOf(topGroup, "Sample name");
    /**
     * This group is made with singleChildOf rather than childOf(topGroup), so it does not sit
     * under topGroup.
     */
    public final ParameterGroup includeGroup = ParameterGroup.singleChildOf("include", "Set contents", "Include");
    /**
     * Instance fields initialize in textual order. The helper must stay declared above metrics and
     * exclude, which both call asOrderedReportStrategy on it.
     */
    public final ReportOrderParametersHelper orderParametersHelper = new ReportOrderParametersHelper(this);

    /**
     * A lower bound of 0 means a report with no metric conditions is valid. This builder takes
     * getAlgoParameters() where the other keys take this.
     */
    public final SampleReportSummaryKey metrics = new SampleReportSummaryKeyBuilder(getAlgoParameters(), "metrics").labelled("Metrics")
            .describedAs("Chooses the values that should be included in the report")
            .withMultiplicity(0, Integer.MAX_VALUE)
            .inGroup(metricsGroup)
            .orderedReportStrategy(orderParametersHelper.asOrderedReportStrategy())
            .workflowSettings(WorkflowSettingsForKey.begin()
                    .hideLabel(true)
                    .finish())
            .done();

    /**
     * The key is optional. When the value is blank, SampleReportSampleNameFormatter uses
     * {basename} in a standalone run and {metadata} in a workflow.
     */
    public final GuidedStringKey sampleName = Keys.newGuidedStringKey(this, "sample-name")
            .labelled("Sample name")
            .optional()
            .describedAs(SampleReportNamePatterns.PATTERN_DESCRIPTION_STANDALONE)
            .setGuides(SampleReportNamePatterns.PATTERN_GUIDES_STANDALONE)
            .setGuidesInWorkflow(SampleReportNamePatterns.PATTERN_GUIDES_WORKFLOW)
            .workflowSettings(WorkflowSettingsForKey.begin()
                    .description(SampleReportNamePatterns.PATTERN_DESCRIPTION_WORKFLOW)
                    .finish())
            .inGroup(sampleNameGroup).done();

    /**
     * The SAMPLE_REPORT strategy supplies the summary sections and table columns that can be
     * excluded.
     */
    public final CombinedSectionsKey exclude = new CombinedSectionsKeyBuilder(this)
            .inGroup(includeGroup)
            .strategy(SampleReportSectionItemsStrategy.SAMPLE_REPORT)
            .orderedReportStrategy(orderParametersHelper.asOrderedReportStrategy())
            .workflowSettings(WorkflowSettingsForKey.begin()
                    .hideLabel(true)
                    .finish())
            .done();

    /**
     * The container starts empty because the ordering keys come from the helper and can only be
     * added in the constructor.
     */
    private final KeyContainer keys = new KeyContainer();

    public SampleReportParameters(AlgoParameters parameters) {
        super(parameters);
        // Every key must be added here to be reset by setToDefault and reported by getKeys and
        // getKeyObjects.
        keys.addKeys(orderParametersHelper.getOrderKeys());
        keys.addKeys(metrics, sampleName, exclude);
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
        return "sample_report_parameters";
    }

    @Override
    public KeyChecker createKeyChecker(ApplicationContext applicationContext) {
        // Each call returns a new checker tied to the given application context.
        return new SampleReportKeyChecker(applicationContext);
    }

    private class SampleReportKeyChecker extends CachingKeyChecker {

        private final ApplicationContext applicationContext;

        public SampleReportKeyChecker(ApplicationContext applicationContext) {
            // The cache is built on the outer parameter set's AlgoParameters, the same ones the
            // keys use.
            super(SampleReportParameters.this.getAlgoParameters());
            this.applicationContext = applicationContext;
        }

        @Override
        public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
            // The given keys and input are ignored, and the whole parameter set is validated in
            // one pass through the outer validate.
            SampleReportParameters.this.validate(handler, applicationContext, activity);
        }

        @Override
        public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
            // A key is disabled only when the ordering helper says so; every other key is enabled.
            if (!orderParametersHelper.isEnabled(key)) {
                return false;
            }

            return true;
        }

    }
}
