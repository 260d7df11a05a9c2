/*
 * Models an experiment whose rows are shared by its samples, and whose samples come from the first
 * factor. It also holds heat maps keyed by clustering and two lazily loaded column stores:
 * analysis columns grouped by analysis key, and annotation columns. Every change to a column or
 * heat map goes through a private replace method that stores a copy of the old value in an undo
 * edit, fires an event and marks the object dirty. An undo or redo calls the same replace method
 * again, which swaps the stored value with the current one. Sub-experiments are built by cloning
 * samples, factors, groups and row-restricted columns. Persistence writes the newest value form
 * and reads any of four.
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
 * Beyond holding the data, the class acts as the permission controller for the objects it contains
 * and as a listener for track resolution. It also supplies plots and heat maps to the surrounding
 * framework.
 */
final class ExperimentImpl extends AbstractClcObject implements
  Experiment, PermissionController, Replaceable, LazyReferenceUser,
  TrackResolver.TrackResolverListener, Plotable
{

  /**
   * Used only by restoreState, when a stored heat map's clustering cannot be determined.
   */
  private static final Logger LOGGER =
    ClcLogger.getLogger(ClcLogger.Core, "ExperimentImpl");

// FIELDS:

  /** Null if genome is not defined. */
  private Genome genome;

  /** Resolves ExpressionTracks. Only used if {@link #getGenome() getGenome()} is non-null. */
  private TrackResolver resolver;

  /** Ids of all ExpressionTracks associated with samples in this experiment. */
  private List<String> trackIds;

  /**
   * A list with the available factors.
   * This list cannot be empty.
   */
  private List<ExperimentalFactor> factors;

  /**
   * Heat maps keyed by clustering, possibly empty.
   * Each Pair holds the clustering permutation resulting from the
   * cluster analysis and the corresponding heat map.
   */
  private Map<Clustering, Pair<Permutation, HeatMap>> heatMaps;

  /**
   * Contained ClcObjects.
   */
  private List<ClcObject> children;

  /**
   * Custom columns containing some lightweight object for each row of the
   * experiment.
   */
  private LazyReference<Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>>>
          analysisColumnsReference;

  /**
   * Lazily loaded map from annotation enum to string column. It starts as an empty
   * CustomColumnsMap and is checked out and back in around each change.
   */
  private LazyReference<Map<AnnotationColumnEnum, Column<String>>>
          annotationColumnsReference;

  /**
   * The current selection of the rows of this experiment.
   */
  private transient BulkListSelectionModel selection;

  /**
   * The enums for the annotation columns in this experiment.
   */
  private transient List<AnnotationColumnEnum> annotationEnumList;

  /**
   * Read-only view over annotationEnumList that getAnnotationColumnEnums hands out. Because it is
   * a view, later inserts and removals made by replaceAnnotationColumn show through it.
   */
  private transient List<AnnotationColumnEnum> annotationEnumListPublic;

// CONSTRUCTORS:

  static{
    // Runs once at class load and registers this class with PlotManager under the set built here.
    Set<Class<? extends Plot>> supportedPlotTypes = new HashSet<>(2);
    PlotManager.register(ExperimentImpl.class, supportedPlotTypes);
  }

  /**
   * With a null genome the experiment is not track-based, so isTrackBased returns false and
   * getTracks returns an empty list.
   */
  public ExperimentImpl(List<ExperimentalFactor> factors) {
    this(factors, null);
  }

  /**
   * The order of steps matters. heatMaps must exist before collectChildren reads it, and factors
   * must be set and non-empty before getSamples reads factors.get(0).
   */
  public ExperimentImpl(List<ExperimentalFactor> factors, Genome genome) {
    heatMaps = new EnumMap<>(Clustering.class);
    analysisColumnsReference = new AnalysisColumnsReference();
    annotationColumnsReference = new AnnotationColumnsReference();
    this.factors = Collections.unmodifiableList(new ArrayList<>(factors)); // Avoid external state changes
    // This check runs before collectChildren, because getSamples would otherwise index an empty
    // list.
    if (this.factors.isEmpty()) {
      throw new IllegalArgumentException("Cannot create experiment without factors");
    }
    children = new ArrayList<>();
    // This local list shadows the field. Each child is registered with this experiment as its
    // container and appended to the field list. Heat maps are still empty here, so the children
    // are the factors followed by the first factor's samples.
    List<ClcObject> children = collectChildren();
    for (ClcObject child : children) {
      child.getObjectHolder().setContainerObject(this, child, false);
      this.children.add(child);
    }
    this.genome = genome;
  }

// METHODS:


  @Override
  public Experiment getExperiment() {
    return this;
  }

  /**
   * Returns both lazy references, with the analysis columns reference first and the annotation
   * columns reference second.
   */
  public List<LazyReference<?>> getLazyChildren() {
    List<LazyReference<?>> result = new ArrayList<>(2);
    result.add(analysisColumnsReference);
    result.add(annotationColumnsReference);
    return result;
  }

  @Override
  public String getClassKey() {
    return "com.zalvevio.plugins.microarray.object.impl.ExperimentImpl";
  }

  @Override
  public String getTypeName() {
    return "Experiment";
  }

  /**
   * Subsamples every sample to the selected rows and builds the clone, then refreshes the clone's
   * object holder cache. Heat maps are kept only when selection is null.
   */
  public Experiment createSubExperiment(SortedSet<Integer> selection, Activity activity) throws InterruptedException {
    Experiment clone = createSubExperimentInner(selection, activity);
    clone.getObjectHolder().updateCache(clone);
    return clone;
  }

  /**
   * The caller supplies the replacement samples. Each must have as many rows as the selection, or
   * as the full experiment when selection is null; for example, selection {0, 4, 7} requires 3
   * rows. The map needs an entry for every current sample. Heat maps are never carried over on
   * this path.
   */
  public Experiment createSubExperiment(Map<ExperimentalSample, ExperimentalSample> resampling, SortedSet<Integer> selection, Activity activity) throws InterruptedException {
    int newRowCount = (selection == null) ?
            getRowCount() :
            selection.size();
    for (ExperimentalSample newSample : resampling.values()) {
      if (newSample.getRowCount() != newRowCount) {
        throw new IllegalArgumentException(
                "Invalid row count. Expected " + newRowCount + ", was " + newSample.getRowCount()
        );
      }
    }
    Experiment clone = createSubExperimentInner(resampling, selection, false, activity);
    clone.getObjectHolder().updateCache(clone);
    return clone;
  }

  /**
   * Half of the progress goes to subsampling, and each sample gets an equal share of that half.
   * Passing selected == null as retainHeatMaps means heat maps are copied only on the full-copy
   * path, which is the path createObjectInner uses.
   */
  private ExperimentImpl createSubExperimentInner(SortedSet<Integer> selected, Activity activity) throws InterruptedException {
    // Subsample the samples
    List<ExperimentalSample> samples = getSamples();
    // A LinkedHashMap keeps the samples in experiment order.
    Map<ExperimentalSample, ExperimentalSample> resampling = new LinkedHashMap<>(samples.size());
    Activity sampleCloning = activity.getChildActivity(0.5);
    for (ExperimentalSample sample : samples) {
      resampling.put(sample, sample.createSubsample(selected, true, sampleCloning.getChildActivity(1.0/samples.size())));
    }
    sampleCloning.setProgress(1);
    return createSubExperimentInner(resampling, selected, selected == null, activity.getChildActivity(0.5));
  }

  /**
   * Builds an id map from each original sample, factor and group to its clone, so analysis keys
   * can be re-pointed at the clone. Progress is split 0.2 for factors, 0.3 for analysis columns,
   * 0.3 for annotation columns and 0.2 for heat maps; the heat-map share is used only when
   * retainHeatMaps is true.
   */
  private ExperimentImpl createSubExperimentInner(Map<ExperimentalSample, ExperimentalSample> resampling, SortedSet<Integer> selected, boolean retainHeatMaps, Activity activity) throws InterruptedException {
    List<ExperimentalSample> samples = getSamples();
    Map<String, String> originalToClonedChildIds = new HashMap<>(getContainedObjects().size());
    Map<ExperimentalSample, ExperimentalSample> originalToClonedSamples = new HashMap<>(samples.size());
    List<ExperimentalFactor> clonedFactors = new ArrayList<>(factors.size());
    Activity clcObjectCloning = activity.getChildActivity(0.2);

    // Gather & clone samples, factors and groups
    for (ExperimentalSample sample : samples) {
      // resampling must map every sample returned by getSamples. A missing entry yields null here,
      // and the next line fails on it.
      ExperimentalSample clonedSample = resampling.get(sample);
      originalToClonedChildIds.put(sample.getLocalId(), clonedSample.getLocalId());
      originalToClonedSamples.put(sample, clonedSample);
    }
    int factorCount = factors.size();
    for (ExperimentalFactor factor : factors) {
      // The cast requires every factor to be an ExperimentalFactorImpl. The factor clone receives
      // the sample mapping so its groups refer to the cloned samples.
      ExperimentalFactor clonedFactor = ((ExperimentalFactorImpl)factor).createFactorClone(originalToClonedSamples, selected, clcObjectCloning.getChildActivity(1.0/factorCount));
      originalToClonedChildIds.put(factor.getLocalId(), clonedFactor.getLocalId());
      clonedFactors.add(clonedFactor);
      List<ExperimentalGroup> groups = factor.getGroups();
      List<ExperimentalGroup> clonedGroups = clonedFactor.getGroups();
      // Groups are paired by position, which relies on the cloned factor keeping the same number
      // and order of groups.
      int n = groups.size();
      for (int i = 0; i < n; i++) {
        originalToClonedChildIds.put(groups.get(i).getLocalId(), clonedGroups.get(i).getLocalId());
      }
      clcObjectCloning.checkStop();
    }
    clcObjectCloning.setProgress(1.0);

    // Create the new Experiment
    ExperimentImpl clone = new ExperimentImpl(clonedFactors, genome);
    // Keeps the column and heat-map insertions below from posting undo edits on the clone. It is
    // paired with endNoUndoBlock before the return.
    clone.startNoUndoBlock();

    // Copies the base-class fields of this object onto the clone.
    super.copyFields(clone);

    // Clone user defined columns
    Activity analysisCloning = activity.getChildActivity(0.3);
    Map<
            AnalysisKey,
            Map<CustomColumnEnum<?>, Column<?>>
            > analysisColumns = analysisColumnsReference.checkOut();
    Map<
            AnalysisKey,
            Map<CustomColumnEnum<?>, Column<?>>
            > clonedAnalysisColumns = clone.analysisColumnsReference.checkOut();

    // The total column count across all analyses drives progress. For analyses with 3 and 2
    // columns the count is 5.
    int analysisColumnCount = 0;
    for (Map<?, ?> map : analysisColumns.values()) {
      analysisColumnCount += map.size();
    }
    int analysisDone = 0;
    for (Map.Entry<
            AnalysisKey,
            Map<CustomColumnEnum<?>, Column<?>>
            > analysisEntry : analysisColumns.entrySet()) {

      AnalysisKey key = analysisEntry.getKey();
      // The id map lets the cloned key refer to the clone's samples, factors and groups rather
      // than to this experiment's.
      AnalysisKey clonedKey = ExperimentFactoryImpl.createAnalysisKeyClone(key, clone, originalToClonedChildIds);
      // A fresh map is created for each analysis. It is registered in the clone before it is
      // filled.
      Map<CustomColumnEnum<?>, Column<?>> clonedColumns = new CustomColumnsMap<>();
      clonedAnalysisColumns.put(clonedKey, clonedColumns);
      // Clone columns
      for (Map.Entry<CustomColumnEnum<?>, Column<?>> entry : analysisEntry.getValue().entrySet()) {
        // Passing the clone's reference ties each copied column to the clone's lazy storage. The
        // copy is limited to the selected rows, or covers all rows when selected is null.
        clonedColumns.put(entry.getKey(), ExperimentFactoryImpl.createLazyCloneSelection(clone.analysisColumnsReference, entry.getValue(), selected));
        analysisCloning.checkStop();
        // The post-increment reports progress before counting the current column. With 5 columns
        // it reports 0, 0.2, …, 0.8, and the 1.0 comes after the loop.
        analysisCloning.setProgress(analysisDone++/(double)analysisColumnCount);
      }
      // Puts the same, now filled, map object under the cloned key again.
      clonedAnalysisColumns.put(clonedKey, clonedColumns);
    }
    // Stores the filled map back into the clone's lazy reference.
    clone.analysisColumnsReference.checkIn(clonedAnalysisColumns);
    analysisCloning.setProgress(1.0);

    // Clone annotation columns
    Activity annotationCloning = activity.getChildActivity(0.3);
    Map<AnnotationColumnEnum, Column<String>> annotationColumns = annotationColumnsReference.checkOut();
    Map<AnnotationColumnEnum, Column<String>> clonedAnnotationColumns = clone.annotationColumnsReference.checkOut();
    // Divisions by these counts happen only inside their loops, so an empty map never causes a
    // division by zero.
    int annotationColumnCount = annotationColumns.size();
    int annotationDone = 0;
    for (Map.Entry<AnnotationColumnEnum, Column<String>> entry : annotationColumns.entrySet()) {
      clonedAnnotationColumns.put(entry.getKey(), ExperimentFactoryImpl.createLazyCloneSelection(clone.annotationColumnsReference, entry.getValue(), selected));
      annotationDone++;
      annotationCloning.checkStop();
      annotationCloning.setProgress(annotationDone/(double)annotationColumnCount);
    }
    clone.annotationColumnsReference.checkIn(clonedAnnotationColumns);
    annotationCloning.setProgress(1);

    // Clone HeatMaps

    if (retainHeatMaps) {
      Activity heatMapCloning = activity.getChildActivity(0.2);
      int heatMapCount = heatMaps.size();
      int heatMapDone = 0;
      for (Map.Entry<Clustering, Pair<Permutation, HeatMap>> entry : heatMaps.entrySet()) {
        Pair<Permutation, HeatMap> originalPair = entry.getValue();
        // The original permutation reference is reused, while the heat map itself is copied
        // through createObject.
        Pair<Permutation, HeatMap> clonedPair = Pair.of(originalPair.left(), (HeatMap)originalPair.right().createObject());
        // Wires the copied heat map to the clone: the clone becomes its container and its
        // selection proxies the clone's selection. It is put into heatMaps directly, so no edit or
        // event is produced.
        clonedPair.right().setContainerObject(clone);
        clone.attachHeatMapSelection(clonedPair);
        clone.heatMaps.put(entry.getKey(), clonedPair);
        heatMapDone++;
        heatMapCloning.checkStop();
        heatMapCloning.setProgress(heatMapDone/(double)heatMapCount);
      }
      heatMapCloning.setProgress(1.0);
    }

    activity.setProgress(1);

    clone.endNoUndoBlock();

    return clone;
  }

  /**
   * Replaces any heat map already stored for this clustering, and the change can be undone.
   */
  public void installHeatMap(Clustering clustering, Permutation permutation, HeatMap heatMap) {
    setHeatMapPair(clustering, Pair.of(permutation, heatMap));
  }

  /**
   * A null pair removes the entry. The old heat map loses its container and its selection proxy is
   * detached before the new one is attached. The HeatMapEdit keeps the old pair, so undo swaps it
   * back in through this same method.
   */
  private void setHeatMapPair(Clustering clustering, Pair<Permutation, HeatMap> newHeatMapPair) {
    Pair<Permutation, HeatMap> oldHeatMapPair = heatMaps.get(clustering);
    if (oldHeatMapPair != null) {
      oldHeatMapPair.right().setContainerObject(null);
      detachHeatMapSelection(oldHeatMapPair);
    }
    if (newHeatMapPair != null) {
      newHeatMapPair.right().setContainerObject(this);
      attachHeatMapSelection(newHeatMapPair);
      heatMaps.put(clustering, newHeatMapPair);
    } else {
      heatMaps.remove(clustering);
    }
    postEdit(new HeatMapEdit(clustering, oldHeatMapPair));
    fireEvent(new HeatMapsChangedEvent(this, clustering));
    setDirty(true);
  }

  private void detachHeatMapSelection(Pair<Permutation, HeatMap> heatMap) {
    // The cast relies on the selection model having been installed by attachHeatMapSelection.
    // Detaching it stops the proxy before it is cleared from the heat map.
    ListSelectionTools.PermutedListSelectionModel plsm = ((ListSelectionTools.PermutedListSelectionModel)heatMap.right().getSelectionModel());
    plsm.detach();
    heatMap.right().setSelectionModel(null);
  }

  /**
   * Each heat map gets a proxy over the single shared selection from getSelection, translated
   * through the pair's permutation.
   */
  private void attachHeatMapSelection(Pair<Permutation, HeatMap> heatMap) {
    heatMap.right().setSelectionModel(
      ListSelectionTools.createPermutationProxy(getSelection(), heatMap.left())
    );
  }

  /**
   * Produces a full copy with every row and the heat maps, with no progress reporting.
   * Interruption is treated as unreachable and rethrown as an AssertionError.
   */
  @Override
  protected ClcObject createObjectInner() {
    try {
      return createSubExperimentInner(null, NullActivity.INSTANCE);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public List<ClcObject> getContainedObjects() {
    // A read-only view of the child list that is built in the constructor or in restoreState.
    return Collections.unmodifiableList(children);
  }

  @Override
  public List<ExperimentalFactor> getFactors() {
    return factors;
  }

  @Override
  public List<ExperimentalSample> getSamples() {
    // Samples always come from the first factor. The public constructor guarantees that at least
    // one factor exists.
    return factors.get(0).getSamples();
  }

  /**
   * Returns a fresh map from clustering to heat map, without the permutations, in Clustering
   * declaration order. Callers may modify it without affecting this experiment.
   */
  public Map<Object, HeatMap> getHeatMaps() {
    if (heatMaps.isEmpty()) {
      return new LinkedHashMap<>();
    } else {
      return new LinkedHashMap<>(Pair.createRightMap(heatMaps));
    }
  }

  /**
   * Only the two listed keys have values; every other key yields null.
   */
  public String getHeatMapSourceMetaData(HeatMapSourceMetaData key) {
    switch (key) {
      case NO_HEAT_MAPS_DESCRIPTION:
        return "Hierarchical clustering on samples or features has not been performed.";
      case SELECTOR_UI_CLASS_KEY:
        return "com.zalvevio.main.experiment.gui.ClusteringHeatMapSelector";
      default:
        return null;
    }
  }

  /**
   * Non-Clustering keys and the SAMPLES and BOTH axes all map to the sample-clustering help id.
   * Only FEATURES maps to the feature-clustering help id.
   */
  public String getHeatMapHelpId(Object key) {
    if (!(key instanceof Clustering)) {
      return "HeatmapEditorSampleClustering";
    }
    Clustering c = (Clustering)key;
    switch (c.axis) {
      case SAMPLES:
        return "HeatmapEditorSampleClustering";
      case FEATURES:
        return "HeatmapEditorFeatureClustering";
      case BOTH:
        return "HeatmapEditorSampleClustering";
      default:
        throw new AssertionError();
    }
  }

  /**
   * With more than one factor the group count is left out, because groups are counted only on the
   * first factor. For example, 1 factor, 12 samples, 3 groups and 20000 features gives "12 samples
   * in 3 groups, 20,000 features", using the default locale's grouping.
   */
  public String getSizeDescription() {
    int featureCount = getRowCount();
    int factorCount = getFactors().size();
    int groupCount = getFactors().get(0).getGroups().size();
    int sampleCount = getSamples().size();
    if (1 < factorCount) {
      return String.format("%,d samples, %,d features", sampleCount, featureCount);
    } else {
      return String.format("%,d samples in %,d groups, %,d features", sampleCount, groupCount, featureCount);
    }
  }

  /**
   * True when any group of the first factor has at least one pair entry.
   */
  public boolean samplesArePaired() {
    return !getPairing().isEmpty();
  }

  /**
   * For each factor, maps every sample to its group in group order. If a sample is listed in two
   * groups of the same factor, the later group wins.
   */
  public Map<ExperimentalFactor, Map<ExperimentalSample, ExperimentalGroup>> getGroupStructure() {
    Map<ExperimentalFactor, Map<ExperimentalSample, ExperimentalGroup>> map =
      new LinkedHashMap<>();
    for (ExperimentalFactor f : getFactors()) {
      Map<ExperimentalSample, ExperimentalGroup> subMap =
        new LinkedHashMap<>();
      for (ExperimentalGroup g : f.getGroups()) {
        for (ExperimentalSample s : g.getSamples()) {
          subMap.put(s, g);
        }
      }
      map.put(f, subMap);
    }
    return map;
  }

  /**
   * Inverts each group's pair-label-to-sample map into a sample-to-label map, reading only the
   * first factor. If a sample appears under two labels, the last one read wins.
   */
  public Map<ExperimentalSample, String> getPairing() {
    Map<ExperimentalSample, String> pairInfo = new HashMap<>();
    for (ExperimentalGroup group : factors.get(0).getGroups()) {
      for (Map.Entry<String, ExperimentalSample> pairToSample : group.getPairToMemberMap().entrySet()) {
        pairInfo.put(pairToSample.getValue(), pairToSample.getKey());
      }
    }
    return Collections.unmodifiableMap(pairInfo);
  }

  /**
   * Created on first use. Because the field is transient, it is recreated after deserialization.
   * All heat-map proxies wrap this one instance.
   */
  public BulkListSelectionModel getSelection() {
    if (selection == null) {
      selection = new BulkListSelectionModel();
    }
    return selection;
  }

  /**
   * @return the length of each of the columns managed by this model.
   */
  public int getRowCount() {
    // Needs at least one sample, because the length is read from the first sample.
    return getSamples().get(0).getRowCount();
  }

  /**
   * Returns plot of this Experiment
   *
   * @throws IllegalArgumentException If the plotType is not supported.
   *
   * @param <P> Plot type
   * @param plotType Class token of requested Plot type
   * @return Plot Object
   */
  public <P extends Plot> P getPlot(Class<P> plotType) {
    // Only scatter plots are supported. They use the expression values of the first two samples,
    // so the experiment needs at least two samples.
    if (plotType == XYScatterPlot.class) {
      ExperimentalSample sample1 = getSamples().get(0);
      ExperimentalSample sample2 = getSamples().get(1);
      XYScatterPlot plot = XYScatterPlotTools.calculate(sample1, sample2, SampleColumnEnum.EXPR_VAL);
      return plotType.cast(plot);
    }
    throw new IllegalArgumentException("Data type " + plotType.toString() + " not supported");
  }

  /**
   * Built once from the key order of the annotation map. After that, replaceAnnotationColumn
   * updates it in place instead of re-reading the map. Because it is transient, it is rebuilt
   * after deserialization.
   */
  public List<AnnotationColumnEnum> getAnnotationColumnEnums() {
    if (annotationEnumList == null) {
      annotationEnumList = new ArrayList<>(annotationColumnsReference.checkOut().keySet());
      annotationEnumListPublic = Collections.unmodifiableList(annotationEnumList);
    }

    return annotationEnumListPublic;
  }

  /**
   * Returns null when the analysis key or the column is absent. The unchecked cast trusts the
   * enum's type parameter to match the stored column.
   */
  public <T> Column<T> getAnalysisColumn(AnalysisKey analysisKey, CustomColumnEnum<T> columnEnum) {
    Map<CustomColumnEnum<?>, Column<?>> analysis = analysisColumnsReference.checkOut().get(analysisKey);
    if (analysis == null) {
      return null;
    }
    return (Column<T>)analysis.get(columnEnum);
  }

  public Column<String> getAnnotationColumn(AnnotationColumnEnum columnEnum) {
    return annotationColumnsReference.checkOut().get(columnEnum);
  }

  public Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> getAnalysisColumns() {
    return Collections.unmodifiableMap(analysisColumnsReference.checkOut());
  }

  public Map<AnnotationColumnEnum, Column<String>> getAnnotationColumns() {
    return Collections.unmodifiableMap(annotationColumnsReference.checkOut());
  }

  /**
   * shouldUndo decides whether a detached copy of the replaced column is kept for the undo edit.
   */
  public <T> void putAnalysisColumn(AnalysisKey analysisKey, CustomColumnEnum<T> customColumnEnum, Column<T> column) {
    replaceAnalysisColumn(analysisKey, customColumnEnum, column, shouldUndo());
  }

  public <T> void removeAnalysisColumn(AnalysisKey analysisKey, CustomColumnEnum<T> customColumnEnum) {
    replaceAnalysisColumn(analysisKey, customColumnEnum, null, shouldUndo());
  }

  public void removeAnalysis(AnalysisKey analysisKey) {
    replaceAnalysis(analysisKey, null, shouldUndo());
  }

  /**
   * Removing a column that is not present changes nothing and returns null. Otherwise the old
   * column is copied for undo when requested, and the new column is stored as an attached clone,
   * so the caller's object itself is never kept. The returned copy becomes the next state of the
   * AnalysisColumnEdit.
   */
  private <T> Column<T> replaceAnalysisColumn(AnalysisKey analysisKey, CustomColumnEnum<T> customColumnEnum, Column<T> newCustomColumn, boolean createUndoObject) {
    checkColumn(newCustomColumn);

    Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> analysisColumns = analysisColumnsReference.checkOut();

    Map<CustomColumnEnum<?>, Column<?>> oldCustomColumns = analysisColumns.get(analysisKey);
    if (newCustomColumn == null && (oldCustomColumns == null || !oldCustomColumns.containsKey(customColumnEnum))) {
      // The requested removal does not affect this Experiment.
      // No need to undo or fire an event.
      return null;
    } else {
      // An insertion into an unknown analysis needs its inner map created first.
      if (oldCustomColumns == null) {
        oldCustomColumns = new CustomColumnsMap<>();
        analysisColumns.put(analysisKey, oldCustomColumns);
      }
    }

    Column<T> oldColumn = (Column<T>)oldCustomColumns.get(customColumnEnum);
    Column<T> oldColumnClone;
    if (createUndoObject) {
      oldColumnClone = ExperimentFactoryImpl.createDetachedClone(oldColumn);
    } else {
      oldColumnClone = null;
    }
    oldCustomColumns.remove(customColumnEnum);
    if (newCustomColumn == null) {
      // Removing the last column of an analysis drops the analysis key entirely.
      if (oldCustomColumns.isEmpty()) {
        analysisColumns.remove(analysisKey);
      } else {
        analysisColumns.put(analysisKey, oldCustomColumns);
      }
    } else {
      oldCustomColumns.put(customColumnEnum, ExperimentFactoryImpl.createAttachedClone(analysisColumnsReference, newCustomColumn));
      analysisColumns.put(analysisKey, oldCustomColumns);
    }
    // The map is checked back in only after every change, so the lazy reference stores the final
    // state.
    analysisColumnsReference.checkIn(analysisColumns);

    postEdit(new AnalysisColumnEdit<>(analysisKey, customColumnEnum, oldColumnClone));
    fireEvent(new ExperimentalColumnsChangedEvent(this));
    setDirty(true);
    return oldColumnClone;
  }

  /**
   * Swaps a whole analysis at once, and each new column must pass the length check. The old map is
   * copied only when an undo object is wanted. The new columns are stored as attached clones in a
   * fresh map. The method returns the copy, or null when there was nothing old or no copy was
   * requested.
   */
  private Map<CustomColumnEnum<?>, Column<?>> replaceAnalysis(AnalysisKey analysisKey, Map<CustomColumnEnum<?>, Column<?>> newCustomColumns, boolean createUndoObject) {
    if (newCustomColumns != null) {
      for (Column<?> column : newCustomColumns.values()) {
        checkColumn(column);
      }
    }

    Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> analysisColumns = analysisColumnsReference.checkOut();

    Map<CustomColumnEnum<?>, Column<?>> oldCustomColumns = analysisColumns.get(analysisKey);
    if (newCustomColumns == null && oldCustomColumns == null) {
      // The requested removal does not affect this Experiment.
      // No need to undo or fire an event.
      return null;
    }

    Map<CustomColumnEnum<?>, Column<?>> oldCustomColumnsClone = null;
    if (oldCustomColumns != null) {
      if (createUndoObject) {
        // Holds detached copies of the old columns, so they survive the clearing below.
        oldCustomColumnsClone = new LazyReferenceMap();
        for (Map.Entry<CustomColumnEnum<?>, Column<?>> entry : oldCustomColumns.entrySet()) {
          Column<?> oldCustomColumn = entry.getValue();
          oldCustomColumnsClone.put(entry.getKey(), ExperimentFactoryImpl.createDetachedClone(oldCustomColumn));
        }
        oldCustomColumns.clear(); // oldCustomColumns is the actual map stored in the analysis columns
      }
    }
    analysisColumns.remove(analysisKey);

    if (newCustomColumns != null) {
      // The fresh map is registered before it is filled and then put again with the same object.
      Map<CustomColumnEnum<?>, Column<?>> newCustomColumnsClone = new CustomColumnsMap<>();
      analysisColumns.put(analysisKey, newCustomColumnsClone);
      for (Map.Entry<CustomColumnEnum<?>, Column<?>> entry : newCustomColumns.entrySet()) {
        newCustomColumnsClone.put(entry.getKey(), ExperimentFactoryImpl.createAttachedClone(analysisColumnsReference, entry.getValue()));
      }
      analysisColumns.put(analysisKey, newCustomColumnsClone);
    }
    analysisColumnsReference.checkIn(analysisColumns);

    postEdit(new AnalysisEdit(analysisKey, oldCustomColumnsClone));
    fireEvent(new ExperimentalColumnsChangedEvent(this));
    setDirty(true);
    return oldCustomColumnsClone;
  }

  /**
   * An index of -1 appends the enum at the end of the enum list.
   */
  public final <T> void putAnnotationColumn(AnnotationColumnEnum annotationColumnEnum, Column<String> column) {
    replaceAnnotationColumn(annotationColumnEnum, column, -1);
  }

  public final <T> void removeAnnotationColumn(AnnotationColumnEnum annotationColumnEnum) {
    replaceAnnotationColumn(annotationColumnEnum, null, -1);
  }

  /**
   * Unlike the analysis path, this always makes a detached copy of the old column for undo.
   * indexForNewColumn only matters when a previously absent column is added and the enum list has
   * been built.
   */
  private <T> Column<String> replaceAnnotationColumn(AnnotationColumnEnum annotationColumnEnum, Column<String> newColumn, int indexForNewColumn) {
    checkColumn(newColumn);

    Map<AnnotationColumnEnum, Column<String>> annotationColumns = annotationColumnsReference.checkOut();
    // getAnnotationColumn checks out the same reference on its own.
    Column<String> oldColumn = getAnnotationColumn(annotationColumnEnum);

    if (oldColumn == null && newColumn == null) {
      // The requested removal does not affect this Experiment.
      // No need to undo or fire an event.
      return null;
    }
    Column<String> oldColumnClone = ExperimentFactoryImpl.createDetachedClone(oldColumn);

    annotationColumns.remove(annotationColumnEnum);
    if (newColumn != null) {
      annotationColumns.put(annotationColumnEnum, ExperimentFactoryImpl.createAttachedClone(annotationColumnsReference, newColumn));
    }
    annotationColumnsReference.checkIn(annotationColumns);

    int oldColumnIndex = -1;
    // If the enum list has not been built yet, nothing needs adjusting, because it will later be
    // read from the map keys.
    if (annotationEnumList != null) {
      if (oldColumn == null) {
        if (0 <= indexForNewColumn) {
          annotationEnumList.add(indexForNewColumn, annotationColumnEnum);
        } else {
          annotationEnumList.add(annotationColumnEnum);
        }
      } else if (newColumn == null) {
        // Records the position of a removed column so undo can reinsert it there. For example,
        // removing B from [A, B, C] stores 1, and undo restores [A, B, C]. Replacing an existing
        // column leaves the list and the index of -1 unchanged.
        oldColumnIndex = annotationEnumList.indexOf(annotationColumnEnum);
        annotationEnumList.remove(oldColumnIndex);
      }
    }

    postEdit(new AnnotationColumnEdit<>(annotationColumnEnum, oldColumnClone, oldColumnIndex));
    fireEvent(new ExperimentalColumnsChangedEvent(this));
    setDirty(true);
    return oldColumnClone;
  }

  /**
   * A null column stands for a removal and passes the check. Otherwise the length must match the
   * row count; for example, a 499-long column for a 500-row experiment throws.
   */
  private void checkColumn(Column<?> column) {
    if (column == null) {
      return;
    }
    if (column.getLength() != getRowCount()) {
      throw new IllegalArgumentException(
        "Wrong length of column " + column + ". Was " + column.getLength() + ", expected " + getRowCount() + "."
      );
    }
  }


  public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
    // Objects controlled by this experiment may not have their column data changed, nor have
    // columns added or removed.
    return Permissions.union(CHANGE_COLUMN_DATA_PERMISSION, ADD_REMOVE_COLUMNS_PERMISSION);
  }

  public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.NO_PERMISSIONS;
  }

  public String getReason() {
    // The reason text that accompanies the denied permissions.
    return "The sample is part of the experiment " + getName();
  }

  public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.NO_PERMISSIONS;
  }

  public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.NO_PERMISSIONS;
  }





  /* **********************  Undoability methods ********************* */


  private final class AnalysisEdit extends ClcUndoableEdit {

    private static final long serialVersionUID = -6667378774660756645L;

    private final AnalysisKey analysisKey;
    private Map<CustomColumnEnum<?>, Column<?>> oldColumnsMap;

    /**
     * oldColumnsMap holds detached copies, or null when the analysis did not exist before the
     * edit.
     */
    public AnalysisEdit(AnalysisKey analysisKey, Map<CustomColumnEnum<?>, Column<?>> oldColumnsMap) {
      super(ExperimentImpl.this);
      this.analysisKey = analysisKey;
      this.oldColumnsMap = oldColumnsMap;
    }

    @Override
    protected void performRedo() {
      Map<CustomColumnEnum<?>, Column<?>> old = replaceAnalysis(analysisKey, oldColumnsMap, true);
      if (oldColumnsMap != null) {
        // The reinstalled columns were cloned into a new map, so the held copies are cleared once
        // they have been used.
        oldColumnsMap.clear();
      }
      oldColumnsMap = old;
    }

    @Override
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
      if (oldColumnsMap != null) {
        oldColumnsMap.clear();
        oldColumnsMap = null;
      }
    }
  }

  private final class AnalysisColumnEdit<T> extends ClcUndoableEdit {

    private static final long serialVersionUID = -2635088841346792307L;

    private final AnalysisKey analysisKey;
    private final CustomColumnEnum<T> columnEnum;
    private Column<T> oldColumnClone;

    public AnalysisColumnEdit(AnalysisKey analysisKey, CustomColumnEnum<T> columnEnum, Column<T> oldColumnClone) {
      super(ExperimentImpl.this);
      this.analysisKey = analysisKey;
      this.columnEnum = columnEnum;
      this.oldColumnClone = oldColumnClone;
    }

    @Override
    protected void performRedo() {
      Column<T> old = replaceAnalysisColumn(analysisKey, columnEnum, oldColumnClone, true);
      if (oldColumnClone instanceof Cleanupable) {
        ((Cleanupable)oldColumnClone).cleanup();
      }
      oldColumnClone = old;
    }

    @Override
    protected void performUndo() {
      performRedo();
    }

    @Override
    public void die() {
      super.die();
      if (oldColumnClone instanceof Cleanupable) {
        ((Cleanupable)oldColumnClone).cleanup();
        oldColumnClone = null;
      }
    }
  }


  private final class AnnotationColumnEdit<T> extends ClcUndoableEdit {

    private static final long serialVersionUID = -2635088841346792307L;

    private final AnnotationColumnEnum columnEnum;
    private final int oldColumnIndex;
    private Column<String> oldColumnClone;

    public AnnotationColumnEdit(AnnotationColumnEnum columnEnum, Column<String> oldColumnClone, int oldColumnIndex) {
      super(ExperimentImpl.this);
      this.columnEnum = columnEnum;
      this.oldColumnClone = oldColumnClone;
      this.oldColumnIndex = oldColumnIndex;
    }

    @Override
    protected void performRedo() {
      Column<String> old = replaceAnnotationColumn(columnEnum, oldColumnClone, oldColumnIndex);
      if (oldColumnClone instanceof Cleanupable) {
        ((Cleanupable)oldColumnClone).cleanup();
      }
      oldColumnClone = old;
    }

    @Override
    protected void performUndo() {
      performRedo();
    }

    @Override
    public void die() {
      super.die();
      if (oldColumnClone instanceof Cleanupable) {
        ((Cleanupable)oldColumnClone).cleanup();
        oldColumnClone = null;
      }
    }
  }

  private final class HeatMapEdit extends ClcUndoableEdit {

    private static final long serialVersionUID = -7779698558245533103L;

    private final Clustering clustering;
    private Pair<Permutation, HeatMap> oldHeatMapPair;

    public HeatMapEdit(Clustering clustering, Pair<Permutation, HeatMap> oldHeatMapPair) {
      super(ExperimentImpl.this);
      this.clustering = clustering;
      this.oldHeatMapPair = oldHeatMapPair;
    }

    @Override
    protected void performRedo() {
      Pair<Permutation, HeatMap> tmp = heatMaps.get(clustering);
      setHeatMapPair(clustering, oldHeatMapPair);
      oldHeatMapPair = tmp;
    }

    @Override
    protected void performUndo() {
      performRedo();
    }
  }

  /* ********************** LazyReferenceUser members *********************** */


  private final class AnalysisColumnsReference extends LazyReference<Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>>> {

    private static final long serialVersionUID = -2813511051066275772L;

    AnalysisColumnsReference() {
      super(ExperimentImpl.this, LazyReference.getNewUniqueId());
    }

    /**
     * Used by restoreState to reconnect to stored content through the saved unique id and id.
     */
    AnalysisColumnsReference(String uniqueId, int id) {
      super(ExperimentImpl.this, uniqueId);
      setId(id);
    }

    @Override
    public synchronized Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> checkOut() {
      Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> map = super.checkOut();
      // Attach analysis keys that were constructed without an experiment to this experiment.
      for (AnalysisKey key : map.keySet()) {
        if (key.getExperiment() == null) {
          key.setExperiment(ExperimentImpl.this);
        }
      }
      return map;
    }

    @Override
    protected Map<AnalysisKey, Map<CustomColumnEnum<?>, Column<?>>> createObject() {
      // Supplies an empty map when there is no stored content.
      return new LazyReferenceMap();
    }
  }


  /* ********************** LazyReferenceUser members *********************** */


  private final class AnnotationColumnsReference extends LazyReference<Map<AnnotationColumnEnum, Column<String>>> {

    private static final long serialVersionUID = -2813511051066275772L;

    AnnotationColumnsReference() {
      super(ExperimentImpl.this, LazyReference.getNewUniqueId());
    }

    AnnotationColumnsReference(String uniqueId, int id) {
      super(ExperimentImpl.this, uniqueId);
      setId(id);
    }

    @Override
    protected Map<AnnotationColumnEnum, Column<String>> createObject() {
      // Supplies an empty annotation map when there is no stored content.
      return new CustomColumnsMap<>();
    }
  }


