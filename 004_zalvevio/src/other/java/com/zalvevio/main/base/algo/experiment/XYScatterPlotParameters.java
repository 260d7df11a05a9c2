/*
 * Defines the parameters of a scatter plot in two top-level groups: one Y sample, which may be an
 * experimental sample or an expression track, and the value type to plot, which defaults to
 * original values. The key container holds both keys and serves key sets, defaults and history
 * entries. The key checker validates every key, then checks the Y sample against the other input
 * through static checks in CreateScatterPlotAlgo. Only the first problem found is posted, attached
 * to the Y sample key.
 */
package com.zalvevio.main.base.algo.experiment;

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
    // parameter group 1
    public final ParameterGroup step1 = ParameterGroup.topLevel("xyscatterplot-analysis-parameters 1", "Select the Y data");
    
    public final ParameterGroup ySampleGroup = ParameterGroup.childOf(step1, "Select the Y data");
    /**
     * Exactly one object must be chosen; objects are added one at a time, and the selection counts
     * as done once it holds one element.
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
    
    // parameter group 2
    public final ParameterGroup step2 = ParameterGroup.topLevel("xyscatterplot-analysis-parameters 2", "Set parameters");
    
    public final ParameterGroup valuesGroup = ParameterGroup.childOf(step2, "Values to analyze");
    /**
     * Stored under the key name transformData, with the option key values-to-analyze.
     */
    public final EnumKey<SampleData> valuesToAnalyze = Keys.newEnumKey(this, "transformData", SampleData.class)
            .withOptionKey("values-to-analyze")
            .labelled("Values to analyze")
            .inGroup(valuesGroup)
            .describedAs("Transforms expression levels")
            .defaultsTo(SampleData.ORIGINAL)
            .done();
    
    /**
     * A key missing from this container is skipped by defaults, key lists and history enrichment.
     */
    private final KeyContainer keys = new KeyContainer(ySampleData, valuesToAnalyze);
    
    public XYScatterPlotParameters(AlgoParameters parameters)
    {
        super(parameters);
    }
    
    @Override
    public KeyChecker createKeyChecker(ApplicationContext appContext)
    {
        return new CachingKeyChecker(getAlgoParameters())
        {
            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection algoInputSelection, Activity activity) throws InterruptedException
            {
                // Every key is enabled regardless of input.
                return true;
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection algoInputSelection, ParameterValidationHandler handler, Activity activity)
              throws InterruptedException
            {
                // Each key's own validation runs first, through the same handler.
                for (Key<?> key : keys)
                {
                    key.validateCurrent(handler, appContext);
                }
                ArrayList<String> validationProblems = new ArrayList<>();
                ClcObject ySampleClcObject = ySampleData.getClcObject(appContext);
                try
                {
                    // A missing Y sample is posted as a missing parameter, and the value-column
                    // check is skipped.
                    if (ySampleClcObject == null)
                    {
                        handler.postMissingParameter(ySampleData);
                    }
                    else
                    {
                        // Only experimental samples are checked for the chosen value column; an
                        // expression track skips that check.
                        if(ySampleClcObject instanceof ExperimentalSample)
                        {
                            CreateScatterPlotAlgo.checkSampleDataPresent(Arrays.asList(algoInputSelection.getAllInput()), CreateScatterPlotAlgo.toExperimentalSample(ySampleClcObject), valuesToAnalyze.get(), validationProblems);
                        }
                    }
                }
                catch (InterruptedException ex)
                {
                    throw passThrough(ex);
                }
                // When the input is known, the first input object and the Y sample are checked for
                // matching feature counts.
                if (algoInputSelection.isInputKnown())
                {
                    List<Object> objects = new ArrayList<>();
                    objects.add(algoInputSelection.getAllInput()[0]);
                    objects.add(ySampleClcObject);
                    CreateScatterPlotAlgo.checkFeatureCounts(objects, validationProblems);
                }
                
                try
                {
                    // Only the first collected problem is reported, and always against the Y
                    // sample key.
                    if (!validationProblems.isEmpty())
                    {
                        handler.postInvalidParameter(validationProblems.get(0), ySampleData);
                    }
                }
                catch (InterruptedException ex)
                {
                    throw passThrough(ex);
                }
            }
            
            // Returns the exception unchanged so each catch block rethrows the original
            // InterruptedException.
            private static InterruptedException passThrough(InterruptedException thr)
            {
                return thr;
            }
        };
    }

    public Set<String> getKeys()
    {
        return keys.getKeySet();
    }
    
    @Override
    public Collection<Key<?>> getKeyObjects()
    {
        return keys.getKeys();
    }

    @Override
    public void setToDefault()
    {
        keys.setToDefault();
    }

    public String getClassKey()
    {
        // Class key string identifying this parameter set.
        return "XYScatterPlotAlgoParameters";
    }

    public void enrichHistoryEntry(HistoryEntry entry)
    {
        keys.enrichHistoryEntry(entry);
    }
}
