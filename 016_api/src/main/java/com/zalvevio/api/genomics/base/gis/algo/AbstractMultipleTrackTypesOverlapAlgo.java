/*
 * Runs an overlap-annotation step on one input track of any of four kinds by handing the work to a
 * per-kind delegate algorithm. The constructor registers one input channel and, through
 * getSupportedTrackTypes, builds the four delegates and registers each delegate's output channel.
 * Each delegate holds a back-reference to this object and forwards its name, class key, version,
 * output tag, parameter interpreter and mentionFilteredItems to it. calculate picks the delegate
 * that accepts the input, records it in currentTrackType for getRegion, copies its own activity,
 * input provider and parameters onto it and runs it. For each main item the delegate builds a new
 * item from it and passes that, with iterators over overlapping items, to the subclass's
 * processItem.
 */
package com.zalvevio.api.genomics.base.gis.algo;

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
import com.zalvevio.api.base.util.StringTools;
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.genomics.base.gis.TrackOverlapTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 6)
public abstract class AbstractMultipleTrackTypesOverlapAlgo extends AbstractTrackOverlapAlgo {
  /**
   * Checked with isAssignableFrom in checkParametersAndInput, so subclasses and implementations of
   * these types pass too; a FeatureTrack of VARIATION type passes and is later routed to the
   * variant delegate.
   */
  public static final Set<Class<?>> SUPPORTED_CLASSES =
      Set.of(
          FeatureTrack.class,
          VariantTrack.class,
          ExpressionTrack.class,
          StatisticalComparisonTrack.class);
  /**
   * Stays null until the first getSupportedTrackTypes call fills it. The list order sets the word
   * order in getSupportedTracksString and the channel order in setupChannels.
   */
  protected List<MultipleTrackTypesOverlapType> supportedTrackTypes = null;

  public AbstractMultipleTrackTypesOverlapAlgo(ApplicationContext applicationContext) {
    super(applicationContext);
    // Runs during construction, so the delegates are built and their output channels registered
    // before any subclass constructor body runs.
    setupChannels();
  }

  protected void setupChannels() {
    // The description joins the capitalized delegate descriptions, in list order, with ", " and a
    // final "or ".
    ChannelDescription<Track> channelInputTrack =
        new ChannelDescription<>(
            "Input Track",
            getSupportedTracksString(", ", "or ", StringTools::capitalizeWords),
            Track.class,
            "input-track-overlap-annotate");
    addInputChannel(channelInputTrack.createDefaultInputChannel());
    // The same OutputChannel object is registered on both the delegate, in its constructor, and on
    // this algo; calculate passes one shared handler to the delegate.
    for (MultipleTrackTypesOverlapType trackType : getSupportedTrackTypes()) {
      addOutputChannel(trackType.getOutputChannel());
    }
  }

  /**
   * Synchronized so two concurrent first calls cannot build two sets of delegates, each
   * registering its own channels; List.of makes the cached list unmodifiable.
   */
  protected synchronized List<MultipleTrackTypesOverlapType> getSupportedTrackTypes() {
    if (supportedTrackTypes == null) {
      supportedTrackTypes =
          List.of(
              new FeatureOverlapAnnotateAlgo(getApplicationContext(), this),
              new VariantOverlapAnnotateAlgo(getApplicationContext(), this),
              new ExpressionOverlapAnnotateAlgo(getApplicationContext(), this),
              new StatisticalComparisonOverlapAnnotateAlgo(getApplicationContext(), this));
    }
    return supportedTrackTypes;
  }

  /**
   * Returns a new mutable list in delegate order. Variation-type FeatureTracks, which the variant
   * delegate also accepts, are covered only by the FeatureTrack entry.
   */
  public List<Class<?>> getSupportedTrackClasses() {
    List<Class<?>> supportedTrackClasses = new ArrayList<>();
    for (MultipleTrackTypesOverlapType trackType : getSupportedTrackTypes()) {
      supportedTrackClasses.add(trackType.getTrackTypeClass());
    }
    return supportedTrackClasses;
  }

  public String getSupportedTracksString(String separator, String lastSeparator) {
    return getSupportedTracksString(separator, lastSeparator, Function.identity());
  }

