/*
 * Declares and validates the parameters of the filter-learning algorithm. These are a mandatory
 * positive-region track, an optional single negative-region track, a bin count (1–1000, default
 * 20) and a bin size (1–10000 bp, default 20). All four keys sit in one KeyContainer, which backs
 * setToDefault, getKeys and getKeyObjects. createKeyChecker returns a checker that first runs the
 * interpreter's own validate and then compares each validated track key's genome with every input
 * object.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;

import java.util.Collection;
import java.util.Set;

public final class PKSLearnFilterInterpreter extends AlgoParametersInterpreter {

    ParameterGroup topLevelGroup
        = ParameterGroup.topLevel("peak-shape",
                                  "Peak shape parameters");
    /**
     * All four keys are placed in this child group of the top-level peak-shape group.
     */
    ParameterGroup parametersGroup
        = ParameterGroup.childOf(topLevelGroup,
                                 "Parameters of the algorithms");

    /*======================================================================*/

    public PKSLearnFilterInterpreter(AlgoParameters parameters) {
        super(parameters);
    }

    @Override
    public void setToDefault() {
        keyContainer.setToDefault();
    }

    public String getClassKey() {
        return String.valueOf("peak-shape-learn-filter-interpreter");
    }

    public Set<String> getKeys() {
        return keyContainer.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keyContainer.getKeys();
    }

    /*======================================================================*/

    public final ClcObjectKey positives =
        Keys.newClcObjectKey(this, "positives")
            .labelled("Location of positive regions")
            .allowedType(FeatureTrack.class)
            .allowedTypesDescription("Annotation Track")
            .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
            .inGroup(parametersGroup)
            .mandatory()
           .done();

    /**
     * Multiplicity 0 to 1 lets the user leave negatives empty; the algorithm reads the track only
     * when exactly one is selected.
     */
    public final ClcObjectKey negatives =
        Keys.newClcObjectKey(this, "negatives")
            .labelled("Location of negative regions")
            .allowedType(FeatureTrack.class)
            .allowedTypesDescription("Annotation Track")
            .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
            .inGroup(parametersGroup)
            .withMultiplicity(0, 1)
            .optional()
            .done();

    public final IntegerKey numberOfBins =
        Keys.newIntegerKey(this, "number-of-bins")
            .labelled("Number of bins")
            .describedAs("Number of bins to use for the filter")
            .inGroup(parametersGroup)
            .minMax(1, 1000)
            .defaultsTo(20)
            .done();

    /**
     * Together with numberOfBins this sets how profiles are binned. This key must stay declared
     * before keyContainer, because field initializers run in textual order and the container's
     * array would otherwise capture null.
     */
    public final IntegerKey binSize =
        Keys.newIntegerKey(this, "binsize")
            .labelled("size of each bin (bp)")
            .labelled("Bin size (bp)")
            .describedAs("Size of each bin (bp)")
            .inGroup(parametersGroup)
            .minMax(1, 10000)
            .defaultsTo(20)
            .done();

    /*====================================================================*/

    @SuppressWarnings("unchecked")
    private final KeyContainer keyContainer = new KeyContainer(new Key[]{
        positives,
        negatives,
        numberOfBins,
        binSize});

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // The anonymous checker captures applicationContext so it can resolve the selected tracks
        // during validation.
        return new CachingKeyChecker(
                getAlgoParameters()) {
            /*====================================================================*/

            @Override
            public void validate(Collection<? extends Key<?>> keys,
                                 AlgoInputSelection input,
                                 ParameterValidationHandler handler,
                                 Activity activity) throws InterruptedException {

                // General validation runs first. After that, only keys matching the positives or
                // negatives key names get the genome check.
                PKSLearnFilterInterpreter.this.validate(handler, applicationContext, activity);
                for (Key<?> key : keys)
                    if (key.getKey().equals(positives.getKey()) || key.getKey().equals(negatives.getKey())) {
                        // The cast holds because only the positives and negatives keys reach this
                        // point, and both are ClcObjectKeys limited to FeatureTrack.
                        final FeatureTrack track = (FeatureTrack) ((ClcObjectKey) key).getClcObject(applicationContext);
                        if (track != null) {
                            final Genome tgenome = track.getGenome();
                            final ClcObject[] allInput = input.getAllInput();
                            // When no input is selected yet, the genome check is skipped rather
                            // than failing.
                            if (allInput != null) {
                                for (ClcObject obj : allInput) {
                                    final ReadMappingTools.ReadMappingAndGenome rmag = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(obj));
                                    // One inconsistency is posted per incompatible input for each
                                    // track key, so two mismatched inputs give two messages.
                                    if (! tgenome.isCompatible(rmag.genome))
                                        handler.postInconsistentParameters(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
                                }
                            }
                        }
                    }
            }
            /*====================================================================*/

            @Override
            public boolean isEnabled(Key<?> key,
                                     AlgoInputSelection input,
                                     Activity activity) throws InterruptedException {
                // Every key stays enabled whatever the input selection.
                return true;
            }
        };
    }
}
