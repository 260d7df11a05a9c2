/*
 * Declares the two MA plot parameters: a single control object (sample or track) and the
 * SampleData column to compare, each in its own group under a top-level step. The checker built by
 * createKeyChecker validates the keys first. It then reuses MAPlotAlgo's static helpers to convert
 * the control and test it against the algorithm input. MAPlotAlgo reads both keys through new
 * instances of this class.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.MinElementCountDoneConstraint;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.SampleData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

public class MAPlotParameters extends AlgoParametersInterpreter {
    public final ParameterGroup step1 = ParameterGroup.topLevel("control-sample-data", "Select the control data");

    public final ParameterGroup controlSampleGroup = ParameterGroup.childOf(step1, "Select the control data");
    /**
     * Multiplicity 1 to 1, a single-element add rule and a done rule of one element together allow
     * exactly one control object. The allowed types match those that convertToSample accepts.
     */
    public final ClcObjectKey controlSampleData =
            Keys.newClcObjectKey(this, "control-sample-data")
                    .inGroup(controlSampleGroup)
                    .labelled("Control Sample or Track")
                    .describedAs("Choose the control sample")
                    .withOptionKey("control-data")
                    .withMultiplicity(1, 1)
                    .allowedTypes(ExperimentalSample.class, ExpressionTrack.class)
                    .allowAddWhen(SelectionAddConstraint.SINGLE_ELEMENT)
                    .allowDoneWhen(new MinElementCountDoneConstraint(1))
                    .done();

    public final ParameterGroup step2 = ParameterGroup.topLevel("sampleData", "Set parameters");

    public final ParameterGroup valuesGroup = ParameterGroup.childOf(step2, "Values to analyze");
    /**
     * Defaults to SampleData.ORIGINAL; its columnEnum picks the column that MAPlotAlgo reads from
     * both the case and the control.
     */
    public final EnumKey<SampleData> valuesToAnalyze =
            Keys.newEnumKey(this, "sampleData", SampleData.class)
                    .inGroup(valuesGroup).labelled("Samples")
                    .defaultsTo(SampleData.ORIGINAL)
                    .withOptionKey("sample-data")
                    .done();

    /**
     * Java runs field initializers in textual order, so this container must stay below both keys;
     * placed above them, it would receive nulls.
     */
    private final KeyContainer keys = new KeyContainer(controlSampleData, valuesToAnalyze);

    public MAPlotParameters(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        return new CachingKeyChecker(getAlgoParameters()) {

            // Every key is enabled whatever the input.
            public boolean isEnabled(Key<?> key, AlgoInputSelection  input, Activity activity) throws InterruptedException {
                return true;
            }

            // Each key's own check runs first. A missing control is posted as a missing parameter.
            // Otherwise, a sample or track control is checked against the input only when the
            // input is known. Problems collect in a local list, but only the first is posted, and
            // always against the control key, even when it concerns the values column.
            // Compatibility uses only the first input object and the unconverted control.
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {

                for (Key<?> key : keys) {
                    key.validateCurrent(handler, applicationContext);
                }
                ArrayList<String> problems = new ArrayList<String>();
                ClcObject controlObject = controlSampleData.getClcObject(applicationContext);
                if (controlObject == null)
                    handler.postMissingParameter(controlSampleData);
                else if ((controlObject instanceof ExperimentalSample || controlObject instanceof ExpressionTrack) && input.isInputKnown()) {
                    try {
                        final ExperimentalSample sample = MAPlotAlgo.convertToSample(controlObject);
                        MAPlotAlgo.validateSampleDataTypeOnInput(Arrays.asList(input.getAllInput()),sample, valuesToAnalyze.get(), problems);
                    } catch (AlgoWarningException e) {
                        problems.add(e.getMessage());
                    }
                    ClcObject inputObject = input.getAllInput()[0];
                    MAPlotAlgo.validateInputCompatibility(inputObject, controlObject, problems);
                }
                if (!problems.isEmpty()) {
                    handler.postInvalidParameter(problems.get(0), controlSampleData);
                }
            }

        };
    }

    /**
     * setToDefault, getKeys and getKeyObjects delegate to the container, so they cover exactly its
     * two keys.
     */
    public void setToDefault() {
        keys.setToDefault();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    public Collection<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    public String getClassKey() {
        // Follows the class name and package, for example
        // "com.zalvevio.main.base.algo.experiment.MAPlotParameters". Moving or renaming the class
        // changes this key.
        return getClass().getCanonicalName();
    }
}
