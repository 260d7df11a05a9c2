/*
 * Filters an input track, keeping either the items that overlap items of the tracks named by the
 * key_parameter_track parameter or only those that do not, depending on the keep-overlapping
 * parameter. calculate looks at the first input object and builds one of four private inner algos
 * for a variant, feature, expression or statistical comparison track, gives it this algo's input
 * provider and parameters, and runs it. Each inner algo builds a result object for the current
 * item and asks filterOverlappingItem on the outer instance whether to return it or null. The
 * inner algos report the outer algo's name, class key, version, output tag and parameter
 * interpreter, and they write to output channels created in the outer constructor.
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
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algovalidation.AlgoCLTComplianceChecker;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItemImpl;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.genomics.base.gis.algo.AbstractExpressionOverlapAlgo;
import com.zalvevio.api.genomics.base.gis.algo.AbstractFeatureOverlapAlgo;
import com.zalvevio.api.genomics.base.gis.algo.AbstractTrackOverlapAlgo;
import com.zalvevio.api.genomics.base.gis.algo.AbstractVariantOverlapAlgo;
import com.zalvevio.api.genomics.base.gis.parameter.FilterBasedOnOverlapParameters;

import java.util.Iterator;
import java.util.List;

/**
 * Both the minimum and the maximum thread count are one, so this algo runs on a single thread.
 */
@Streaming
@NonExclusive(minThreads=1, maxThreads=1)
public class FilterBasedOnOverlapAlgo extends AbstractTrackOverlapAlgo {
  public static long versionUid = -4895068971153988850L;

  /**
   * The input accepts any Track; the four output descriptions below give one output per supported
   * track kind.
   */
  public static final ChannelDescription<Track> inputTrackChannel =
      new ChannelDescription<Track>("Input Track", "Input Track", Track.class, "input-track-overlap-annotate");
  public static final ChannelDescription<FeatureTrack> annotationTrackChannel =
      new ChannelDescription<FeatureTrack>("Annotation Track", "Annotation Track", FeatureTrack.class, "refined-feature-track-overlap-annotate");
  public static final ChannelDescription<VariantTrack> variantTrackChannel =
      new ChannelDescription<VariantTrack>("Variant Track", "Variant Track", VariantTrack.class, "refined-variant-track-overlap-annotate");
  public static final ChannelDescription<ExpressionTrack> expressionTrackChannel =
      new ChannelDescription<ExpressionTrack>("Expression Track", "Expression Track", ExpressionTrack.class, "refined-expression-track-overlap-annotate");
  public static final ChannelDescription<StatisticalComparisonTrack> statisticalComparisonTrackChannel =
      new ChannelDescription<StatisticalComparisonTrack>(
          "Statistical Comparison Track",
          "Statistical Comparison Track",
          StatisticalComparisonTrack.class,
          "refined-statistical-comparison-track-overlap-annotate");

  /**
   * These output channels are created once here and then also registered on the inner algo that
   * calculate builds, so that algo's results arrive on this algo's outputs.
   */
  public final OutputChannel<FeatureTrack> featureOutputChannel;
  public final OutputChannel<VariantTrack> variantOutputChannel;
  public final OutputChannel<ExpressionTrack> expressionOutputChannel;
  public final OutputChannel<StatisticalComparisonTrack> statisticalComparisonOutputChannel;

  /**
   * All four outputs are registered up front because the track kind is only known when calculate
   * runs; only the output that matches the input's kind is handed to the inner algo.
   */
  public FilterBasedOnOverlapAlgo(ApplicationContext context) {
    super(context);
    addInputChannel(inputTrackChannel.createDefaultInputChannel());
    featureOutputChannel = annotationTrackChannel.createDefaultOutputChannel();
    addOutputChannel(featureOutputChannel);
    variantOutputChannel = variantTrackChannel.createDefaultOutputChannel();
    addOutputChannel(variantOutputChannel);
    expressionOutputChannel = expressionTrackChannel.createDefaultOutputChannel();
    addOutputChannel(expressionOutputChannel);
    statisticalComparisonOutputChannel = statisticalComparisonTrackChannel.createDefaultOutputChannel();
    addOutputChannel(statisticalComparisonOutputChannel);
  }

