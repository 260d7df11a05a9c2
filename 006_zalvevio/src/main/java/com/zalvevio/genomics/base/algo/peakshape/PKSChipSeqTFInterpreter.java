/*
 * Defines the parameters of the transcription-factor ChIP-seq peak caller: optional control
 * mappings, the final p-value, and three output flags. Field initializers run in textual order, so
 * the groups are created before the keys that reference them, and the key container is created
 * after all keys. The container answers key-set queries and handles resets.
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

import java.util.Collection;
import java.util.Set;

public final class PKSChipSeqTFInterpreter extends AlgoParametersInterpreter {

   
    /**
     * These must stay above the key fields, because each key's inGroup call reads them during
     * construction.
     */
    ParameterGroup topLevelGroup = ParameterGroup.topLevel("peak-shape", "Peak shape parameters");
    ParameterGroup inputGroup = ParameterGroup.childOf(topLevelGroup, "Controls");
    ParameterGroup parametersGroup = ParameterGroup.childOf(topLevelGroup, "Peak calling");

    /**
     * Creates an intializes keys
     *
     * @param algoParameters the algo parameters
     */
    public PKSChipSeqTFInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);
    }
    
    @Override
    public void setToDefault() {
        // Resets every registered key through the container, so a key left out of keyContainer
        // would not be reset.
        keyContainer.setToDefault();
    }

    public String getClassKey() {
        return (String.valueOf("peak-shape-interpreter"));
    }
    
    /**
     * Optional, and additions must share the experiment's genome. An empty selection makes the
     * algorithm skip negative-region learning.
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
     * The algorithm turns this into a z-test quantile for the final call only. The value is
     * bounded between 0.0 and 0.5 and defaults to 0.1.
     */
    public final DoubleKey pval = Keys.newDoubleKey(this,"p-value")
            .labelled("Maximum P-value for peak calling")
            .inGroup(parametersGroup)
            .withMultiplicity(1,1)    
            .minMax(0.0,false,0.5,true)
            .defaultsTo(0.1)
            .done();
    
    public final BooleanKey createReport = Keys.newBooleanKey(this,"create-qc-report")
            .labelled("Create QC report")
            .describedAs("Creates a report with quality control metrics of the input ChIP-seq data")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .defaultsTo(true)
            .mandatory()
            .done();
    
    public final BooleanKey saveFilter = Keys.newBooleanKey(this, "save-filter")
            .labelled("Save peak shape filter")
            .describedAs("Saves the peak shape filter used to call peaks")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .defaultsTo(true)
            .mandatory()
            .done();
    
    /**
     * Off by default. Turning it on adds 3 units of progress weight and the whole-genome scoring
     * pass.
     */
    public final BooleanKey saveScore = Keys.newBooleanKey(this, "save-score")
            .labelled("Save peak shape score graph track")
            .describedAs("Saves a GraphTrack with the peak shape score at each genomic position.")
            .inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .defaultsTo(false)
            .mandatory()
            .done();

    /**
     * Must stay below the key fields; if it were moved above them, the array would capture null
     * references.
     */
    private final KeyContainer keyContainer = new KeyContainer(new Key[]{
                control, pval, createReport, saveFilter, saveScore});

    public Set<String> getKeys() {
        return keyContainer.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keyContainer.getKeys();
    }

    /**
     * The output flags are excluded, so history entries record only the control selection and the
     * p-value.
     */
    public Set<String> getKeysToIgnoreInHistory() {
        return CreateSet.of(createReport.getUniqueKey(), saveFilter.getUniqueKey(), saveScore.getUniqueKey());
    }

   

}
