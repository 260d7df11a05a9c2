/*
 * Implements an experiment that groups expression samples under one or more factors and holds its
 * analysis and annotation columns, clustering heat maps and an optional genome. Columns live in
 * two lazy references that are checked out, changed and checked back in, and each change posts an
 * undoable edit whose redo and undo both swap the stored value with the live one. Heat maps are
 * paired with a row permutation and get a selection model proxied onto the experiment's shared row
 * selection. Sub-experiments are built by subsampling samples, cloning factors and rebinding
 * columns and heat maps onto the copy. Persistence reads four stored value formats and always
 * writes the newest.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.datatypes.bioinformatics.TrackResolver;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotManager;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.datatypes.graph.XYScatterPlot;
import com.zalvevio.api.clc.util.EnumMapTools;
import com.zalvevio.api.clc.util.model.BulkListSelectionModel;
import com.zalvevio.api.clc.util.model.ListSelectionTools;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceMap;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.AnnotationColumnEnum;
import com.zalvevio.api.main.base.data.experiment.Clustering;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentBaseTableModel;
import com.zalvevio.api.main.base.data.experiment.ExperimentalFactor;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.TrackBasedExpressionSample;
import com.zalvevio.api.main.base.data.experiment.event.ExperimentalColumnsChangedEvent;
import com.zalvevio.api.main.base.data.experiment.event.HeatMapsChangedEvent;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMap;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMapSourceMetaData;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.ExperimentImplValue;
import com.zalvevio.plugins.microarray.object.value.ExperimentImplValue2;
import com.zalvevio.plugins.microarray.object.value.ExperimentImplValue3;
import com.zalvevio.plugins.microarray.object.value.ExperimentImplValue4;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.slf4j.Logger;

/**
 * {@link Experiment} implementation
 *
 */
final class ExperimentImpl extends AbstractClcObject implements Experiment, PermissionController, Replaceable, LazyReferenceUser, TrackResolver.TrackResolverListener, Plotable {
  /** Logger constant. */
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ExperimentImpl");

  // -------------------------------------------------------------------------
  // Registration with the PlotManager
  // -------------------------------------------------------------------------
  static {
    final Set<Class<? extends Plot>> supported = new HashSet<Class<? extends Plot>>(2);

    // Registers the class with PlotManager when the class is loaded, passing the set built on the
    // line above.
    PlotManager.register(ExperimentImpl.class, supported);
  }

  /**
   * Optional genome; when it is null the experiment is not track based and getTracks returns an
   * empty list.
   */
  private Genome                                  genome;
  /**
   * Created on the first getTracks call that has a genome and track ids, with this experiment as
   * its listener.
   */
  private TrackResolver                           resolver;
  /**
   * Track ids of the samples, filled once by initTrackIds and then reused.
   */
  private List<String>                            trackIds;
  private List<ExperimentalFactor>                factors;
  /**
   * At most one entry per Clustering; each pair holds the row permutation used for the heat map's
   * selection proxy and the heat map itself.
   */
  private Map<Clustering, Pair<Permutation, HeatMap>> heatMaps;
  /**
   * Contained objects in the order factors, samples, heat maps, as built by collectChildren.
   */
  private List<ClcObject>                         children;
  private LazyReference<Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>>> analysisColumnsReference;
  private LazyReference<Map<AnnotationColumnEnum, Column<String>>> annotationColumnsReference;

  /**
   * Transient, so it is null after loading until getSelection creates it.
   */
  private transient BulkListSelectionModel        selection;
  private transient List<AnnotationColumnEnum>    annotationEnumList;                // Cached list of AnnotationColumnEnums
  /**
   * Unmodifiable view over annotationEnumList, so later inserts and removals in that list show
   * through it.
   */
  private transient List<AnnotationColumnEnum>    annotationEnumListPublic;


  /**
   * Creates an experiment without a genome, so isTrackBased is false.
   */
  public ExperimentImpl(List<ExperimentalFactor> factors) {
    this(factors, null);
  }

  /**
   * Rejects an empty factor list, because getSamples and getRowCount read the first factor and its
   * first sample.
   */
  public ExperimentImpl(List<ExperimentalFactor> factors, Genome genome) {
    heatMaps = new EnumMap<Clustering, Pair<Permutation, HeatMap>>(Clustering.class);
    analysisColumnsReference = new AnalysisColumnsReference();
    annotationColumnsReference = new AnnotationColumnsReference();

    // Make factors immutable
    this.factors = Collections.unmodifiableList(new ArrayList<ExperimentalFactor>(factors));

    // Check experiment has factors
    if (this.factors.isEmpty()) {
      // This check must come before collectChildren, which calls getSamples and would fail on an
      // empty list.
      throw new IllegalArgumentException("Cannot create experiment without factors");
    }

    children = new ArrayList<ClcObject>();

    // The heat map map is still empty here, so only factors and samples become children; each one
    // gets this experiment as its container without sending events.
    for (ClcObject child : collectChildren()) {
      child.getObjectHolder().setContainerObject(this, child, false /* sendEvents */);
      children.add(child);
    }

    // Set last; collectChildren does not read the genome.
    this.genome = genome;
  }

  @Override
  public Experiment getExperiment() {
    return this;
  }

  @Override
  public List<LazyReference<?>> getLazyChildren() {
    // Both column references are reported so they are handled as lazily loaded children of this
    // object.
    List<LazyReference<?>> lrs = new ArrayList<LazyReference<?>>(2);
    lrs.add(analysisColumnsReference);
    lrs.add(annotationColumnsReference);
    return lrs;
  }

  @Override
  public String getClassKey() {
    return "com.zalvevio.plugins.microarray.object.impl.ExperimentImpl";
  }

  @Override
  public String getTypeName() {
    return "Experiment";
  }

  @Override
  public Experiment createSubExperiment(final SortedSet<Integer> selected, Activity activity) throws InterruptedException {
    Experiment created = createSubExperimentInner(selected, activity);
    created.getObjectHolder().updateCache(created);
    return created;
  }

