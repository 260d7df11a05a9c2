/*
 * Exposes every feature of a feature track as a table row with chromosome, region and name columns
 * followed by one column per annotation key. initialize walks each chromosome's tracklet cursor in
 * genome order, copies the features into an IoList, lets HeaderStructure collect the annotation
 * columns and records which row range belongs to which chromosome; every row accessor depends on
 * that state. Rows are built on demand and held in a small cache indexed by row modulo its size.
 * The factory wraps the model so that table calls made during initialization get placeholder
 * answers instead.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.IntervalMap;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.table.EmptyTableModelDuringLazyInitialization;
import com.zalvevio.api.base.util.table.FilterableTableEntry;
import com.zalvevio.api.base.util.table.RegionTableEntryImpl;
import com.zalvevio.api.clc.datatypes.tabular.HeaderStructure;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.RandomAccess;

/**
 * FeatureTrackTableModel backed by a FeatureTrack
 */
class FeatureTrackBaseTableModel implements FeatureTrackTableModel, Cleanupable, FilterableTableEntry.TableModelWithFilterableTableEntryMixin {

    /**
     * Rows share slots by row modulo 200, so rows 7 and 207 evict each other; a miss rebuilds the
     * row from its feature.
     */
    private static final int ROW_CACHE_SIZE = 200;

    private static final String CHROMOSOME = "Chromosome";

    private static final String REGION = "Region";

    private static final String FEATURE_NAME = "Name";

    /**
     * Chromosome, Region and Name come first; annotation column k sits at table column k+3.
     */
    static final int NUMBER_OF_INITIAL_COLUMNS = 3;

    private final FeatureTrack track;

    private final IoList<Feature> features;

    /**
     * Row index ranges per chromosome, built at the end of initialize; null before that.
     */
    private IntervalMap<Chromosome> row2Chromosome;

    private final RowCacheValue[] rowCache = new RowCacheValue[ROW_CACHE_SIZE];

    private final HeaderStructure headers = new HeaderStructure();

    public static FeatureTrackTableModel newLazyInitializableInstance(FeatureTrack track) {
        return new FeatureTrackTableModelLazyInitializableWrapper(new FeatureTrackBaseTableModel(track));
    }

    private FeatureTrackBaseTableModel(FeatureTrack track) {
        this.track = track;
        this.features = new DefaultIoList<>(1000);
    }

    @Override
    public void initialize(Activity activity) throws InterruptedException {
        // The buffer writes into features; flush is called after each chromosome, before the list
        // size is read.
        IoListBuffer<Feature> featureBuffer = new IoListBuffer<>(features);

        MapOfCounts<Chromosome> featuresPerChromosome = MapOfCounts.createEmpty();
        long genomeLength = track.getGenome().getLength();
        long genomeProgress = 0;
        for (Chromosome chromosome : track.getGenome()) {
            // Puts minus the rows so far and later adds the row total after this chromosome,
            // leaving its own row count; for example 10 before and 14 after gives 4.
            featuresPerChromosome.put(chromosome, -features.size());

            FeatureTracklet tracklet = track.getTracklet(chromosome);
            TrackCursor<Feature> cursor = tracklet.getCursor();
            int i = 0;

            while (cursor.hasNext()) {
                TrackItem<Feature> next = cursor.next();
                Feature f = next.get();

                // Progress and stop checks run on every 1000th feature, starting with the first,
                // using the feature's start plus the lengths of the chromosomes already done.
                if ((i++) % 1000 == 0) {
                    activity.setProgress((genomeProgress + next.getStart()) / (double) genomeLength);
                    activity.checkStop();
                }

                NoRemovalIterator<ClcKeyValue> annotationIterator = f.getAnnotationIterator();
                while (annotationIterator.hasNext()) {
                    ClcKeyValue keyValue = annotationIterator.next();
                    // Every annotation is offered to the header structure so the column set covers
                    // all keys seen; finishRow then closes this feature's row.
                    headers.parseAnnotationOrDbXref(keyValue);
                }
                featureBuffer.add(f);
                headers.finishRow();

            }
            // Flush comes before features.size() below so the count taken for this chromosome
            // includes what was buffered.
            featureBuffer.flush();

            featuresPerChromosome.add(chromosome, features.size());

            genomeProgress += chromosome.getLength();
        }

        headers.finish();
        // Turns the per-chromosome counts into row ranges used by getChromosome and by position
        // lookups.
        row2Chromosome = IntervalMap.createFromMapOfCounts(featuresPerChromosome);
        activity.setProgress(1);
    }

