/*
 * Presents the variants of a track as table rows. initialize walks every chromosome's cursor and
 * fetchInterval walks one chromosome's range; both pass each variant to addVariant. addVariant
 * buffers the variant and its linkage name, registers its annotation and db_xref keys in a
 * HeaderStructure, and records which hide-if-empty columns got a value. Columns are the fixed
 * descriptors followed by the annotation columns, and every column lookup splits on
 * columns.size(). Rows are built on demand by getRow into a small cache, and rowIntervals maps row
 * indices to chromosomes. create wraps the model so that callers get placeholders while a load
 * runs.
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

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.RandomAccess;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

/**
 * The constructor is private, so instances come only from create, already wrapped in
 * LazyTrackTableModel.
 */
public class VariantTrackTableModel implements VariantTableModel, Cleanupable, AsynchronousClcTableModel,
        FilterableTableEntry.TableModelWithFilterableTableEntryMixin
{
    private final VariantTrack track;

    /**
     * Variants in row order, with the chromosomes appended one after another, so a table row index
     * is an index into this list.
     */
    private IoList<Variant> variants;

    /**
     * Linkage name per row, parallel to variants: entry i belongs to row i.
     */
    private final IoList<AtomicReference<String>> linkages;

    /**
     * Maps row indices to chromosomes and chromosomes to row ranges; assigned only at the end of
     * initialize or fetchInterval, so it is null until one of them has run.
     */
    private IntervalMap<Chromosome> rowIntervals;

    /**
     * Passed to the header structure when each row is finished and again when a whole load is
     * finished.
     */
    private static final String[] extraColumnNames = {"Exact match", "Partial MNV match", "Overlap", "Read count", "Read coverage"};

    /**
     * Direct-mapped cache of built rows keyed by rowIndex % 200, so row 205 lands in slot 5 and
     * replaces row 5.
     */
    private final RowEntry[] rowCache = new RowEntry[200];

    /**
     * Describes the annotation and db_xref columns that follow the fixed columns; reset replaces
     * it at the start of each load.
     */
    private HeaderStructure headerStructure;

    public static VariantTableModel create(VariantTrack track)
    {
        return new LazyTrackTableModel(new VariantTrackTableModel(track));
    }

    /**
     * A cell value implementing this marker makes its own class the column class in
     * getColumnClass; the marker class is also handed to TableRowBuilder.
     */
    public static interface SecondaryDataMarker
    {
    }

    /**
     * One fixed column: its header, value type, how to read a value from a built row, and whether
     * it starts hidden when no row fills it.
     */
    static interface ColumnDescriptor
    {
        String getHeader();

        Class<?> getValueClass();

        Object getValue(RowEntry e);

        boolean isHiddenIfEmpty();
    }

    /**
     * The chromosome comes from the RowEntry, which takes it from rowIntervals when the row is
     * built.
     */
    private static class ChromosomeColumn implements ColumnDescriptor
    {
        @Override
        public String getHeader()
        {
            return "Chromosome";
        }

        @Override
        public Class<String> getValueClass()
        {
            return String.class;
        }

        @Override
        public String getValue(RowEntry e)
        {
            return e.getChromosome().getName();
        }

        @Override
        public boolean isHiddenIfEmpty()
        {
            return false;
        }
    }

    /**
     * Shows the number that RowEntry parsed from the row's linkage name; marked hide-if-empty.
     */
    private static class LinkageColumn implements ColumnDescriptor
    {
        @Override
        public String getHeader()
        {
            return "Linkage";
        }

        @Override
        public Class<Long> getValueClass()
        {
            return Long.class;
        }

        @Override
        public Long getValue(RowEntry e)
        {
            return e.getLinkage();
        }

        @Override
        public boolean isHiddenIfEmpty()
        {
            return true;
        }
    }

    /**
     * Adapts a VariantTableColumn so that it reads from the row's variant; updateColumnUsage also
     * calls the wrapped column directly.
     */
    private static class VariantColumnAdapter implements ColumnDescriptor
    {
        private final VariantTableColumn column;

        public VariantColumnAdapter(VariantTableColumn column)
        {
            this.column = column;
        }

        @Override
        public String getHeader()
        {
            return column.getHeader();
        }

        @Override
        public Class<?> getValueClass()
        {
            return column.getColumnClass();
        }

        @Override
        public Object getValue(RowEntry e)
        {
            Variant variant = e.getVariant();
            return column.getValue(variant);
        }

        @Override
        public boolean isHiddenIfEmpty()
        {
            return column.isHideColumnIfNoValues();
        }
    }

    /**
     * Sorts each row's db_xrefs before they are added, so their cell order does not depend on set
     * iteration order.
     */
    private static final DbXrefComparator dbXrefComparator = new DbXrefComparator();

    /**
     * Default column order; the constructor may insert registry columns after any of these
     * headers.
     */
    final static List<ColumnDescriptor> baseColumns = Arrays.asList(
            new ChromosomeColumn(),
            new VariantColumnAdapter(VariantTableColumns.regionColumn),
            new VariantColumnAdapter(VariantTableColumns.typeColumn),
            new VariantColumnAdapter(VariantTableColumns.referenceColumn),
            new VariantColumnAdapter(VariantTableColumns.alleleColumn),
            new VariantColumnAdapter(VariantTableColumns.referenceAlleleColumn),
            new VariantColumnAdapter(VariantTableColumns.lengthColumn),
            new LinkageColumn(),
            new VariantColumnAdapter(VariantTableColumns.zygosityColumn),
            new VariantColumnAdapter(VariantTableColumns.countColumn),
            new VariantColumnAdapter(VariantTableColumns.coverageColumn),
            new VariantColumnAdapter(VariantTableColumns.frequencyColumn),
            new VariantColumnAdapter(VariantTableColumns.probabilityColumn),
            new VariantColumnAdapter(VariantTableColumns.forwardCountColumn),
            new VariantColumnAdapter(VariantTableColumns.reverseCountColumn),
            new VariantColumnAdapter(VariantTableColumns.strandBalanceColumn),
            new VariantColumnAdapter(VariantTableColumns.averageQualityColumn));

    /**
     * Fixed columns in their final order; their indices are table column indices, and annotation
     * columns start at columns.size().
     */
    private final List<ColumnDescriptor> columns;

    /**
     * Per fixed column, whether any loaded row gave it a value; updateColumnUsage only ever sets
     * entries to true.
     */
    private final boolean[] columnUsed;

    private VariantTrackTableModel(VariantTrack track)
    {
        this.track = track;
        this.variants = new DefaultIoList<Variant>(1000);
        this.linkages = new DefaultIoList<>(1000);
        columns = new ArrayList<>();
        // Columns are taken from the front of a queue so that registry columns inserted after a
        // header can bring in their own followers.
        Deque<ColumnDescriptor> remaining = new LinkedList<>(baseColumns);
        while (!remaining.isEmpty())
        {
            ColumnDescriptor c = remaining.poll();
            columns.add(c);

            List<VariantTableColumn> after = VariantTableColumnsRegistry.getColumnsAfter(c.getHeader());
            if (after.size() > 0)
            {
                // Pushing the followers to the front in reverse order keeps them in registry
                // order. If the registry returns [A, B], then B and then A are pushed, so A is
                // polled next, followed by A's own followers, and then B.
                for (int i = after.size() - 1; i >= 0; i--)
                {
                    final VariantTableColumn column = after.get(i);
                    final String header = column.getHeader();
                    // A header registered twice would be queued again and again, so the
                    // constructor fails instead.
                    if (seenHeaders.contains(header))
                    {
                        throw new IllegalStateException("Column " + header + " was configured to be added twice - this will most likely give infinite cycles");
                    }
                    seenHeaders.add(header);
                    remaining.addFirst(new VariantColumnAdapter(column));
                }
            }
        }
        // Sized only after all insertions, so it has one slot per final fixed column.
        columnUsed = new boolean[columns.size()];
    }

    /**
     * Field initializers run before the constructor body, so this set exists when the constructor
     * fills it. It holds the registry column headers, and annotations with these keys are skipped
     * so they do not become duplicate annotation columns.
     */
    private final Set<String> seenHeaders = new HashSet<>();

    @Override
    public void initialize(Activity activity) throws InterruptedException
    {
        // Empties the variant list and row cache and starts a fresh header structure before
        // reloading.
        reset();

        DynamicLinkageNameGenerator linkageNameGenerator = new DynamicLinkageNameGenerator();

        IoListBuffer<Variant> variantsBuffer = new IoListBuffer<>(variants);
        IoListBuffer<AtomicReference<String>> linkagesBuffer = new IoListBuffer<>(linkages);
        // Row count per chromosome: the current size is stored negated and the size after the
        // chromosome is added on. With 5 rows before and 8 after, the result is -5 + 8 = 3.
        final MapOfCounts rowsPreChromosomes = MapOfCounts.createEmpty();
        // Genome length is the denominator for progress, since progress is measured in positions
        // rather than rows.
        final long totalLength = track.getGenome().getLength();
        // Sum of the tracklet lengths of chromosomes already finished; it offsets each item's
        // start so that progress covers the whole genome.
        long rowsPreviousChromosomes = 0;
        for (Chromosome chromosome : track.getGenome())
        {
            // Linkage names restart for every chromosome.
            linkageNameGenerator.resetForNewChromsome();
            rowsPreChromosomes.put(chromosome, -variants.size());
            VariantTracklet tracklet = track.getTracklet(chromosome);

            TrackCursor cursor = tracklet.getCursor();
            int rowi = 0;
            while (cursor.hasNext())
            {
                TrackItem<Variant> item = cursor.next();
                Variant variant = item.get();

                // Post-increment reports at the 1st, 10001st and later items, so progress updates
                // and stop checks stay rare.
                if (rowi++ % 10000 == 0)
                {
                    activity.setProgress((double) (rowsPreviousChromosomes + item.getStart()) / totalLength);
                    activity.checkStop();
                }

                addVariant(variant, variantsBuffer, linkageNameGenerator, linkagesBuffer);
            }
            rowsPreviousChromosomes += tracklet.getLength();
            activity.setProgress((double) rowsPreviousChromosomes / totalLength);
            // The buffers are flushed before variants.size() is read, so the count includes this
            // chromosome's buffered rows.
            variantsBuffer.flush();
            linkagesBuffer.flush();
            rowsPreChromosomes.add(chromosome, variants.size());
        }
        // Finishes the header only after every row has been parsed, so its columns cover all rows.
        headerStructure.finish(extraColumnNames);
        // Turns the per-chromosome counts into consecutive row ranges in genome order.
        rowIntervals = IntervalMap.createFromMapOfCounts(rowsPreChromosomes);
        activity.setProgress(1.0);
    }

    @Override
    public void fetchInterval(Chromosome chromosome, Interval interval, Activity activity) throws InterruptedException
    {
        // Replaces any earlier load, so the table then holds only the rows of this interval.
        reset();
        IoListBuffer<Variant> variantsBuffer = new IoListBuffer<>(variants);

        DynamicLinkageNameGenerator linkageNameGenerator = new DynamicLinkageNameGenerator();
        IoListBuffer<AtomicReference<String>> linkagesBuffer = new IoListBuffer<>(linkages);

        TrackCursor cursor = track.getTracklet(chromosome).getCursor();
        ((TrackCursorMoveToPosition) cursor).moveToPosition(interval.getFirstPos().getMin());
        int rowi = 0;
        while (cursor.hasNext())
        {
            TrackItem<Variant> item = cursor.next();
            if (item.getStart() < interval.getFirstPos().getMin())
            {
                continue;
            }
            // Items come in ascending start order, so the first item past the interval ends the
            // scan.
            if (item.getStart() > interval.getLastPos().getMax())
            {
                break; //sorted - so the rest cannot intersect
            }

            Variant entry = item.get();
            if (rowi++ % 10000 == 0)
            {
                // Progress is the fraction of the interval already passed, using the current
                // item's start.
                activity.setProgress((double) (item.getStart() - interval.getFirstPos().getMin()) / interval.getMaxLength());
                activity.checkStop();
            }
            addVariant(entry, variantsBuffer, linkageNameGenerator, linkagesBuffer);
        }
        variantsBuffer.flush();
        linkagesBuffer.flush();
        activity.setProgress((double) 1);
        headerStructure.finish(extraColumnNames);
        // Only the fetched chromosome gets rows, 0 through variants.size() - 1; any other
        // chromosome is given zero rows.
        rowIntervals = IntervalMap.createFromSizedValues(Collections.singleton(chromosome),
                (Chromosome c) -> chromosome.equals(c) ? variants.size() : 0);
    }

    private void reset()
    {
        variants.clear();
        headerStructure = new HeaderStructure();
        // Cached rows refer to the old header structure and list contents, so they must be
        // dropped.
        Arrays.fill(rowCache, null);
    }

    // Marks a cached cell whose computed value was null
    private static final Object absentValue = new Object();

    /**
     * Always throws; this model keeps no initialization state of its own.
     */
    public boolean isInitialized()
    {
        throw new UnsupportedOperationException();
    }

    public void willInitializeLater()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The caller must pass variants in cursor order, because the linkage name comes from the
     * generator's running state.
     */
    private void addVariant(Variant entry, IoListBuffer<Variant> variantsBuffer, DynamicLinkageNameGenerator linkageNameGenerator, IoListBuffer<AtomicReference<String>> linkagesBuffer)
    {
        for (Iterator<ClcKeyValue> it = entry.getAnnotationIterator(); it.hasNext(); )
        {
            ClcKeyValue uv = it.next();
            // Keys shown by registry columns are left out of the annotation columns.
            if (!seenHeaders.contains(uv.getKey()))
            {
                headerStructure.parseAnnotationOrDbXref(uv);
            }
        }
        Set<String> xrefs = entry.getDbXrefs();
        // db_xrefs go through the same header parsing, all under the single key "db_xref".
        if (xrefs != null && !xrefs.isEmpty())
        {
            for (String xref : xrefs)
            {
                ClcKeyValue kv = new ClcKeyValue("db_xref", xref);
                headerStructure.parseAnnotationOrDbXref(kv);
            }
        }

        final AtomicReference<String> dynamicLinkageName = linkageNameGenerator.getDynamicLinkageName(entry);
        // The linkage is added before the variant, and both buffers grow together, so index i in
        // each list stays the same row.
        linkagesBuffer.add(dynamicLinkageName);
        variantsBuffer.add(entry);
        updateColumnUsage(entry, dynamicLinkageName);
        // Closes the row in the header structure, passing the extra column names.
        headerStructure.finishRow(Optional.of(extraColumnNames));
    }

    /**
     * Marks each hide-if-empty column that this variant fills; columns not marked hide-if-empty
     * are never marked here.
     */
    private void updateColumnUsage(Variant variant, AtomicReference<String> linkageName)
    {
        for (int i = 0; i < columns.size(); i++)
        {
            // A column that is already used needs no further checks, so later rows cost less.
            if (columnUsed[i])
            {
                continue;
            }
            ColumnDescriptor c = columns.get(i);
            if (c.isHiddenIfEmpty())
            {
                // The linkage column counts as used once any row has a non-null linkage name.
                if (c instanceof LinkageColumn && linkageName.get() == null)
                {
                    // no linkage for this variant, the column stays unused
                } else if (c instanceof VariantColumnAdapter)
                {
                    VariantColumnAdapter ca = (VariantColumnAdapter) c;
                    Object value = ca.column.getValue(variant);
                    if (value != null)
                    {
                        columnUsed[i] = true;

                    }
                } else
                {
                    // Any other hide-if-empty column is marked used on the first row it is checked
                    // against.
                    columnUsed[i] = true;
                }
            }
        }
    }

    @Override
    public boolean[] getDefaultColumns()
    {
        // An empty table shows every column, since usage says nothing without rows.
        boolean[] defaults = ArrayTools.createFilled(getColumnCount(), true);
        if (getRowCount() == 0)
        {
            return defaults;
        }

        for (int i = 0; i < columns.size(); i++)
        {
            ColumnDescriptor c = columns.get(i);
            if (c.isHiddenIfEmpty())
            {
                // Hide-if-empty columns are shown only if some row filled them.
                defaults[i] = columnUsed[i];
            }
        }
        {
            // The balance column is shown only when both the forward and the reverse count columns
            // were used.
            int i = findColumnIndex("Forward/reverse balance");
            if (columns.get(i).isHiddenIfEmpty())
            {
                int fc = findColumnIndex("Forward read count");
                int rc = findColumnIndex("Reverse read count");
                defaults[i] = columnUsed[fc] && columnUsed[rc];
            }
        }

        {
            // Linkage is shown only for Versionable tracks with a version below 1; for other
            // tracks its usage flag is ignored.
            int i = findColumnIndex("Linkage");
            boolean oldLinkage = track instanceof Versionable && ((Versionable) track).getVersion() < 1;
            boolean oldVariantHasLinkages = oldLinkage;
            defaults[i] = oldVariantHasLinkages;
        }

        return defaults;
    }

    @Override
    public ClcKeyValue getKeyValue(int rowIndex, int columnIndex)
    {
        // Only annotation columns have key/value pairs, so any fixed column index is rejected.
        if (columnIndex < columns.size())
        {
            throw new IndexOutOfBoundsException();
        }
        return getRow(rowIndex).getAnnotationKeyValue(columnIndex - columns.size());
    }

    @Override
    public Chromosome getChromosome(int rowIndex)
    {
        return getRow(rowIndex).getChromosome();
    }

    @Override
    public int getColumnCount()
    {
        // Fixed columns come first, then one column per header-structure entry.
        return columns.size() + headerStructure.size();
    }

    @Override
    public Variant getVariant(int rowIndex)
    {
        return getRow(rowIndex).getVariant();
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        // A null description becomes an empty name.
        return StringUtils.trimToEmpty(getColumnDescription(columnIndex));
    }

    @Override
    public String getHeaderText()
    {
        return "Table view: " + track.getGenome().getName();
    }

    /**
     * Read-only view of the start positions of one chromosome's rows, used for binary search.
     * Index 0 is row range.n1.
     */
    private final class RowPositionList extends AbstractList<Position> implements RandomAccess
    {

        private final DoubleInt range;

        private RowPositionList(DoubleInt range)
        {
            this.range = range;
        }

        @Override
        public Position get(int index)
        {
            // Each access builds or reuses a RowEntry through getRow, so a search also fills the
            // row cache.
            return SimplePosition.valueOf(getRow(index + range.n1).getSequenceAlteration().getStart());
        }

        @Override
        public int size()
        {
            // The range is half-open, so n1 = 10 and n2 = 15 give 5 rows.
            return range.n2 - range.n1;
        }
    }

    @Override
    public int getRowCount()
    {
        return variants.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        RowEntry row = getRow(rowIndex);
        final int csize = columns.size();
        if (columnIndex < csize)
        {
            // Fixed columns are computed once per cached row; annotation columns come from the
            // prebuilt key/value array.
            return row.getCachedValue(columnIndex);
        }
        return row.getAnnotationValue(columnIndex - csize);
    }

    /**
     * A row's data gathered from the parallel lists, with per-row caches of cell values and
     * annotation key/values.
     */
    private final class RowEntry
    {
        public final int row;

        private final Chromosome chromosome;

        private final Variant variant;

        private final Long linkage;

        private final Object[] values;

        private final ClcKeyValue[] keyValues;

        RowEntry(int row, Chromosome chromosome, Variant variant, String linkageString, HeaderStructure headers)
        {
            this.row = row;
            this.chromosome = chromosome;
            this.variant = variant;
            // An empty linkage name yields no linkage; any other name is parsed as a number.
            linkage = "".equalsIgnoreCase(linkageString) ? null : Long.parseLong(linkageString);

            // One lazily filled slot per fixed column, read through getCachedValue.
            values = new Object[columns.size()];

            TableRowBuilder tableRowBuilder = new TableRowBuilder(headers, SecondaryDataMarker.class);
            for (ClcKeyValue uv : IteratorTools.foreach(variant.getAnnotationIterator()))
            {
                // Keeps the annotation columns in line with addVariant, which also skips these
                // keys.
                if (seenHeaders.contains(uv.getKey()))
                {
                    continue;
                }

                tableRowBuilder.addValue(uv);
            }
            // Sorting with the shared comparator gives a fixed cell order for multiple db_xrefs.
            List<String> xrefs = new ArrayList<>(variant.getDbXrefs());
            Collections.sort(xrefs, dbXrefComparator);
            for (String xref : xrefs)
            {
                ClcKeyValue kv = new ClcKeyValue("db_xref", xref);
                tableRowBuilder.addValue(kv);
            }
            // Indexed by annotation column (table column minus columns.size()); a slot is null
            // where this row has no value.
            keyValues = tableRowBuilder.build();
        }

        /**
         * Returns the fixed column's value and computes it only on the first request.
         */
        public Object getCachedValue(int cacheIndex)
        {
            Object cached = values[cacheIndex];
            if (cached != null)
            {
                // The sentinel tells a stored null apart from a slot not yet computed, so null
                // results are not recomputed.
                if (cached == absentValue)
                {
                    return null;
                }
                return cached;
            }
            Object value = columns.get(cacheIndex).getValue(this);
            if (value != null)
            {
                values[cacheIndex] = value;
            } else
            {
                values[cacheIndex] = absentValue;
            }
            return value;
        }

        /**
         * Returns null when this row has no entry for annotation column i.
         */
        public Object getAnnotationValue(int i)
        {
            ClcKeyValue keyValue = keyValues[i];
            if (keyValue == null)
            {
                return null;
            }
            if (keyValue.getValue() instanceof SecondaryDataMarker)
            {
                return keyValue.getValue();
            }
            return keyValue.getValue();
        }

        public Chromosome getChromosome()
        {
            return chromosome;
        }

        public Variant getVariant()
        {
            return variant;
        }

        public ClcKeyValue getAnnotationKeyValue(int key)
        {
            return keyValues[key];
        }

        public SequenceAlteration getSequenceAlteration()
        {
            return variant.getSequenceAlteration();
        }

        public Long getLinkage()
        {
            return linkage;
        }
    }

    @Override
    public boolean containsSecondaryData(int columnIndex)
    {
        // Always reports no secondary data, for every column.
        return false;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        final int csize = columns.size();
        if (columnIndex < csize)
        {
            return columns.get(columnIndex).getValueClass();
        }
        // The first row's value decides the class only when it is a secondary-data marker.
        if (getRowCount() > 0)
        {
            Object value0 = getValueAt(0, columnIndex);
            if (value0 instanceof SecondaryDataMarker)
            {
                return value0.getClass();
            }
        }
        // Otherwise the class comes from the header structure for the annotation index.
        return TableRowBuilder.getCellClass(headerStructure, columnIndex - csize);
    }

    @Override
    public String getColumnDescription(int columnIndex)
    {
        final int csize = columns.size();
        if (columnIndex < csize)
        {
            return columns.get(columnIndex).getHeader();
        }
        // Indices past the fixed columns are shifted into the header structure's own numbering.
        return headerStructure.getColumnName(columnIndex - csize);
    }

    @Override
    public void cleanup()
    {
        // Releases both lists if they exist.
        if (variants != null)
        {
            variants.cleanup();
        }
        if (linkages != null)
        {
            linkages.cleanup();
        }
    }

    @Override
    public DoubleInt getRowsOfInterval(Chromosome chromosome, Interval interval)
    {
        // A null range means the chromosome has no rows in the current load.
        DoubleInt rows = rowIntervals.rangeOf(chromosome);
        if (rows == null)
        {
            return null;
        }
        // Without an interval, the whole chromosome's range is returned.
        if (interval == null)
        {
            return rows;
        }
        List<Position> positions = new RowPositionList(rows);

        final Position firstPos = interval.getFirstPos();
        Position lastPos = interval.getLastPos();
        // The last position of a between-interval is moved one further, so rows starting at its
        // max fall inside the range.
        if (interval instanceof BetweenInterval)
        {
            lastPos = SimplePosition.valueOf(lastPos.getMax() + 1);
        }

        // Both ends are offsets within the chromosome's rows and are then shifted back to table
        // rows by n1.
        int startN = findRowIndex(positions, firstPos);
        int stopN = findRowIndex(positions, lastPos);
        return new DoubleInt(startN + rows.n1, stopN + rows.n1);
    }

    private int findRowIndex(List<Position> positions, Position firstPos)
    {
        // The comparison uses only getMin, and it relies on rows being in ascending start order
        // within a chromosome, as the cursor yields them.
        int index = Collections.binarySearch(positions, firstPos, (Position p1, Position p2) -> Integer.compare(p1.getMin(), p2.getMin()));
        if (index < 0) //cannot find the correct row, get the first row bigger than the position
        {
            // When there is no match, the insertion point is the first row with a larger start:
            // searching 25 in [10, 20, 30] gives -3, which becomes index 2.
            index = -index - 1;
        } else
        {
            // A match may land anywhere in a run of equal starts, so the index walks back while
            // the preceding position equals the searched one. In [10, 20, 20, 30], a hit at 2
            // moves to 1.
            while (index > 0 && firstPos.equals(positions.get(index - 1)))
            {
                index--;
            }
        }

        return index;
    }

    @Override
    public boolean canFilterDouble(int columnIndex)
    {
        // The Region column can be filtered as a number.
        final int positionColumn = findColumnIndex("Region");
        if (positionColumn == columnIndex)
        {
            return true;
        }
        // Annotation columns qualify only if they are multi-value columns with a numeric class.
        int column = columnIndex - columns.size();
        return headerStructure.isMultiValueColumn(column) && Number.class.isAssignableFrom(headerStructure.getColumnClass(column));
    }

    @Override
    public boolean canFilterString(int columnIndex)
    {
        // Every column allows string filtering.
        return true;
    }

    @Override
    public boolean canfilterRegion(int columnIndex)
    {
        final int positionColumn = findColumnIndex("Region");
        // Only the Region column allows region filtering.
        return positionColumn == columnIndex;
    }

    private RowEntry getRow(int rowIndex)
    {
        // Reuses the cached row only if its slot still holds this exact row index.
        int cacheIndex = rowIndex % rowCache.length;

        if (rowCache[cacheIndex] == null || rowCache[cacheIndex].row != rowIndex)
        {
            // Builds the row from the parallel lists, the chromosome from rowIntervals and the
            // current header structure.
            rowCache[cacheIndex] = new RowEntry(rowIndex, rowIntervals.get(rowIndex), variants.get(rowIndex), linkages.get(rowIndex).get(), headerStructure);
        }
        return rowCache[cacheIndex];
    }

    private int findColumnIndex(String columnHeader)
    {
        for (int i = 0; i < columns.size(); i++)
        {
            ColumnDescriptor c = columns.get(i);
            if (columnHeader.equals(c.getHeader()))
            {
                return i;
            }
        }
        // Returns -1 when no fixed column has this header.
        return -1;
    }

    /**
     * Wraps the real model and returns empty placeholders while a load runs; most methods call
     * ensureInitialized before delegating.
     */
    private static class LazyTrackTableModel extends EmptyTableModelDuringLazyInitialization implements VariantTableModel, Cleanupable, AsynchronousClcTableModel,
            FilterableTableEntry.TableModelWithFilterableTableEntryMixin
    {

        private final VariantTrackTableModel t;

        public LazyTrackTableModel(VariantTrackTableModel t)
        {
            super(t);
            this.t = t;
        }

        @Override
        public boolean[] getDefaultColumns()
        {
            // An empty array while loading, since the column count is not yet known.
            if (isInitializing())
            {
                return new boolean[0];
            }
            ensureInitialized();
            return t.getDefaultColumns();
        }

        @Override
        public ClcKeyValue getKeyValue(int rowIndex, int columnIndex)
        {
            if (isInitializing())
            {
                // Returns an empty key/value pair instead of reading half-loaded rows.
                return new ClcKeyValue(null, null);
            }
            ensureInitialized();
            return t.getKeyValue(rowIndex, columnIndex);
        }

        @Override
        public Chromosome getChromosome(int rowIndex)
        {
            if (isInitializing())
            {
                return null;
            }
            ensureInitialized();
            return t.getChromosome(rowIndex);
        }

        @Override
        public Variant getVariant(int rowIndex)
        {
            if (isInitializing())
            {
                return null;
            }
            return t.getVariant(rowIndex);
        }

        @Override
        public final void initialize(Activity activity) throws InterruptedException
        {
            // Marks the model as reinitializing before the inherited initialize runs.
            beginReinitialize();
            super.initialize(activity);
        }

        @Override
        public void fetchInterval(Chromosome chromosome, Interval interval, Activity activity) throws InterruptedException
        {
            beginReinitialize();
            // The empty task passed to Edt.executeAndWait has run before the rows are reloaded.
            Edt.executeAndWait(() ->
            {
            });
            // Reloads only the requested interval, then ends the initializing state so the real
            // data is served.
            t.fetchInterval(chromosome, interval, activity);
            endInitialize();
        }

        @Override
        public DoubleInt getRowsOfInterval(Chromosome chromosome, Interval interval)
        {
            if (isInitializing())
            {
                return null;
            }
            ensureInitialized();
            return t.getRowsOfInterval(chromosome, interval);
        }

        @Override
        public boolean containsSecondaryData(int columnIndex)
        {
            if (isInitializing())
            {
                return false;
            }
            return t.containsSecondaryData(columnIndex);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            if (isInitializing())
            {
                return Object.class;
            }
            ensureInitialized();
            return t.getColumnClass(columnIndex);
        }

        @Override
        public String getColumnDescription(int columnIndex)
        {
            if (isInitializing())
            {
                return null;
            }
            return t.getColumnDescription(columnIndex);
        }

        @Override
        public void cleanup()
        {
            // Cleanup goes straight to the wrapped model, even during loading.
            t.cleanup();
        }

        @Override
        public boolean canFilterDouble(int columnIndex)
        {
            if (isInitializing())
            {
                return false;
            }
            return t.canFilterDouble(columnIndex);
        }

        @Override
        public boolean canFilterString(int columnIndex)
        {
            if (isInitializing())
            {
                return false;
            }
            return t.canFilterString(columnIndex);
        }

        @Override
        public boolean canfilterRegion(int columnIndex)
        {
            if (isInitializing())
            {
                return false;
            }
            return t.canfilterRegion(columnIndex);
        }

    }

}
