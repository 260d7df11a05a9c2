/*
 * Builds a table model over the variants of a variant track, either every chromosome or a single
 * chromosome interval, for display, sorting and filtering. A load walks track cursors and appends
 * each variant and its dynamic linkage name to two parallel IO lists. During the load it collects
 * annotation and db_xref headers into a HeaderStructure and records which hideable fixed columns
 * ever hold a value. Rows are then mapped to chromosome ranges, and cell reads go through a small
 * row cache that builds a RowCacheValue per row. Columns are the fixed columns first, then the
 * dynamic annotation columns; the factory returns a lazy wrapper that delays loading and gives
 * placeholder answers while a load runs.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.IntervalMap;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.table.EmptyTableModelDuringLazyInitialization;
import com.zalvevio.api.base.util.table.FilterableTableEntry;
import com.zalvevio.api.clc.algorithms.variation.DynamicLinkageNameGenerator;
import com.zalvevio.api.clc.datatypes.tabular.HeaderStructure;
import com.zalvevio.api.free.datatypes.AsynchronousClcTableModel;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.Versionable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursorMoveToPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableColumn;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableColumnsRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.datatypes.bioinformatics.gis.track.table.DbXrefComparator;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.RandomAccess;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class VariantBaseTableModel
        implements VariantTableModel, Cleanupable, AsynchronousClcTableModel, FilterableTableEntry.TableModelWithFilterableTableEntryMixin
{

    /**
     * Number of slots in rowCache; a row lives in slot row % 200, so rows 37 and 237 share slot 37
     * and evict each other.
     */
    private static final int ROW_CACHE_SIZE = 200;
    /**
     * Orders each row's db_xref values before they become annotation cells, so the cells do not
     * depend on the set's iteration order.
     */
    private static final DbXrefComparator DBXREF_COMPARATOR = new DbXrefComparator();
    private final VariantTrack track;
    /**
     * Variants in row order; index i here and index i in linkageDisplayNames describe the same
     * row. Cleared by resetStructures on every load.
     */
    private IoList<Variant> variants;
    /**
     * Parallel to variants: for each row, the reference returned by the linkage name generator.
     * Its content is read only when the row is cached, and then parsed to a Long.
     */
    private final IoList<AtomicReference<String>> linkageDisplayNames;
    /**
     * Maps each row index to the chromosome it was loaded from; each chromosome owns one
     * contiguous range of rows. Assigned at the end of initialize or fetchInterval.
     */
    private IntervalMap<Chromosome> row2Chromosome;
    /**
     * Direct-mapped cache of built rows. It is emptied on each load because cached rows hold cells
     * laid out against the previous headers.
     */
    private final RowCacheValue[] rowCache = new RowCacheValue[ROW_CACHE_SIZE];
    /**
     * Dynamic annotation column layout, replaced on each load and finished after the last row; its
     * column indices start after the fixed columns.
     */
    private HeaderStructure headers;

    /**
     * Header priority passed to HeaderStructure both when each row is finished and when the
     * headers are finished.
     */
    private static final String[] COLUMN_PRIORITY = new String[]
    {
        "Exact match",
        "Partial MNV match",
        "Overlap",
        "Read count",
        "Read coverage",
    };
    
    /** The fixed table column configuration, in display order. Columns registered to come after one of these are inserted right after it.*/
    static final List<RowCacheValueColumn> DEFAULT_ROW_CACHE_VALUE_COLUMNS = Arrays.asList(
            new ChromosomeRowCacheValueColumn(),
            new VariantTableColumnAsRowCacheValueColumn(CoreVariantTableColumns.REGION),
            new VariantTableColumnAsRowCacheValueColumn(CoreVariantTableColumns.TYPE),
            new VariantTableColumnAsRowCacheValueColumn(CoreVariantTableColumns.REFERENCE),
            new VariantTableColumnAsRowCacheValueColumn(CoreVariantTableColumns.ALLELE),
            new VariantTableColumnAsRowCacheValueColumn(CoreVariantTableColumns.IS_REFERENCE),
            new VariantTableColumnAsRowCacheValueColumn(CoreVariantTableColumns.LENGTH),
            new LinkageGroupCacheValueColumn(),
            new VariantTableColumnAsRowCacheValueColumn(CoreVariantTableColumns.ZYGOSITY),
            new VariantTableColumnAsRowCacheValueColumn(CoreVariantTableColumns.COUNT),
            new VariantTableColumnAsRowCacheValueColumn(CoreVariantTableColumns.COVERAGE),
            new VariantTableColumnAsRowCacheValueColumn(CoreVariantTableColumns.FREQUENCY),
            new VariantTableColumnAsRowCacheValueColumn(CoreVariantTableColumns.PROBABILITY),
            new VariantTableColumnAsRowCacheValueColumn(CoreVariantTableColumns.FORWARD_READ_COUNT),
            new VariantTableColumnAsRowCacheValueColumn(CoreVariantTableColumns.REVERSE_READ_COUNT),
            new VariantTableColumnAsRowCacheValueColumn(CoreVariantTableColumns.FORWARD_REVERSE_BALANCE),
            new VariantTableColumnAsRowCacheValueColumn(CoreVariantTableColumns.AVERAGE_QUALITY)
    );
    
    /**
     * Fixed columns in final display order: each default column followed by the registry columns
     * registered after its header, expanded in the constructor.
     */
    private final List<RowCacheValueColumn> rowCacheValueColumns;
    /** indexable on same indices as <code>rowCacheValueColumns</code>.*/
    private final boolean[] columnContainsNonNullValues;
    /**
     * Headers of registry columns inserted as fixed columns. Annotations with these keys are
     * skipped when building dynamic columns so a value is not shown twice, and a header seen twice
     * stops the constructor.
     */
    private final Set<String> explicitlyAddedColumnsAfter = new HashSet<>();
    

    /**
     * The model holds no rows until initialize or fetchInterval runs; the wrapper shows an empty
     * table until then.
     */
    public static VariantTableModel newLazyInitializableInstance(final VariantTrack track)
    {
        return new VariantTrackTableModelLazyInitializableWrapper(new VariantBaseTableModel(track));
    }

    private VariantBaseTableModel(final VariantTrack track) {
        this.track = track;
        variants = new DefaultIoList<>(1000);
        linkageDisplayNames = new DefaultIoList<>(1000);

        rowCacheValueColumns = new ArrayList<>();
        // Work queue: columns polled from the front are appended in order, and columns registered
        // after a header are pushed to the front so they land directly after it, before the next
        // default column.
        Deque<RowCacheValueColumn> columnsToAdd = new LinkedList<>(DEFAULT_ROW_CACHE_VALUE_COLUMNS);
        while (!columnsToAdd.isEmpty()) {
            RowCacheValueColumn column = columnsToAdd.poll();
            rowCacheValueColumns.add(column);
            String header = column.getHeader();
            List<VariantTableColumn> columnsAfter = VariantTableColumnsRegistry.getColumnsAfter(header);
            if (columnsAfter.size() > 0) {
                // Pushing in reverse onto the front keeps registry order. Example: A and B are
                // registered after "Type"; B is pushed, then A, giving Type, A, B, Reference.
                // Since pushed columns are polled in turn, a column registered after A lands right
                // after A.
                for (int j=columnsAfter.size()-1; j>=0;j--) {
                    VariantTableColumn columnAfter = columnsAfter.get(j);
                    String columnAfterHeader = columnAfter.getHeader();
                    // A header met again would mean the after-registrations form a cycle that
                    // keeps refilling the queue, so construction fails instead.
                    if (explicitlyAddedColumnsAfter.contains(columnAfterHeader)) {
                        throw new IllegalStateException("Column " + columnAfterHeader + " was configured to be added twice - this will most likely give infinite cycles");
                    }
                    explicitlyAddedColumnsAfter.add(columnAfterHeader);
                    VariantTableColumnAsRowCacheValueColumn newColumn = new VariantTableColumnAsRowCacheValueColumn(columnAfter);
                    columnsToAdd.addFirst(newColumn);
                }
            }                
        }
        // Sized only once the fixed column list is final; every entry starts false and is set
        // during loading.
        this.columnContainsNonNullValues = new boolean[rowCacheValueColumns.size()];
    }


    /**
     * Loads every variant of every chromosome, in genome iteration order, replacing earlier
     * content.
     */
    @Override
    public void initialize(final Activity activity) throws InterruptedException {

        resetStructures();

        DynamicLinkageNameGenerator dynamicLinkageNameGenerator = new DynamicLinkageNameGenerator();

        IoListBuffer<Variant> variantBuffer = new IoListBuffer<>(variants);
        IoListBuffer<AtomicReference<String>> linkageDisplayNameBuffer = new IoListBuffer<>(linkageDisplayNames);
        MapOfCounts<Chromosome> variantsPerChromosome = MapOfCounts.createEmpty();

        // Progress is counted in bases: the length of finished chromosomes plus the start of the
        // current item, over the genome length.
        long genomeSize = track.getGenome().getLength();
        long genomeProcessed = 0;
        for (Chromosome chromosome : track.getGenome()) {
            // Linkage names are generated independently per chromosome.
            dynamicLinkageNameGenerator.resetForNewChromsome();
            // Seeds the count with minus the rows so far; adding the new total after the
            // chromosome leaves its own row count. Example: 500 rows before, 620 after gives -500
            // + 620 = 120.
            variantsPerChromosome.put(chromosome, -variants.size());
            final VariantTracklet tracklet = track.getTracklet(chromosome);
            final TrackCursor<Variant> cursor = tracklet.getCursor();
            int i = 0;
            while (cursor.hasNext()) {
                final TrackItem<Variant> next = cursor.next();
                final Variant v = next.get();
                // Progress and cancellation are checked on the first item and every 10000th after
                // it; checkStop ends the load by throwing InterruptedException.
                if (i++ % 10000 == 0) {
                    activity.setProgress((genomeProcessed + next.getStart()) / (double) genomeSize);
                    activity.checkStop();
                }
                addVariant(v, variantBuffer, dynamicLinkageNameGenerator, linkageDisplayNameBuffer);
            }
            genomeProcessed += tracklet.getLength();
            activity.setProgress(genomeProcessed / (double) genomeSize);
            // Flushing before reading variants.size() below makes the size include the rows
            // buffered for this chromosome.
            variantBuffer.flush();
            linkageDisplayNameBuffer.flush();
            variantsPerChromosome.add(chromosome, variants.size());
        }
        // The header layout is finished only after every row has been seen.
        headers.finish(COLUMN_PRIORITY);
        // Turns the per-chromosome counts into consecutive row ranges, in genome iteration order.
        row2Chromosome = IntervalMap.createFromMapOfCounts(variantsPerChromosome);
        activity.setProgress(1.0);
    }

    /**
     * Loads only the variants of one chromosome whose start lies in the interval, replacing
     * earlier content.
     */
    @Override
    public void fetchInterval(final Chromosome chromosome, final Interval interval, final Activity activity) throws InterruptedException {

		resetStructures();
        IoListBuffer<Variant> variantBuffer = new IoListBuffer<>(variants);
        DynamicLinkageNameGenerator dynamicLinkageNameGenerator = new DynamicLinkageNameGenerator();
        IoListBuffer<AtomicReference<String>> linkageDisplayNameBuffer = new IoListBuffer<>(linkageDisplayNames);

        final VariantTracklet tracklet = track.getTracklet(chromosome);
        final TrackCursor<Variant> cursor = tracklet.getCursor();

        ((TrackCursorMoveToPosition) cursor).moveToPosition(interval.getFirstPos().getMin());
        // After the cursor is moved to the first position, items starting before it are skipped
        // and the loop stops at the first item starting after the last position. Example: for
        // 100..200, an item at 95 is skipped, one at 150 is kept, one at 201 ends the loop.
        int rows = 0;
        while (cursor.hasNext()) {
            final TrackItem<Variant> next = cursor.next();
            if (next.getStart() < interval.getFirstPos().getMin()) {
                continue;
            }
            if (next.getStart() > interval.getLastPos().getMax()) {
                break;
            }

            final Variant variant = next.get();

            if (rows++ % 10000 == 0) {
                // Progress is the distance from the interval start over the interval's maximum
                // length.
                activity.setProgress((next.getStart() - interval.getFirstPos().getMin()) / (double) interval.getMaxLength());
                activity.checkStop();
            }

            addVariant(variant, variantBuffer, dynamicLinkageNameGenerator, linkageDisplayNameBuffer);
        }
        variantBuffer.flush();
        linkageDisplayNameBuffer.flush();
        activity.setProgress(1.0);
        
        headers.finish(COLUMN_PRIORITY);
        // Every row belongs to the single chromosome, so the map holds one range covering all
        // rows.
        row2Chromosome = IntervalMap.createFromSizedValues(Collections.singleton(chromosome), chr -> chromosome.equals(chr) ? variants.size() : 0);
    }

    /**
     * Empties both row lists, starts a fresh header structure and drops all cached rows, so the
     * next load starts from nothing.
     */
    private void resetStructures()
    {
        // clear existing data
        variants.clear();
        linkageDisplayNames.clear();
        headers = new HeaderStructure();
        Arrays.fill(rowCache, null);
    }

    /**
     * Appends one row: registers its annotation and db_xref headers, stores the variant and its
     * linkage name at the same buffered index, records which fixed columns have values, then
     * closes the row in the headers.
     */
    private void addVariant(final Variant variant, final IoListBuffer<Variant> variantBuffer, final DynamicLinkageNameGenerator dynamicLinkageNameGenerator, final IoListBuffer<AtomicReference<String>> linkageDisplayNameBuffer) {
        // collect the annotation headers of this row
        for (NoRemovalIterator<ClcKeyValue> annotationIterator = variant.getAnnotationIterator(); annotationIterator.hasNext();) {
            ClcKeyValue keyValue = annotationIterator.next();
            // shown as a fixed column already
            if (explicitlyAddedColumnsAfter.contains(keyValue.getKey())) {
                continue;
            }
            headers.parseAnnotationOrDbXref(keyValue);
        }
        Set<String> dbXrefs = variant.getDbXrefs();
        if (dbXrefs != null && !dbXrefs.isEmpty()) {
            for (String s : dbXrefs) {
                // Each db_xref is registered under the key "db_xref", the same form RowCacheValue
                // later uses when building cells.
                ClcKeyValue keyValue = new ClcKeyValue("db_xref", s);
                headers.parseAnnotationOrDbXref(keyValue);
            }
        }
        
        // The generator is shared by all calls of one load and, in initialize, reset per
        // chromosome; the returned reference is stored and read later when the row is cached.
        AtomicReference<String> dynamicLinkageName = dynamicLinkageNameGenerator.getDynamicLinkageName(variant);
        linkageDisplayNameBuffer.add(dynamicLinkageName);
        variantBuffer.add(variant);
        
        // always update before the finishRow
        updateColumnContainsNonNullValues(variant, dynamicLinkageName);
                
        headers.finishRow(Optional.of(COLUMN_PRIORITY));
    }

    @Override
    public boolean isInitialized() {throw new UnsupportedOperationException();}
    @Override
    public void willInitializeLater() {throw new UnsupportedOperationException();}

    /**
     * Marks a hideable fixed column once any row yields a non-null value for it. Columns already
     * marked or never hidden are skipped, so the work shrinks as columns get marked.
     */
    private void updateColumnContainsNonNullValues(Variant variant, AtomicReference<String> dynamicLinkageName) 
    {
        for (int i=0;i<rowCacheValueColumns.size();i++) {
            if (columnContainsNonNullValues[i]) {
                continue;
            }
            final RowCacheValueColumn rowCacheValueColumn = rowCacheValueColumns.get(i);
            if (!rowCacheValueColumn.isHideColumnIfNoValues()) {
                continue;
            }
            if (rowCacheValueColumn instanceof LinkageGroupCacheValueColumn) {
                // Linkage has no VariantTableColumn; its value is the generator's name for this
                // row.
                if (dynamicLinkageName.get() != null) {
                    columnContainsNonNullValues[i] = true;
                }
            } else if ( rowCacheValueColumn instanceof VariantTableColumnAsRowCacheValueColumn) {
                final VariantTableColumn variantTableColumn = ((VariantTableColumnAsRowCacheValueColumn)rowCacheValueColumn).variantTableColumn;
                final Object value = variantTableColumn.getValue(variant);
                if (value != null) {
                    columnContainsNonNullValues[i] = true;
                }
            }
        }
    }

    /**
     * Visibility per column, fixed columns first; dynamic annotation columns always stay visible,
     * and with no rows every column is visible.
     */
    @Override
    public boolean[] getDefaultColumns() {
        boolean[] defaultColumns = ArrayTools.createFilled(getColumnCount(), true);
        if (getRowCount() == 0) {
            return defaultColumns;
        }
        
        // configure visible columns
        for (int i=0; i<rowCacheValueColumns.size(); i++) {
            final RowCacheValueColumn column = rowCacheValueColumns.get(i);
            if (!column.isHideColumnIfNoValues()) {
                continue;
            }
            else {
                // A hideable column is shown only if some loaded row had a value for it.
                defaultColumns[i] = columnContainsNonNullValues[i];
            }
        }

        // set forward/reverse default show/hide
        final int forwardReverseColumnIndex = getIndexOfColumnWithHeader("Forward/reverse balance");
        final RowCacheValueColumn forwardReverseColumn = rowCacheValueColumns.get(forwardReverseColumnIndex);
        // When hideable, the balance column is shown only if both read-count columns saw values,
        // overriding the check above. Example: forward counts present but reverse never seen gives
        // hidden.
        if (forwardReverseColumn.isHideColumnIfNoValues()) {
            int forwardReadCountColumnIndex = getIndexOfColumnWithHeader("Forward read count");
            int reverseReadCountColumnIndex = getIndexOfColumnWithHeader("Reverse read count");
            boolean hasForwardRead = columnContainsNonNullValues[forwardReadCountColumnIndex];
            boolean hasReverseRead = columnContainsNonNullValues[reverseReadCountColumnIndex];
            defaultColumns[forwardReverseColumnIndex] = hasForwardRead && hasReverseRead;
        }

        // linkage is shown by default only for tracks of version below 1.0
        int linkageGroupColumnIndex = getIndexOfColumnWithHeader(LinkageGroupCacheValueColumn.NAME);
        // Tracks that are not Versionable also get the column hidden; this overrides the
        // value-based check above.
        boolean showLinkageGroup = track instanceof Versionable && ((Versionable)track).getVersion() < 1;
        defaultColumns[linkageGroupColumnIndex] = showLinkageGroup;

        return defaultColumns;
    }

    /**
     * Returns the raw key/value of a dynamic annotation cell. The column index counts all columns,
     * so fixed columns are rejected and the rest shifted; with 17 fixed columns, col 19 reads
     * annotation cell 2.
     */
    public ClcKeyValue getKeyValue(final int row, final int col) {
        if (col < rowCacheValueColumns.size()) {
            throw new IndexOutOfBoundsException();
        }
        return getFromCache(row).getAnnotationKeyValue(col - rowCacheValueColumns.size());
    }

    @Override
    public Chromosome getChromosome(final int row)
    {
        return getFromCache(row).getChromosome();
    }

    @Override
    public int getColumnCount() {
        // Fixed columns plus one column per header discovered during the last load.
        return rowCacheValueColumns.size() + headers.size();
    }

    @Override
    public Variant getVariant(final int row) {
        return getFromCache(row).getVariant();
    }

    @Override
    public String getColumnName(final int column)
    {
        String description = getColumnDescription(column);
        // A null description becomes an empty column name.
        return StringUtils.trimToEmpty(description);
    }

    @Override
    public String getHeaderText() {
        return "Table view: " + track.getGenome().getName();
    }



    @Override
    public int getRowCount() {
        return variants.size();
    }

    @Override
    public Object getValueAt(final int row, final int column) {
        // Columns below the fixed count read the lazily computed fixed cell; the others are
        // shifted into the annotation cells built from the headers.
        RowCacheValue rcv = getFromCache(row);
        int fixedColumnCount = rowCacheValueColumns.size();
        if (column < fixedColumnCount) {
            return rcv.getFixedValueAt(column);
        } else {
            return rcv.getAnnotationValueAt(column - fixedColumnCount);
        }
    }

    /**
     * Returns the row range [n1, n2) of a chromosome, or of its rows whose variant starts inside
     * the interval, by binary search over that chromosome's rows; null when the chromosome has no
     * range.
     */
    @Override
    public DoubleInt getRowsOfInterval(final Chromosome chromosome, final Interval interval)
    {
        DoubleInt searchInterval = row2Chromosome.rangeOf(chromosome);
        if (searchInterval == null) {
            return null;
        }
        if (interval == null) {
            return searchInterval;
        }
        // View over the chromosome's rows that reads each alteration start through the row cache,
        // so a search touches about log2 of those rows.
        List<Position> chromosomePositions = new PositionSublist(searchInterval);
        Position first = interval.getFirstPos();
        Position last = interval.getLastPos();
        // Otherwise the end index is the first row starting at or after last's minimum. For a
        // BetweenInterval the key becomes last.getMax() + 1, so a row starting at last.getMax()
        // falls before the end index.
        if (interval instanceof BetweenInterval) {
            last = SimplePosition.valueOf(last.getMax() + 1);
        }
        int searchResFirst = getFirstIndexOnOrAfterPos(chromosomePositions, first);
        int searchResLast = getFirstIndexOnOrAfterPos(chromosomePositions, last);

        // Search results are local to the sublist; adding n1 makes them table rows. Example:
        // chromosome rows 500..620 and local hits 3 and 10 give rows 503..510.
        return new DoubleInt(searchResFirst + searchInterval.n1, searchResLast + searchInterval.n1);

    }

    /**
     * Binary search by minimum position; because Collections.binarySearch may hit any of several
     * equal entries, a hit steps back while the previous element equals pos.
     */
    private int getFirstIndexOnOrAfterPos(final List<Position> chromosomePositions, final Position pos)
    {
        int searchRes = Collections.binarySearch(chromosomePositions, pos, Comparator.comparingInt(Position::getMin));
        if (searchRes >= 0) {
            while (searchRes > 0 && pos.equals(chromosomePositions.get(searchRes - 1))) {
                --searchRes;
            }
        } else {
            // Decodes the insertion point: a result of -4 gives index 3, the first element beyond
            // pos.
            searchRes = -searchRes - 1;
        }
        return searchRes;
    }

    @Override
    public boolean containsSecondaryData(final int col) {
        // Every column reports no secondary data.
        return false;
    }

    @Override
    public Class<?> getColumnClass(final int col)
    {
        // Fixed columns report their declared class. An annotation column reports the concrete
        // class of its row-0 value when that value is a CustomVariantTableObject, and otherwise
        // the class computed from the headers.
        int fixedColumnCount = rowCacheValueColumns.size();
        if (col < fixedColumnCount) {
            RowCacheValueColumn rowCacheValueColumn = rowCacheValueColumns.get(col);
            return rowCacheValueColumn.getValueClass();
        }
        else if (getRowCount() > 0) {
            final Object firstRow = getValueAt(0, col);
            if (firstRow instanceof CustomVariantTableObject) {
                return firstRow.getClass();
            }
        }
        return AnnotationTableRowBuilder.getMaybeMultiValueClass(headers, col - fixedColumnCount);
    }

    @Override
    public String getColumnDescription(final int col)
    {
        int fixedColumnCount = rowCacheValueColumns.size();
        if (col < fixedColumnCount) {
            RowCacheValueColumn rowCacheValueColumn = rowCacheValueColumns.get(col);
            return rowCacheValueColumn.getHeader();
        } else {
            return headers.getColumnName(col - fixedColumnCount);
        }
    }

    @Override
    public void cleanup() {
        // Releases the resources of both row lists.
        if (variants != null)
            variants.cleanup();
        if (linkageDisplayNames != null)
            linkageDisplayNames.cleanup();
    }

    /**
     * Read-only list of the start positions of rows n1 to n2-1; RandomAccess lets
     * Collections.binarySearch use indexed lookups rather than a list iterator.
     */
    private final class PositionSublist extends AbstractList<Position> implements RandomAccess
    {
        private final DoubleInt interval;

        private PositionSublist(final DoubleInt interval)
        {
            this.interval = interval;
        }

        @Override
        public Position get(final int index)
        {
            return SimplePosition.valueOf(getFromCache(index + interval.n1).getSequenceAlteration().getStart());
        }

        @Override
        public int size()
        {
            return interval.n2 - interval.n1;
        }
    }

    @Override
    public boolean canFilterDouble(final int filterableTableEntryColumnIndex) 
    {
    	// The Region column allows numeric filtering. Any other index is shifted into header space
    	// and allowed only for multi-value numeric annotation columns.
    	int indexOfRegion = getIndexOfColumnWithHeader("Region");
    	if (indexOfRegion == filterableTableEntryColumnIndex) {
    		return true;
    	}
        int fixedColumnCount = rowCacheValueColumns.size();
        int col = filterableTableEntryColumnIndex - fixedColumnCount;
        return headers.isMultiValueColumn(col) && Number.class.isAssignableFrom(headers.getColumnClass(col));
    }

    @Override
    public boolean canFilterString(int filterableTableEntryColumnIndex) {
        // String filtering is offered for every column.
        return true;
    }

    @Override
    public boolean canfilterRegion(int filterableTableEntryColumnIndex) 
    {
    	// Region filtering is offered only on the Region column.
    	int indexOfRegion = getIndexOfColumnWithHeader("Region");
    	if (indexOfRegion == filterableTableEntryColumnIndex) {
    		return true;
    	}
    	return false;
    }

    private RowCacheValue getFromCache(final int row)
    {
        // The slot is rebuilt if empty or holding another row. Example: reading row 437 after row
        // 237 replaces slot 37. Building a row parses all its annotations, so moving back and
        // forth within 200 rows reuses the built rows.
        int cacheKey = row % ROW_CACHE_SIZE;
        if (rowCache[cacheKey] == null || rowCache[cacheKey].row != row) {
            rowCache[cacheKey] = new RowCacheValue(row, row2Chromosome.get(row), variants.get(row), linkageDisplayNames.get(row).get(), headers);
        }
        return rowCache[cacheKey];
    }
    
    /** Returns -1 if the column is not present in the table.*/
    private int getIndexOfColumnWithHeader(String header) {
    	// Scans only the fixed columns; the first column with the header wins.
    	for (int i = 0; i < rowCacheValueColumns.size(); i++) {
    		RowCacheValueColumn column = rowCacheValueColumns.get(i);
    		if (header.equals(column.getHeader())) {
    			return i;
    		}
    	}
    	return -1;
    }

    /**
     * Per-row snapshot: the chromosome, the variant, the linkage name as a number, annotation
     * cells laid out against the current headers, and fixed cells filled on demand. As an inner
     * class it reads the model's column list and skipped keys.
     */
    private final class RowCacheValue
    {
        public final int row;
        private final Chromosome chromosome;
        private final Variant variant;
        private final Long linkageDisplayName;

        /** Lazily computed values of the fixed columns, indexed as <code>rowCacheValueColumns</code>; a computed null is stored as <code>CACHED_FIXED_CELL_VALUE_NULL</code>.*/
        private final Object[] cachedFixedCells;
        /** Annotations - count the fixed columns away before asking for the value.*/
        private final ClcKeyValue[] annotationCells;

        RowCacheValue(final int row, final Chromosome chromosome, final Variant variant, final String linkageDisplayName, final HeaderStructure headers)
        {
            this.row = row;
            this.chromosome = chromosome;
            this.variant = variant;
            // The linkage name is parsed as a decimal long, and "" becomes null, which the linkage
            // column shows as an empty cell.
            this.linkageDisplayName = "".equalsIgnoreCase(linkageDisplayName) ? null : Long.parseLong(linkageDisplayName);
            this.cachedFixedCells = new Object[rowCacheValueColumns.size()]; // will start out filled with null
            // Cells follow the same key skipping and db_xref handling as addVariant, so each value
            // lands in a column the headers already know.
            AnnotationTableRowBuilder rowBuilder = new AnnotationTableRowBuilder(headers, CustomVariantTableObject.class);
            for (ClcKeyValue keyValue : IteratorTools.foreach(variant.getAnnotationIterator())) {
                // shown as a fixed column already
                if (explicitlyAddedColumnsAfter.contains(keyValue.getKey())) {
                    continue;
                }
                rowBuilder.parseAnnotation(keyValue);
            }
            // sort dbXrefs
            Set<String> variantDbXrefs = variant.getDbXrefs();
            List<String> dbXrefs = variantDbXrefs != null ? new ArrayList<>(variantDbXrefs) : new ArrayList<>();
            // Unlike addVariant, which only registered headers, the cells here depend on order, so
            // the db_xref values are sorted first.
            Collections.sort(dbXrefs, DBXREF_COMPARATOR);
            for (String s : dbXrefs) {
                rowBuilder.parseAnnotation(new ClcKeyValue("db_xref", s));
            }
            // finish row
            annotationCells = rowBuilder.finish();
        }
        
        /**
         * Each fixed cell is computed at most once per cached row; a computed null is answered
         * from the sentinel without calling the column again.
         */
        public Object getFixedValueAt(int column) {
            Object cached = cachedFixedCells[column];
            if (cached != null) {
                if (cached != CACHED_FIXED_CELL_VALUE_NULL) {
                    return cached;
                } else {
                    return null;
                }
            }
            RowCacheValueColumn rowCacheValueColumn = rowCacheValueColumns.get(column);
            Object value = (rowCacheValueColumn.getValue(this));
            if (value != null) {
                cachedFixedCells[column] = value;
            } else {
                // 'cache' the null as a special value
                cachedFixedCells[column] = CACHED_FIXED_CELL_VALUE_NULL;
            }
            return value;
        }
        
        public Object getAnnotationValueAt(int column) {
            // The index is already shifted past the fixed columns; an annotation this row lacks
            // gives null.
            ClcKeyValue keyValue = annotationCells[column];
            if (keyValue == null) {
                return null;
            }
            if (keyValue.getValue() instanceof CustomVariantTableObject) {
                return keyValue.getValue();
            } else {
                return keyValue.getValue();
            }
        }

        public Chromosome getChromosome() {
            return chromosome;
        }

        public Variant getVariant() {
            return variant;
        }

        public ClcKeyValue getAnnotationKeyValue(int column)
        {
            // Returns null when this row has no value for the annotation column.
            return annotationCells[column];
        }
        

        public SequenceAlteration getSequenceAlteration() {
            return variant.getSequenceAlteration();
        }

        public Long getLinkageDisplayName() {
            return linkageDisplayName;
        }
    }

    /**
     * A fixed column: its header, its declared value class, its value taken from a cached row, and
     * whether it may be hidden by default when no loaded row has a value.
     */
    interface RowCacheValueColumn
    {
        String getHeader();
        Class<?> getValueClass();
        Object getValue(RowCacheValue row);
        boolean isHideColumnIfNoValues();
    }

    /**
     * Shows the row's chromosome name; never hidden by default.
     */
    private static class ChromosomeRowCacheValueColumn implements RowCacheValueColumn
    {
        @Override
        public String getHeader() { return "Chromosome"; }

        @Override
        public Class<String> getValueClass() { return String.class; }

        @Override
        public String getValue(RowCacheValue row) {
            return row.getChromosome().getName();
        }

        @Override
        public boolean isHideColumnIfNoValues() {
            return false;
        }
    }

    /**
     * Shows the row's parsed linkage number. Hideable, although getDefaultColumns finally sets its
     * visibility from the track version.
     */
    private static class LinkageGroupCacheValueColumn implements RowCacheValueColumn
    {
        static final String NAME = "Linkage";

        @Override
        public String getHeader() { return NAME; }
        @Override
        public Class<Long> getValueClass() {
            return Long.class;
        }

        @Override
        public Long getValue(RowCacheValue row) {
            return row.getLinkageDisplayName();
        }

        @Override
        public boolean isHideColumnIfNoValues() {
            return true;
        }
    }

    /**
     * Adapts a VariantTableColumn whose value depends only on the variant;
     * updateColumnContainsNonNullValues reads the wrapped column directly for the same reason.
     */
    private static class VariantTableColumnAsRowCacheValueColumn implements RowCacheValueColumn {
        private final VariantTableColumn variantTableColumn;

        public VariantTableColumnAsRowCacheValueColumn(VariantTableColumn variantTableColumn) {
            this.variantTableColumn = variantTableColumn;
        }

        @Override
        public String getHeader() {
            return variantTableColumn.getHeader();
        }

        @Override
        public Class<?> getValueClass() {
            return variantTableColumn.getColumnClass();
        }

        @Override
        public Object getValue(RowCacheValue row) {
            Variant variant = row.getVariant();
            Object value = variantTableColumn.getValue(variant);
            return value;
        }

        @Override
        public boolean isHideColumnIfNoValues() {
            return variantTableColumn.isHideColumnIfNoValues();
        }
    }

    /**
     * Marker for objects used as values in table cells. Some code can then treat them
     * differently from ordinary strings and numbers.
     */
    public interface CustomVariantTableObject {}
    /**
     * Unique sentinel compared by identity; getFixedValueAt never returns it.
     */
    private static final Object CACHED_FIXED_CELL_VALUE_NULL = new Object();


    /**
     * Allows creating the model instance and then waiting with the actual initialization until
     * initialize is called.
     */
    private static class VariantTrackTableModelLazyInitializableWrapper
            extends EmptyTableModelDuringLazyInitialization
            implements VariantTableModel, Cleanupable, AsynchronousClcTableModel, FilterableTableEntry.TableModelWithFilterableTableEntryMixin
    {

        /**
         * The model doing the work, also passed to the superclass constructor.
         */
        private final VariantBaseTableModel wrap;

        public VariantTrackTableModelLazyInitializableWrapper(final VariantBaseTableModel wrap)
        {
            super(wrap);
            this.wrap = wrap;
        }

        /**
         * While loading, an empty array is returned; otherwise loading is ensured and the call is
         * delegated. The other methods follow the same pattern with their own placeholder.
         */
        @Override
        public boolean[] getDefaultColumns() {
            if (isInitializing()) {
                return new boolean[] {};
            }
            ensureInitialized();
            return wrap.getDefaultColumns();
        }

        public ClcKeyValue getKeyValue(int row, int col) {
            if (isInitializing()) {
                // Placeholder with null key and null value.
                return new ClcKeyValue(null, null);
            }
            ensureInitialized();
            return wrap.getKeyValue(row, col);
        }

        @Override
        public Chromosome getChromosome(int row)
        {
            if (isInitializing()) {
                return null;
            }
            ensureInitialized();
            return wrap.getChromosome(row);
        }

        @Override
        public Variant getVariant(final int row) {
            if (isInitializing()) {
                return null;
            }
            return wrap.getVariant(row);
        }

        /**
         * Marks a reinitialization as begun before handing the load to the superclass's
         * initialize.
         */
        @Override
        public final void initialize(final Activity activity) throws InterruptedException {
            beginReinitialize();
            super.initialize(activity);
        }

        @Override
        public void fetchInterval(Chromosome chromosome, Interval interval, Activity activity) throws InterruptedException {
            // Running an empty task through Edt.executeAndWait lets tasks already queued on the
            // event thread run before the model's data is replaced. The interval is then loaded on
            // the calling thread, and the initializing state ends.
            beginReinitialize();
            Edt.executeAndWait(() -> {});
            wrap.fetchInterval(chromosome, interval, activity);
            endInitialize();
        }

        @Override
        public DoubleInt getRowsOfInterval(Chromosome chromosome, Interval interval)
        {
            if (isInitializing()) {
                return null;
            }
            ensureInitialized();
            return wrap.getRowsOfInterval(chromosome, interval);
        }

        @Override
        public boolean containsSecondaryData(int col) {
            if (isInitializing()) {
                return false;
            }
            return wrap.containsSecondaryData(col);
        }

        @Override
        public Class<?> getColumnClass(int col)
        {
            if (isInitializing()) {
                return Object.class;
            }
            ensureInitialized();
            return wrap.getColumnClass(col);
        }

        @Override
        public String getColumnDescription(int col)
        {
            if (isInitializing()) {
                return null;
            }
            return wrap.getColumnDescription(col);
        }

        @Override
        public void cleanup()
        {
            // Delegates even while loading.
            wrap.cleanup();
        }

        @Override
        public boolean canFilterDouble(int filterableTableEntryColumnIndex) {
            if (isInitializing()) {
                return false;
            }
            return wrap.canFilterDouble(filterableTableEntryColumnIndex);
        }

        @Override
        public boolean canFilterString(int filterableTableEntryColumnIndex) {
            // Filtering is not offered while loading.
            if (isInitializing()) {
                return false;
            }
            return wrap.canFilterString(filterableTableEntryColumnIndex);
        }
        
        @Override
        public boolean canfilterRegion(int filterableTableEntryColumnIndex) {
        	if (isInitializing()) {
        		return false;
        	}
        	return wrap.canfilterRegion(filterableTableEntryColumnIndex);
        }

    }

    
}
