/*
 * Maps each genomics operation of the facade to the concrete Algo that performs it: variant
 * calling, filtering and annotation, track conversion and merging, realignment and RNA-seq
 * statistics. Every method takes the caller's ApplicationContext and hands it on, so each
 * algorithm runs in the context it was requested for. All methods except read mapping construct a
 * new Algo on each call, so nothing is cached or shared between callers. The class holds no state,
 * so its methods can be called in any order.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algo.structuralvariation.algo.StructuralVariantDetectionAlgo;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.genomics.base.algo.GenomicsAlgoFacade;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoFacade;
import com.zalvevio.genomics.base.algo.extractoverlappingreads.ExtractOverlappingReadsAlgo;
import com.zalvevio.genomics.base.algo.graphthreshold.GraphThresholdAlgo;
import com.zalvevio.genomics.base.algo.localrealignment.algo.LocalRealignmentAlgo;
import com.zalvevio.genomics.base.algo.mergeoverlapping.MergeOverlappingPairsAlgo;
import com.zalvevio.genomics.base.algo.mutationtesttool.MutationTesterToolAlgo;
import com.zalvevio.genomics.base.algo.rnaseq.rna.StatisticalAnalysisForRnaSeqAlgo;
import com.zalvevio.genomics.base.combinedvariantcaller.algo.FixedPloidyVariantAlgo;
import com.zalvevio.genomics.base.combinedvariantcaller.algo.ModelFreeVariantAlgo;
import com.zalvevio.genomics.base.combinedvariantcaller.algo.RareVariantAlgo;
import com.zalvevio.genomics.base.gis.algo.dbcompare.DbVariantAnnotationAlgo;
import com.zalvevio.genomics.base.gis.algo.dbcompare.DbVariantFilterAlgo;
import com.zalvevio.genomics.base.gis.analysis.ConservationScoreAnnotatorAlgo;
import com.zalvevio.genomics.base.gis.analysis.TrioAnalysisAlgo;
import com.zalvevio.genomics.base.gis.compare.fisher.VariantsFisherExactAlgo;
import com.zalvevio.genomics.base.gis.compare.frequency.CompareVariantTracksAlgo;
import com.zalvevio.genomics.base.gis.enrichment.go.GeneSetTestingAlgo;
import com.zalvevio.genomics.base.gis.imports.clcobject.ConvertToTracksAlgo;
import com.zalvevio.genomics.base.gis.imports.clcobject.CreateMappingGraphTracksAlgo;
import com.zalvevio.genomics.base.gis.merge.MergeAnnotationTracksAlgo;
import com.zalvevio.genomics.base.gis.refine.impl.AminoAcidChangeAnnotateAlgo;
import com.zalvevio.genomics.base.gis.refine.impl.AnnotateFlankAlgo;
import com.zalvevio.genomics.base.gis.refine.impl.MarginalCallsFilterAlgo;
import com.zalvevio.genomics.base.gis.refine.impl.OverlapAnnotateAlgo;
import com.zalvevio.genomics.base.gis.refine.impl.OverlapFilterAlgo;
import com.zalvevio.main.tracks.conversion.ConvertFromTracksAlgo;
import com.zalvevio.plugins.trs.algo.TargetRegionsStatisticsAlgo;

/**
 * This class knows about the Algos in the Base program
 * 
 */
public class GenomicsAlgoFacadeImpl extends GenomicsAlgoFacade {

	/**
	 * Read mapping goes through the shared ReadMappingAlgoFacade instance, so which Algo class
	 * comes back is decided there, not here.
	 */
	public Algo createReadMappingAlgo(final ApplicationContext p) {
		return ReadMappingAlgoFacade.getInstance().createReadMappingAlgo(p);
	}

/**
 * The low-quality filter for variants is the marginal-calls filter.
 */
public Algo createVariationLowQualityFilterAlgo(final ApplicationContext p) {
        return new MarginalCallsFilterAlgo(p);
    }

	/**
	 * Annotation with, and filtering against, a variant database use two separate Algo classes.
	 */
	public Algo createDbVariantAnnotationAlgo(final ApplicationContext p) {
		return new DbVariantAnnotationAlgo(p);
	}

	public Algo createDbVariantFilterAlgo(final ApplicationContext p) {
		return new DbVariantFilterAlgo(p);
	}