  /**
   * Trace with ", " and "or ": i=0 appends "annotation" with no separator because the builder is
   * empty; i=1 and i=2 add ", " first; at i=3, the last index, ", " then "or " precede the text,
   * giving "annotation, variant, expression, or statistical comparison". The separator test looks
   * at the builder length, so an empty first mapped description would also suppress the next
   * separator.
   */
  public String getSupportedTracksString(
      String separator, String lastSeparator, Function<String, String> trackStringMapper) {
    StringBuilder sb = new StringBuilder();
    List<MultipleTrackTypesOverlapType> supportedTrackTypes = getSupportedTrackTypes();
    for (int i = 0; i < supportedTrackTypes.size(); i++) {
      MultipleTrackTypesOverlapType trackType = supportedTrackTypes.get(i);
      if (sb.length() > 0) {
        sb.append(separator);
        if (i == supportedTrackTypes.size() - 1) {
          sb.append(lastSeparator);
        }
      }
      sb.append(trackStringMapper.apply(trackType.getTrackTypeDescription()));
    }

    return sb.toString();
  }

  /**
   * Yields "Select a annotation, variant, expression, or statistical comparison track" with the
   * current list.
   */
  public String getSupportedTracksInputRestrictorDescription() {
    return "Select a " + getSupportedTracksString(", ", "or ") + " track";
  }

  /**
   * Every object returned must be an instance of a SUPPORTED_CLASSES type or
   * checkParametersAndInput reports a problem.
   */
  protected abstract List<ClcObject> getOverlapTracks();

  /**
   * Receives a new item built from the main item by the active delegate: a Feature for feature and
   * expression tracks, a Variant from createObject, or a StatisticalComparisonTrackItemImpl. The
   * caller casts the result back to that same item type, so the returned Annotatable must be of
   * it.
   */
  protected abstract Annotatable processItem(
      Annotatable newAnnotatable,
      TrackItem<?> mainItem,
      List<Iterator<TrackItem<?>>> overlappingList);

  @Override
  protected abstract boolean mentionFilteredItems();

  /**
   * Set only inside calculate; until then it is null and getRegion cannot be used.
   */
  private MultipleTrackTypesOverlapType currentTrackType = null;

  /**
   * Turns an item into its region using the rule of the delegate chosen for the current input: the
   * feature region, the sequence alteration start and end for variants, or the statistical
   * comparison item's own region.
   */
  protected Region getRegion(Annotatable annotatable) {
    return currentTrackType.getRegion(annotatable);
  }

  /**
   * A wrong input count stops the check at once; the input-type and overlap-track problems are
   * independent and can both be reported.
   */
  @Override
  public void checkParametersAndInput(Target<String> problems) {
    if (getInputObjectsCount() != 1) {
      problems.put("Input must be one track");
      return;
    }

    ClcObject input = getInput();
    if (SUPPORTED_CLASSES.stream().noneMatch(clazz -> clazz.isAssignableFrom(input.getClass()))) {
      problems.put("Input must be a track of type " + getSupportedTracksString(", ", "or "));
    }

    // Reports a single problem however many overlap tracks are of an unsupported type.
    if (getOverlapTracks().stream()
        .anyMatch(
            clcObject ->
                SUPPORTED_CLASSES.stream()
                    .noneMatch(clazz -> clazz.isAssignableFrom(clcObject.getClass())))) {
      problems.put("Overlap tracks must be a track of type " + getSupportedTracksString(", ", "or "));
    }
  }

  @Override
  protected boolean isOverlapping(TrackItem<?> item1, TrackItem<?> item2) {
    return TrackOverlapTools.isOverlappingZeroLengthOverlapsBorders(item1, item2);
  }

  @Override
  public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
      throws AlgoException, InterruptedException {
    // Only the first input is read; checkParametersAndInput requires exactly one.
    ClcObject firstInput = getInputObjectsIterator().next();
    Algo fakeAlgo = null;
    // The loop has no break, so if more than one delegate accepted the input, the last one in list
    // order would be used. Feature and variant delegates split FeatureTracks on the VARIATION
    // type, so a FeatureTrack is accepted by exactly one of them.
    for (MultipleTrackTypesOverlapType trackType : getSupportedTrackTypes()) {
      if (trackType.canHandleInput(firstInput)) {
        fakeAlgo = trackType.getAlgo();
        currentTrackType = trackType;
      }
    }
    if (fakeAlgo == null) {
      throw new AlgoException("Missing handler for input type: " + firstInput.getClassKey());
    } else {
      // These three are set before calculate so the delegate runs with this algo's activity,
      // inputs and parameters instead of its own empty state.
      fakeAlgo.setActivity(getActivity());
      fakeAlgo.setInputObjectsIteratorProvider(getInputObjectsIteratorProvider());
      fakeAlgo.setParameters(getParameters());
      fakeAlgo.calculate(handler, objectModificationExecutor);
    }
  }

