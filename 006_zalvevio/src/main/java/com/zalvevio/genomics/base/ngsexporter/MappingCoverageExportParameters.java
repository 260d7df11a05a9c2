/*
 * Adds one optional annotation-track key to the column-selectable export parameters. The key lets
 * the user pick a feature track, shown in its own "Annotation track" group beneath the export top
 * group.
 */
package com.zalvevio.genomics.base.ngsexporter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ColumnSelectableExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;

public class MappingCoverageExportParameters extends ColumnSelectableExportAlgoParameters {
    private final ParameterGroup featureGroup = ParameterGroup.childOf(exportTopGroup, "Annotation track");

    /**
     * TypeTrackSpec limits the choice to FeatureTrack objects. The key string is the identifier
     * under which the selection is stored.
     */
    public final ClcObjectKey featureTrackKey = Keys.newTrackKey(new TypeTrackSpec("Select annotation track", FeatureTrack.class), this, "mappingtsvexportannotationtrack")
            .describedAs("Only regions covered by annotations in the selected tracks will be exported")
            .labelled("Filter by annotation track")
            .inGroup(featureGroup)
            .done();

    public MappingCoverageExportParameters(AlgoParameters parent){
        super(parent, false);
        // The key is not part of the column selection, so it must be registered separately as an
        // extra key.
        addExtraKey(featureTrackKey);
    }
}