  @Override
  public Experiment createSubExperiment(Map<ExperimentalSample, ExperimentalSample> sampleMap, final SortedSet<Integer> selected, Activity activity) throws InterruptedException {
    // With selected = {0, 4, 9} every mapped sample must have 3 rows; with null it must have
    // getRowCount rows.
    final int expectedRowCount = selected != null ? selected.size() : getRowCount();
    for (ExperimentalSample sample : sampleMap.values()) {
      if (sample.getRowCount() != expectedRowCount) {
        throw new IllegalArgumentException("Invalid row count. Expected " + expectedRowCount + ", was " + sample.getRowCount());
      }
    }

    ExperimentImpl experiment = createSubExperimentInner(sampleMap, selected, false, activity);
    experiment.getObjectHolder().updateCache(experiment);
    return experiment;
  }

  /**
   * Subsamples every sample using half of the activity, then passes the rest to the builder below.
   */
  private ExperimentImpl createSubExperimentInner(final SortedSet<Integer> selected, Activity activity) throws InterruptedException {
    // First collect samples
    final List<ExperimentalSample> srcSamples = this.getSamples();
    final Map<ExperimentalSample, ExperimentalSample> sampleMap = new LinkedHashMap<ExperimentalSample, ExperimentalSample>(srcSamples.size());
    Activity samplesActivity = activity.getChildActivity(0.5);
    for (ExperimentalSample sample : srcSamples) {
      // Each sample gets an equal share of the sampling half; with 4 samples each gets 0.25 of it,
      // that is 0.125 of the whole activity.
      Activity sampleActivity = samplesActivity.getChildActivity(1.0 / srcSamples.size());
      ExperimentalSample newSample = sample.createSubsample(selected, true, sampleActivity);
      sampleMap.put(sample, newSample);
    }
    samplesActivity.setProgress(1);

    // The permutation is reused unchanged, so heat maps are carried over only when all rows are
    // kept, that is when selected is null.
    final boolean copyHeatMaps = selected == null;
    return createSubExperimentInner(sampleMap, selected, copyHeatMaps, activity.getChildActivity(0.5));
  }

  /**
   * Builds the new experiment from already made samples, spending 0.2 of the activity on factors,
   * 0.3 on analysis columns, 0.3 on annotation columns and, when copying, 0.2 on heat maps.
   */
  private ExperimentImpl createSubExperimentInner(
      Map<ExperimentalSample, ExperimentalSample> sampleMap,
      SortedSet<Integer> selected,
      boolean copyHeatMaps,
      Activity activity
  ) throws InterruptedException {
    // First collect samples
    final List<ExperimentalSample> srcSamples = this.getSamples();

    // Create map containing LocalIds of all contained objects
    final Map<String, String> children = new HashMap<String, String>(this.getContainedObjects().size());

    // Map source samples to new samples
    final Map<ExperimentalSample, ExperimentalSample> srcToNewSamples = new HashMap<ExperimentalSample, ExperimentalSample>(srcSamples.size());

    // Clone factors and groups
    final List<ExperimentalFactor> newFactors = new ArrayList<ExperimentalFactor>(this.factors.size());
    Activity factorsActivity = activity.getChildActivity(0.2);

    // The children map records old local id to new local id for every sample, factor and group;
    // rebindAnalysisKey uses it to point analysis keys at the new objects.
    for (ExperimentalSample sample : srcSamples) {
      ExperimentalSample newSample = sampleMap.get(sample);
      children.put(sample.getLocalId(), newSample.getLocalId());
      srcToNewSamples.put(sample, newSample);
    }

    final int n = factors.size();

    for (ExperimentalFactor factor : factors) {
      // Equal share per factor; with 2 factors each gets half of the factor sub-activity.
      Activity single = factorsActivity.getChildActivity(1.0 / n);

      // The cast requires every factor to be an ExperimentalFactorImpl; other implementations fail
      // with ClassCastException.
      final ExperimentalFactor newFactor = ((ExperimentalFactorImpl) factor).createFactorClone(srcToNewSamples, selected, single);
      children.put(factor.getLocalId(), newFactor.getLocalId());
      newFactors.add(newFactor);

      final List<? extends ExperimentalGroup> groups = factor.getGroups();
      List<? extends ExperimentalGroup> newGroups = newFactor.getGroups();
      // Old and new groups are matched by position, so the clone is expected to keep the group
      // order of the source factor.
      for (int j = 0, c = groups.size(); j < c; j++) {
        children.put(groups.get(j).getLocalId(), newGroups.get(j).getLocalId());
      }

      // checkStop is where a cancel is raised as InterruptedException, after each factor.
      factorsActivity.checkStop();
    }

    factorsActivity.setProgress(1.0);


    // Construct new Experiment
    ExperimentImpl newExperiment = new ExperimentImpl(newFactors, genome);
    // The copy runs inside a no-undo block so the column and heat map changes below are set up
    // without posting undoable edits.
    newExperiment.startNoUndoBlock();
    super.copyFields(newExperiment);

    // Copy analysis columns
    Activity analysisActivity = activity.getChildActivity(0.3);

    // The source map is only read; the target map is filled and checked in on the new experiment's
    // reference.
    Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> oldSampleAnalysisMap = this.analysisColumnsReference.checkOut();
    Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> newSampleAnalysisMap = newExperiment.analysisColumnsReference.checkOut();
    int c = 0;
    int done = 0;
    // Total column count for progress; for two keys with 2 and 3 columns c is 5, giving progress
    // 0, 0.2, 0.4, 0.6, 0.8 and then 1.0 after the loop.
    for (Map<CustomColumnEnum<?>, Column<?>> sampleValues : oldSampleAnalysisMap.values()) {
      c += sampleValues.size();
    }

    for (Map.Entry<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> entry : oldSampleAnalysisMap.entrySet()) {
      AnalysisKey key = entry.getKey();
      Map<CustomColumnEnum<?>, Column<?>> sampleValues = entry.getValue();
      AnalysisKey newKey = ExperimentFactoryImpl.rebindAnalysisKey(key, newExperiment, children);
      Map<CustomColumnEnum<?>, Column<?>> newSampleValues = new CustomColumnsMap<Column<?>>();
      newSampleAnalysisMap.put(newKey, newSampleValues);
      for (Map.Entry<CustomColumnEnum<?>, Column<?>> entry1 : sampleValues.entrySet()) {
        Column<?> column = entry1.getValue();
        // Each column is rebound to the new reference and, when selected is not null, limited to
        // the selected rows.
        column = ExperimentFactoryImpl.selectLazyColumn(newExperiment.analysisColumnsReference, column, selected);
        newSampleValues.put(entry1.getKey(), column);
        analysisActivity.checkStop();
        analysisActivity.setProgress((double) done++ / c);
      }
      newSampleAnalysisMap.put(newKey, newSampleValues);
    }

    // Checking in stores the filled map in the new experiment's lazy reference.
    newExperiment.analysisColumnsReference.checkIn(newSampleAnalysisMap);
    analysisActivity.setProgress(1.0);


    Activity customActivity = activity.getChildActivity(0.3);
    Map<AnnotationColumnEnum, Column<String>> oldCustomColumns = annotationColumnsReference.checkOut();
    Map<AnnotationColumnEnum, Column<String>> newCustomColumns = newExperiment.annotationColumnsReference.checkOut();
    // Progress here counts after the increment, so with c = 4 the steps are 0.25, 0.5, 0.75, 1.0;
    // an empty map skips the loop and avoids dividing by zero.
    c = oldCustomColumns.size();
    done = 0;

    for (Map.Entry<AnnotationColumnEnum, Column<String>> entry : oldCustomColumns.entrySet()) {
      AnnotationColumnEnum key = entry.getKey();
      Column<String> column = entry.getValue();
      column = ExperimentFactoryImpl.selectLazyColumn(newExperiment.annotationColumnsReference, column, selected);
      newCustomColumns.put(key, column);
      done++;
      customActivity.checkStop();
      customActivity.setProgress((double) done / c);
    }

    newExperiment.annotationColumnsReference.checkIn(newCustomColumns);
    customActivity.setProgress(1.0);

    // Construct heatmaps
    if (copyHeatMaps) {
      Activity heatmapsActivity = activity.getChildActivity(0.2);
      c = this.heatMaps.size();
      done = 0;
      for (Map.Entry<Clustering, Pair<Permutation, HeatMap>> entry : this.heatMaps.entrySet()) {
        Pair<Permutation, HeatMap> pair = entry.getValue();
        // The permutation is shared with the source while the heat map is copied, then owned by
        // the new experiment and tied to its selection.
        Pair<Permutation, HeatMap> permuted = Pair.of(pair.left(), (HeatMap) pair.right().createObject());
        permuted.right().setContainerObject(newExperiment);
        newExperiment.attachHeatMapSelection(permuted);
        newExperiment.heatMaps.put(entry.getKey(), permuted);

        done++;
        heatmapsActivity.checkStop();
        heatmapsActivity.setProgress((double) done / c);
      }

      heatmapsActivity.setProgress(1.0);
    }

    activity.setProgress(1.0);

    // Closes the no-undo block opened after construction, so later changes to the copy are
    // recorded again.
    newExperiment.endNoUndoBlock();
    return newExperiment;
  }