  @Override
  public void checkParametersAndInput(Target<String> target) {
    // Validation receives both the input tracks and the tracks resolved from key_parameter_track
    // in the current parameters.
    TrackOverlapAnnotator.validateTrackInputs(target,
        getInputObjectsIterator(),
        new FilterBasedOnOverlapParameters(getParameters()).key_parameter_track.getClcObjects(getApplicationContext()), false);
  }

  /**
   * Single factory for the parameter interpreter, used by getInterpreter, by filterOverlappingItem
   * and by every inner algo, so overriding it changes how parameters are read everywhere.
   */
  protected FilterBasedOnOverlapParameters createFilterParameters(AlgoParameters params) {
    return new FilterBasedOnOverlapParameters(params);
  }

  @Override
  public void calculate(OutputHandler outputs, CallableExecutor executor) throws AlgoException, InterruptedException {
    // Only the first input object is inspected, and its kind picks the handler for the whole run.
    ClcObject obj = getInputObjectsIterator().next();

    Algo algo;
    // The algorithm to run is chosen by the type of the first input track.
    if ((obj instanceof VariantTrack) || (obj instanceof FeatureTrack && ((FeatureTrack) obj).getTrackType().equals(FeatureTrackType.VARIATION))) {
      algo = new VariantOverlapAlgo(getApplicationContext(), this, getActivity());
    } else if (obj instanceof FeatureTrack) {
      algo = new FeatureOverlapAlgo(getApplicationContext(), this, getActivity());
    } else if (obj instanceof ExpressionTrack) {
      algo = new ExpressionOverlapAlgo(getApplicationContext(), this, getActivity());
    } else if (obj instanceof StatisticalComparisonTrack) {
      algo = new StatisticalComparisonOverlapAlgo(getApplicationContext(), this, getActivity());
    } else {
      // Any track kind that matches none of the branches above stops the run with an
      // AlgoException.
      throw new AlgoException("Missing handler for input type: " + obj.getClassKey());
    }
    // The inner algo must get the same inputs and parameters as this algo before calculate is
    // called on it, because it reads nothing from the outer instance by itself.
    algo.setInputObjectsIteratorProvider(getInputObjectsIteratorProvider());
    algo.setParameters(getParameters());
    algo.calculate(outputs, executor);
  }

  /**
   * Runs the overlap filter on statistical comparison tracks and otherwise presents itself as the
   * outer algo.
   */
  private final class StatisticalComparisonOverlapAlgo extends AbstractStatisticalComparisonAlgo {
    public static final long versionUid = 518551320759L;
    /**
     * outer and activity are assigned only after super(context) returns, so outer is still null
     * while the superclass constructor runs; the methods below that test outer for null cover that
     * window.
     */
    FilterBasedOnOverlapAlgo outer;
    Activity activity;

    public StatisticalComparisonOverlapAlgo(ApplicationContext context, FilterBasedOnOverlapAlgo p_outer, Activity activity) {
      super(context);
      this.outer = p_outer;
      this.activity = activity;
      addOutputChannel(outer.statisticalComparisonOutputChannel);
      // The check runs only when assertions are enabled, and checkAlgoVersion always returns true,
      // so only the UID assertion inside it can fail.
      assert checkAlgoVersion();
    }

    private boolean checkAlgoVersion() {
      assert generateAlgoVersionUID() == versionUid : "Algo version UID is " + generateAlgoVersionUID() + ", expected " + versionUid;
      AlgoCLTComplianceChecker.checkAlgo(this);
      return true;
    }

    public boolean postponeAlgoCLTComplianceValidation() {
      return outer == null;
    }

    @Override
    public long generateAlgoVersionUID() {
      // While outer is null the UID is reported as 0 instead of calling the superclass version.
      if (outer == null) {
        return 0L;
      }
      return super.generateAlgoVersionUID();
    }

    @Override
    public Activity getActivity() {
      return activity;
    }

    @Override
    protected ChannelDescription<StatisticalComparisonTrack> getOutputChannel() {
      return statisticalComparisonTrackChannel;
    }

    @Override
    public StatisticalComparisonTrackItem processItem(TrackItem<StatisticalComparisonTrackItem> trackItem,
        List<Iterator<TrackItem<?>>> overlappingFeatureIterators) {
      // A new item is built from the current one, and the outer filter returns either that object
      // or null, which this method passes on.
      Annotatable result = new StatisticalComparisonTrackItemImpl(trackItem.get());
      return (StatisticalComparisonTrackItem) outer.filterOverlappingItem(result, trackItem, overlappingFeatureIterators);
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters p) {
      // Parameters are read through the outer algo's interpreter, so both algos read the same
      // parameter keys.
      return outer.createFilterParameters(p);
    }

