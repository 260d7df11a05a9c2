/*
 * Export parameters for the coverage export, adding one optional key that selects annotation
 * tracks; when it is set, only positions inside those tracks' feature intervals are exported.
 */
package com.zalvevio.genomics.base.ngsexporter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;

public class MappingCoverageExportParameters extends ExportAlgoParameters
{
    /**
     * Places the annotation key in its own group beneath the top export group.
     */
    private final ParameterGroup featureGroup = ParameterGroup.childOf(exportTopGroup, "Annotation track");
    /**
     * A track key that accepts only feature tracks; the final string is the key's identifier.
     */
    public final ClcObjectKey featureTrackKey = ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) ((ClcObjectKeyBuilder) Keys.newTrackKey(new TypeTrackSpec("Select annotation track", FeatureTrack.class), this, "mappingtsvexportannotationtrack")
            .describedAs("Only regions covered by annotations in the selected tracks will be exported"))
            .labelled("Filter by annotation track"))
            .inGroup(featureGroup))
            .done();


    public MappingCoverageExportParameters(AlgoParameters settings)
    {
        super(settings, false);
        // Registers the key alongside the inherited export settings.
        addExtraKey((Key) featureTrackKey);
    }
}
