/*
 * Holds the settings for an MA plot that compares input data against one chosen control. These are
 * a control key that accepts one ExperimentalSample or ExpressionTrack, and the expression values
 * to analyze. Both keys sit in a KeyContainer created as a field initializer. The key checker
 * enables every key. Its validate step checks each key's own value, then whether the control
 * exists, whether the chosen values are present, and whether the first input pairs with the
 * control. Only the first problem found is posted.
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
import java.util.List;
import java.util.Set;

public class MAPlotParameters extends AlgoParametersInterpreter {

    public MAPlotParameters(final AlgoParameters algoParameters) {
        super(algoParameters);
    }

    public final ParameterGroup step1 = ParameterGroup.topLevel("control-sample-data", "Select the control data");
    public final ParameterGroup controlSampleGroup = ParameterGroup.childOf(step1, "Select the control data");

    /**
     * Multiplicity 1 to 1 with single-element adds keeps the selection at one object, and the done
     * constraint requires that object to be present.
     */
    final public ClcObjectKey controlSampleData = Keys.newClcObjectKey(this, "control-sample-data")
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


    final public EnumKey<SampleData> valuesToAnalyze = Keys.newEnumKey(this, "sampleData", SampleData.class)
            .inGroup(valuesGroup)
            .labelled("Samples")
            .defaultsTo(SampleData.ORIGINAL)
            .withOptionKey("sample-data")
            .done();

    /**
     * Must stay below both key fields: initializers run in textual order, so a container placed
     * above them would receive null keys.
     */
    private final KeyContainer keys = new KeyContainer(controlSampleData, valuesToAnalyze);

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        return new CachingKeyChecker(getAlgoParameters()) {
            // Always true, with no default checker consulted, so no key in this form is ever
            // disabled.
            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection algoInputSelection, Activity activity) throws InterruptedException {
                return true;
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection algoInputSelection, ParameterValidationHandler validationHandler, Activity owner) throws InterruptedException {
                for (Key<?> key : keys) {
                    key.validateCurrent(validationHandler, applicationContext);
                }
                List<String> errors = new ArrayList<String>();
                final ClcObject controlData = controlSampleData.getClcObject(applicationContext);

                // An empty control is reported as missing, and no cross-checks run. A control of
                // any other type passes without errors.
                if (controlData == null) {
                    validationHandler.postMissingParameter(controlSampleData);

                } else if (controlData instanceof ExperimentalSample || controlData instanceof ExpressionTrack) {
                    // Without known input there is nothing to compare against, so validation stops
                    // here with no error posted.
                    if (!algoInputSelection.isInputKnown()) {
                        return;
                    }
                    try {
                        // The control is first converted to an ExperimentalSample, so a track and
                        // a sample go through the same presence check. A warning exception thrown
                        // here becomes an ordinary message and does not end validation.
                        ExperimentalSample control = MaPlotAlgo.toExperimentalSample(controlData);
                        MaPlotAlgo.checkSampleDataPresent(Arrays.asList(algoInputSelection.getAllInput()), control, valuesToAnalyze.get(), errors);
                    } catch (AlgoWarningException exception) {
                        errors.add(exception.getMessage());
                    }
                    // Runs even after a failed presence check, and pairs only the first input
                    // object with the control.
                    MaPlotAlgo.validateSamplePair(algoInputSelection.getAllInput()[0], controlData, errors);
                }
                if (!errors.isEmpty()) {
                    // With two failures, such as missing values and a bad pair, only the presence
                    // message is shown, because it was added first. It is always attached to the
                    // control key.
                    validationHandler.postInvalidParameter(errors.get(0), controlSampleData);
                }

            }

        };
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
        // Taken from the runtime class, so a subclass or a moved class reports a different key.
        return this.getClass().getCanonicalName();
    }

}
