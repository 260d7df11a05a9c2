/*
 * Collects coverage sources together with their case or control labels, and hands both lists to
 * CnvSampleCoverageInfoTrsIndex.buildCoverageInfo. A source is either a read mapping or a
 * precomputed coverage table. Each addInfo call appends to both lists together, so a source and
 * its MappingInfo share an index, and the build step relies on that pairing.
 */
package com.zalvevio.plugins.cnvdetection.tools.coverage;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;

import java.util.ArrayList;
import java.util.List;

public class CnvSampleCoverageInfoBuilder {

    private final List<ClcObject> coverageSources = new ArrayList<>();
    private final List<CnvSampleCoverageInfoTrsIndex.MappingInfo> infos = new ArrayList<>();

    public void addInfo(MatchTrack matchTrack, CnvSampleCoverageInfoTrsIndex.SampleType sampleType) {
        coverageSources.add(matchTrack);
        infos.add(new CnvSampleCoverageInfoTrsIndex.MappingInfo(sampleType, matchTrack.getName()));
    }

    public void addInfo(GeneralClcTabular coverageTable, CnvSampleCoverageInfoTrsIndex.SampleType sampleType) {
        coverageSources.add(coverageTable);
        infos.add(new CnvSampleCoverageInfoTrsIndex.MappingInfo(sampleType, coverageTable.getName()));
    }

    /**
     * Sources are processed in the order they were added, and that order becomes the mapping index
     * used by the returned coverage info.
     */
    public CnvSampleCoverageInfo buildCoverageInfo(FeatureTrack targetTrack, boolean ignoreNonSpecific, boolean ignoreBroken, int availableThreads, Activity activity, OutputHandler handler, Algo algo, TemporaryObjectManager tom) throws AlgoException, InterruptedException {
        return CnvSampleCoverageInfoTrsIndex.buildCoverageInfo(coverageSources, infos, targetTrack, ignoreNonSpecific, ignoreBroken, availableThreads, activity, handler, algo, tom);
    }
}
