/*
 * Defines the parameters of the scatter plot algorithm in two steps: first the Y object, which
 * must be exactly one experimental sample or expression track, then the SampleData to plot,
 * defaulting to ORIGINAL. A KeyContainer holding both keys supplies the key set, the defaults and
 * the history details. The key checker enables every key and validates each requested key on its
 * own. It then reuses the static validators of XYScatterPlotAlgo on the channel input plus Y and
 * reports at most one problem, attached to the Y key.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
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
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.SampleData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class XYScatterPlotParameters extends AlgoParametersInterpreter
{
    public final ParameterGroup step1 = ParameterGroup.topLevel("xyscatterplot-analysis-parameters 1", "Select the Y data");

    public final ParameterGroup ySampleGroup = ParameterGroup.childOf(step1, "Select the Y data");
    /**
     * Exactly one object is allowed, adding is limited to a single element, and the selection can
     * finish once one object is present.
     */
    public final ClcObjectKey ySampleData = Keys.newClcObjectKey(this, "y-sample-data")
                                                .inGroup(ySampleGroup)
                                                .labelled("Y Sample")
                                                .describedAs("Choose the Y sample")
                                                .withOptionKey("y-sample")
                                                .withMultiplicity(1, 1)
                                                .allowedTypes(ExperimentalSample.class, ExpressionTrack.class)
                                                .allowAddWhen(SelectionAddConstraint.SINGLE_ELEMENT)
                                                .allowDoneWhen(new MinElementCountDoneConstraint(1))
                                                .done();

    public final ParameterGroup step2 = ParameterGroup.topLevel("xyscatterplot-analysis-parameters 2", "Set parameters");
    public final ParameterGroup valuesGroup = ParameterGroup.childOf(step2, "Values to analyze");
    /**
     * The stored key name "transformData" differs from its option key "values-to-analyze"; the
     * values come from the SampleData enum.
     */
    public final EnumKey<SampleData> valuesToAnalyze = Keys.newEnumKey(this, "transformData", SampleData.class)
                                                        .withOptionKey("values-to-analyze")
                                                        .labelled("Values to analyze")
                                                        .inGroup(valuesGroup)
                                                        .describedAs("Transforms expression levels")
                                                        .defaultsTo(SampleData.ORIGINAL)
                                                        .done();


    /**
     * Built in the constructor, after the field initializers have created both keys, so it never
     * holds a null key.
     */
    private final KeyContainer keys;

    public XYScatterPlotParameters(AlgoParameters p)
    {
        super(p);
        keys = new KeyContainer(ySampleData, valuesToAnalyze);
    }

    public KeyChecker createKeyChecker(final ApplicationContext ctx)
    {
        return new CachingKeyChecker(getAlgoParameters())
        {
            public boolean isEnabled(Key<?> key, AlgoInputSelection inputSelection, Activity activity) throws InterruptedException
            {
                // Every key is always enabled, whatever the input.
                return true;
            }

            @Override
            public void validate(Collection<? extends Key<?>> keysToValidate, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException
            {
                // Each requested key checks its own value first; the cross-input checks below run
                // regardless of which keys were requested.
                for(Key<?> key : keysToValidate)
                {
                    key.validateCurrent(handler, ctx);
                }

                List<String> problems = new ArrayList<String>();
                // Validate the value chosen for the y sample
                ClcObject ySample = ySampleData.getClcObject(ctx);
                // With no Y the missing-parameter notice is posted, but the compatibility check
                // below still runs when input is known. Because null matches neither accepted
                // type, it then adds the "Only accepts" message.
                if(ySample == null)
                {
                    // Warn the user that we have no y sample
                    handler.postMissingParameter(ySampleData);
                }
                else if(ySample instanceof ExperimentalSample)
                {
                    XYScatterPlotAlgo.validateSampleDataTypeOnInput(Arrays.asList(input.getAllInput()),
                                                                    XYScatterPlotAlgo.convertClcObject(ySample),
                                                                    valuesToAnalyze.get(),
                                                                    problems);
                }
                // Only the first channel object is paired with Y, matching the single-object input
                // channel, and getAllInput must then contain at least one element.
                if(input.isInputKnown())
                {
                    List<ClcObject> allInput = new ArrayList<ClcObject>();
                    allInput.add(input.getAllInput()[0]);
                    allInput.add(ySample);
                    XYScatterPlotAlgo.validateInputCompatibility(allInput, problems);
                }

                // Only the first problem is posted. The sample data message is added before the
                // compatibility messages, so when a column is missing and the row counts also
                // differ, only the column message appears.
                if(!problems.isEmpty())
                {
                    handler.postInvalidParameter(problems.get(0), ySampleData);
                }


            }
        };
    }

    /**
     * These members delegate to the KeyContainer, so both keys take part in key listing, resetting
     * to defaults and history.
     */
    public Set<String> getKeys()
    {
        return keys.getKeySet();
    }

    public Collection<Key<?>> getKeyObjects()
    {
        return keys.getKeys();
    }

    public void setToDefault()
    {
        keys.setToDefault();
    }

    public String getClassKey()
    {
        // This key is separate from the algorithm's CLASSKEY "xy_scatter_plot".
        return "XYScatterPlotAlgoParameters";
    }

    public void enrichHistoryEntry(HistoryEntry h)
    {
        keys.enrichHistoryEntry(h);
    }
}