  /**
   * Contract each per-kind delegate fulfils: it is its own Algo, says which inputs it accepts,
   * owns one output channel, maps items to regions and describes its track kind for user-facing
   * text.
   */
  protected interface MultipleTrackTypesOverlapType {
    Algo getAlgo();

    void setActivity(Activity activity);

    boolean canHandleInput(ClcObject clcObject);

    OutputChannel<? extends ClcObject> getOutputChannel();

    Region getRegion(Annotatable annotatable);

    String getTrackTypeDescription();

    Class<? extends Track<?>> getTrackTypeClass();
  }

  /**
   * Handles feature tracks of every type except VARIATION, which the variant delegate takes.
   */
  protected class FeatureOverlapAnnotateAlgo extends AbstractFeatureOverlapAlgo
      implements MultipleTrackTypesOverlapType {
    /**
     * Set to the enclosing instance by getSupportedTrackTypes; getName, getClassKey, getVersion,
     * getOutputTag and getInterpreter are forwarded to it so the delegate reports as the outer
     * algo.
     */
    final AbstractMultipleTrackTypesOverlapAlgo realAlgo;
    final ChannelDescription<FeatureTrack> outputChannelDescription =
        new ChannelDescription<>(
            "Annotation Track",
            "Annotation Track",
            FeatureTrack.class,
            "refined-feature-track-overlap-annotate");
    final OutputChannel<FeatureTrack> outputChannel;
    Activity activity;

    public FeatureOverlapAnnotateAlgo(
        ApplicationContext applicationContext, AbstractMultipleTrackTypesOverlapAlgo realAlgo) {
      super(applicationContext);
      this.realAlgo = realAlgo;
      // The channel is created from outputChannelDescription, which field initialization has
      // already assigned when this constructor body runs.
      outputChannel = getTrackOutputChannel().createDefaultOutputChannel();
      addOutputChannel(getOutputChannel());
    }

    @Override
    public Algo getAlgo() {
      return this;
    }

    @Override
    public boolean canHandleInput(ClcObject clcObject) {
      // Uses a pattern variable, so ft is only read when the input is a FeatureTrack.
      return clcObject instanceof FeatureTrack ft
          && !ft.getTrackType().equals(FeatureTrackType.VARIATION);
    }

    @Override
    public Region getRegion(Annotatable annotatable) {
      return ((Feature) annotatable).getRegion();
    }

    @Override
    public String getTrackTypeDescription() {
      return "annotation";
    }

    @Override
    public Class<? extends Track<?>> getTrackTypeClass() {
      return FeatureTrack.class;
    }

    @Override
    public void setActivity(Activity activity) {
      this.activity = activity;
    }

    @Override
    public Activity getActivity() {
      return activity;
    }

    @Override
    public OutputChannel<FeatureTrack> getOutputChannel() {
      return outputChannel;
    }

    @Override
    protected ChannelDescription<FeatureTrack> getTrackOutputChannel() {
      return outputChannelDescription;
    }

    @Override
    public Feature processFeature(
        TrackItem<Feature> mainItem, List<Iterator<TrackItem<?>>> overlappingList) {
      // A new Feature is built from the main item, and the subclass annotates it rather than the
      // main item.
      Annotatable newAnnotatable = new Feature(mainItem.get());
      return (Feature) realAlgo.processItem(newAnnotatable, mainItem, overlappingList);
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
      return realAlgo.getInterpreter(parameters);
    }

    @Override
    protected boolean mentionFilteredItems() {
      // Uses the enclosing instance directly rather than realAlgo; getSupportedTrackTypes passes
      // this as realAlgo, so both reach the same object.
      return AbstractMultipleTrackTypesOverlapAlgo.this.mentionFilteredItems();
    }

    @Override
    protected String getOutputTag() {
      return realAlgo.getOutputTag();
    }

    @Override
    public String getName() {
      return realAlgo.getName();
    }

    @Override
    public String getClassKey() {
      return realAlgo.getClassKey();
    }

    @Override
    public double getVersion() {
      return realAlgo.getVersion();
    }
  }