    @Override
    protected String getOutputTag() {
      return outer.getOutputTag();
    }

    @Override
    public String getName() {
      return outer.getName();
    }

    @Override
    public String getClassKey() {
      return outer.getClassKey();
    }

    @Override
    public double getVersion() {
      return outer.getVersion();
    }
  }

  /**
   * Runs the overlap filter on expression tracks; its members mirror the other inner algos.
   */
  private class ExpressionOverlapAlgo extends AbstractExpressionOverlapAlgo {
    public static final long versionUid = 518551320674L;
    FilterBasedOnOverlapAlgo outer;
    Activity activity;

    public ExpressionOverlapAlgo(ApplicationContext context, FilterBasedOnOverlapAlgo p_outer, Activity activity) {
      super(context);
      this.outer = p_outer;
      this.activity = activity;
      // Registers the outer algo's expression output so that results land on the outer algo's
      // channel.
      addOutputChannel(outer.expressionOutputChannel);
      assert checkAlgoVersion();
    }

    private boolean checkAlgoVersion() {
      assert generateAlgoVersionUID() == versionUid : "Algo version UID is " + generateAlgoVersionUID() + ", expected " + versionUid;
      AlgoCLTComplianceChecker.checkAlgo(this);
      return true;
    }

    public boolean postponeAlgoCLTComplianceValidation() {
      return outer == null;
    }

    @Override
    public long generateAlgoVersionUID() {
      if (outer == null) {
        return 0L;
      }
      return super.generateAlgoVersionUID();
    }

    @Override
    public Activity getActivity() {
      return activity;
    }

    protected ChannelDescription<ExpressionTrack> getTrackOutputChannel() {
      return expressionTrackChannel;
    }

    public Feature processFeature(TrackItem<Feature> trackItem, List<Iterator<TrackItem<?>>> overlappingFeatureIterators) {
      // The Feature copy from the track item is what is returned when the filter keeps the item.
      Annotatable result = new Feature(trackItem.get());
      return (Feature) outer.filterOverlappingItem(result, trackItem, overlappingFeatureIterators);
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters p) {
      return outer.createFilterParameters(p);
    }

    protected String getOutputTag() {
      return outer.getOutputTag();
    }

    @Override
    public String getName() {
      return outer.getName();
    }

    @Override
    public String getClassKey() {
      return outer.getClassKey();
    }

    @Override
    public double getVersion() {
      return outer.getVersion();
    }
  }

  /**
   * Runs the overlap filter on variant tracks, including feature tracks of type VARIATION as
   * chosen in calculate.
   */
  private class VariantOverlapAlgo extends AbstractVariantOverlapAlgo {
    public static final long versionUid = 518551320756L;
    FilterBasedOnOverlapAlgo outer;
    Activity activity;

    public VariantOverlapAlgo(ApplicationContext context, FilterBasedOnOverlapAlgo p_outer, Activity activity) {
      super(context);
      this.outer = p_outer;
      this.activity = activity;
      addOutputChannel(outer.variantOutputChannel);
      assert checkAlgoVersion();
    }

    private boolean checkAlgoVersion() {
      assert generateAlgoVersionUID() == versionUid : "Algo version UID is " + generateAlgoVersionUID() + ", expected " + versionUid;
      AlgoCLTComplianceChecker.checkAlgo(this);
      return true;
    }

    @Override
    public long generateAlgoVersionUID() {
      if (outer == null) {
        return 0L;
      }
      return super.generateAlgoVersionUID();
    }

    public boolean postponeAlgoCLTComplianceValidation() {
      return outer == null;
    }

    @Override
    public Activity getActivity() {
      return activity;
    }

    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
      return variantTrackChannel;
    }

    public Variant processVariant(TrackItem<Variant> trackItem, List<Iterator<TrackItem<?>>> overlappingFeatureIterators) {
      // createObject on the variant supplies the object that is returned if the filter keeps it.
      Annotatable result = trackItem.get().createObject();

      return (Variant) outer.filterOverlappingItem(result, trackItem, overlappingFeatureIterators);
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters p) {
      return outer.createFilterParameters(p);
    }