  // Interface: Experiment ---------------------------------------------------

  @Override
  public void installHeatMap(Clustering clustering, Permutation permutation, HeatMap heatMap) {
    // Passing a null heat map pair is not possible here; removal only happens through
    // setHeatMapPair with null, as undo does.
    setHeatMapPair(clustering, Pair.of(permutation, heatMap));
  }

  /**
   * Replaces or removes the heat map for one clustering: the old one loses its container and
   * selection proxy, the new one gets both, and the old pair is kept in the edit for undo.
   */
  private void setHeatMapPair(Clustering clustering, Pair<Permutation, HeatMap> pair) {
    Pair<Permutation, HeatMap> oldPair = heatMaps.get(clustering);
    if (oldPair != null) {
      oldPair.right().setContainerObject(null /* new container */);
      detachHeatMapSelection(oldPair);
    }

    if (pair != null) {
      pair.right().setContainerObject(this);
      attachHeatMapSelection(pair);
      heatMaps.put(clustering, pair);
    } else {
      heatMaps.remove(clustering);
    }

    // Record the change and notify listeners
    postEdit(new HeatMapEdit(clustering, oldPair));
    fireEvent(new HeatMapsChangedEvent(this, clustering));
    setDirty(true);
  }

  private void detachHeatMapSelection(Pair<Permutation, HeatMap> oldPair) {
    // Expects the model to be a PermutedListSelectionModel; any other type fails the cast.
    ListSelectionTools.PermutedListSelectionModel old = (ListSelectionTools.PermutedListSelectionModel) oldPair.right().getSelectionModel();
    // Detach model from the experiment's selection
    old.detach();
    // Clearing the model lets the detached heat map no longer follow this experiment's selection.
    oldPair.right().setSelectionModel(null);
  }

  private void attachHeatMapSelection(Pair<Permutation, HeatMap> pair) {
    // The proxy maps between heat map rows and experiment rows through the permutation, so
    // selecting in one shows in the other.
    pair.right().setSelectionModel(ListSelectionTools.createPermutationProxy(getSelection(), pair.left()));
  }

  /**
   * Makes a full copy, all rows and heat maps included, with a NullActivity so no progress or
   * cancel is reported.
   */
  protected ClcObject createObjectInner() {
    try {
      return createSubExperimentInner(null /* All */, NullActivity.INSTANCE);
    } catch (InterruptedException e) {
      // Will not be thrown because of NullActivity
      throw new AssertionError(e);
    }
  }

  @Override
  public List<ClcObject> getContainedObjects() {
    // Read-only view; the underlying list is the one built in the constructor or by restoreState.
    return Collections.unmodifiableList(children);
  }