// HELPER METHODS:

  /**
   * @return A list with all factors, samples and heat maps.
   */
  private List<ClcObject> collectChildren() {
    // Children are ordered as factors, then samples, then heat maps. Callers must set factors and
    // heatMaps first.
    List<ClcObject> children =
      new ArrayList<>(factors.size() + getSamples().size() + heatMaps.size());
    children.addAll(factors);
    children.addAll(getSamples());
    children.addAll(getHeatMaps().values());
    return children;
  }

// PERSISTENCE:

  @SuppressWarnings({"UnusedDeclaration"})
  ExperimentImpl() {
    // No-argument constructor for persistence
  }

  /**
   * Accepts four stored forms, and any object that is not one of the first three is cast to the
   * fourth. Only the third and fourth forms carry a genome, so older data restores as not
   * track-based. In each form heatMaps is set before collectChildren, so heat maps are counted as
   * children.
   */
  public void restoreState(Object o) throws ObjectStreamException {
    if (o instanceof ExperimentImplValue) {
      ExperimentImplValue implValue = (ExperimentImplValue)o;
      // Restore super class state
      super.restoreStateClcObject(implValue);

      // Restore ExperimentImpl specific state
      factors = Collections.unmodifiableList(new ArrayList<>(implValue.factors));
      heatMaps = new EnumMap<>(Clustering.class);
      // The oldest form stores heat maps as a list. Only a single entry is restored, with its
      // clustering inferred from the heat map itself.
      if (implValue.heatMaps.size() == 1) {
        Pair<Permutation, HeatMap> heatMapPair = (Pair<Permutation, HeatMap>)implValue.heatMaps.get(0);
        HeatMap heatMap = heatMapPair.right();
        Clustering clustering = HeatMapTools.getClustering(heatMap);
        if (clustering == null) {
          // The clustering of the stored heat map could not be determined
          LOGGER.error("Could not interpret HeatMap found in ExperimentImplValue");
        } else {
          heatMaps.put(clustering, heatMapPair);
          attachHeatMapSelection(heatMapPair);
        }
      }
      children = collectChildren();
      analysisColumnsReference = new AnalysisColumnsReference(implValue.analysisColumnsUniqueId, implValue.analysisColumnsId);
      annotationColumnsReference = new AnnotationColumnsReference(implValue.customColumnsUniqueId, implValue.customColumnsId);
    } else if (o instanceof ExperimentImplValue2) {
      ExperimentImplValue2 implValue2 = (ExperimentImplValue2)o;
      // Restore super class state
      super.restoreStateClcObject(implValue2);

      // Restore ExperimentImpl specific state
      factors = Collections.unmodifiableList(new ArrayList<>(implValue2.factors));
      // Rebuilds the enum-keyed map from the string-keyed form written by writeReplace, then
      // reconnects every selection proxy.
      heatMaps = (Map) EnumMapTools.createEnumMap(implValue2.heatMaps, Clustering.class, Pair.class);
      for (Pair<Permutation, HeatMap> heatMapPair : heatMaps.values()) {
        attachHeatMapSelection(heatMapPair);
      }
      children = collectChildren();
      analysisColumnsReference = new AnalysisColumnsReference(implValue2.analysisColumnsUniqueId, implValue2.analysisColumnsId);
      annotationColumnsReference = new AnnotationColumnsReference(implValue2.customColumnsUniqueId, implValue2.customColumnsId);
    } else if (o instanceof ExperimentImplValue3) {
      ExperimentImplValue3 implValue3 = (ExperimentImplValue3)o;
      // Restore super class state
      super.restoreStateClcObject(implValue3);

      // Restore ExperimentImpl specific state
      factors = Collections.unmodifiableList(new ArrayList<>(implValue3.factors));
      heatMaps = (Map) EnumMapTools.createEnumMap(implValue3.heatMaps, Clustering.class, Pair.class);
      for (Pair<Permutation, HeatMap> heatMapPair : heatMaps.values()) {
        attachHeatMapSelection(heatMapPair);
      }
      children = collectChildren();
      analysisColumnsReference = new AnalysisColumnsReference(implValue3.analysisColumnsUniqueId, implValue3.analysisColumnsId);
      annotationColumnsReference = new AnnotationColumnsReference(implValue3.customColumnsUniqueId, implValue3.customColumnsId);
      genome = (Genome)implValue3.genome;
    } else {
      // Restore super class state
      ExperimentImplValue4 implValue4 = (ExperimentImplValue4)o;
      super.restoreStateClcObject(implValue4);

      // Restore ExperimentImpl specific state
      factors = Collections.unmodifiableList(new ArrayList<>(implValue4.factors));
      heatMaps = (Map) EnumMapTools.createEnumMap(implValue4.heatMaps, Clustering.class, Pair.class);
      for (Pair<Permutation, HeatMap> heatMapPair : heatMaps.values()) {
        attachHeatMapSelection(heatMapPair);
      }
      children = collectChildren();
      analysisColumnsReference = new AnalysisColumnsReference(implValue4.analysisColumnsUniqueId, implValue4.analysisColumnsId);
      annotationColumnsReference = new AnnotationColumnsReference(implValue4.customColumnsUniqueId, implValue4.customColumnsId);
      genome = (Genome)implValue4.genome;
    }
    // Runs after all fields are restored, once the child list exists.
    super.initializeContainedObjects();
  }

  /**
   * Always writes the newest form. Column contents are not stored here, only the ids that let
   * restoreState reconnect the lazy references.
   */
  public Object writeReplace() throws ObjectStreamException {
    ExperimentImplValue4 value = new ExperimentImplValue4();
    // Store super class state
    super.writeReplaceClcObject(value);

    // Store ExperimentImpl specific state
    value.factors = factors;
    value.heatMaps = EnumMapTools.createStringMap(heatMaps);
    value.analysisColumnsUniqueId = analysisColumnsReference.getUniqueId();
    value.analysisColumnsId = analysisColumnsReference.getId();
    value.customColumnsUniqueId = annotationColumnsReference.getUniqueId();
    value.customColumnsId = annotationColumnsReference.getId();
    value.genome = genome;
    return value;
  }

  public ExperimentBaseTableModel getTableModel() {
    // Builds a new table model on every call.
    return new ExperimentBaseTableModelImpl(this);
  }

  public boolean isTrackBased() {
    return genome != null;
  }

  public Genome getGenome() {
      return genome;
  }

  /**
   * Track resolution callbacks require no action here.
   */
  public void trackRemoved(Track<?> track) {
  }

  public void trackResolved(Track<?> track) {
  }

  public void trackUpdated() {
  }

  /**
   * The track id list is built once and cached, so later sample changes are not picked up. The
   * resolver is created on first need with this experiment as its listener, and resolved tracks
   * that are not expression tracks are dropped.
   */
  public List<ExpressionTrack> getTracks() {
    if (trackIds == null) {
      initTrackIds();
    }
    if (genome == null || trackIds.isEmpty()) {
      return Collections.emptyList();
    }
    if (resolver == null) {
      resolver = new TrackResolver(genome, this);
    }
    List<ExpressionTrack> result = new ArrayList<>();
    List<Track<?>> resolvedTracks = resolver.getTracks(trackIds, getPersistenceModel());
    for (Track<?> track : resolvedTracks) {
      if (track instanceof ExpressionTrack) {
        result.add((ExpressionTrack)track);
      }
    }
    return result;
  }

  /**
   * Collects ids only from track-based samples with a non-null id, in sample order, without
   * removing duplicates.
   */
  private List<String> initTrackIds() {
    trackIds = new ArrayList<>();
    for (ExperimentalSample sample : getSamples()) {
      if (sample instanceof TrackBasedExpressionSample) {
        String trackId = ((TrackBasedExpressionSample)sample).getTrackId();
        if (trackId != null) {
          trackIds.add(trackId);
        }
      }
    }
    return trackIds;
  }
}
