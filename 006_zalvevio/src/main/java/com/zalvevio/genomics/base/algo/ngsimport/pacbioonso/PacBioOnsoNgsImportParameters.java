/*
 * Declares the Onso import parameters. They add a join-lanes option, in its own group under the
 * top group, to the inherited read-orientation and paired-end options, and they use an
 * Onso-specific file filter. Paired-end import is on by default.
 */
package com.zalvevio.genomics.base.algo.ngsimport.pacbioonso;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.FileFilters;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsReadOrientation;

/**
 * Parameters for importing PacBio Onso data.
 */
public class PacBioOnsoNgsImportParameters extends NgsImportParamsReadOrientation {

    public static final String ID = "ngs_import_pacbio_onso_Parameters";
    public static final String PACBIO_ONSO_GROUP_CAPTION = "PacBio Onso options";

    /**
     * The group is nested under topGroup, which this class inherits, so the Onso option is shown
     * beneath the shared import options.
     */
    public final ParameterGroup pacbioOnsoGroup = ParameterGroup.childOf(topGroup, PACBIO_ONSO_GROUP_CAPTION);

    /**
     * After each builder step the result is cast back to BooleanKeyBuilder so the chain can go on.
     * The key is named "joinLanes", uses the option key "join-lanes" and defaults to false.
     */
    public final BooleanKey joinLanes
            = ((BooleanKeyBuilder) (Object) ((BooleanKeyBuilder) (Object) ((BooleanKeyBuilder) (Object) ((BooleanKeyBuilder) (Object) ((BooleanKeyBuilder) (Object) Keys.newBooleanKey(this, "joinLanes")
                    .withOptionKey("join-lanes"))
                    .describedAs("Files originating from the same sample, but different lanes on the instrument, will be joined on import"))
                    .labelled("Join reads from different lanes"))
                    .inGroup(pacbioOnsoGroup))
                    .defaultsTo(false))
                    .done();

    public PacBioOnsoNgsImportParameters(AlgoParameters algoParameters) {
        super(algoParameters, FileFilters.createPacBioOnsoFileFilter());
        // Field initializers run after super() and before this line, so joinLanes is already built
        // here. Registering it adds it to this interpreter's key set.
        keys.addKeys(new Key[]{(Key) joinLanes});
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    protected boolean isPairedEndTrueByDefault() {
        return true;
    }

}