  @Override
  public List<ExperimentalFactor> getFactors() {
    return factors;
  }

  @Override
  public List<ExperimentalSample> getSamples() {
    // Samples come from the first factor; construction rejects an empty factor list so index 0
    // exists.
    return factors.get(0).getSamples();
  }

  public Map<Object, HeatMap> getHeatMaps() {
    // Always a new map keyed by Clustering, so callers can change it without touching heatMaps.
    if (heatMaps.isEmpty()) {
      return new LinkedHashMap<Object, HeatMap>();
    } else {
      return new LinkedHashMap<Object, HeatMap>(Pair.createRightMap(heatMaps));
    }
  }


  public String getHeatMapSourceMetaData(HeatMapSourceMetaData key) {
    // Keys other than the two listed give null.
    switch (key) {
      case NO_HEAT_MAPS_DESCRIPTION:
        return "Hierarchical clustering on samples or features has not been performed.";
      case SELECTOR_UI_CLASS_KEY:
        return "com.zalvevio.main.experiment.gui.ClusteringHeatMapSelector";
      default:
        return null;
    }
  }

  public String getHeatMapHelpId(Object caption) {
    if (caption instanceof Clustering) {
      final Clustering clustering = (Clustering) caption;
      // BOTH shares the sample clustering help id; a non-Clustering caption also gets the sample
      // id.
      switch (clustering.axis) {
        case SAMPLES: return "HeatmapEditorSampleClustering";
        case FEATURES: return "HeatmapEditorFeatureClustering";
        case BOTH: return "HeatmapEditorSampleClustering";
      }
      // Reached only if the axis enum gains a value not handled above.
      throw new AssertionError();
    } else {
      return "HeatmapEditorSampleClustering";
    }
  }

  @Override
  public String getSizeDescription() {
    int rowCount = getRowCount();
    int nFactors = getFactors().size();
    // Group count is taken from the first factor only, which is why it is left out when there is
    // more than one factor.
    int nGroups = getFactors().get(0).getGroups().size();
    int nSamples = getSamples().size();

    // For one factor with 6 samples in 2 groups and 12000 rows this gives "6 samples in 2 groups,
    // 12,000 features", with the grouping mark of the default locale.
    if (1 < nFactors) {
      return String.format("%,d samples, %,d features", nSamples, rowCount);
    } else {
      return String.format("%,d samples in %,d groups, %,d features", nSamples, nGroups, rowCount);
    }
  }

  @Override
  public boolean samplesArePaired() {
    // True when any group of the first factor has at least one paired member.
    return !getPairing().isEmpty();
  }

  @Override
  public Map<ExperimentalFactor, Map<ExperimentalSample, ExperimentalGroup>> getGroupStructure() {
    // Linked maps keep the order of factors, groups and samples as the factors return them; a
    // sample listed in two groups of one factor ends up mapped to the later group.
    final Map<ExperimentalFactor, Map<ExperimentalSample, ExperimentalGroup>> result = new LinkedHashMap<ExperimentalFactor, Map<ExperimentalSample, ExperimentalGroup>>();
    List<ExperimentalFactor> factors = getFactors();
    for (ExperimentalFactor factor : factors) {
      Map<ExperimentalSample, ExperimentalGroup> sampleToGroup = new LinkedHashMap<ExperimentalSample, ExperimentalGroup>();
      for (ExperimentalGroup group : factor.getGroups()) {
        for (ExperimentalSample s : group.getSamples()) {
          sampleToGroup.put(s, group);
        }
      }

      result.put(factor, sampleToGroup);
    }

    return result;
  }

  @Override
  public Map<ExperimentalSample, String> getPairing() {
    final Map<ExperimentalSample, String> pairing = new HashMap<ExperimentalSample, String>();
    // Only the first factor's groups are read; each entry is inverted so the result maps a sample
    // to its pair name.
    for (final ExperimentalGroup group : factors.get(0).getGroups()) {
      for (Map.Entry<String, ExperimentalSample> pair : group.getPairToMemberMap().entrySet()) {
        pairing.put(pair.getValue(), pair.getKey());
      }
    }

    // A new unmodifiable map each call; it does not track later changes.
    return Collections.unmodifiableMap(pairing);
  }

  public BulkListSelectionModel getSelection() {
    // Also created on demand by attachHeatMapSelection, which runs during restoreState before any
    // caller asks.
    if (selection == null) {
      // Lazy initialization of BulkListSelectionModel
      selection = new BulkListSelectionModel();
    }

    return selection;
  }

  @Override
  public int getRowCount() {
    // Every column stored in the experiment must have this length, as checkColumn enforces.
    return getSamples().get(0).getRowCount();
  }

  // -------------------------------------------------------------------------
  // Implementation of Plotable
  // -------------------------------------------------------------------------
  @Override
  public <P extends Plot> P getPlot(final Class<P> type) {
    // Needs at least two samples; with fewer, get(1) throws IndexOutOfBoundsException.
    if (type == XYScatterPlot.class) {
      return type.cast(ExpressionScatterPlots.createScatterPlot(this.getSamples().get(0), this.getSamples().get(1),
          SampleColumnEnum.EXPR_VAL));
    }

    // Any plot type other than XYScatterPlot is refused here.
    throw new IllegalArgumentException("Data type " + type.toString() + " not supported");
  }

  public List<AnnotationColumnEnum> getAnnotationColumnEnums() {
    // Lazily build the cached list of annotation column enums
    if (annotationEnumList == null) {
      // Built once from the annotation map keys; after that replaceAnnotationColumn keeps the list
      // in step by inserting and removing keys.
      annotationEnumList = new ArrayList<AnnotationColumnEnum>(annotationColumnsReference.checkOut().keySet());
      annotationEnumListPublic = Collections.unmodifiableList(annotationEnumList);
    }
    return annotationEnumListPublic;
  }