    @Override
    public boolean isInitialized() {
        // Initialization state is tracked by the wrapper from newLazyInitializableInstance, not by
        // this model.
        throw new UnsupportedOperationException();
    }

    @Override
    public void willInitializeLater() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Feature getFeature(int row) {
        return getFromCache(row).getFeature();
    }

    @Override
    public ClcKeyValue getKeyValue(int row, int col) {
        // The three fixed columns have no annotation key value, so asking for one is an index
        // error.
        if (col < NUMBER_OF_INITIAL_COLUMNS) {
            throw new IndexOutOfBoundsException();
        }
        return getFromCache(row).getKeyValue(col - NUMBER_OF_INITIAL_COLUMNS);
    }

    @Override
    public Chromosome getChromosome(int row) {
        return getFromCache(row).getChromosome();
    }

    @Override
    public int getColumnCount() {
        return NUMBER_OF_INITIAL_COLUMNS + headers.size();
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return CHROMOSOME;
            case 1:
                return REGION;
            case 2:
                return FEATURE_NAME;
            default:
                // An annotation column with no name shows as an empty string.
                String columnName = headers.getColumnName(column - NUMBER_OF_INITIAL_COLUMNS);
                return columnName == null ? "" : columnName;
        }
    }

    @Override
    public String getHeaderText() {
        return "Table view: " + track.getGenome().getName();
    }

    @Override
    public int getRowCount() {
        return features.size();
    }

    @Override
    public Object getValueAt(int row, int column) {
        RowCacheValue rcv = getFromCache(row);

        switch (column) {
            case 0:
                return rcv.chromosome.getName();
            case 1:
                return new RegionTableEntryImpl(rcv.feature.getRegion());
            case 2:
                return rcv.feature.getName();
            default:
                Object cachedValue = rcv.getValueAt(column - NUMBER_OF_INITIAL_COLUMNS);
                // Annotation values that are regions get the same wrapper class as column 1.
                if (cachedValue instanceof Region) {
                    return new RegionTableEntryImpl((Region) cachedValue);
                } else {
                    return cachedValue;
                }

        }
    }

    @Override
    public int getFirstIndexOfPosition(Chromosome chromosome, Position position) {
        // rangeOf gives the chromosome's rows from n1 inclusive to n2 exclusive, or null if it has
        // no range.
        DoubleInt searchInterval = row2Chromosome.rangeOf(chromosome);
        if (searchInterval == null) {
            return -1;
        }

        List<Position> chromosomePositions = new PositionSublist(searchInterval);

        int searchRes = getFirstIndexOnOrAfterPos(chromosomePositions, position);
        // Converts the index within the chromosome back to a table row; for example, rows starting
        // at 500 and a match at 3 give 503. A position past every feature yields n2, the first row
        // after the chromosome.
        return searchRes + searchInterval.n1;

    }

    /**
     * Get index of first position equal to or after a given position.
     *
     * @return index satisfying "positions.get(ix)>=position && (ix==0 ||
     * positions.get(ix-1)<position)"
     */
    private int getFirstIndexOnOrAfterPos(List<Position> chromosomePositions, Position position) {
        // Compares only getMin, so the search presumes the chromosome's rows ascend by first
        // position.
        int searchRes = Collections.binarySearch(chromosomePositions, position, Comparator.comparingInt(Position::getMin));
        // search for first, not just any match
        if (searchRes >= 0) {
            // Binary search may land on any equal entry; with mins 5,7,7,7,9 and target 7 it can
            // return 3, and this loop walks back to 1.
            while (searchRes > 0 && position.getMin() == chromosomePositions.get(searchRes - 1).getMin()) {
                searchRes--;
            }
        } else {
            // No exact match: decode the insertion point; for example, target 8 in 5,7,9 returns
            // -3, giving 2.
            searchRes = -searchRes - 1;
        }
        return searchRes;
    }

    @Override
    public boolean containsSecondaryData(int col) {
        return false;
    }

    @Override
    public Class<?> getColumnClass(int col) {
        switch (col) {
            case 0:
                return String.class;
            case 1:
                return RegionTableEntryImpl.class;
            case 2:
                return String.class;
            default:
                return AnnotationTableRowBuilder.getMaybeMultiValueClass(headers, col - NUMBER_OF_INITIAL_COLUMNS);
        }
    }

    @Override
    public String getColumnDescription(int col) {
        return getColumnName(col);
    }

    @Override
    public void cleanup() {
        // Releases the list's storage and then empties it, so getRowCount returns 0 afterwards.
        features.cleanup();
        features.clear();
    }

    @Override
    public boolean canFilterDouble(int filterableTableEntryColumnIndex) {
        // Column 1 (regions) is always filterable as a number; annotation columns are filterable
        // only when multi-value with a numeric class.
        if (filterableTableEntryColumnIndex == 1) {
            return true;
        }
        int col = filterableTableEntryColumnIndex - NUMBER_OF_INITIAL_COLUMNS;
        return headers.isMultiValueColumn(col) && Number.class.isAssignableFrom(headers.getColumnClass(col));
    }

    @Override
    public boolean canFilterString(int filterableTableEntryColumnIndex) {
        return true;
    }

    @Override
    public boolean canfilterRegion(int filterableTableEntryColumnIndex) {
        // Only the Region column accepts region filters.
        if (filterableTableEntryColumnIndex == 1) {
            return true;
        }
        return false;
    }

    private RowCacheValue getFromCache(int row) {
        // Direct-mapped slot: a slot is reused only when it already holds this exact row.
        int cacheKey = row % ROW_CACHE_SIZE;
        if (rowCache[cacheKey] == null || rowCache[cacheKey].row != row) {
            // A miss builds the row from the chromosome range map, the stored feature and the
            // current headers.
            rowCache[cacheKey] = new RowCacheValue(row, row2Chromosome.get(row), features.get(row), headers);
        }
        return rowCache[cacheKey];
    }

    /**
     * One row's chromosome, feature and annotation cells laid out by header column, built once per
     * cache fill.
     */
    private static final class RowCacheValue {

        public final int row;
        private final Chromosome chromosome;
        private final Feature feature;
        private final ClcKeyValue[] cells;

        RowCacheValue(int row, Chromosome chromosome, Feature feature, HeaderStructure headers) {
            this.row = row;
            this.chromosome = chromosome;
            this.feature = feature;
            // The builder places each of the feature's annotations into the cell of its header
            // column; finish returns the cell array indexed the same way as the header columns.
            AnnotationTableRowBuilder rowBuilder = new AnnotationTableRowBuilder(headers);

            for (ClcKeyValue keyValue : IteratorTools.foreach(feature.getAnnotationIterator())) {
                rowBuilder.parseAnnotation(keyValue);
            }
            cells = rowBuilder.finish();
        }

        private Object getCellObject(ClcKeyValue keyValue, int colNumber) {
            // Columns where the feature has no annotation hold null cells and show as null.
            if (keyValue == null) {
                return null;
            }
            return keyValue.getValue();
        }

        public Chromosome getChromosome() {
            return chromosome;
        }

        public Feature getFeature() {
            return feature;
        }

        public ClcKeyValue getKeyValue(int column) {
            return cells[column];
        }

        public Object getValueAt(int column) {
            return getCellObject(cells[column], column);
        }
    }

    /**
     * Read-only list over one chromosome's rows that yields the first position of each feature's
     * first interval, so Collections.binarySearch can run without copying; each get goes through
     * the row cache and may replace entries in it.
     */
    private final class PositionSublist extends AbstractList<Position> implements RandomAccess {

        private final DoubleInt interval;

        private PositionSublist(DoubleInt interval) {
            this.interval = interval;
        }

        @Override
        public Position get(int index) {
            return getFromCache(index + interval.n1).getFeature().getRegion().getIntervalAt(0).getFirstPos();
        }

        @Override
        public int size() {
            return interval.n2 - interval.n1;
        }

    }

    /**
     * Wraps the base model: while initialization is running, each accessor returns a placeholder
     * such as null, false, -1 or an empty key value, and otherwise calls ensureInitialized before
     * delegating.
     */
    private static class FeatureTrackTableModelLazyInitializableWrapper extends EmptyTableModelDuringLazyInitialization implements FeatureTrackTableModel, Cleanupable, FilterableTableEntry.TableModelWithFilterableTableEntryMixin {

        private final FeatureTrackBaseTableModel wrap;

        public FeatureTrackTableModelLazyInitializableWrapper(FeatureTrackBaseTableModel wrap) {
            super(wrap);
            this.wrap = wrap;
        }

        @Override
        public Class<?> getColumnClass(int col) {
            // Checking the isInitialized flag first skips the initialization calls once done;
            // during initialization, columns report Object.
            if (!isInitialized) {
                if (isInitializing()) {
                    return Object.class;
                } else {
                    ensureInitialized();
                }
            }
            return wrap.getColumnClass(col);
        }

        @Override
        public String getColumnDescription(int col) {
            if (isInitializing()) {
                return null;
            } else {
                ensureInitialized();
                return wrap.getColumnDescription(col);
            }
        }

        @Override
        public boolean containsSecondaryData(int col) {
            if (isInitializing()) {
                return false;
            } else {
                ensureInitialized();
                return wrap.containsSecondaryData(col);
            }
        }

        @Override
        public boolean canFilterDouble(int filterableTableEntryColumnIndex) {
            if (isInitializing()) {
                return false;
            } else {
                ensureInitialized();
                return wrap.canFilterDouble(filterableTableEntryColumnIndex);
            }
        }

        @Override
        public boolean canFilterString(int filterableTableEntryColumnIndex) {
            if (isInitializing()) {
                return false;
            } else {
                ensureInitialized();
                return wrap.canFilterString(filterableTableEntryColumnIndex);
            }
        }

        @Override
        public boolean canfilterRegion(int filterableTableEntryColumnIndex) {
            if (isInitializing()) {
                return false;
            } else {
                ensureInitialized();
                return wrap.canfilterRegion(filterableTableEntryColumnIndex);
            }
        }

        @Override
        public int getFirstIndexOfPosition(Chromosome chromosome, Position position) {
            if (isInitializing()) {
                return -1;
            } else {
                ensureInitialized();
                return wrap.getFirstIndexOfPosition(chromosome, position);
            }
        }

        @Override
        public void cleanup() {
            // Cleanup goes straight to the wrapped model whatever the initialization state.
            wrap.cleanup();
        }

        @Override
        public Chromosome getChromosome(int row) {
            if (isInitializing()) {
                return null;
            } else {
                ensureInitialized();
                return wrap.getChromosome(row);
            }
        }

        @Override
        public Feature getFeature(int row) {
            if (isInitializing()) {
                return null;
            } else {
                ensureInitialized();
                return wrap.getFeature(row);
            }
        }

        @Override
        public ClcKeyValue getKeyValue(int row, int col) {
            if (isInitializing()) {
                // Placeholder with a null key and value while rows are not yet available.
                return new ClcKeyValue(null, null);
            } else {
                ensureInitialized();
                return wrap.getKeyValue(row, col);
            }
        }

        @Override
        public final Object getValueAt(int row, int column) {
            // Cell values and row count do not call ensureInitialized here; until initialization
            // finishes, the superclass answers.
            if (isInitialized) {
                return wrap.getValueAt(row, column);
            } else {
                return super.getValueAt(row, column);
            }
        }

        @Override
        public int getRowCount() {
            if (isInitialized) {
                return wrap.getRowCount();
            } else {
                return super.getRowCount();
            }
        }

    }

}
