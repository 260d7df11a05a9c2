/*
 * Declares the typed parameters for a peak-shape peak-calling run: optional control data, exactly
 * one gene track, a p-value cutoff and three output switches. Each key is an instance field bound
 * to this interpreter and sorted into a parameter group for display. The keys are then gathered
 * into one key container, which backs the default reset, the key-name set and the key-object list.
 * The three output switches are also returned as the keys to leave out of history entries.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;

import java.util.Collection;
import java.util.Set;

public class HistoneChipSeqInterpreter extends AlgoParametersInterpreter {

    /**
     * These groups are instance fields that the key initializers below refer to, so they must stay
     * above the keys, because Java runs field initializers from top to bottom.
     */
    ParameterGroup topLevelGroup = ParameterGroup.topLevel("peak-shape", "Peak shape parameters");
    ParameterGroup inputGroup = ParameterGroup.childOf(topLevelGroup, "Controls (Recommended)");
    ParameterGroup geneGroup = ParameterGroup.childOf(topLevelGroup, "Genes");
    ParameterGroup parametersGroup = ParameterGroup.childOf(topLevelGroup, "Peak calling");

    /**
     * Wraps a set of algo AlgoParameters and gives typed access.
     *
     * @param algoParameters the AlgoParameters to wrap with an interpreter
     */
    public HistoneChipSeqInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    @Override
    public void setToDefault() {
        // Resets every key held in keyContainer to its declared default, so pval becomes 0.05,
        // createReport and saveFilter become true, and saveScore becomes false.
        keyContainer.setToDefault();
    }

    public String getClassKey() {
        return ("broad-peak-shape-interpreter");
    }

    public Set<String> getKeys() {
        return (keyContainer.getKeySet());
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return (keyContainer.getKeys());
    }

    /**
     * Builds the set from the unique keys of the three output booleans, so changing only output
     * choices leaves the rest of the recorded parameters as they were.
     */
    public Set<String> getKeysToIgnoreInHistory() {
        return CreateSet.of(
            createReport.getUniqueKey(),
            saveFilter.getUniqueKey(),
            saveScore.getUniqueKey());
    }

    /**
     * Control data is optional and is limited to the PKSTools accepted input types; the
     * SAME_GENOME add constraint applies when further objects are added to the selection.
     */
    public final ClcObjectKey control = Keys.newClcObjectKey(this, "control")
        .labelled("Control data")
        .describedAs("Select control data")
        .allowedTypes(PKSTools.ACCEPTED_INPUTS)
        .allowedTypesDescription("Select one or more read mapping.")
        .inGroup(inputGroup)
        .optional()
        .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
        .done();

    /**
     * Unlike control, this key has no optional() call and a multiplicity of 1..1, so exactly one
     * feature track must be chosen.
     */
    public final ClcObjectKey geneTrack = Keys
        .newTrackKey(
            new TypeTrackSpec("A compatible gene track", FeatureTrack.class),
            this,
            "gene-track")
        .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
        .withOptionKey("gene-track")
        .labelled("Gene track")
        .describedAs("Select gene track")
        .withMultiplicity(1, 1)
        .inGroup(geneGroup)
        .done();

    /**
     * The lower bound 0 is passed with the flag false and the upper bound 1 with the flag true,
     * and the default 0.05 lies inside that range.
     */
    public final DoubleKey pval = Keys.newDoubleKey(this, "p-value")
        .labelled("Maximum P-value for peak calling")
        .inGroup(parametersGroup)
        .withMultiplicity(1, 1)
        .minMax(0, false, 1, true)
        .defaultsTo(0.05)
        .done();

    /**
     * The three output flags are mandatory booleans, and only saveScore starts off.
     */
    public final BooleanKey createReport = Keys
        .newBooleanKey(this, "create-qc-report")
        .labelled("Create QC report")
        .describedAs("Creates a report with quality control metrics of the input ChIP-seq data")
        .inGroup(ParameterGroup.OUTPUT_OPTIONS)
        .defaultsTo(true)
        .mandatory()
        .done();

    public final BooleanKey saveFilter = Keys
        .newBooleanKey(this, "save-filter")
        .labelled("Save peak shape filter")
        .describedAs("Saves the peak shape filter used to call peaks")
        .inGroup(ParameterGroup.OUTPUT_OPTIONS)
        .defaultsTo(true)
        .mandatory()
        .done();

    public final BooleanKey saveScore = Keys
        .newBooleanKey(this, "save-shape")
        .labelled("Save peak shape track")
        .describedAs("Saves a track with peak shapes")
        .inGroup(ParameterGroup.OUTPUT_OPTIONS)
        .defaultsTo(false)
        .mandatory()
        .done();

    /**
     * Declared after every key, so that each key field is already assigned when the container is
     * built; moving it above them would hand the container null keys.
     */
    private final KeyContainer keyContainer
        = new KeyContainer(geneTrack, control, pval, createReport, saveFilter, saveScore);
}