  /**
   * Returns null when the analysis key is unknown or has no column for the enum; the cast trusts
   * that columns were stored with matching types.
   */
  public <T> Column<T> getAnalysisColumn(AnalysisKey key, CustomColumnEnum<T> columnEnum) {
    Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> analysisMap = analysisColumnsReference.checkOut();
    Map<CustomColumnEnum<?>, Column<?>> sampleMap = analysisMap.get(key);
    if (sampleMap == null) {
      return null;
    } else {
      //noinspection unchecked
      return (Column<T>) sampleMap.get(columnEnum);
    }
  }

  public Column<String> getAnnotationColumn(AnnotationColumnEnum columnEnum) {
    return annotationColumnsReference.checkOut().get(columnEnum);
  }

  @Override
  public Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> getAnalysisColumns() {
      // Wraps the live map, so changes made later through this experiment are visible through the
      // returned view.
      return Collections.unmodifiableMap(analysisColumnsReference.checkOut());
  }

  @Override
  public Map<AnnotationColumnEnum, Column<String>> getAnnotationColumns() {
    return Collections.unmodifiableMap(annotationColumnsReference.checkOut());
  }

  @Override
  public <T> void putAnalysisColumn(AnalysisKey key, CustomColumnEnum<T> columnEnum, Column<T> column) {
    // Whether an undo copy is kept follows shouldUndo, so inside a no-undo block no previous
    // column is retained.
    replaceAnalysisColumn(key, columnEnum, column, shouldUndo());
  }

  @Override
  public <T> void removeAnalysisColumn(AnalysisKey key, CustomColumnEnum<T> columnEnum) {
    replaceAnalysisColumn(key, columnEnum, null, shouldUndo());
  }

  @Override
  public void removeAnalysis(AnalysisKey key) {
    replaceAnalysis(key, null, shouldUndo());
  }

  /**
   * Puts, replaces or removes one analysis column, returning the previous column as a lazy copy
   * when mayUndo is true, else null.
   */
  private <T> Column<T> replaceAnalysisColumn(AnalysisKey key, CustomColumnEnum<T> columnEnum, Column<T> column, boolean mayUndo) {
    checkColumn(column);

    Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> allColumns = analysisColumnsReference.checkOut();
    Map<CustomColumnEnum<?>, Column<?>> sampleMap = allColumns.get(key);
    // Removing an absent column returns early, so no edit or event is posted.
    if (column == null && (sampleMap == null || !sampleMap.containsKey(columnEnum))) {
      // Nothing to remove.
      return null;
    }

    // The analysis entry is created on first use when a column is being added.
    if (sampleMap == null) {
      sampleMap = new CustomColumnsMap<Column<?>>();
      allColumns.put(key, sampleMap);
    }

    //noinspection unchecked
    Column<T> previous = (Column<T>) sampleMap.get(columnEnum);
    Column<T> undoColumn;
    if (mayUndo) {
      undoColumn = ExperimentFactoryImpl.asLazyColumn(previous);
    } else {
      undoColumn = null;
    }

    // Removing first makes a replace and a remove share one path.
    sampleMap.remove(columnEnum);
    if (column != null) {
      // The stored column is a lazy column bound to this reference, not the object passed in.
      sampleMap.put(columnEnum, ExperimentFactoryImpl.asLazyColumn(analysisColumnsReference, column));
      allColumns.put(key, sampleMap);
    } else if (sampleMap.isEmpty()) {
      allColumns.remove(key);
    } else {
      allColumns.put(key, sampleMap);
    }

    analysisColumnsReference.checkIn(allColumns);

    // The edit holds the previous column; redoing it swaps that column back in and receives the
    // current one.
    postEdit(new AnalysisColumnEdit(key, columnEnum, undoColumn));
    fireEvent(new ExperimentalColumnsChangedEvent(this));
    setDirty(true);
    return undoColumn;
  }

  /**
   * Replaces all columns of one analysis at once, or removes the analysis when columns is null,
   * returning the old columns as an undo map.
   */
  private Map<CustomColumnEnum<?>, Column<?>> replaceAnalysis(AnalysisKey key, Map<CustomColumnEnum<?>, Column<?>> columns, boolean mayUndo) {
    if (columns != null) {
      for (Column<?> column : columns.values()) {
        checkColumn(column);
      }
    }

    Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> allColumns = analysisColumnsReference.checkOut();
    Map<CustomColumnEnum<?>, Column<?>> sampleMap = allColumns.get(key);
    // Removing an analysis that does not exist returns early without an edit or event.
    if (columns == null && sampleMap == null) {
      // Nothing to remove
      return null;
    }

    //noinspection MismatchedQueryAndUpdateOfCollection
    final Map<CustomColumnEnum<?>, Column<?>> newSampleMap;
    // The old columns are copied as lazy columns into a separate map before the live map is
    // cleared, so undo can restore them.
    if (sampleMap != null && mayUndo) {
      newSampleMap = new LazyReferenceMap();
      for (Map.Entry<CustomColumnEnum<?>, Column<?>> entry : sampleMap.entrySet()) {
        Column<?> column = entry.getValue();
        column = ExperimentFactoryImpl.asLazyColumn(column);
        newSampleMap.put(entry.getKey(), column);
      }
      sampleMap.clear();
    } else {
      newSampleMap = null;
    }


    // The key is removed first, so when columns is null the analysis simply disappears.
    allColumns.remove(key);
    if (columns != null) {
      sampleMap = new CustomColumnsMap<Column<?>>();
      allColumns.put(key, sampleMap);

      for (Map.Entry<CustomColumnEnum<?>, Column<?>> entry : columns.entrySet()) {
        final CustomColumnEnum<?> columnEnum = entry.getKey();
        final Column<?> column = entry.getValue();

        sampleMap.put(columnEnum, ExperimentFactoryImpl.asLazyColumn(analysisColumnsReference, column));

      }
      allColumns.put(key, sampleMap);
    }


    analysisColumnsReference.checkIn(allColumns);
    // The edit receives the undo map, which is null when mayUndo was false or no analysis existed
    // before.
    postEdit(new AnalysisMapEdit(key, newSampleMap));
    fireEvent(new ExperimentalColumnsChangedEvent(this));
    setDirty(true);

    return newSampleMap;
  }

