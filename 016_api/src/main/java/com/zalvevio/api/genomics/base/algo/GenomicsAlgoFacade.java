/*
 * Exposes one shared factory that creates the genomics algorithms, each method taking an
 * ApplicationContext and returning an Algo. The concrete subclass is looked up by name and built
 * through its no-argument constructor once, while this class initialises, so callers reach it only
 * through getInstance. Every creation method is abstract, so how each algorithm is built lives
 * entirely in the loaded subclass.
 */
package com.zalvevio.api.genomics.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

public abstract class GenomicsAlgoFacade {

  /**
   * Filled once during static initialisation; because the field is final and createInstance is
   * called only here, a failed load cannot be retried later.
   */
  private final static GenomicsAlgoFacade INSTANCE = createInstance();

  private static GenomicsAlgoFacade createInstance() {
      String name = "com.zalvevio.genomics.base.algo.GenomicsAlgoFacadeImpl";
    try {
      // The one-argument Class.forName resolves the name through the class loader that loaded this
      // class, not the thread's context loader, so the implementation must be visible to that
      // loader.
      return (GenomicsAlgoFacade) Class.forName(name).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      ClcLogger.Core.error("Problem instantiating '" + name + "'", e);
      // On failure the field stays null, so getInstance returns null and any caller that
      // dereferences it throws NullPointerException.
      return null;
    }
  }

  public static GenomicsAlgoFacade getInstance() {
    return INSTANCE;
  }

  public abstract Algo createReadMappingAlgo(ApplicationContext context);

  public abstract Algo createVariationLowQualityFilterAlgo(ApplicationContext context);

  public abstract Algo createDbVariantAnnotationAlgo(ApplicationContext context);

  public abstract Algo createDbVariantFilterAlgo(ApplicationContext context);

  public abstract Algo createAminoAcidChangeAnnotateAlgo(ApplicationContext context);

  public abstract Algo createConservationScoreAnnotatorAlgo(ApplicationContext context);

  public abstract Algo createMappingGraphTracksAlgo(ApplicationContext context);

  public abstract Algo createTargetRegionStatisticsAlgo(ApplicationContext context);

  public abstract Algo createMergeTracksAlgo(ApplicationContext context);

  public abstract Algo createConvertToAlgo(ApplicationContext context);

  public abstract Algo createConvertFromAlgo(ApplicationContext context);

  public abstract Algo createCompareVariantsWithinGroupAlgo(ApplicationContext context);

  public abstract Algo createFisherExactTestAlgo(ApplicationContext context);

  public abstract Algo createAnnotateWithOverlapInformationAlgo(ApplicationContext context);

  public abstract Algo createFilterBasedOnOverlapAlgo(ApplicationContext context);

  public abstract Algo createExtractReadsBasedOnOverlapAlgo(ApplicationContext context);

  public abstract Algo createIdentifyGraphThresholdAreasAlgo(ApplicationContext context);

  public abstract Algo createAnnotateWithFlankingSequenceAlgo(ApplicationContext context);

  public abstract Algo createTrioAnalysisAlgo(ApplicationContext context);

  public abstract Algo createLocalRealignmentAlgo(ApplicationContext context);

  public abstract Algo createMergeOverlappingPairsAlgo(ApplicationContext context);

  public abstract Algo createRareVariantCallerAlgo(ApplicationContext context);

  public abstract Algo createFixedPloidyVariantCallerAlgo(ApplicationContext context);

  public abstract Algo createModelFreeVariantCallerAlgo(ApplicationContext context);

  public abstract Algo createIndelsAndStructuralVariantsAlgo(ApplicationContext context);

  public abstract Algo createMutationTesterToolAlgo(ApplicationContext context);

  public abstract Algo getStatisticalAnalysisForRnaSeqAlgo(ApplicationContext applicationContext);

  public abstract Algo getGeneSetTestingAlgo(ApplicationContext applicationContext);
}
