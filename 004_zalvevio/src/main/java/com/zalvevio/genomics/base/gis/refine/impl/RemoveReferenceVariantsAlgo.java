/*
 * Removes variants whose sequence alteration is a ReferenceSequenceAlteration from a variant track
 * and passes every other variant through as a newly created object. calculate reads the thread
 * count from this algo's parameters, builds a private variant-overlap algo, gives it fresh default
 * parameters with only that thread count copied in, and runs it on this algo's inputs. The inner
 * algo writes to this algo's output channel and reports its name, class key, version and output
 * tag.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algovalidation.AlgoCLTComplianceChecker;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;

import java.util.Iterator;
import java.util.List;

/**
 * Up to six threads may be used.
 */
@Streaming
@NonExclusive(minThreads=1, maxThreads=6)
public class RemoveReferenceVariantsAlgo extends Algo {
  public static final String displayName = "Remove Reference Variants (legacy)";
  public static final String nameKey = "filter_reference_variants_name";
  @SuppressWarnings( { "UnusedDeclaration" })
  public static long versionUid = 2014699635L;

  /**
   * Input and output both carry VariantTrack and differ only in their descriptions' keys.
   */
  public static final ChannelDescription<VariantTrack> inputChannel = new ChannelDescription<VariantTrack>("Variant Track", "Variant Track", VariantTrack.class, "input-filter_reference_variants");
  public static final ChannelDescription<VariantTrack> filteredOutputChannel = new ChannelDescription<VariantTrack>("Variant Track", "Variant Track", VariantTrack.class, "filtered-filter_reference_variants");

  /**
   * The inner algo registers this same channel, so the filtered variants appear as this algo's
   * output.
   */
  protected final OutputChannel<VariantTrack> outputChannel;

  public RemoveReferenceVariantsAlgo(ApplicationContext context, ClcLocalizable localizable) {
    super(context, localizable);

    addInputChannel(inputChannel.createDefaultInputChannel());
    outputChannel = filteredOutputChannel.createDefaultOutputChannel();
    addOutputChannel(outputChannel);
  }

  public RemoveReferenceVariantsAlgo(ApplicationContext context) {
    // This constructor passes null as the localizable.
    this(context, null);
  }

  @Override
  public void calculate(OutputHandler outputs, CallableExecutor executor) throws AlgoException, InterruptedException {
    ReferenceVariantFilterAlgo algo = new ReferenceVariantFilterAlgo(getApplicationContext(), this);
    algo.setInputObjectsIteratorProvider(getInputObjectsIteratorProvider());
    FilterReferenceVariantsParameters outerParameters = new FilterReferenceVariantsParameters(getParameters());
    // A missing thread count stops the run with an AlgoException before the inner algo runs.
    Integer threadCount = (Integer) outerParameters.threadCount.get();
    if (threadCount == null) {
      throw new AlgoException("threadCount key has no value");
    }
    // The inner algo starts from its own default parameters, not from this algo's, so the thread
    // count is the only value carried over.
    AlgoParameters algoParameters = algo.createNewDefaultParameterObject();
    VariantOverlapperParameters innerParameters = new VariantOverlapperParameters(algoParameters);
    innerParameters.threadCount.put(threadCount);
    algo.setParameters(algoParameters);
    algo.calculate(outputs, executor);
  }

  /**
   * Used by the inner algo as its output tag.
   */
  public String getFilterOutputTag() {
    return "FR";
  }

  @Override
  public String getName() {
    return displayName;
  }

  @Override
  public String getClassKey() {
    return "filter_reference_variants";
  }

  @Override
  public double getVersion() {
    return 1;
  }

  @Override
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters inputParameters) {
    return new FilterReferenceVariantsParameters(inputParameters);
  }

  /**
   * A variant-overlap algo whose processVariant keeps or drops variants without looking at any
   * overlaps.
   */
  private class ReferenceVariantFilterAlgo extends AbstractVariantOverlapAlgo {
    private RemoveReferenceVariantsAlgo owner;
    public static final long versionUid = 30875L;

    public ReferenceVariantFilterAlgo(ApplicationContext context, RemoveReferenceVariantsAlgo parent) {
      super(context);
      this.owner = parent;
      // outputChannel here is the enclosing instance's field.
      addOutputChannel(outputChannel);
      // The compliance check runs only when assertions are enabled; checkCompliance returns true
      // so the assert itself never fails.
      assert checkCompliance();
    }

    private boolean checkCompliance() {
      AlgoCLTComplianceChecker.checkAlgo(this);
      return true;
    }

    public boolean postponeAlgoCLTComplianceValidation() {
      // Validation is postponed while the owning algo is not yet set
      return owner == null;
    }

    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
      return filteredOutputChannel;
    }

    public Variant processVariant(TrackItem<Variant> variantTrackItem, List<Iterator<TrackItem<?>>> overlappingFeatureIterators) {
      // The overlap iterators are not used. A variant with a reference alteration gives null; any
      // other variant gives a new object from createObject.
      return (variantTrackItem.get().getSequenceAlteration() instanceof ReferenceSequenceAlteration) ? null : variantTrackItem.get().createObject();
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters inputParameters) {
      // Reads the thread count key that calculate wrote into the inner algo's parameters.
      return new VariantOverlapperParameters(inputParameters);
    }

    protected String getOutputTag() {
      // Name, class key, version and tag all come from the owning algo, so output is labelled as
      // coming from it.
      return owner.getFilterOutputTag();
    }

    @Override
    public String getName() {
      return owner.getName();
    }

    @Override
    public String getClassKey() {
      return owner.getClassKey();
    }

    @Override
    public double getVersion() {
      return owner.getVersion();
    }
  }
}
