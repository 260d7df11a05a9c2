/*
 * Represents an RNA-Seq expression sample whose gene rows are backed by row objects (assembly
 * clusters, or plain sequences for empty clusters) and may hold a nested transcript-level sample.
 * It offers a "Genes" view and, when the nested sample exists, a "Transcripts" view. Gene
 * selections are mirrored onto the nested sample, and subsample or permuted copies carry over the
 * matching transcript rows by comparing gene IDs. Reads are exposed through a basic-sequence
 * accessor and a read-mapping adapter over the row objects. Cluster and empty-cluster index
 * permutations are built lazily and cached in transient fields, and state is saved and restored
 * through value objects.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.DeltaCollections;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.clc.util.model.BulkListSelectionModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.AbstractBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.EmptyBasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.api.main.base.data.experiment.ChoiceExperimentalSampleClcTableModel;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.api.main.base.data.experiment.ColumnKey;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSampleClcTableModel;
import com.zalvevio.api.main.base.data.experiment.HiddenColumnsExperimentalSampleClcTableModel;
import com.zalvevio.api.main.base.data.experiment.ProbeIdSet;
import com.zalvevio.api.main.base.data.experiment.RnaSeqSample;
import com.zalvevio.api.main.base.data.experiment.RnaSeqSampleTools;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.TranscriptLevelExpressionSample;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.RnaSeqExperimentImplValue;
import com.zalvevio.plugins.microarray.object.value.RnaSeqSampleValue;

import java.io.ObjectStreamException;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Implementation class for RNA-Seq samples.
 */
