/*
 * Sets up a multi-threaded analysis that reads one read mapping and can send structural variants,
 * InDels, breakpoints and a report to separate output channels. The constructor declares these
 * channels, and alignParametersToChannelUse writes which outputs are in use into the parameters.
 * checkParametersAndInput rejects bad input before a run. calculate reads the thread count and
 * hands control to calculateInner in the parent class. The parent then asks
 * getSignatureFinderParameters for the signature finder's settings and passes the results to
 * postToChannels, which sends each one to its channel.
 */
package com.zalvevio.api.base.algo.structuralvariation.algo;

import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.genomics.base.algo.structuralvariation.StructuralVariantDetectionInterpreter;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = -1)
public class StructuralVariantDetectionAlgo extends AbstractVariantDetectionAlgo {
  public static final String ID = "structural_variant_detection";
  private static final double VERSION = 2.0;
  public static final String NAME = "InDels and Structural Variants";
  public static long algoVersionUID = 5988833175851494000L;

  /**
   * The single input channel; checkParametersAndInput requires every object it delivers to be a
   * ReadMappingObject.
   */
  public static final ChannelDescription<ReadMappingObject> READ_MAPPING = ChannelDescription
      .create("Read Mapping or Reads Track", ReadMappingObject.class, "read-mapping");
  public static final ChannelDescription<FeatureTrack> STRUCTURAL_VARIANTS = ChannelDescription
      .create("Structural Variants", FeatureTrack.class, "variant-track");
  public static final ChannelDescription<VariantTrack> INDEL = ChannelDescription
      .create("InDels", VariantTrack.class, "indel-track");
  public static final ChannelDescription<FeatureTrack> BREAKPOINTS = ChannelDescription
      .create("Breakpoints", FeatureTrack.class, "breakpoints");

  static {
    // Calling this empty static method forces the section builder class to initialise, which runs
    // its own static registration; that registration therefore happens whenever this class is
    // loaded.
    StructuralVariantsSectionBuilder.registerStructuralVariantsSectionBuilder();
  }
  
  /**
   * Declares one input and four outputs; REPORT_OUTPUT is inherited from the parent class rather
   * than declared here.
   */
  public StructuralVariantDetectionAlgo(ApplicationContext applicationContext) {
    super(applicationContext);
    addInputChannel(READ_MAPPING.createDefaultInputChannel());
    addOutputChannel(STRUCTURAL_VARIANTS.createDefaultOutputChannel());
    addOutputChannel(INDEL.createDefaultOutputChannel());
    addOutputChannel(BREAKPOINTS.createDefaultOutputChannel());
    addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
  }