  public final <T> void putAnnotationColumn(final AnnotationColumnEnum key, Column<String> column) {
    // Index -1 means the key is appended to the cached enum list if the column is new.
    replaceAnnotationColumn(key, column, -1);
  }

  public final <T> void removeAnnotationColumn(final AnnotationColumnEnum key) {
    replaceAnnotationColumn(key, null, -1);
  }

  /**
   * Puts, replaces or removes one annotation column; index gives where a new key goes in the
   * cached enum list, negative meaning append.
   */
  private <T> Column<String> replaceAnnotationColumn(final AnnotationColumnEnum key, Column<String> column, int index) {
    checkColumn(column);

    Map<AnnotationColumnEnum, Column<String>> map = annotationColumnsReference.checkOut();
    // Reads through the reference again while the map is checked out, so it sees the same contents
    // as map.
    Column<String> oldColumn = getAnnotationColumn(key);
    if (oldColumn == null && column == null) {
      // Nothing to remove
      return null;
    }

    // Make copy of column being changed
    final Column<String> oldCustomColumn = ExperimentFactoryImpl.asLazyColumn(oldColumn);

    // Remove the old column before adding the new one
    map.remove(key);

    if (column != null) {
      map.put(key, ExperimentFactoryImpl.asLazyColumn(annotationColumnsReference, column));
    }

    annotationColumnsReference.checkIn(map);

    // Stays -1 unless a column is removed and the cached list exists; undo passes it back as the
    // insert position.
    int removedIndex = -1;
    if(annotationEnumList != null) {
      // A replaced column keeps its place; only a new key is inserted and only a removed key is
      // taken out.
      if(oldColumn == null) {
        if(0 <= index) {
          annotationEnumList.add(index, key);
        } else {
          annotationEnumList.add(key);
        }
      } else if(column == null) {
        // Example: with [A, B, C] removing B gives removedIndex 1, and undoing inserts B back at
        // index 1, restoring [A, B, C].
        removedIndex = annotationEnumList.indexOf(key);
        annotationEnumList.remove(removedIndex);
      }
    }
    
    // The edit holds the old column and the removed index, so performRedo can put the column back
    // at the same position.
    postEdit(new AnnotationColumnEdit(key, oldCustomColumn, removedIndex));
    fireEvent(new ExperimentalColumnsChangedEvent(this));
    setDirty(true);

    return oldCustomColumn;
  }

  private void checkColumn(Column<?> column) {
    // Null passes the check, since it means removal; any other length throws, e.g. a 99-row column
    // on a 100-row experiment.
    if (column != null && column.getLength() != getRowCount()) {
      throw new IllegalArgumentException("Wrong length of column " + column + ". Was " + column.getLength() + ", expected " + getRowCount() + ".");
    }
  }

  //
  // -- PermissionController
  //
  public Permissions getDeniedPermissions(ClcObject other, Object query) {
    // The same denied set is returned for every object and query.
    return Permissions.union(CHANGE_COLUMN_DATA_PERMISSION, ADD_REMOVE_COLUMNS_PERMISSION);
  }

  @Override
  public Permissions getNotifyPermissions(ClcObject other, Object query) {
    return Permissions.NO_PERMISSIONS;
  }

  /**
   * Message shown with the denied permissions.
   */
  public String getReason() {
    return "The sample is part of the experiment " + getName();
  }

  @Override
  public Permissions getReservedPermissions(ClcObject other, Object query) {
    return Permissions.NO_PERMISSIONS;
  }

  public Permissions getWarnPermissions(ClcObject other, Object query) {
    return Permissions.NO_PERMISSIONS;
  }

  /**
   * Undo edit for one annotation column; the same swap serves both undo and redo.
   */
  private final class AnnotationColumnEdit<T> extends ClcUndoableEdit {
    private static final long serialVersionUID = -2635088841346792307L;
    private final AnnotationColumnEnum annotationColumnEnum;
    private Column<String> column;
    private final int columnIndex;

    public AnnotationColumnEdit(AnnotationColumnEnum customColumnEnum, Column<String> column, int index) {
      super(ExperimentImpl.this);
      this.annotationColumnEnum = customColumnEnum;
      this.column = column;
      this.columnIndex = index;
    }

    protected void performRedo() {
      // The held column is swapped in and the column that was live before is kept for the next
      // swap.
      Column<String> old = replaceAnnotationColumn(annotationColumnEnum, column, columnIndex);
      // The map stores the lazy copy made by replaceAnnotationColumn, so the held object is
      // cleaned up once it has been applied.
      if (column instanceof Cleanupable) {
        ((Cleanupable) column).cleanup();
      }
      column = old;
    }

    protected void performUndo() {
      performRedo();
    }

    @Override
    public void die() {
      // When the edit is discarded, a held Cleanupable column is released too.
      super.die();
      if (column instanceof Cleanupable) {
        ((Cleanupable) column).cleanup();
        column = null;
      }
    }
  }

  /**
   * Undo edit for one analysis column, built like AnnotationColumnEdit but always keeping an undo
   * copy on replay.
   */
  private final class AnalysisColumnEdit<T> extends ClcUndoableEdit {

    private static final long serialVersionUID = -2635088841346792307L;
    private final AnalysisKey key;
    private final CustomColumnEnum<T> customColumnEnum;
    private Column<T> column;

    public AnalysisColumnEdit(AnalysisKey key, CustomColumnEnum<T> customColumnEnum, Column<T> column) {
      super(ExperimentImpl.this);
      this.key = key;
      this.customColumnEnum = customColumnEnum;
      this.column = column;
    }

    protected void performRedo() {
      // mayUndo is true so each swap returns a column the edit can hold for the opposite step.
      Column<T> old = replaceAnalysisColumn(key, customColumnEnum, column, true);
      if (column instanceof Cleanupable) {
        ((Cleanupable) column).cleanup();
      }
      column = old;
    }

    protected void performUndo() {
      performRedo();
    }

