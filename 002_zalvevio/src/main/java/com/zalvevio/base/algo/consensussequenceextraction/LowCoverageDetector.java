/*
 * Marks runs of columns whose match total at totalPos is at or below the configured threshold as
 * low-coverage features. The threshold and the handling mode are read once from the parameters in
 * the constructor. When the mode is REMOVE, the residue region shrinks to the single point
 * featureStart; otherwise it runs to residuePos. The main region runs from the inherited
 * mainPosition to an end worked out from the alignment.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersectionStatistics;

import java.util.List;

public class LowCoverageDetector extends AbstractFeatureBuilder {
    private final int coverageThreshold;
    /**
     * True only when low-coverage handling is REMOVE; any other mode keeps the residue span.
     */
    private final boolean removeLowCoverage;

    LowCoverageDetector(MatchIntersectionStatistics matchStatistics, SymbolSource symbolSource,
                        GlobalAlignment alignment, ExtractConsensusSequenceParameterInterpreter param) {
        super(matchStatistics, symbolSource, alignment, param);
        this.coverageThreshold = param.lowCoverageThreshold.get();
        this.removeLowCoverage = param.lowCoverageHandling.get()
                .equals(ExtractConsensusSequenceParameterInterpreter.LowCoverageHandling.REMOVE);
    }

    @Override
    protected boolean startsFeature(int position, int residuePos, int totalPos, ConsensusColumn column) {
        // The test is inclusive: with a threshold of 3, a total of 3 starts a feature and a total
        // of 4 does not. The column itself is not looked at, so a null column can start one too.
        return matchStatistics.getMatchTotals().get(totalPos) <= coverageThreshold;
    }

    @Override
    protected Feature createFeature(int position, int residuePos, int totalPos, ConsensusColumn column) {
        int mainPos = alignment.getMainPosition(true, position);
        if (mainPos < 0) {
            mainPos = ~mainPos;
        }
        return buildLowCoverageFeature(position, residuePos, mainPos);
    }

    private Feature buildLowCoverageFeature(int position, int residuePos, int mainPos) {
        return lowCoverageFeature(new Region(featureStart, removeLowCoverage ? featureStart : residuePos),
                new Region(this.mainPosition, mainPos));
    }

    @Override
    public List<Feature> takeFeatures(int position, int residuePos, int totalPos) {
        if (pending) {
            // main position just after the previous column
            int mainPos = alignment.getMainPosition(true, position - 1);
            if (mainPos < 0) {
                mainPos = ~mainPos;
            }

            // Moves one past the previous column's main position. If position - 1 maps to -8, the
            // complement gives 7 and the end becomes 8.
            mainPos++;

            Feature feature = buildLowCoverageFeature(position, residuePos, mainPos);
            features.add(feature);
            pending = false;
        }

        List<Feature> result = CreateList.of();
        result.addAll(features);
        features.clear();
        return result;
    }

    public static Feature lowCoverageFeature(Region cutRegion, Region mainRegion) {
        // Length comes from the main region rather than the cut region, so the one-point cut
        // region used under REMOVE does not shrink it.
        int length = mainRegion.getLastPos().getMax() - mainRegion.getFirstPos().getMin();
        return new Feature(FeatureTypes.LOW_COVERAGE, cutRegion, FeatureTypes.LOW_COVERAGE, CreateList.of(
                new ClcKeyValue("Length (low coverage)", length),
                referenceAnnotation(mainRegion)));
    }
}