  @Override
  public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> problems) {
    // Each flag records whether its channel is among those in use, so an output that nothing
    // consumes can be switched off through the parameters.
    StructuralVariantDetectionInterpreter interpreter = new StructuralVariantDetectionInterpreter(getParameters());
    interpreter.report.put(usedChannels.contains(REPORT_OUTPUT));
    interpreter.breakpoints.put(usedChannels.contains(BREAKPOINTS));
    interpreter.structVariants.put(usedChannels.contains(STRUCTURAL_VARIANTS));
    interpreter.indel.put(usedChannels.contains(INDEL));
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Collection<StructuralVariantDetectionInterpreter> getInterpreters(AlgoParameters parameters) {
    return CreateList.of(new StructuralVariantDetectionInterpreter(parameters));
  }

  /**
   * Only keys present in the map are posted, so a result type that was not produced leaves its
   * channel empty. The casts depend on each key holding the matching track type.
   */
  @Override
  protected void postToChannels(EnumMap<OutputOptions, ClcObject> variants, OutputHandler handler) throws InterruptedException, AlgoException {
    // Signature results are posted to the BREAKPOINTS channel; the two names differ but refer to
    // the same output.
    if (variants.containsKey(OutputOptions.SIGNATURES)) {
      post(BREAKPOINTS, handler, (FeatureTrack) variants.get(OutputOptions.SIGNATURES));
    }
    if (variants.containsKey(OutputOptions.INDELS)) {
      post(INDEL, handler, (VariantTrack) variants.get(OutputOptions.INDELS));
    }
    if (variants.containsKey(OutputOptions.STRUCTURAL_VARIANTS)) {
      post(STRUCTURAL_VARIANTS, handler, (FeatureTrack) variants.get(OutputOptions.STRUCTURAL_VARIANTS));
    }
  }
  
  @Override
  public String getClassKey() {
    return ID;
  }

  /**
   * The checks run in order and each early return skips the checks after it, so at most one input
   * problem is reported per call.
   */
  @Override
  public void checkParametersAndInput(Target<String> problems) {
    super.checkParametersAndInput(problems);
    // Stops at the first object that is not a read mapping.
    for (ClcObject input : getInputObjectsIteratorProvider()) {
      if (!(input instanceof ReadMappingObject)) {
        problems.put("Input elements must be read mapping types");
        return;
      }
    }
    // Rejects input sets that ReadMappingTools does not accept as a read mapping set, such as
    // reference mappings mixed with de-novo results.
    if (!ReadMappingTools.definesReadMapping(getInputObjectsIteratorProvider())) {
      problems.put("Cannot mix reference mappings with de-novo results");
      return;
      
    }
    // Each masking track is compared with the genome of the first input mapping. A mask whose
    // genome is incompatible adds a problem but does not stop the loop.
    for (StructuralVariantDetectionInterpreter p : getInterpreters(getParameters())) {
      List<ClcObject> masks = p.maskingTrack.getClcObjects(getApplicationContext());
      for (ClcObject maskobject : masks) {
        if (maskobject != null) {
          Track<?> mask =  (Track<?>)maskobject;
          ReadMappingObject mapping = (ReadMappingObject)getInputObjectsIterator().next(); 
          Genome mappingGenome = Genome.fromReadMapping(mapping.asSequenceMapping());
          if (!mask.getGenome().isCompatible(mappingGenome))
            problems.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
        }
      }
    }
  }

  @Override
  public double getVersion() {
    return VERSION;
  }

  @Override
  public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
    // The thread count comes from the keyThreads parameter and is passed straight to the parent's
    // worker loop.
    int threadCount = new StructuralVariantDetectionInterpreter(getParameters()).keyThreads.get();
    calculateInner(handler, objectModificationExecutor, threadCount);
  }

  /**
   * Builds a new, separate parameter set for the signature finder from this analysis's settings,
   * and leaves this analysis's own parameters unchanged.
   */
  @Override
  protected AlgoParameters getSignatureFinderParameters() {
    AlgoParameters parameters = new AlgoParameters();
    SignatureFinderInterpreter signatureInterpreter = new SignatureFinderInterpreter(parameters);
    StructuralVariantDetectionInterpreter variantInterpreter = new StructuralVariantDetectionInterpreter(getParameters());
    // Defaults are applied first so that the values copied below override them.
    signatureInterpreter.setToDefault();
    // The analysis type is fixed to SV. minLength is fixed to 0 and interVariant to false, so the
    // user cannot change these three.
    signatureInterpreter.analysisType.put(SignatureFinderInterpreter.AnalysisType.SV);
    signatureInterpreter.maxNumberMismatches.put(variantInterpreter.maxNumberMismatches.get());
    signatureInterpreter.minLength.put(0);
    signatureInterpreter.pValue.put(variantInterpreter.pValue.get());
    signatureInterpreter.report.put(variantInterpreter.report.get());
    signatureInterpreter.signatures.put(variantInterpreter.breakpoints.get());
    signatureInterpreter.indel.put(variantInterpreter.indel.get());
    signatureInterpreter.structVariant.put(variantInterpreter.structVariants.get());
    signatureInterpreter.ignoreBrokenPairs.put(variantInterpreter.ignoreBrokenPairs.get());
    signatureInterpreter.minConsensusCoverage.put(variantInterpreter.minConsensusCoverage.get());
    signatureInterpreter.minQScore.put(variantInterpreter.minQScore.get());
    signatureInterpreter.interVariant.put(false);

    // With filtering off the threshold drops to 1. For example, filter false with minNumberOfReads
    // 5 gives 1, while filter true gives 5.
    int minReads = variantInterpreter.filter.get() ? variantInterpreter.minNumberOfReads.get() : 1;

    signatureInterpreter.minNumberOfReads.put(minReads);
    return parameters;
  }

  /**
   * For example, "Sample A" gives "Sample A structural variants report".
   */
  @Override
  protected String getReportName(String name) {
    return name + " structural variants report";
  }
}