  /**
   * Handles VariantTracks and FeatureTracks of VARIATION type.
   */
  protected class VariantOverlapAnnotateAlgo extends AbstractVariantOverlapAlgo
      implements MultipleTrackTypesOverlapType {
    final AbstractMultipleTrackTypesOverlapAlgo realAlgo;
    final ChannelDescription<VariantTrack> outputChannelDescription =
        new ChannelDescription<>(
            "Variant Track",
            "Variant Track",
            VariantTrack.class,
            "refined-variant-track-overlap-annotate");
    final OutputChannel<VariantTrack> outputChannel;
    Activity activity;

    public VariantOverlapAnnotateAlgo(
        ApplicationContext applicationContext, AbstractMultipleTrackTypesOverlapAlgo realAlgo) {
      super(applicationContext);
      this.realAlgo = realAlgo;
      // Same construction order as the feature delegate: description field first, then channel,
      // then registration.
      outputChannel = getTrackOutputChannel().createDefaultOutputChannel();
      addOutputChannel(getOutputChannel());
    }

    @Override
    public Algo getAlgo() {
      return this;
    }

    @Override
    public boolean canHandleInput(ClcObject clcObject) {
      return clcObject instanceof VariantTrack
          || (clcObject instanceof FeatureTrack ft
              && ft.getTrackType().equals(FeatureTrackType.VARIATION));
    }

    @Override
    public OutputChannel<? extends ClcObject> getOutputChannel() {
      return outputChannel;
    }

    @Override
    public Region getRegion(Annotatable annotatable) {
      // Region spans the sequence alteration's start to end, e.g. an alteration from 100 to 102
      // gives Region(100, 102).
      Variant variant = (Variant) annotatable;
      return new Region(
          variant.getSequenceAlteration().getStart(), variant.getSequenceAlteration().getEnd());
    }

    @Override
    public String getTrackTypeDescription() {
      return "variant";
    }

    @Override
    public Class<? extends Track<?>> getTrackTypeClass() {
      return VariantTrack.class;
    }

    @Override
    public void setActivity(Activity activity) {
      this.activity = activity;
    }

    @Override
    public Activity getActivity() {
      return activity;
    }

    @Override
    protected ChannelDescription<VariantTrack> getTrackOutputChannel() {
      return outputChannelDescription;
    }

    @Override
    public Variant processVariant(
        TrackItem<Variant> mainItem, List<Iterator<TrackItem<?>>> overlappingList) {
      // createObject gives the new Variant that processItem annotates and returns.
      Annotatable newAnnotatable = mainItem.get().createObject();
      return (Variant) realAlgo.processItem(newAnnotatable, mainItem, overlappingList);
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
      return realAlgo.getInterpreter(parameters);
    }

    @Override
    protected boolean mentionFilteredItems() {
      return AbstractMultipleTrackTypesOverlapAlgo.this.mentionFilteredItems();
    }

    @Override
    protected String getOutputTag() {
      return realAlgo.getOutputTag();
    }

    @Override
    public String getName() {
      return realAlgo.getName();
    }

    @Override
    public String getClassKey() {
      return realAlgo.getClassKey();
    }

    @Override
    public double getVersion() {
      return realAlgo.getVersion();
    }

    /**
     * Returns false for the variant delegate in place of the base class's setting.
     */
    @Override
    protected boolean pruneHomozygousReferenceVariants() {
      return false;
    }
  }

  /**
   * Handles ExpressionTracks; their items are processed as Features, like annotation tracks.
   */
  protected class ExpressionOverlapAnnotateAlgo extends AbstractExpressionOverlapAlgo
      implements MultipleTrackTypesOverlapType {
    final AbstractMultipleTrackTypesOverlapAlgo realAlgo;
    final ChannelDescription<ExpressionTrack> outputChannelDescription =
        new ChannelDescription<>(
            "Expression Track",
            "Expression Track",
            ExpressionTrack.class,
            "refined-expression-track-overlap-annotate");
    final OutputChannel<ExpressionTrack> outputChannel;
    Activity activity;

    public ExpressionOverlapAnnotateAlgo(
        ApplicationContext applicationContext, AbstractMultipleTrackTypesOverlapAlgo realAlgo) {
      super(applicationContext);
      this.realAlgo = realAlgo;
      outputChannel = getTrackOutputChannel().createDefaultOutputChannel();
      addOutputChannel(getOutputChannel());
    }

    @Override
    public Algo getAlgo() {
      return this;
    }

    @Override
    public boolean canHandleInput(ClcObject clcObject) {
      return clcObject instanceof ExpressionTrack;
    }

    @Override
    public OutputChannel<? extends ClcObject> getOutputChannel() {
      return outputChannel;
    }

    @Override
    public Region getRegion(Annotatable annotatable) {
      // Expression items are cast to Feature, matching processFeature below.
      return ((Feature) annotatable).getRegion();
    }

    @Override
    public String getTrackTypeDescription() {
      return "expression";
    }

    @Override
    public Class<? extends Track<?>> getTrackTypeClass() {
      return ExpressionTrack.class;
    }

    @Override
    public void setActivity(Activity activity) {
      this.activity = activity;
    }

    @Override
    public Activity getActivity() {
      return activity;
    }

    @Override
    protected ChannelDescription<ExpressionTrack> getTrackOutputChannel() {
      return outputChannelDescription;
    }

    @Override
    public Feature processFeature(
        TrackItem<Feature> mainItem, List<Iterator<TrackItem<?>>> overlappingList) {
      // Same pattern as the feature delegate: a new Feature built from the main item goes to the
      // subclass for annotation.
      Annotatable newAnnotatable = new Feature(mainItem.get());
      return (Feature) realAlgo.processItem(newAnnotatable, mainItem, overlappingList);
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
      return realAlgo.getInterpreter(parameters);
    }

    @Override
    protected boolean mentionFilteredItems() {
      return AbstractMultipleTrackTypesOverlapAlgo.this.mentionFilteredItems();
    }

    @Override
    protected String getOutputTag() {
      return realAlgo.getOutputTag();
    }

    @Override
    public String getName() {
      return realAlgo.getName();
    }

    @Override
    public String getClassKey() {
      return realAlgo.getClassKey();
    }

    @Override
    public double getVersion() {
      return realAlgo.getVersion();
    }
  }

