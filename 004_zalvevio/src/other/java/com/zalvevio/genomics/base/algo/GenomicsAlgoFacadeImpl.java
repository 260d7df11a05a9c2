/*
 * Implements the GenomicsAlgoFacade factory: each method takes the caller's ApplicationContext and
 * returns an Algo for one analysis, so callers reach these algorithms through the facade instead
 * of their concrete classes. Read mapping is delegated to the shared ReadMappingAlgoFacade
 * instance; every other method constructs its algorithm directly with the given context. The class
 * keeps no state between calls.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algo.structuralvariation.algo.StructuralVariantDetectionAlgo;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.genomics.base.algo.GenomicsAlgoFacade;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoFacade;
import com.zalvevio.genomics.base.BasicVariantDetection;
import com.zalvevio.genomics.base.FixedPloidyVariantDetection;
import com.zalvevio.genomics.base.LowFrequencyVariantDetection;
import com.zalvevio.genomics.base.algo.rnaseq.rna.RnaSeqDifferentialExpressionAlgo;
import com.zalvevio.genomics.base.gis.ConservationScoreAlgo;
import com.zalvevio.genomics.base.gis.KnownVariantAnnotationAlgo;
import com.zalvevio.genomics.base.gis.KnownVariantFilterAlgo;
import com.zalvevio.genomics.base.gis.MergeAnnotationTracks;
import com.zalvevio.genomics.base.gis.TrioAnalysisAlgo;
import com.zalvevio.genomics.base.gis.compare.CompareVariantsWithinGroupAlgo;
import com.zalvevio.genomics.base.gis.compare.FisherExactTest;
import com.zalvevio.genomics.base.gis.enrichment.go.GeneSetTestAlgo;
import com.zalvevio.genomics.base.gis.imports.clcobject.ConvertToTracksAlgo;
import com.zalvevio.genomics.base.gis.imports.clcobject.MappingGraphTracksAlgo;
import com.zalvevio.genomics.base.gis.refine.impl.AminoAcidChangeAlgo;
import com.zalvevio.genomics.base.gis.refine.impl.FilterBasedOnOverlapAlgo;
import com.zalvevio.genomics.base.gis.refine.impl.FlankingSequenceAnnotator;
import com.zalvevio.genomics.base.gis.refine.impl.MarginalCallsFilter;
import com.zalvevio.genomics.base.gis.refine.impl.OverlapAnnotationAlgo;
import com.zalvevio.main.tracks.conversion.ConvertFromAlgo;
import com.zalvevio.plugins.TargetRegionStatistics;

public class GenomicsAlgoFacadeImpl extends GenomicsAlgoFacade {
    public static final int UNOBFUSCATED = 0;

    public Algo createReadMappingAlgo(ApplicationContext session) {
	// Whether a new object comes back each time is decided by the shared read-mapping facade, not
	// here.
	return ReadMappingAlgoFacade.getInstance().createReadMappingAlgo(session);
    }

    public Algo createVariationLowQualityFilterAlgo(
            ApplicationContext session) {
        // The method name and the class differ: low-quality variation filtering is served by
        // MarginalCallsFilter, so search by class when tracing a caller.
        return new MarginalCallsFilter(session);
    }

    public Algo createDbVariantAnnotationAlgo(ApplicationContext session) {
        // Database variant annotation and filtering map to the KnownVariant classes, which take
        // only the context here.
        return new KnownVariantAnnotationAlgo(session);
    }

    public Algo createDbVariantFilterAlgo(ApplicationContext session) {
        return new KnownVariantFilterAlgo(session);
    }

    public Algo createAminoAcidChangeAnnotateAlgo(ApplicationContext session) {
        return new AminoAcidChangeAlgo(session);
    }

    public Algo createConservationScoreAnnotatorAlgo(ApplicationContext session) {
        return new ConservationScoreAlgo(session);
    }

    public Algo createMappingGraphTracksAlgo(ApplicationContext session) {
        return new MappingGraphTracksAlgo(session);
    }
    
    public Algo createTargetRegionStatisticsAlgo(ApplicationContext session) {
        return new TargetRegionStatistics(session);
    }

    public Algo createMergeTracksAlgo(	ApplicationContext session) {
        return new MergeAnnotationTracks(session);
    }

    public Algo createConvertToAlgo(ApplicationContext session) {
        return new ConvertToTracksAlgo(session);
    }

    public Algo createConvertFromAlgo(ApplicationContext session) {
        return new ConvertFromAlgo(session);
    }

    public Algo createCompareVariantsWithinGroupAlgo(ApplicationContext session) {
        return new CompareVariantsWithinGroupAlgo(session);
    }

    public Algo createFisherExactTestAlgo(ApplicationContext session) {
        return new FisherExactTest(session);
    }

    public Algo createAnnotateWithOverlapInformationAlgo(
            ApplicationContext session) {
        return new OverlapAnnotationAlgo(session);
    }

    public Algo createFilterBasedOnOverlapAlgo(ApplicationContext session) {
        return new FilterBasedOnOverlapAlgo(session);
    }

    public Algo createExtractReadsBasedOnOverlapAlgo(ApplicationContext session) {
        // ExtractOverlappingReadsAlgo has no import, so it resolves from this same package, as do
        // IdentifyGraphThresholdAreasAlgo, LocalRealignment, MergeOverlappingPairsAlgo and
        // MutationTesterAlgo.
        return new ExtractOverlappingReadsAlgo(session);
    }

    public Algo createIdentifyGraphThresholdAreasAlgo(
            ApplicationContext session) {
        return new IdentifyGraphThresholdAreasAlgo(session);
    }

    public Algo createAnnotateWithFlankingSequenceAlgo(ApplicationContext session) {
        return new FlankingSequenceAnnotator(session);
    }

    public Algo createTrioAnalysisAlgo(ApplicationContext session) {
        return new TrioAnalysisAlgo(session);
    }

    public Algo createLocalRealignmentAlgo(ApplicationContext session) {
        return new LocalRealignment(session);
    }

    public Algo createMergeOverlappingPairsAlgo(ApplicationContext session) {
        return new MergeOverlappingPairsAlgo(session);
    }

    public Algo createRareVariantCallerAlgo(ApplicationContext session) {
        // The rare-variant caller is built from LowFrequencyVariantDetection; the fixed-ploidy and
        // model-free callers below map to FixedPloidyVariantDetection and BasicVariantDetection.
        return new LowFrequencyVariantDetection(session);
    }

    public Algo createFixedPloidyVariantCallerAlgo(ApplicationContext session) {
        return new FixedPloidyVariantDetection(session);
    }

    public Algo createModelFreeVariantCallerAlgo(ApplicationContext session) {
        return new BasicVariantDetection(session);
    }

    public Algo createIndelsAndStructuralVariantsAlgo(ApplicationContext session) {
        // Indels and structural variants come from StructuralVariantDetectionAlgo, the one
        // algorithm here taken from the api package rather than a genomics package.
        return new StructuralVariantDetectionAlgo(session);
    }

    /**
     * {@inheritDoc}
     */
    public Algo createMutationTesterToolAlgo(ApplicationContext session) {
        return new MutationTesterAlgo(session);
    }

    

    public Algo getStatisticalAnalysisForRnaSeqAlgo(ApplicationContext context)
    {
    	// Despite the get prefix, each call constructs a new algorithm with the given context,
    	// just like the create methods.
    	return new RnaSeqDifferentialExpressionAlgo((context));
    }
    
    public Algo getGeneSetTestingAlgo(ApplicationContext context)
    {
    	// Gene set testing also builds a new GeneSetTestAlgo on every call.
    	return new GeneSetTestAlgo(context);
    }
    
}
