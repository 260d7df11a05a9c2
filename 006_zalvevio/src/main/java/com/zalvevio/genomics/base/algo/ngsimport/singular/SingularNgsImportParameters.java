/*
 * Declares the Singular import parameters. It inherits the read-orientation and paired-end keys,
 * uses the Singular file filter and adds a join-lanes flag in its own "Singular options" group.
 * Paired-end reading is on by default.
 */
package com.zalvevio.genomics.base.algo.ngsimport.singular;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.FileFilters;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsReadOrientation;

public class SingularNgsImportParameters extends NgsImportParamsReadOrientation {

    public static final String ID = "ngs_import_singular_Parameters";

    public static final String SINGULAR_GROUP_CAPTION = "Singular options";

    public final ParameterGroup singularGroup = ParameterGroup.childOf(topGroup, SINGULAR_GROUP_CAPTION);
    /**
     * Defaults to false. SingularNgsImportAlgo.getFileGroups reads it and passes it on to
     * name-based grouping, so lane files are only merged when the user asks.
     */
    public final BooleanKey joinLanes = Keys
            .newBooleanKey(this, "joinLanes")
            .withOptionKey("join-lanes")
            .describedAs("Files originating from the same sample, but different lanes on the instrument, will be joined on import")
            .labelled("Join reads from different lanes")
            .inGroup(singularGroup)
            .defaultsTo(false)
            .done();

    public SingularNgsImportParameters(AlgoParameters algoParameters) {
        super(algoParameters, FileFilters.createSingularFileFilter());
        // Adds joinLanes to the key set built by the superclass constructor, so it is handled with
        // the inherited keys.
        keys.addKeys(joinLanes);
    }

    @Override
    protected boolean isPairedEndTrueByDefault() {
        return true;
    }

    @Override
    public String getClassKey() {
        return ID;
    }
}