    protected String getOutputTag() {
      return outer.getOutputTag();
    }

    @Override
    public String getName() {
      return outer.getName();
    }

    @Override
    public String getClassKey() {
      return outer.getClassKey();
    }

    @Override
    public double getVersion() {
      return outer.getVersion();
    }
  }

  /**
   * Runs the overlap filter on feature tracks of any type other than VARIATION.
   */
  private class FeatureOverlapAlgo extends AbstractFeatureOverlapAlgo {
    public static final long versionUid = 518551320660L;
    FilterBasedOnOverlapAlgo outer;
    Activity activity;

    public FeatureOverlapAlgo(ApplicationContext context, FilterBasedOnOverlapAlgo p_outer, Activity activity) {
      super(context);
      this.outer = p_outer;
      this.activity = activity;
      addOutputChannel(outer.featureOutputChannel);
      assert checkAlgoVersion();
    }

    private boolean checkAlgoVersion() {
      assert generateAlgoVersionUID() == versionUid : "Algo version UID is " + generateAlgoVersionUID() + ", expected " + versionUid;
      AlgoCLTComplianceChecker.checkAlgo(this);
      return true;
    }

    @Override
    public long generateAlgoVersionUID() {
      if (outer == null) {
        return 0L;
      }
      return super.generateAlgoVersionUID();
    }

    public boolean postponeAlgoCLTComplianceValidation() {
      return outer == null;
    }

    @Override
    public Activity getActivity() {
      return activity;
    }

    protected ChannelDescription<FeatureTrack> getTrackOutputChannel() {
      // Features go to the annotation track output.
      return annotationTrackChannel;
    }

    public Feature processFeature(TrackItem<Feature> trackItem, List<Iterator<TrackItem<?>>> overlappingFeatureIterators) {
      // As in the expression algo, a new Feature is built from the current item before filtering.
      Annotatable result = new Feature(trackItem.get());

      return (Feature) outer.filterOverlappingItem(result, trackItem, overlappingFeatureIterators);
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters p) {
      return outer.createFilterParameters(p);
    }

    protected String getOutputTag() {
      return outer.getOutputTag();
    }

    @Override
    public String getName() {
      return outer.getName();
    }

    @Override
    public String getClassKey() {
      return outer.getClassKey();
    }

    @Override
    public double getVersion() {
      return outer.getVersion();
    }
  }

  /**
   * Returns result when the item's overlap state matches the keep setting and null otherwise. The
   * parameters are read again on each call. The scan stops at the first overlapping item, so the
   * iterators may be left partly consumed, and an empty iterator list counts as no overlap.
   * Example: with keep on, one overlap gives true != true, which is false, so result is returned.
   * With keep off and no overlap, false != false is also false, so result is returned. Keep on
   * without an overlap, or keep off with an overlap, returns null.
   */
  public Annotatable filterOverlappingItem(Annotatable result, TrackItem<?> item, List<Iterator<TrackItem<?>>> overlappingFeatureIterators) {
    FilterBasedOnOverlapParameters parameters = createFilterParameters(getParameters());
    boolean isKeepOverlapping = parameters.getIsKeepOverlapping();

    boolean hasOverlap = false;
    for (Iterator<TrackItem<?>> itemTrackItemIterator : overlappingFeatureIterators) {
      while (itemTrackItemIterator.hasNext()) {
        TrackItem<?> otherTrackItem = itemTrackItemIterator.next();
        // Whether two items overlap is decided by the inherited isOverlapping.
        if (isOverlapping(item, otherTrackItem)) {
          hasOverlap = true;
          // This break leaves only the inner loop; the check after the loop also leaves the outer
          // loop over the remaining iterators.
          break;
        }
      }
      if (hasOverlap) {
        break;
      }
    }

    if (isKeepOverlapping != hasOverlap) {
      return null;
    }

    return result;
  }

  @Override
  protected String getOutputTag() {
    // The inner algos report this tag as their own output tag.
    return "OF";
  }

  @Override
  public String getName() {
    return "Filter Based on Overlap";
  }

  @Override
  public String getClassKey() {
    return "filter_overlapping";
  }

  @Override
  public double getVersion() {
    // Inner algos report this version through getVersion.
    return 1.5;
  }

  @Override
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters inputParameters) {
    return createFilterParameters(inputParameters);
  }
}
