/*
 * Builds a table view over a statistical comparison track. initialize walks each chromosome's
 * tracklet in genome order and buffers its items into trackItems, recording row names and
 * annotation keys in headers; the track's non-track items are then appended as the last rows.
 * Columns are three preamble columns, then one column per required tag property, then the
 * annotation columns that headers discovered. Cell reads go through a small direct-mapped cache of
 * per-row objects that parse an item's annotations when created. The public factory wraps the
 * model so it stays empty until initialized, and the base methods assume initialize has already
 * run.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.IntervalMap;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.table.EmptyTableModelDuringLazyInitialization;
import com.zalvevio.api.base.util.table.FilterableTableEntry;
import com.zalvevio.api.base.util.table.RegionTableEntryImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.StatisticalComparisonTools;
import com.zalvevio.api.clc.datatypes.tabular.HeaderStructure;
import com.zalvevio.api.free.datatypes.AsynchronousClcTableModel;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonNonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.RandomAccess;
import java.util.function.Consumer;

public class StatisticalComparisonTrackBaseTableModel implements StatisticalComparisonTrackTableModel, Cleanupable, AsynchronousClcTableModel, FilterableTableEntry.TableModelWithFilterableTableEntryMixin {
    /**
     * Source of the genome, the per-chromosome tracklets and the non-track items; the model reads
     * from it and never changes it.
     */
    StatisticalComparisonTrack statisticalComparisonTrack;
    private final HeaderStructure headers = new HeaderStructure();

    private static final int FEATURE_NAME_COLUMN_INDEX = 0;
    private static final int CHROMOSOME_COLUMN_INDEX = 1;
    private static final int REGION_COLUMN_INDEX = 2;
    /**
     * Only the size of this list is used in this class; getColumnName returns the same three names
     * as literals, so both must change together.
     */
    private static final Collection<String> PREAMBLE_COLUMNS = Arrays.asList(
            "Name",
            "Chromosome",
            "Region"
    );
    private static final int PREAMBLE_COLUMN_COUNT = PREAMBLE_COLUMNS.size();
    /**
     * @see #getTagColumn(int)
     */
    private static final int NUMBER_OF_INITIAL_COLUMNS = PREAMBLE_COLUMN_COUNT + StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES.size();
    /**
     * Row r is held in slot r % ROW_CACHE_SIZE, so rows 5 and 205 share a slot and evict each
     * other. A slot is reused only when its stored row matches the one asked for.
     */
    private final RowCacheValue<?>[] rowCache = new RowCacheValue<?>[ROW_CACHE_SIZE];
    /**
     * Maps each contiguous block of track-item rows to its chromosome; it is null until initialize
     * has run, and non-track rows are not in it.
     */
    private IntervalMap<Chromosome> row2Chromosome;

    private static final int ROW_CACHE_SIZE = 200;
    private final List<String> rowNames = new ArrayList<>();
    /**
     * Track items in row order, filled by initialize through an IoListBuffer and emptied by
     * cleanup.
     */
    private final IoList<StatisticalComparisonTrackItem> trackItems;
    private List<? extends StatisticalComparisonNonTrackItem> nonTrackItems;
    /**
     * Boundary between the two kinds of rows: rows below it are track items, rows from it up to
     * rowCount are non-track items.
     */
    private int trackItemCount = 0;
    private int rowCount = 0;

    /**
     * Callers get the lazily initializing wrapper, not this class, so the query methods below are
     * reached only through ensureInitialized.
     */
    public static StatisticalComparisonTrackTableModel newLazyInitializableInstance(StatisticalComparisonTrack track){
        return new StatisticalComparisonTrackTableModelLazyInitializableWrapper(new StatisticalComparisonTrackBaseTableModel(track));
    }

    private StatisticalComparisonTrackBaseTableModel(StatisticalComparisonTrack statisticalComparisonTrack) {
        this.statisticalComparisonTrack = statisticalComparisonTrack;
        this.trackItems = new DefaultIoList<StatisticalComparisonTrackItem>(1000);
    }

    @Override
    public void initialize(Activity activity) throws InterruptedException {
        // Clears rowNames so a repeated run does not append the names a second time.
        rowNames.clear();
        Genome genome = statisticalComparisonTrack.getGenome();
        IoListBuffer<StatisticalComparisonTrackItem> itemBuffer = new IoListBuffer<StatisticalComparisonTrackItem>(trackItems);
        // Counts rows per chromosome for row2Chromosome, using a subtract-then-add scheme rather
        // than a separate counter.
        MapOfCounts<Chromosome> itemsPerChromosome = MapOfCounts.createEmpty();
        long genomeSize = genome.getLength();
        long genomeProcessed = 0;
        // Every annotation key/value read during this pass goes to headers, which builds the
        // annotation columns from them.
        Consumer<ClcKeyValue> kvConsumer = headers::parseAnnotationOrDbXref;
        for (Chromosome chromosome : genome.getChromosomes()) {
            // Seeds the count with minus the items already stored; after the chromosome is flushed
            // the new total is added back. With 10 items before and 4 on this chromosome, -10 + 14
            // gives 4.
            itemsPerChromosome.put(chromosome, -trackItems.size());
            StatisticalComparisonTracklet tracklet = statisticalComparisonTrack.getTracklet(chromosome);
            TrackCursor<StatisticalComparisonTrackItem> cursor = tracklet.getCursor();
            while (cursor.hasNext()) {
                StatisticalComparisonTrackItem item = cursor.next().get();
                rowNames.add(item.getName());
                // traverseAnnotations skips required tag properties, so those keys never become
                // annotation columns and are shown only as tag columns.
                traverseAnnotations(item, kvConsumer);
                itemBuffer.add(item);
                // Ends the row in headers after each item, so header statistics are gathered one
                // row at a time.
                headers.finishRow();
            }
            genomeProcessed += chromosome.getLength();
            // Progress is the fraction of genome length covered so far; with chromosomes of length
            // 100 and 300, it reads 0.25 after the first and 1.0 after the second.
            activity.setProgress((double) genomeProcessed / genomeSize);
            // Flushing before the count is read is needed because buffered items are not yet
            // counted in trackItems.size().
            itemBuffer.flush();
            itemsPerChromosome.add(chromosome, trackItems.size());
        }
        // Per-chromosome counts become row ranges in genome order; chromosomes with zero items get
        // an empty or missing range, which getFirstIndexOfPosition reports as -1.
        row2Chromosome = IntervalMap.createFromMapOfCounts(itemsPerChromosome);
        trackItemCount = trackItems.size();
        nonTrackItems = statisticalComparisonTrack.getNonTrackItems();
        // Non-track items are not stored here; getFromCache later reads them from nonTrackItems by
        // offset, and they feed headers the same way as track items.
        for (StatisticalComparisonNonTrackItem item : nonTrackItems) {
            rowNames.add(item.getName());
            traverseAnnotations(item, kvConsumer);
            headers.finishRow();
        }
        // Finalizes headers after all rows have been seen, so getColumnCount and the annotation
        // column classes are fixed from here on.
        headers.finish();
        rowCount = trackItems.size() + nonTrackItems.size();
        activity.setProgress(1);
    }

    /**
     * Marks the preamble and required tag columns as visible and every annotation column as
     * hidden; for an empty table all columns are hidden.
     */
    public boolean[] getDefaultColumns(){
        boolean[] defaultColumns = ArrayTools.createFilled(getColumnCount(), false);
        if(getRowCount() == 0){
            return defaultColumns;
        }
        for (int column = 0; column < NUMBER_OF_INITIAL_COLUMNS && column < getColumnCount(); column++) {
            defaultColumns[column] = true;
        }
        return defaultColumns;
    }

    @Override
    public boolean isInitialized() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void willInitializeLater() {
        throw new UnsupportedOperationException();
    }

    /**
     * Relies on row order from initialize, where all track items come before any non-track item.
     */
    public boolean isOnTrack(int row) {
        return row < trackItemCount;
    }

    public Region getRegion(int row) {
        return getFromCache(row).getRegion();
    }

    public Chromosome getChromosome(int row) {
        return getFromCache(row).getChromosome();
    }

    /**
     * Columns 0 to 2 come from the row object, the next columns are tag values, and the rest are
     * annotation cells. With k required tag properties, columns 3 to 2+k read tags and column 3+k
     * is annotation cell 0.
     */
    @Override
    public Object getValueAt(int row, int column) {
        RowCacheValue<?> rcv = getFromCache(row);
        switch (column) {
            case FEATURE_NAME_COLUMN_INDEX:
                return rcv.getName();
            case CHROMOSOME_COLUMN_INDEX:
                Chromosome chromosome = rcv.getChromosome();
                // Non-track rows have no chromosome or region, so these cells come out null.
                if (chromosome != null) {
                    return chromosome.getName();
                }
                return null;
            case REGION_COLUMN_INDEX:
                Region region = rcv.getRegion();
                if (region != null) {
                    return new RegionTableEntryImpl(region);
                }
                return null;
            default:
                if (column < NUMBER_OF_INITIAL_COLUMNS) {
                    TagPropertyEnum<Double> tagProp = getTagColumn(column);
                    // Both row kinds turn their item into a Tag through
                    // StatisticalComparisonTrackTagProvider, so tag columns are filled for
                    // non-track rows as well.
                    Tag tag = rcv.asTag();
                    return tag.getValue(tagProp);
                }
                // Shifts the column down by NUMBER_OF_INITIAL_COLUMNS to index the row's
                // annotation cells, which are laid out in headers order.
                return rcv.getValueAt(column - NUMBER_OF_INITIAL_COLUMNS);
        }
    }

    /**
     * Valid only for columns from PREAMBLE_COLUMN_COUNT up to NUMBER_OF_INITIAL_COLUMNS; column 3
     * maps to the first required tag property.
     */
    private static TagPropertyEnum<Double> getTagColumn(int column) {
        TagPropertyEnum<Double> tagProp = StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES.get(column - PREAMBLE_COLUMN_COUNT);
        return tagProp;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case FEATURE_NAME_COLUMN_INDEX:
                return "Name";
            case CHROMOSOME_COLUMN_INDEX:
                return "Chromosome";
            case REGION_COLUMN_INDEX:
                return "Region";
            default:
                if (column < NUMBER_OF_INITIAL_COLUMNS) {
                    return getTagColumn(column).getName();
                }
                String columnName = headers.getColumnName(column - NUMBER_OF_INITIAL_COLUMNS);
                // An annotation column with no name from headers is shown with an empty title
                // rather than null.
                return columnName == null ? "" : columnName;
        }
    }

    @Override
    public String getColumnDescription(int column) {
        // Only tag columns have their own description; every other column is described by its
        // name.
        if (PREAMBLE_COLUMN_COUNT <= column && column < NUMBER_OF_INITIAL_COLUMNS) {
            return getTagColumn(column).getDescription();
        }
        return getColumnName(column);
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public int getColumnCount() {
        // Annotation column count comes from headers and is only complete after initialize has
        // called headers.finish.
        return headers.size() + NUMBER_OF_INITIAL_COLUMNS;
    }

    @Override
    public String getHeaderText() {
        return "Table view: " + statisticalComparisonTrack.getGenome().getName();
    }

    @Override
    public Class<?> getColumnClass(int column) {
        switch (column) {
            case FEATURE_NAME_COLUMN_INDEX:
                return String.class;
            case CHROMOSOME_COLUMN_INDEX:
                return String.class;
            case REGION_COLUMN_INDEX:
                return RegionTableEntryImpl.class;
            default:
                if (column < NUMBER_OF_INITIAL_COLUMNS) {
                    return Double.class;
                }
                // Annotation column classes come from headers, so a column may report a
                // multi-value type.
                return AnnotationTableRowBuilder.getMaybeMultiValueClass(headers, column - NUMBER_OF_INITIAL_COLUMNS);
        }
    }

    @Override
    public boolean containsSecondaryData(int col) {
        return false;
    }

    /**
     * Builds a row object on a cache miss, which parses that item's annotations again; a scan that
     * jumps between rows 200 apart rebuilds on every access.
     */
    private RowCacheValue<?> getFromCache(int row) {
        int cacheKey = row % ROW_CACHE_SIZE;
        if (rowCache[cacheKey] == null || rowCache[cacheKey].row != row) {
            // The slot is empty or holds another row: build the entry for this row
            RowCacheValue<?> newInstance;
            if (row < trackItemCount) {
                // Track rows get their chromosome from row2Chromosome, since the item itself is
                // not asked for it here.
                newInstance = new TrackRowCacheValue(row, row2Chromosome.get(row), trackItems.get(row), headers);
            } else {
                // Non-track rows are indexed from zero after the track rows, so row trackItemCount
                // maps to nonTrackItems index 0.
                StatisticalComparisonNonTrackItem nonTrackItem = nonTrackItems.get(row - trackItemCount);
                newInstance = new NonTrackRowCacheValue(row, nonTrackItem);
            }
            rowCache[cacheKey] = newInstance;
        }
        return rowCache[cacheKey];
    }

    @Override
    public void cleanup() {
        trackItems.cleanup();
        trackItems.clear();
    }

    @Override
    public boolean canFilterDouble(int filterableTableEntryColumnIndex) {
        // The region column can be filtered as a number; otherwise a column qualifies only if
        // headers reports it as a multi-value column with a numeric class.
        if (filterableTableEntryColumnIndex == REGION_COLUMN_INDEX) {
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
        if (filterableTableEntryColumnIndex == REGION_COLUMN_INDEX) {
            return true;
        }
        return false;
    }

    /**
     * Read-only view backed by rowNames, so a later initialize changes what holders of this list
     * see.
     */
    public List<String> getRowNames() {
        return Collections.unmodifiableList(rowNames);
    }

    /**
     * Get the first index that exists in a sorted list that represents the same element as the input, or the first element after the input
     * The list is positioned inside one chromosome, so the elements are ordered by min, and the requested position potentially has no match.
     * @param pos The position to look for
     * @return The index at where the input element can be inserted on or before. lists.size() is a valid return value
     */
    private int getFirstIndexOnOrAfterPos(List<Position> chromosomePositions, Position pos) {
        // Compares by min only; when several rows share the min, binarySearch may land on any of
        // them, so the loop walks back to the first equal one. For mins 10,20,20,20,30, a hit on
        // index 2 for 20 becomes 1; a search for 25 returns -5 and becomes insertion point 4.
        int searchRes = Collections.binarySearch(chromosomePositions, pos, Comparator.comparingInt(Position::getMin));
        if (searchRes >= 0) {
            for (;searchRes > 0 && pos.equals(chromosomePositions.get(searchRes - 1)); searchRes--) {
            }
        } else {
            searchRes = -searchRes - 1;
        }
        return searchRes;
    }

    /**
     * Gets the first index on or after a position on a chromosome.
     * @param chromosome The chromosome to look for
     * @param position The position in a chromosome to look for
     * @return index that makes sense to start iterating from. Can return list.size(), or -1 if the chromosome has no rows
     */
    public int getFirstIndexOfPosition(Chromosome chromosome, Position position) {
        // The returned interval spans rows n1 up to, but not including, n2 for this chromosome; a
        // null result means row2Chromosome has no range for it.
        DoubleInt searchInterval = row2Chromosome.rangeOf(chromosome);
        if(searchInterval==null){
            return -1;
        }
        List<Position> chromosomePositions = new PositionSublist(searchInterval);
        int searchRes = getFirstIndexOnOrAfterPos(chromosomePositions, position);
        // Turns the chromosome-local index back into a table row. For rows 100 to 149, local index
        // 7 gives row 107, and a position past the last item gives 150.
        return searchRes + searchInterval.n1;
    }

    /**
     * Each query answers with an empty or neutral value while initialization is running and
     * otherwise forces initialization before delegating; cleanup delegates at once.
     */
    private static class StatisticalComparisonTrackTableModelLazyInitializableWrapper extends EmptyTableModelDuringLazyInitialization implements StatisticalComparisonTrackTableModel, Cleanupable, AsynchronousClcTableModel, FilterableTableEntry.TableModelWithFilterableTableEntryMixin {
        private final StatisticalComparisonTrackBaseTableModel wrap;
        public StatisticalComparisonTrackTableModelLazyInitializableWrapper(StatisticalComparisonTrackBaseTableModel wrap) {
            super(wrap);
            this.wrap = wrap;
        }

        public boolean isOnTrack(int row) {
            if(isInitializing()){return false;}
            ensureInitialized();
            return wrap.isOnTrack(row);
        }

        public Region getRegion(int row) {
            if(isInitializing()){return null;}
            ensureInitialized();
            return wrap.getRegion(row);
        }

        public Chromosome getChromosome(int row) {
            if(isInitializing()){return null;}
            ensureInitialized();
            return wrap.getChromosome(row);
        }

        @Override
        public Class<?> getColumnClass(int col) {
            if(isInitializing()){return Object.class;}
            ensureInitialized();
            return wrap.getColumnClass(col);
        }

        @Override
        public String getColumnDescription(int col) {
            if(isInitializing()){return null;}
            ensureInitialized();
            return wrap.getColumnDescription(col);
        }

        @Override
        public boolean containsSecondaryData(int col) {
            if(isInitializing()){return false;}
            ensureInitialized();
            return wrap.containsSecondaryData(col);
        }

        public List<String> getRowNames() {
            if(isInitializing()){return null;}
            ensureInitialized();
            return wrap.getRowNames();
        }

        @Override
        public void cleanup() {
            wrap.cleanup();
        }

        @Override
        public boolean canFilterDouble(int filterableTableEntryColumnIndex) {
            if(isInitializing()){return false;}
            ensureInitialized();
            return wrap.canFilterDouble(filterableTableEntryColumnIndex);
        }

        @Override
        public boolean canFilterString(int filterableTableEntryColumnIndex) {
            if(isInitializing()){return false;}
            ensureInitialized();
            return wrap.canFilterString(filterableTableEntryColumnIndex);
        }

        @Override
        public boolean canfilterRegion(int filterableTableEntryColumnIndex) {
            if(isInitializing()){return false;}
            ensureInitialized();
            return wrap.canfilterRegion(filterableTableEntryColumnIndex);
        }

        public boolean[] getDefaultColumns() {
            // An empty array during initialization means no column is marked visible yet.
            if(isInitializing()){return new boolean[0];}
            ensureInitialized();
            return wrap.getDefaultColumns();
        }

        public int getFirstIndexOfPosition(Chromosome chromosome, Position position) {
            if(isInitializing()){return -1;}
            ensureInitialized();
            return wrap.getFirstIndexOfPosition(chromosome, position);
        }

    }

    /**
     * Read-only view of one chromosome's rows as start positions, letting the binary search read
     * only the rows it probes. Each get goes through getFromCache, so a search can evict cached
     * rows.
     */
    private final class PositionSublist extends AbstractList<Position> implements RandomAccess {
        private final DoubleInt interval;
        private PositionSublist(DoubleInt interval) {
            this.interval = interval;
        }
        @Override
        public Position get(int index) {
            // Each element is the min of the first position of that row's region; every row inside
            // a chromosome range is a track row, so getRegion is not null there.
            return SimplePosition.valueOf(getFromCache(index+interval.n1).getRegion().getFirstPos().getMin());
        }
        @Override
        public int size() {
            return interval.n2-interval.n1;
        }
    }


    /**
     * Used both when headers is built and when a row's cells are built, so both skip the same
     * required tag keys and annotation indices line up with columns.
     */
    private static void traverseAnnotations(StatisticalComparisonItem item, Consumer<ClcKeyValue> kvConsumer) {
        NoRemovalIterator<ClcKeyValue> annotationIterator = item.getAnnotationIterator();
        while (annotationIterator.hasNext()) {
            ClcKeyValue keyValue = annotationIterator.next();
            if (!StatisticalComparisonTools.isTagPropertyRequired(keyValue.getKey().toString())) {
                ExpressionTrackBaseTableModel.consumeClcKeyValue(kvConsumer,keyValue);
            }
        }
    }

    /**
     * One table row, holding its row index for the cache check and its annotation cells, which are
     * parsed once in the constructor against the finished headers.
     */
    private abstract class RowCacheValue<I extends StatisticalComparisonItem> {
        public final int row;
        protected final I item;
        /**
         * Indexed by annotation column, starting at 0; an entry is null when the item has no value
         * for that column, and getValueAt then returns null.
         */
        private final ClcKeyValue[] cells; //cache

        public RowCacheValue(int row, I item) {
            this.row = row;
            this.item = item;
            AnnotationTableRowBuilder rowBuilder = new AnnotationTableRowBuilder(headers);
            traverseAnnotations(item,rowBuilder::parseAnnotation);
            cells = rowBuilder.finish();
        }
        public String getName() {return item.getName();}
        public abstract Tag asTag();
        public abstract Chromosome getChromosome();
        public abstract Region getRegion();
        public Object getValueAt(int column) {
            return getCellObject(cells[column], column);
        }

        private Object getCellObject(ClcKeyValue keyValue, int colNumber) {
            if(keyValue == null){
                return null;
            }
            return keyValue.getValue();
        }
    }

    /**
     * Track row; its chromosome is the one found for the row in row2Chromosome, and its region
     * comes from the item.
     */
    private class TrackRowCacheValue extends RowCacheValue<StatisticalComparisonTrackItem> {
        private final Chromosome chromosome;

        TrackRowCacheValue(int row, Chromosome chromosome, StatisticalComparisonTrackItem item, HeaderStructure headers) {
            super(row, item);
            this.chromosome = chromosome;
        }

        @Override
        public String getName() {
            return item.getName();
        }

        @Override
        public Tag asTag() {
            return StatisticalComparisonTrackTagProvider.toTag(item);
        }

        @Override
        public Chromosome getChromosome() {
            return chromosome;
        }

        @Override
        public Region getRegion() {
            return item.getRegion();
        }
    }

    /**
     * Non-track row with no genomic location: chromosome and region are always null, so its name,
     * tags and annotations are the only cells filled.
     */
    private class NonTrackRowCacheValue extends RowCacheValue<StatisticalComparisonNonTrackItem> {
        public NonTrackRowCacheValue(int row, StatisticalComparisonNonTrackItem item) {
            super(row, item);
        }

        @Override
        public Tag asTag() {
            return StatisticalComparisonTrackTagProvider.toTag(item);
        }

        @Override
        public Chromosome getChromosome() {
            return null;
        }

        @Override
        public Region getRegion() {
            return null;
        }
    }

}