class RnaSeqSampleImpl extends AbstractClcObjectExperimentalSample<ClcObject>
  implements RnaSeqSample, Replaceable, LazyReferenceUser, LazyReferenceClcObjectContainer, SizeEstimateable,
  PermissionController
{

  // The nested transcripts in the experiment. Can be null.
  private TranscriptLevelExpressionSample transcriptLevelSample;
  // toClusterView converts a index with all ClcObjects to an index in the list of clusters
  private transient Permutation toClusterView;
  // toEmptyClusterView converts a index with all ClcObjects to an index in the list of empty clusters
  private transient Permutation toEmptyClusterView;

  public RnaSeqSampleImpl(int rows) {
    super(rows);
    // getBasicSequenceAccessor casts statistics to this type, so the statistics object must stay
    // an RnaSeqSampleStatistics for the precomputed counts to be read.
    statistics = new RnaSeqSampleStatistics();
    initView("Genes");
  }

  @Override
  public BulkListSelectionModel createSelectionModel() {
    // The listener is attached only if a nested sample exists when the model is created; setting
    // one later does not link models that already exist.
    final BulkListSelectionModel geneSelectionModel = super.createSelectionModel();
    if (transcriptLevelSample != null) {
      geneSelectionModel.addListSelectionListener(new ListSelectionListener() {

        // Captured once, so later selection changes are pushed into this one transcript model.
        private final BulkListSelectionModel txSelectionModel = transcriptLevelSample.getSelection();

        @Override
        public void valueChanged(ListSelectionEvent e) {
          // Rebuilds the whole transcript selection on every gene event rather than applying
          // deltas, so the result always matches the current gene selection.
          BitSet geneSelection = geneSelectionModel.getSelection();
          BitSet txSelection = new BitSet();
          for (int geneRow = geneSelection.nextSetBit(0); 0 <= geneRow; geneRow = geneSelection.nextSetBit(geneRow + 1)) {
            DoubleInt txRows = transcriptLevelSample.getTranscriptRows(geneRow);
            // BitSet.set(from, to) excludes 'to', so each gene's transcripts form the half-open
            // row range [n1, n2); for example, gene rows 0 and 2 with ranges [0,3) and [5,6)
            // select transcript rows 0, 1, 2 and 5.
            txSelection.set(txRows.n1, txRows.n2);
          }
          txSelectionModel.setSelection(txSelection);
        }
      });
    }
    return geneSelectionModel;
  }

  // view "Genes", "Transcripts"

  @Override
  public Set<String> getPossibleViews() {
    // The "Transcripts" view is offered only when a nested sample is present, matching what
    // asSampleView accepts.
    return transcriptLevelSample == null ? CreateSet.of("Genes") : CreateSet.of("Genes", "Transcripts");
  }

  @Override
  public ExperimentalSample asSampleView(String view) {
    if ("Genes".equals(view)) {
      return this;
    } else if (transcriptLevelSample != null && "Transcripts".equals(view)) {
      return transcriptLevelSample;
    } else {
      // Any other name, including "Transcripts" when there is no nested sample, is rejected.
      throw new IllegalArgumentException("Unknown view: " + view);
    }
  }

  @Override
  public boolean missingFeatureMeansNotExpressed() {
    return false;
  }

  @Override
  public ExperimentalSampleClcTableModel getIntrinsicTableModel() {
    final ExperimentalSampleClcTableModel normal = super.getIntrinsicTableModel();
    // Same table with the three expression value columns removed.
    final ExperimentalSampleClcTableModel exprHidden = new HiddenColumnsExperimentalSampleClcTableModel(
      normal, new ColumnKey[] { SampleColumnEnum.EXPR_VAL, SampleColumnEnum.EXPR_VAL_NORM, SampleColumnEnum.EXPR_VAL_TRANSF });
    return new ChoiceExperimentalSampleClcTableModel(new Source<ExperimentalSampleClcTableModel>() {
      @Override
      public ExperimentalSampleClcTableModel get() {
        // The view is read on each call, so switching views swaps the table without building a new
        // model.
        return "Genes".equals(getView()) ? normal : exprHidden;
      }
    });
  }

  @Override
  public final List<ClcObject> getContainedObjects() {
    // Without row objects, only the nested sample, if any, is listed.
    if (!hasRowObjects())
      return getEagerContainedObjects();
    List<ClcObject> rows = Collections.unmodifiableList(rowObjects.checkOut());
    // The nested sample is added to the unmodifiable row list instead of copying that list.
    return transcriptLevelSample == null ?
      rows :
      DeltaCollections.additionalElementList(rows, 0, transcriptLevelSample);
  }

  @Override
  public final List<ClcObject> getEagerContainedObjects() {
    // Only the nested sample is eager; row objects are reached lazily through rowObjects.
    return transcriptLevelSample == null ?
      Collections.<ClcObject>emptyList() :
      Collections.<ClcObject>singletonList(transcriptLevelSample);
  }

  public boolean isDeNovoResult() {
    return false;
  }

  /**
   * Returns one length per row object, in row order, and an empty array when there are no row
   * objects.
   */
  public int[] getMainSequenceLengths() {
    if (!hasRowObjects())
      return new int[0];
    List<ClcObject> rowObjects = this.rowObjects.checkOut();
    int[] result = new int[rowObjects.size()];
    int i = 0;
    for (ClcObject o : rowObjects) {
      // Each row object must be a Sequence or an AssemblySequenceCluster; anything else fails the
      // cast.
      result[i++] = o instanceof Sequence ?
        ((Sequence)o).getLength() :
        ((AssemblySequenceCluster)o).getMainSequence().getLength();
    }
    return result;
  }

  @Override
  public Set<SampleColumnEnum<?>> getPossibleExpressionColumnEnums() {
    // A LinkedHashSet keeps the order of the sample columns while retainAll limits them to the
    // creatable expression columns.
    Set<SampleColumnEnum<?>> result = new LinkedHashSet<SampleColumnEnum<?>>(getSampleColumns().keySet());
    result.retainAll(RnaSeqSampleTools.getCreateSampleColumnEnums());
    return result;
  }

  @Override
  boolean patchSampleColumns(LazyReference<Map<SampleColumnEnum<?>, Column<?>>> lazyReference,
                             Map<SampleColumnEnum<?>, Column<?>> sampleColumns) {
    // Adds an RPKM column cloned from EXPR_VAL when RPKM is absent; returns true only when the map
    // was changed, and false if RPKM already exists or EXPR_VAL is missing.
    if (!sampleColumns.containsKey(SampleColumnEnum.RPKM) && sampleColumns.containsKey(SampleColumnEnum.EXPR_VAL)) {
      sampleColumns.put(SampleColumnEnum.RPKM, ExperimentFactoryImpl.createAttachedClone(
        lazyReference, sampleColumns.get(SampleColumnEnum.EXPR_VAL)));
      return true;
    }
    return false;
  }

  public List<AssemblySequenceCluster> getClusters() {
    if (!hasRowObjects())
      return Collections.emptyList();
    ClcObjectIoList<ClcObject> objects = rowObjects.checkOut();
    // Must run before reading toClusterView, which is null until the first build.
    createClusterView(objects);
    // The permutation maps only the cluster positions, so the view holds just the
    // AssemblySequenceCluster rows in their original order.
    return Collections.unmodifiableList(
      (List) PermutationTools.getPermutedView(toClusterView, objects));
  }

  public List<Sequence> getEmptyClusters() {
    if (!hasRowObjects())
      return Collections.emptyList();
    ClcObjectIoList<ClcObject> objects = rowObjects.checkOut();
    createClusterView(objects);
    // Same as getClusters, but the empty-cluster permutation picks out the non-cluster rows.
    return Collections.unmodifiableList(
      (List) PermutationTools.getPermutedView(toEmptyClusterView, objects));
  }

  public List<ClcObject> getAllClusters() {
    if (!hasRowObjects())
      return Collections.emptyList();
    // Unlike getClusters, this includes both clusters and empty clusters, in row order.
    return Collections.unmodifiableList(rowObjects.checkOut());
  }

  @Override
  protected void copyFields(AbstractExperimentalSample sampleClone,
                            Set<SampleColumnEnum<?>> sampleColumnEnums, Set<CustomColumnEnum<?>> customColumnEnums,
                            SortedSet<Integer> selection, boolean includeAuxRowData,
                            Activity activity)
    throws InterruptedException {

    // Without a nested sample, the superclass copy does all the work and receives the whole
    // activity.
    if (transcriptLevelSample == null) {

      // no nested sample to worry about
      super.copyFields(sampleClone, sampleColumnEnums, customColumnEnums, selection, includeAuxRowData, activity);

    } else {

      // The gene-level copy gets 90% of the progress and the nested subsample gets the remaining
      // 10%.
      super.copyFields(sampleClone, sampleColumnEnums, customColumnEnums, selection, includeAuxRowData, activity.getChildActivity(0.9));
      // Safe because createEmptyClone produces an RnaSeqSampleImpl.
      RnaSeqSampleImpl clone = (RnaSeqSampleImpl)sampleClone;

      // compute transcript-level row selection
      SortedSet<Integer> txSelection;
      if (selection == null) {
        // A null selection means all rows, so every transcript row is kept too.
        txSelection = null;
      } else {
        // Collects the probe IDs of the selected gene rows; duplicates collapse in the set.
        MovableObjectIterator<String> geneIterator =
          getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator();
        Set<String> geneIds = new HashSet<String>();
        for (int selectedRow : selection) {
          geneIterator.moveTo(selectedRow);
          geneIds.add(geneIterator.next());
        }
        MovableObjectIterator<String> txIterator =
          transcriptLevelSample.getSampleColumn(SampleColumnEnum.GENE_NAME).getMovableObjectIterator();
        txSelection = new TreeSet<Integer>();
        // A transcript row is kept when its GENE_NAME equals one of the selected gene probe IDs;
        // for example, selected genes {g1} with transcript gene names [g1, g2, g1] give rows {0,
        // 2}.
        for (int row = 0; txIterator.hasNext(); row++) {
          String geneId = txIterator.next();
          if (geneIds.contains(geneId))
            txSelection.add(row);
          // The mask is 1023, so the stop check runs after rows 1023, 2047 and so on, once every
          // 1024 transcript rows.
          if (0 == ((row + 1) & ((1 << 10) - 1))) {
            activity.checkStop();
          }
        }
      }

      // The new subsample is attached to the clone, which also makes the clone its container.
      clone.setTranscriptLevelSample(
        (TranscriptLevelExpressionSample)transcriptLevelSample.createSubsample(txSelection, includeAuxRowData, activity.getChildActivity(0.1)));

    }

  }

  @Override
  protected void copyFieldsPermute(AbstractExperimentalSample sampleClone,
                                   Set<SampleColumnEnum<?>> sampleColumnEnums, Set<CustomColumnEnum<?>> customColumnEnums,
                                   ProbeIdSet newProbeIds, boolean includeAuxRowData, Activity activity)
    throws InterruptedException {

    if (transcriptLevelSample == null) {

      // no nested sample to worry about
      super.copyFieldsPermute(sampleClone, sampleColumnEnums, customColumnEnums,
                              newProbeIds, includeAuxRowData, activity);

    } else {

      // Progress is split evenly between the gene-level copy and the nested permuted copy.
      super.copyFieldsPermute(sampleClone, sampleColumnEnums, customColumnEnums,
                              newProbeIds, includeAuxRowData, activity.getChildActivity(0.5));
      RnaSeqSampleImpl clone = (RnaSeqSampleImpl)sampleClone;

      // move laterally and compute new probe IDs for the nested sample
      MovableObjectIterator<String> txProbeIdIterator =
        transcriptLevelSample.getSampleColumn(SampleColumnEnum.PROBE_ID).getMovableObjectIterator();
      // Probe ID and gene name iterators advance together, so both columns must have the same row
      // count or next() runs past the shorter one.
      MovableObjectIterator<String> txGeneIterator =
        transcriptLevelSample.getSampleColumn(SampleColumnEnum.GENE_NAME).getMovableObjectIterator();
      Set<String> newTxProbeIds = new HashSet<String>();
      while (txProbeIdIterator.hasNext()) {
        String probeId = txProbeIdIterator.next();
        String geneId = txGeneIterator.next();
        // A transcript is kept if its gene is among the new gene probe IDs; the permuted
        // transcript order comes from how ProbeIdSetImpl.fromProbeIds orders the collected IDs.
        if (newProbeIds.contains(geneId))
          newTxProbeIds.add(probeId);
      }

      // recurse
      clone.setTranscriptLevelSample((TranscriptLevelExpressionSample)
        transcriptLevelSample.createPermutedSubsample(transcriptLevelSample.getSampleColumns().keySet(),
                                                      transcriptLevelSample.getCustomColumns().keySet(),
                                                      ProbeIdSetImpl.fromProbeIds(newTxProbeIds),
                                                      includeAuxRowData, activity.getChildActivity(0.5)));

    }

  }

  @Override
  public BasicSequenceAccessor getBasicSequenceAccessor() {
    // Without row objects, an empty accessor is returned that still refers back to this sample.
    if (!hasRowObjects())
      return new EmptyBasicSequenceAccessor(this);
    int precomputedClusterCount;
    long precomputedMatchCount;
    long precomputedPairedMatchCount;
    if (statistics != null) {
      RnaSeqSampleStatistics stats = (RnaSeqSampleStatistics)statistics;
      precomputedClusterCount = stats.getClusterCount();
      precomputedMatchCount = stats.getMatchCount();
      // Paired counts are only read from statistics of version 1 or later; older statistics report
      // zero paired matches.
      precomputedPairedMatchCount = 1 <= stats.getVersion() ? stats.getPairedMatchCount() : 0L;
    } else {
      // -1 marks cluster and match counts as unknown, which makes the accessor call count() on
      // first use.
      precomputedClusterCount = -1;
      precomputedMatchCount = -1L;
      precomputedPairedMatchCount = 0L;
    }
    return new AbstractBasicSequenceAccessor() {
      private final IoList<ClcObject> assemblyResults = rowObjects.checkOut();
      // counts not known from the statistics are computed lazily
      private long matchCount = precomputedMatchCount;
      private long pairedMatchCount = precomputedPairedMatchCount;
      private int clusterCount = precomputedClusterCount;
      // Scans every row object once, adding the match count of each AssemblySequenceCluster and
      // counting the clusters; plain sequences add nothing.
      private void count() {
        for (ClcObject o : assemblyResults) {
          if (o instanceof AssemblySequenceCluster) {
            matchCount += ((AssemblySequenceCluster)o).getMatchCount();
            clusterCount++;
          }
        }
      }
      public BasicSequenceAccessible getBasicSequenceAccessible() {
        return RnaSeqSampleImpl.this;
      }

      @Override
      public boolean knowsGroupedBasicSequenceCounts() {
        return true;
      }

      @Override
      public long getBasicSequenceCount(SequenceType type) {
        if (clusterCount < 0 || matchCount < 0)
          count();
        switch (type) {
          case ALL:
            // Each row object, each cluster and each match counts as one sequence; for example, 3
            // row objects holding 2 clusters with 10 and 5 matches give ALL = 3 + 2 + 15 = 20,
            // REGULAR = 15 and SPECIAL = 5.
            return assemblyResults.size() + clusterCount + matchCount;
          case REGULAR:
            return matchCount;
          case SPECIAL:
            return assemblyResults.size() + clusterCount;
          default:
            throw new IllegalArgumentException("Unknown SequenceType: " + type);
        }
      }

      @Override
      public long getGroupedBasicSequenceCount(SequenceType type, int groupSize) {
        // Only singles (1) and pairs (2) are counted; any other group size yields 0.
        if (groupSize != 1 && groupSize != 2)
          return 0L;
        if (clusterCount < 0 || matchCount < 0 || pairedMatchCount < 0)
          count();
        // Paired matches are counted as groups and removed from the single count; with 15 matches
        // and 4 pairs, singleCount is 11, so ALL gives 3 + 2 + 11 = 16 singles and 4 pairs.
        long singleCount = matchCount - pairedMatchCount;
        switch (type) {
          case ALL:
            return groupSize == 1 ? assemblyResults.size() + clusterCount + singleCount : pairedMatchCount;
          case REGULAR:
            return groupSize == 1 ? singleCount : pairedMatchCount;
          case SPECIAL:
            // Row objects and clusters are never paired, so SPECIAL has no groups of two.
            return groupSize == 1 ? assemblyResults.size() + clusterCount : 0;
          default:
            throw new IllegalArgumentException("Unknown SequenceType: " + type);
        }
      }

      @Override
      public Iterator<BasicSequence> getBasicSequenceIterator(final SequenceType type) {
        return Comprehension.flattenIteratorOfIterators(
          IteratorTools.getMappedIterator(assemblyResults.iterator(), new Mapper<ClcObject, Iterator<BasicSequence>>() {
            @Override
            public Iterator<BasicSequence> getMappingOf(ClcObject o) {
              // A plain Sequence row is an empty cluster with no reads, so it gives nothing for
              // REGULAR; for other types it is asked itself.
              if (o instanceof Sequence) {
                if (type == SequenceType.REGULAR)
                  return IteratorTools.getEmptyIterator();
              }
              // Every row object must implement BasicSequenceAccessible for this cast to succeed.
              return ((BasicSequenceAccessible)o).getBasicSequenceAccessor().getBasicSequenceIterator(type);
            }
          }));
      }

      @Override
      public Iterator<Sequence> getSequenceIterator(final SequenceType type) {
        return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(
          assemblyResults.iterator(), new Mapper<ClcObject, Iterator<Sequence>>() {
            @Override
            public Iterator<Sequence> getMappingOf(ClcObject o) {
              if (o instanceof Sequence) {
                if (type == SequenceType.REGULAR)
                  return IteratorTools.getEmptyIterator();
              }
              return ((BasicSequenceAccessible)o).getBasicSequenceAccessor().getSequenceIterator(type);
            }
          }));
      }

      @Override
      public Iterator<BasicSequenceGroup> getGroupedBasicSequenceIterator(final SequenceType type) {
        return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(
          assemblyResults.iterator(), new Mapper<ClcObject, Iterator<BasicSequenceGroup>>() {
            @Override
            public Iterator<BasicSequenceGroup> getMappingOf(ClcObject o) {
              if (o instanceof Sequence) {
                if (type == SequenceType.REGULAR)
                  return IteratorTools.getEmptyIterator();
              }
              return ((BasicSequenceAccessible)o).getBasicSequenceAccessor().getGroupedBasicSequenceIterator(type);
            }
          }));
      }
    };
  }

  private void createClusterView(ClcObjectIoList<ClcObject> objects) {
    // Builds both permutations together on first use and reuses them afterwards; as transient
    // fields they are rebuilt lazily after deserialization.
    if (this.toClusterView == null || this.toEmptyClusterView == null) {
      int n = objects.size();
      int[] toClusterView = new int[n];
      int[] toEmptyClusterView = new int[n];
      int clusterCount = 0;
      int emptyClusterCount = 0;
      for (int i = 0; i < n; i++) {
        // Each index gets a position in exactly one view and -1 in the other; for [cluster,
        // sequence, cluster] this gives [0, -1, 1] with 2 clusters and [-1, 0, -1] with 1 empty
        // cluster.
        if (objects.get(i) instanceof AssemblySequenceCluster) {
          toClusterView[i] = clusterCount++;
          toEmptyClusterView[i] = -1;
        } else { // empty cluster
          toClusterView[i] = -1;
          toEmptyClusterView[i] = emptyClusterCount++;
        }
      }
      this.toClusterView = PermutationTools.getPermutation(toClusterView, clusterCount);
      this.toEmptyClusterView = PermutationTools.getPermutation(toEmptyClusterView, emptyClusterCount);
    }
  }

  @Override
  protected AbstractClcObjectExperimentalSample<ClcObject> createEmptyClone() {
    // The clone starts with zero rows; copyFields and copyFieldsPermute then fill it and cast it
    // back to this class.
    return new RnaSeqSampleImpl(0);
  }

  @Override
  public String getClassKey() {
    return "SimpleRnaSeqExperiment";
  }

  /**
   * Performs none of the setup done by the row-count constructor; restoreState supplies the state.
   */
  RnaSeqSampleImpl() {}

  @Override
  public void restoreState(Object o) throws ObjectStreamException {
    RnaSeqSampleValue value;
    // Accepts either value type; any other object fails the cast in the else branch.
    if (o instanceof RnaSeqSampleValue) {
      value = (RnaSeqSampleValue)o;
    } else {
      // type converter
      RnaSeqExperimentImplValue oldValue = (RnaSeqExperimentImplValue)o;
      value = new RnaSeqSampleValue();
      value.annotation = oldValue.annotation;
      value.creationVersion = oldValue.creationVersion;
      value.customColumnsId = oldValue.customColumnsId;
      value.customColumnsUniqueId = oldValue.customColumnsUniqueId;
      value.description = oldValue.description;
      // A missing expression column name falls back to RPKM.
      value.expressionColumnEnum =
        oldValue.exprValueColumnEnum == null ? SampleColumnEnum.RPKM.toString() : oldValue.exprValueColumnEnum;
      value.featureCount = oldValue.featureCount;
      value.history = oldValue.history;
      value.id = oldValue.id;
      value.name = oldValue.name;
      // The cluster references of the other value type become the row object references of the new
      // one.
      value.rowObjectsId = oldValue.clustersId;
      value.rowObjectsUniqueId = oldValue.clustersUniqueId;
      value.sampleColumnsId = oldValue.sampleColumnsId;
      value.sampleColumnsUniqueId = oldValue.sampleColumnsUniqueId;
    }
    super.restoreStateAbstractClcObjectExperimentalSample(value);
    // A restored "Default" view is replaced by "Genes", one of the names getPossibleViews offers.
    if ("Default".equals(getView()))
      initView("Genes");
    // The other value type has no transcript field, so that path leaves the nested sample null.
    transcriptLevelSample = (TranscriptLevelExpressionSample)value.transcriptLevelSample;
    if (transcriptLevelSample != null)
      transcriptLevelSample.getObjectHolder().setContainerObject(this, transcriptLevelSample, false);
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    RnaSeqSampleValue value = new RnaSeqSampleValue();
    // The transient permutations are not written; createClusterView rebuilds them when needed.
    super.writeReplaceAbstractClcObjectExperimentalSample(value);
    value.transcriptLevelSample = transcriptLevelSample;
    return value;
  }

  public String getReason() {
    return "The object is part of the RNA-Seq sample " + getName();
  }

  /**
   * A null argument is ignored, so an existing nested sample is never cleared through this method.
   */
  void setTranscriptLevelSample(TranscriptLevelExpressionSample transcriptLevelSample) {
    if (transcriptLevelSample != null) {
      this.transcriptLevelSample = transcriptLevelSample;
      transcriptLevelSample.setContainerObject(this);
    }
  }

  @Override
  public ReadMapping asSequenceMapping() {
    return new ReadMapping() {
      // The row object list is taken once, when the mapping is created.
      private List<ClcObject> clusters = getAllClusters();
      @Override
      public int size() {
        return clusters.size();
      }
      @Override
      public ReadMappingObject getObject() {
        return RnaSeqSampleImpl.this;
      }
      @Override
      public long getReadCount() {
        BasicSequenceAccessor bsa = getBasicSequenceAccessor();
        // Each pair holds two reads, so the total is twice the pairs plus the singles; 4 pairs and
        // 11 singles give 19.
        return (int)(2 * bsa.getGroupedBasicSequenceCount(SequenceType.REGULAR, 2) +
                     bsa.getGroupedBasicSequenceCount(SequenceType.REGULAR, 1));
      }
      @Override
      public boolean isDeNovo() {
        return false;
      }
      @Override
      public boolean isBasedOnPairedData() {
        BasicSequenceAccessor bsa = getBasicSequenceAccessor();
        // Uses the grouped counts as a quick check first, then falls back to asking each row
        // object that is itself a read mapping.
        if (bsa.knowsGroupedBasicSequenceCounts() &&
            0 < bsa.getGroupedBasicSequenceCount(SequenceType.REGULAR, 2))
          return true;
        for (ClcObject cluster : clusters)
          if (cluster instanceof ReadMappingObject &&
              ((ReadMappingObject)cluster).asSequenceMapping().isBasedOnPairedData())
            return true;
        return false;
      }
      @Override
      public SymbolSource getMainSequence(int index) {
        checkIndex(index);
        ClcObject cluster = clusters.get(index);
        // Empty clusters are their own main sequence; clusters supply theirs.
        return cluster instanceof Sequence ?
          (Sequence)cluster :
          ((AssemblySequenceCluster)cluster).getMainSequence();
      }
      @Override
      public MatchList getMatchList(int index) {
        checkIndex(index);
        ClcObject cluster = clusters.get(index);
        // Returns null for rows that are not match lists.
        return cluster instanceof MatchList ?
          (MatchList)cluster :
          null;
      }
      @Override
      public Chromosome getChromosome(int index) {
        return Chromosome.fromSequence(getMainSequence(index));
      }
      @Override
      public ClcObject getObject(int index) {
        checkIndex(index);
        return clusters.get(index);
      }
      private void checkIndex(int index) {
        int n = clusters.size();
        // Valid indices form the half-open range [0, size), as the message shows.
        if (0 <= index && n > index)
          return;
        throw new IndexOutOfBoundsException(
          "Index " + index + " is out of bounds [0.." + n + "[");
      }
    };
  }
}
