/*
 * Import parameters for PacBio reads. They add three options in their own group under the top
 * group: reading HQ regions, restricting to sequencing ZMWs, and the quality score encoding. The
 * quality score reuses the quality score type enum declared by the Illumina parameters and
 * defaults to SANGER. The group and keys are field initializers, so they exist before the
 * constructor body registers the keys.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

public class PacBioNgsImportParams extends NgsImportParamsInterpreter {

    /**
     * Declared before the keys because their initializers place each key in this group, and field
     * initializers run in declaration order.
     */
    protected final ParameterGroup pacBioGroup = ParameterGroup.childOf(topGroup, "Pac Bio options");

    public final BooleanKey readHqRegions = Keys.newBooleanKey(this, "readHqRegions").withOptionKey("read-hq-regions").inGroup(pacBioGroup)
        .defaultsTo(false).describedAs("Read HQ regions").labelled("Read HQ regions").done();
    public final BooleanKey onlySequencingZmws = Keys.newBooleanKey(this, "onlySequencingZmws").withOptionKey("only-sequencing-zmws").inGroup(pacBioGroup)
        .defaultsTo(false).describedAs("Read only sequencing ZMWs").labelled("Read only sequencing ZMWs").done();
    public final EnumKey<IlluminaNgsImportParams.QualityScoreType> qualityScore = Keys.newEnumKey(this, "qualityScore", IlluminaNgsImportParams.QualityScoreType.class).withOptionKey("quality-score")
        .inGroup(pacBioGroup).describedAs("Quality score").labelled("Quality score").defaultsTo(IlluminaNgsImportParams.QualityScoreType.SANGER).done();

    public PacBioNgsImportParams(AlgoParameters ap) {
        super(ap);
        this.keys.addKeys(readHqRegions, onlySequencingZmws, qualityScore);
    }

    @Override
    public String getClassKey() {
        return "PacBioNgsImportParams";
    }
}