    @Override
    public void die() {
      super.die();
      if (column instanceof Cleanupable) {
        ((Cleanupable) column).cleanup();
        column = null;
      }
    }
  }

  /**
   * Undo edit for a whole analysis; the held map may be null when the analysis did not exist, and
   * swapping it in removes the analysis.
   */
  private final class AnalysisMapEdit extends ClcUndoableEdit {
    private static final long serialVersionUID = -6667378774660756645L;
    private final AnalysisKey key;
    private Map<CustomColumnEnum<?>, Column<?>> analysisMap;

    public AnalysisMapEdit(AnalysisKey key, Map<CustomColumnEnum<?>, Column<?>> analysisMap) {
      super(ExperimentImpl.this);
      this.key = key;
      this.analysisMap = analysisMap;
    }

    protected void performRedo() {
      // The held map has been copied into the live one by replaceAnalysis, so it is cleared before
      // the returned undo map takes its place.
      Map<CustomColumnEnum<?>, Column<?>> old = replaceAnalysis(key, analysisMap, true);
      if (analysisMap != null) {
        analysisMap.clear();
      }
      analysisMap = old;
    }

    protected void performUndo() {
      performRedo();
    }

    @Override
    protected Permissions getPermissionsForRedo() {
      return super.getPermissionsForRedo();
    }

    @Override
    public void die() {
      super.die();
      // Clearing the held map on discard releases the columns it still refers to.
      if (analysisMap != null) {
        analysisMap.clear();
        analysisMap = null;
      }
    }
  }

  /**
   * Lazy holder for all analysis columns, keyed by analysis key then by column enum.
   */
  private final class AnalysisColumnsReference extends LazyReference<Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>>> {
    private static final long serialVersionUID = -2813511051066275772L;

    /**
     * Used for new experiments; gets a fresh unique id.
     */
    AnalysisColumnsReference() {
      super(ExperimentImpl.this, LazyReference.getNewUniqueId());
    }

    /**
     * Used by restoreState to reconnect to stored contents by their unique id and id.
     */
    AnalysisColumnsReference(String _uniqueId, int _id) {
      super(ExperimentImpl.this, _uniqueId);

      setId(_id);
    }

    @Override
    public synchronized Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> checkOut() {
      Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> checkOut = super.checkOut();
      // Any key whose experiment is null is bound to this experiment each time the map is checked
      // out.
      for (AnalysisKey key : checkOut.keySet()) {
          if(key.getExperiment() == null) {
            key.setExperiment(ExperimentImpl.this);
          }
      }
      return checkOut;
    }

    @Override
    protected Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> createObject() {
      // Gives an empty map when nothing has been stored yet.
      return new LazyReferenceMap();
    }
  }

  /**
   * Lazy holder for the annotation columns, keyed by annotation enum.
   */
  private final class AnnotationColumnsReference extends LazyReference<Map<AnnotationColumnEnum, Column<String>>> {
    private static final long serialVersionUID = -2813511051066275772L;

    AnnotationColumnsReference() {
      super(ExperimentImpl.this, LazyReference.getNewUniqueId());
    }

    AnnotationColumnsReference(String _uniqueId, int _id) {
      super(ExperimentImpl.this, _uniqueId);

      setId(_id);
    }

    @Override
    protected Map<AnnotationColumnEnum, Column<String>> createObject() {
      // Gives an empty map when nothing has been stored yet.
      return new CustomColumnsMap<Column<String>>();
    }
  }

  /**
   * Undo edit for one clustering's heat map; the held pair is null when there was none before.
   */
  private final class HeatMapEdit extends ClcUndoableEdit {
    private static final long serialVersionUID = -7779698558245533103L;
    private final Clustering clustering;
    private Pair<Permutation, HeatMap> pair;

    public HeatMapEdit(Clustering clustering, Pair<Permutation, HeatMap> pair) {
      super(ExperimentImpl.this);
      this.clustering = clustering;
      this.pair = pair;
    }

    protected void performRedo() {
      // Reads the current pair before replacing it, so the edit then holds what it just displaced.
      Pair<Permutation, HeatMap> old = heatMaps.get(clustering);
      setHeatMapPair(clustering, pair);
      pair = old;
    }

    protected void performUndo() {
      performRedo();
    }
  }

  /**
   * Must run after factors and heatMaps are set, since it reads both; the capacity uses the heat
   * map count.
   */
  private List<ClcObject> collectChildren() {
    List<ClcObject> tmp = new ArrayList<ClcObject>(factors.size() + getSamples().size() + heatMaps.size());
    tmp.addAll(factors);
    tmp.addAll(getSamples());
    tmp.addAll(getHeatMaps().values());

    return tmp;
  }


  // -------------------------------------------------------------------------
  // Default Constructor
  // -------------------------------------------------------------------------
  /**
   * Create a new empty experiment.
   */
  ExperimentImpl() {
  }