	public Algo createAminoAcidChangeAnnotateAlgo(final ApplicationContext p) {
		return new AminoAcidChangeAnnotateAlgo(p);
	}

	public Algo createConservationScoreAnnotatorAlgo(final ApplicationContext p) {
		return new ConservationScoreAnnotatorAlgo(p);
	}

	public Algo createMappingGraphTracksAlgo(final ApplicationContext p) {
		return new CreateMappingGraphTracksAlgo(p);
	}

	 public Algo createTargetRegionStatisticsAlgo(final ApplicationContext p) {
		return new TargetRegionsStatisticsAlgo(p);
	}

	public Algo createMergeTracksAlgo(final ApplicationContext p) {
		return new MergeAnnotationTracksAlgo(p);
	}

	/**
	 * Conversion in the two directions is split: the to-tracks Algo comes from the import package,
	 * while the from-tracks Algo comes from the main conversion package.
	 */
	public Algo createConvertToAlgo(final ApplicationContext p) {
		return new ConvertToTracksAlgo(p);
	}

	public Algo createConvertFromAlgo(final ApplicationContext p) {
		return new ConvertFromTracksAlgo(p);
	}

	/**
	 * Comparing variants within a group maps to CompareVariantTracksAlgo from the frequency
	 * comparison package.
	 */
	public Algo createCompareVariantsWithinGroupAlgo(final ApplicationContext p) {
		return new CompareVariantTracksAlgo(p);
	}

	public Algo createFisherExactTestAlgo(final ApplicationContext p) {
		return new VariantsFisherExactAlgo(p);
	}

	/**
	 * Annotating with overlap information, filtering on overlap and extracting overlapping reads
	 * each have their own Algo class.
	 */
	public Algo createAnnotateWithOverlapInformationAlgo(final ApplicationContext p) {
		return new OverlapAnnotateAlgo(p);
	}

	 public Algo createFilterBasedOnOverlapAlgo(final ApplicationContext p) {
		return new OverlapFilterAlgo(p);
	}
       
       public Algo createExtractReadsBasedOnOverlapAlgo(final ApplicationContext p) {
                return new ExtractOverlappingReadsAlgo(p);
        }

	 public Algo createIdentifyGraphThresholdAreasAlgo(final ApplicationContext p) {
		return new GraphThresholdAlgo(p);
	 }

	 public Algo createAnnotateWithFlankingSequenceAlgo(final ApplicationContext p) {
		return new AnnotateFlankAlgo(p);
	 }

	public Algo createTrioAnalysisAlgo(final ApplicationContext p) {
		return new TrioAnalysisAlgo(p);
	}

	/**
	 * Local realignment and merging of overlapping pairs come from separate algo subpackages.
	 */
	public Algo createLocalRealignmentAlgo(final ApplicationContext p) {
		return new LocalRealignmentAlgo(p);
	}

	public Algo createMergeOverlappingPairsAlgo(final ApplicationContext p) {
		return new MergeOverlappingPairsAlgo(p);
	}

	/**
	 * The rare, fixed-ploidy and model-free variant callers are three separate classes from the
	 * same package.
	 */
	public Algo createRareVariantCallerAlgo(final ApplicationContext p) {
		return new RareVariantAlgo(p);
	}

	public Algo createFixedPloidyVariantCallerAlgo(final ApplicationContext p) {
		return new FixedPloidyVariantAlgo(p);
	}

	public Algo createModelFreeVariantCallerAlgo(final ApplicationContext p) {
		return new ModelFreeVariantAlgo(p);
	}

	/**
	 * Indel and structural variant detection uses an Algo from the API package instead of one from
	 * this module.
	 */
	public Algo createIndelsAndStructuralVariantsAlgo(final ApplicationContext p) {
		return new StructuralVariantDetectionAlgo(p);
	}

	public Algo createMutationTesterToolAlgo(final ApplicationContext p) {
		return new MutationTesterToolAlgo(p);
	}
	
	/**
	 * Despite the get prefix, this method and the next build a new Algo on every call, like the
	 * create methods.
	 */
	public Algo getStatisticalAnalysisForRnaSeqAlgo(final ApplicationContext p) {
		return new StatisticalAnalysisForRnaSeqAlgo(p);
	}
	
	public Algo getGeneSetTestingAlgo(final ApplicationContext p) {
		return new GeneSetTestingAlgo(p);
	}
}
