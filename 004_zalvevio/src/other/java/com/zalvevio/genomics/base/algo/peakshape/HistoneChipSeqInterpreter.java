/*
 * Describes the options for peak-shape calling: optional control read mappings, exactly one gene
 * track, a p-value limit and three output switches, each placed in a group under the peak-shape
 * top-level group. One key container holds all six keys, and the default, key-name and key-object
 * methods all read from it. The three output switches are also returned as the keys to leave out
 * of history.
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
     * The three child groups below are built from this one, so it has to be initialized before
     * them.
     */
    ParameterGroup topLevelGroup = ParameterGroup.topLevel("peak-shape", "Peak shape parameters");
    ParameterGroup inputGroup = ParameterGroup.childOf(topLevelGroup, "Controls (Recommended)");
    ParameterGroup geneGroup = ParameterGroup.childOf(topLevelGroup, "Genes"); 
    ParameterGroup parametersGroup = ParameterGroup.childOf(topLevelGroup, "Peak calling");
    
    public HistoneChipSeqInterpreter(final AlgoParameters model) {
        super(model);
    }

    @Override
    public void setToDefault() {
        // Restores all six keys in the container to their declared defaults; for example, pval
        // goes back to 0.05.
        keyContainer.setToDefault();
    }

    public String getClassKey() {
        return "broad-peak-shape-interpreter";
    }

    public Set<String> getKeys() {
        return keyContainer.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keyContainer.getKeys();
    }
    
    /**
     * Collects the unique keys of the report, filter and shape switches; the control, gene-track
     * and p-value keys are not in this set.
     */
    public Set<String> getKeysToIgnoreInHistory() {
        return CreateSet.of(createReport.getUniqueKey(), saveFilter.getUniqueKey(), saveScore.getUniqueKey());
    }

    /**
     * Optional read-mapping input limited to the types PKSTools accepts, with further selections
     * governed by the same-genome constraint.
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
     * Multiplicity 1 to 1 requires exactly one gene track, exposed under the option name
     * gene-track.
     */
    public final ClcObjectKey geneTrack = Keys.newTrackKey(new TypeTrackSpec("A compatible gene track", FeatureTrack.class), this, "gene-track")
            .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
            .withOptionKey("gene-track")
            .labelled("Gene track")
            .describedAs("Select gene track")
            .withMultiplicity(1, 1)
            .inGroup(geneGroup)
            .done();
    
    /**
     * Takes exactly one value, defaults to 0.05, and is bounded by 0.0 and 1.0.
     */
    public final DoubleKey pval = Keys.newDoubleKey(this,"p-value")
            .labelled("Maximum P-value for peak calling")
            .inGroup(parametersGroup)
            .withMultiplicity(1, 1)
            .minMax(0.0, false, 1.0, true)
            .defaultsTo(0.05)
            .done();
    
    /**
     * The three output switches are mandatory but have defaults: the report and filter switches
     * are on, and the shape track switch is off.
     */
    public final BooleanKey createReport = Keys.newBooleanKey(this,"create-qc-report")
            .labelled("Create QC report")
            .describedAs("Creates a report with quality control metrics of the input ChIP-seq data")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .defaultsTo(true)
            .mandatory()
            .done();
    
    public final BooleanKey saveFilter = Keys.newBooleanKey(this,"save-filter")
            .labelled("Save peak shape filter")
            .describedAs("Saves the peak shape filter used to call peaks")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .defaultsTo(true)
            .mandatory()
            .done();
    
    public final BooleanKey saveScore = Keys.newBooleanKey(this,"save-shape")
            .labelled("Save peak shape track")
            .describedAs("Saves a track with peak shapes")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .defaultsTo(false)
            .mandatory()
            .done();
    
    /**
     * The key container.
     */
    private final KeyContainer keyContainer = new KeyContainer(
            geneTrack, control, pval, createReport,saveFilter,saveScore);
}