  // -------------------------------------------------------------------------
  // Persistence Methods
  // -------------------------------------------------------------------------
  @Override
  public void restoreState(final Object state) throws ObjectStreamException {
    // Each value format fills the same fields; only the newest two carry a genome, so older
    // formats load with genome null.
    if (state instanceof ExperimentImplValue) {
      final ExperimentImplValue value = (ExperimentImplValue) state;
      super.restoreStateClcObject(value);

      // Make factors immutable
      this.factors = Collections.unmodifiableList(new ArrayList<ExperimentalFactor>(value.factors));

      heatMaps = new EnumMap<Clustering, Pair<Permutation, HeatMap>>(Clustering.class);

      // Only a single stored heat map is supported
      if (value.heatMaps.size() == 1) {
        final Pair<Permutation, HeatMap> pair = (Pair<Permutation, HeatMap>) value.heatMaps.get(0);
        // The clustering is recovered from the heat map itself; if that fails the heat map is
        // logged and dropped.
        final Clustering clustering = HeatMapClusteringMetaData.clusteringOf(pair.right());
        if (clustering == null) {
          LOGGER.error("Could not interpret HeatMap found in ExperimentImplValue");
        } else {
          this.heatMaps.put(clustering, pair);
          attachHeatMapSelection(pair);
        }
      }

      // Rebuilt after factors and heat maps so the contained list matches the loaded state.
      this.children = collectChildren();

      this.analysisColumnsReference = new AnalysisColumnsReference(value.analysisColumnsUniqueId, value.analysisColumnsId);
      this.annotationColumnsReference = new AnnotationColumnsReference(value.customColumnsUniqueId, value.customColumnsId);
    } else if (state instanceof ExperimentImplValue2) {
      final ExperimentImplValue2 value = (ExperimentImplValue2) state;
      super.restoreStateClcObject(value);

      // Make factors immutable
      this.factors = Collections.unmodifiableList(new ArrayList<ExperimentalFactor>(value.factors));

      // The stored map has string keys; createEnumMap turns them back into Clustering keys, the
      // reverse of writeReplace.
      this.heatMaps = (Map) EnumMapTools.createEnumMap(value.heatMaps, Clustering.class, Pair.class);
      for (Pair<Permutation,HeatMap> pair : heatMaps.values()) {
        attachHeatMapSelection(pair);
      }

      this.children = collectChildren();

      this.analysisColumnsReference = new AnalysisColumnsReference(value.analysisColumnsUniqueId, value.analysisColumnsId);
      this.annotationColumnsReference = new AnnotationColumnsReference(value.customColumnsUniqueId, value.customColumnsId);
    } else if (state instanceof ExperimentImplValue3) {
      final ExperimentImplValue3 value = (ExperimentImplValue3) state;
      super.restoreStateClcObject(value);

      // Make factors immutable
      this.factors = Collections.unmodifiableList(new ArrayList<ExperimentalFactor>(value.factors));

      this.heatMaps = (Map) EnumMapTools.createEnumMap(value.heatMaps, Clustering.class, Pair.class);
      for (Pair<Permutation,HeatMap> pair : heatMaps.values()) {
        attachHeatMapSelection(pair);
      }

      this.children = collectChildren();

      this.analysisColumnsReference = new AnalysisColumnsReference(value.analysisColumnsUniqueId, value.analysisColumnsId);
      this.annotationColumnsReference = new AnnotationColumnsReference(value.customColumnsUniqueId, value.customColumnsId);

      this.genome = (Genome) value.genome;

    } else {
      // Any state that is not one of the three older formats is cast to the newest; other types
      // throw ClassCastException.
      ExperimentImplValue4 value = (ExperimentImplValue4) state;

      super.restoreStateClcObject(value);

      // Make factors immutable
      this.factors = Collections.unmodifiableList(new ArrayList<ExperimentalFactor>(value.factors));

      this.heatMaps = (Map) EnumMapTools.createEnumMap(value.heatMaps, Clustering.class, Pair.class);
      for (Pair<Permutation,HeatMap> pair : heatMaps.values()) {
        attachHeatMapSelection(pair);
      }

      this.children = collectChildren();

      this.analysisColumnsReference = new AnalysisColumnsReference(value.analysisColumnsUniqueId, value.analysisColumnsId);
      this.annotationColumnsReference = new AnnotationColumnsReference(value.customColumnsUniqueId, value.customColumnsId);
      this.genome = (Genome) value.genome;
    }
    // Runs once all fields are set, since it works on the contained objects just collected.
    super.initializeContainedObjects();
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    // Always writes the newest format, so a loaded older experiment is saved in this one.
    final ExperimentImplValue4 value = new ExperimentImplValue4();
    super.writeReplaceClcObject(value);

    value.factors = factors;
    // Heat maps are stored with string keys and turned back into an EnumMap by restoreState.
    value.heatMaps = EnumMapTools.createStringMap(heatMaps);

    // Only the references' ids are written here, not the column contents.
    value.analysisColumnsUniqueId = analysisColumnsReference.getUniqueId();
    value.analysisColumnsId = analysisColumnsReference.getId();
    value.customColumnsUniqueId = annotationColumnsReference.getUniqueId();
    value.customColumnsId = annotationColumnsReference.getId();
    value.genome = this.genome;

    return value;
  }

  @Override
  public ExperimentBaseTableModel getTableModel() {
    // A new table model on each call.
    return new ExperimentTableModel(this);
  }


  @Override
  public boolean isTrackBased() {
    return genome != null;
  }

  @Override
  public Genome getGenome() {
    return genome;
  }

  @Override
  public void trackRemoved(Track<?> track) {
    // Don't care.
  }

  @Override
  public void trackResolved(Track<?> track) {
    // Don't care.
  }

  @Override
  public void trackUpdated() {
    // Don't care.
  }

  public List<ExpressionTrack> getTracks() {
    List<ExpressionTrack> result;
    // Track ids are collected once and then reused, even if the samples change later.
    if (trackIds == null) {
      initTrackIds();
    }

    // Without a genome or any track id the result is an empty immutable list.
    if (genome == null || trackIds.isEmpty()) {
      result = Collections.emptyList();
    } else {
      if (resolver == null) {
        resolver = new TrackResolver(genome, this);
      }

      List<ExpressionTrack> tracks = new ArrayList<ExpressionTrack>();
      // Tracks are resolved through the persistence model; tracks that are not ExpressionTrack are
      // skipped.
      for (Track<?> track : resolver.getTracks(trackIds, getPersistenceModel())) {
        if (track instanceof ExpressionTrack) {
          tracks.add((ExpressionTrack) track);
        }
      }
      result = tracks;
    }

    return result;
  }

  /**
   * Collects the track ids of track-based samples in sample order, skipping samples with none, and
   * stores them in trackIds.
   */
  private List<String> initTrackIds() {
    trackIds = new ArrayList<String>();
    for (ExperimentalSample sample : getSamples()) {
      if (sample instanceof TrackBasedExpressionSample) {
        String trackId = ((TrackBasedExpressionSample) sample).getTrackId();
        if(trackId != null) {
            trackIds.add(trackId);
        }
      } 
    }

    return trackIds;
  }

}
