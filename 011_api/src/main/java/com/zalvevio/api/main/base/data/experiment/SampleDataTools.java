/*
 * Answers which expression-value columns are present across a set of samples. Inputs arrive as
 * ClcObject arrays mixing experiments and single samples, and getSamples flattens them into one
 * sample list that each array-taking method then scans. getAvailableExpressionValues keeps the
 * SampleData constants whose column is common to all the samples. The two contain methods test one
 * given column, in any sample or in all of them.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class SampleDataTools {

    private SampleDataTools() {
        // Do nothing
    }
    
    /**
     * Determines which data sample is available in a set of samples.
     * @param input the experiments and samples to inspect.
     */
    public static Set<SampleData> getAvailableExpressionValues(ClcObject[] input) {
        List<ExperimentalSample> samples = getSamples(input);
        return getAvailableExpressionValues(samples);
    }
    
    public static Set<SampleData> getAvailableExpressionValues(List<ExperimentalSample> samples) {
        // Only the columns that are keys of SampleData's map are checked for being common; mapping
        // the result back through that map turns columns into constants.
        final Set<SampleColumnEnum<Double>> enumsPresent = ExperimentalTools.getCommonSampleColumns(samples, SampleData.getMap().keySet());
        // Starting from all constants and retaining keeps the result an EnumSet in declaration
        // order. For example, if only EXPR_VAL and EXPR_VAL_NORM are common, the result is
        // {ORIGINAL, NORMALIZED}.
        Set<SampleData> result = EnumSet.allOf(SampleData.class);
        result.retainAll(MappedCollections.map(enumsPresent, SampleData.getMap()));
        return result;
    }
    
    public static Set<SampleData> getAvailableExpressionValues(Experiment experiment) {
        return getAvailableExpressionValues(experiment.getSamples());
    }
    
    /**
     * Returns true as soon as one sample has the column, and false for an input that yields no
     * samples.
     */
    public static boolean containSampleColumn(ClcObject[] input, SampleColumnEnum<?> sampleColumnEnum) {
        List<ExperimentalSample> samples = getSamples(input);
        for (ExperimentalSample sample : samples) {
            Column<?> column = sample.getSampleColumn(sampleColumnEnum);
            if (column != null) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean allSamplesContainSampleColumn(ClcObject[] input, SampleColumnEnum<?> sampleColumnEnum) {
        List<ExperimentalSample> samples = getSamples(input);
        // An empty list gives false rather than a vacuous true, so an input with no samples never
        // passes.
        if (samples.isEmpty()) {
            return false;
        }
        
        for (ExperimentalSample sample : samples) {
            Column<?> column = sample.getSampleColumn(sampleColumnEnum);
            if (column == null) {
                return false;
            }
        }
        return true;
    }
    
    private static List<ExperimentalSample> getSamples(ClcObject[] input) {
        List<ExperimentalSample> samples = new ArrayList<ExperimentalSample>();
        for(int i = 0; i < input.length; i++) {
            // This is not an else-if: an object that is both an Experiment and an
            // ExperimentalSample adds its samples and also itself. Input of any other type is
            // ignored.
            if (input[i] instanceof Experiment) {
                samples.addAll(((Experiment)input[i]).getSamples());
            } 
            if (input[i] instanceof ExperimentalSample) {
                final ExperimentalSample sample = (ExperimentalSample) input[i];
                // A single sample is added as the view that asSampleView returns for its current
                // view, not as the input object itself.
                samples.add(sample.asSampleView(sample.getView()));
            }
        }
        return samples;
    }
    
    }