  /**
   * Handles StatisticalComparisonTracks; its item hook is named processItem and overloads the
   * outer processItem by parameter type.
   */
  protected class StatisticalComparisonOverlapAnnotateAlgo
      extends AbstractStatisticalComparisonOverlapAlgo implements MultipleTrackTypesOverlapType {
    final AbstractMultipleTrackTypesOverlapAlgo realAlgo;
    final ChannelDescription<StatisticalComparisonTrack> outputChannelDescription =
        new ChannelDescription<>(
            "Statistical Comparison Track",
            "Statistical Comparison Track",
            StatisticalComparisonTrack.class,
            "refined-statistical-comparison-track-overlap-annotate");
    final OutputChannel<StatisticalComparisonTrack> outputChannel;
    Activity activity;

    public StatisticalComparisonOverlapAnnotateAlgo(
        ApplicationContext applicationContext, AbstractMultipleTrackTypesOverlapAlgo realOverlapAlgo) {
      super(applicationContext);
      // The constructor argument is named realOverlapAlgo but is stored in realAlgo like the other
      // delegates.
      this.realAlgo = realOverlapAlgo;
      outputChannel = getTrackOutputChannel().createDefaultOutputChannel();
      addOutputChannel(getOutputChannel());
    }


    @Override
    public Algo getAlgo() {
      return this;
    }

    @Override
    public boolean canHandleInput(ClcObject clcObject) {
      return clcObject instanceof StatisticalComparisonTrack;
    }

    @Override
    public OutputChannel<? extends ClcObject> getOutputChannel() {
      return outputChannel;
    }

    @Override
    public Region getRegion(Annotatable annotatable) {
      // The item is cast to StatisticalComparisonTrackItem and its own region is used.
      return ((StatisticalComparisonTrackItem) annotatable).getRegion();
    }

    @Override
    public String getTrackTypeDescription() {
      return "statistical comparison";
    }

    @Override
    public Class<? extends Track<?>> getTrackTypeClass() {
      return StatisticalComparisonTrack.class;
    }

    @Override
    public void setActivity(Activity activity) {
      this.activity = activity;
    }

    @Override
    public Activity getActivity() {
      return activity;
    }

    @Override
    protected ChannelDescription<StatisticalComparisonTrack> getTrackOutputChannel() {
      return outputChannelDescription;
    }

    @Override
    public StatisticalComparisonTrackItem processItem(
        TrackItem<StatisticalComparisonTrackItem> mainItem, List<Iterator<TrackItem<?>>> overlappingList) {
      // The new item is a StatisticalComparisonTrackItemImpl built from the main item; the outer
      // processItem's result is cast back to the item interface.
      Annotatable newAnnotatable = new StatisticalComparisonTrackItemImpl(mainItem.get());
      return (StatisticalComparisonTrackItem) realAlgo.processItem(newAnnotatable, mainItem, overlappingList);
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
      return realAlgo.getInterpreter(parameters);
    }

    @Override
    protected boolean mentionFilteredItems() {
      // As in the other delegates, uses the enclosing instance, the same object as realAlgo.
      return AbstractMultipleTrackTypesOverlapAlgo.this.mentionFilteredItems();
    }

    @Override
    protected String getOutputTag() {
      return realAlgo.getOutputTag();
    }

    @Override
    public String getName() {
      return realAlgo.getName();
    }

    @Override
    public String getClassKey() {
      return realAlgo.getClassKey();
    }

    @Override
    public double getVersion() {
      return realAlgo.getVersion();
    }
  }
}
