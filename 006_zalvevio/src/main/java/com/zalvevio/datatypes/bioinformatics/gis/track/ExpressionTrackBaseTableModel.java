/*
 * Presents an expression track as a table. Rows are every feature of every chromosome in genome
 * order, followed by the track's non-track entries. initialize walks all rows once to collect the
 * annotation columns and the row range of each chromosome. Cell values are rebuilt on demand for
 * each row and kept in a small cache. The table has four fixed columns, and column c from 4 upward
 * reads annotation column c-4 of headers. Callers get the model through
 * newLazyInitializableInstance, whose wrapper returns placeholder answers while initialization
 * runs and otherwise makes sure initialize has finished before delegating.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.IntervalMap;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.table.EmptyTableModelDuringLazyInitialization;
import com.zalvevio.api.base.util.table.FilterableTableEntry;
import com.zalvevio.api.base.util.table.RegionTableEntryImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.clc.datatypes.tabular.HeaderStructure;
import com.zalvevio.api.free.datatypes.AsynchronousClcTableModel;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.NonTrackExpressionEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.RandomAccess;
import java.util.function.Consumer;

/**
 * The name is misleading; Use ExpressionTrackBaseTableModel.newLazyInitializableInstance
 * to get an instance of this class.
 */
public class
ExpressionTrackBaseTableModel implements ExpressionTrackTableModel, Cleanupable, AsynchronousClcTableModel, FilterableTableEntry.TableModelWithFilterableTableEntryMixin
{
    /**
     * Source of the genome, the tracklets, the view name and the non-track entries; the
     * constructor and initialize read it.
     */
    ExpressionTrack                     expressionTrack;
    /**
     * Filled during initialize, one finishRow per row, and closed with finish; the row builders
     * later use it to place each cell under its column.
     */
    private final HeaderStructure       headers         = new HeaderStructure();
    /**
     * Fallback column descriptions, consulted by getColumnDescription only when
     * ExpressionFeature.DESCRIPTION has none for the name.
     */
    private final HashMap<String,String>    tooltip;

    /**
     * Fixed column layout; getValueAt, getColumnName and getColumnClass all dispatch on these four
     * indices before falling through to the header columns.
     */
    private static final int        FEATURE_NAME_COLUMN_INDEX       = 0;
    private static final int        CHROMOSOME_COLUMN_INDEX         = 1;
    private static final int        REGION_COLUMN_INDEX             = 2;
    private static final int        EXPRESSION_VALUE_COLUMN_INDEX   = 3;

    static final int        NUMBER_OF_INITIAL_COLUMNS       = 4;

    private static final String GENE_ID = "Gene ID";
    private static final String TRANSCRIPT_ID = "Transcript ID";

    /**
     * Annotation keys that consumeClcKeyValue renames to GENE_ID and TRANSCRIPT_ID before they
     * reach headers or cells.
     */
    private static final String GENE_ID_ON_ANNOTATIONS = "gene_id";
    private static final String TRANSCRIPT_ID_ON_ANNOTATIONS = "transcript_id";

    /**
     * Last used stuff.
     */
    private final RowCacheValue[] rowCache = new RowCacheValue[ROW_CACHE_SIZE];

    /**
     * Maps a track row to its chromosome. Rows of one chromosome are contiguous: with 120 rows on
     * the first chromosome and 30 on the second, rows 120 to 149 map to the second.
     */
    private IntervalMap<Chromosome> row2Chromosome;

    /**
     * Size of rowCache, a direct-mapped cache in which row r always lands in slot r % 200.
     */
    private static final int ROW_CACHE_SIZE = 200;

    /**
     * Passed to headers.finish at the end of initialize; its first four names match the fixed
     * columns.
     */
    private static final String[] HEADER_ORDER = {
        "Name",
        "Chromosome",
        "Region",
        "Expression value",
        ExpressionFeature.ExpressionFeatureColumns.TPM.getName(),
        ExpressionFeature.ExpressionFeatureColumns.RPKM.getName(),
        ExpressionFeature.ExpressionFeatureColumns.RELATIVE_RPKM.getName(),
        ExpressionFeature.ExpressionFeatureColumns.GENE_NAME.getName(),
        ExpressionFeature.ExpressionFeatureColumns.TRANSCRIPT_LENGTH.getName(),
        ExpressionFeature.ExpressionFeatureColumns.EXONS.getName(),
        GENE_ID,
        TRANSCRIPT_ID,
    };

    /**
     * Every feature from initialize in traversal order, so for track rows the row index equals the
     * list index.
     */
    private final IoList<Feature> trackEntries;
    /**
     * Appended after the track rows; stays null until initialize has run.
     */
    private List<? extends NonTrackExpressionEntry> nonTrackEntries;
    /**
     * Both counts stay 0 until the last lines of initialize, so an interrupted or unfinished
     * initialize reports an empty table.
     */
    private int trackEntryCount = 0;
    private int rowCount = 0;

    /**
     * The constructor is private, so this factory is the way to get a model; it wraps the model so
     * that callers go through the lazy-initialization checks.
     */
    public static ExpressionTrackTableModel
    newLazyInitializableInstance( ExpressionTrack track ) {
        return new ExpressionTrackTableModelLazyInitializableWrapper( new ExpressionTrackBaseTableModel( track ) );
    }

    /**
     * Does no traversal; it only stores the track and picks the Name and Exons tooltips by whether
     * the view is "Genes". getView() must not be null, since equals is called on it.
     */
    private
    ExpressionTrackBaseTableModel(final ExpressionTrack expressionTrack)
    {
        this.expressionTrack = expressionTrack;
        this.trackEntries = new DefaultIoList<Feature>(1000);
        tooltip = new HashMap<String, String>();
        tooltip.put("Chromosome", "Chromosome identifier");
        tooltip.put("Expression value", "The expression value type, as specified before running the RNA-Seq analysis. Possible values are: " +
                "Total counts, Unique counts, TPM, or RPKM");
        tooltip.put(GENE_ID, "Gene identifier");
        tooltip.put(TRANSCRIPT_ID, "Transcript identifier");
        if (expressionTrack.getView().equals("Genes")) {
            tooltip.put("Name", "The name of the gene, or the name of the reference sequence if \"one reference sequence per " +
                    "transcript\" is used");
            tooltip.put(ExpressionFeature.ExpressionFeatureColumns.EXONS.getName(), "Number of exons across all transcripts");
        } else {
            tooltip.put("Name", "The name of the transcript, or the name of the reference sequence if " +
                    "\"one reference sequence per transcript\" is used");
            tooltip.put(ExpressionFeature.ExpressionFeatureColumns.EXONS.getName(), "Number of exons in the transcript");
        }
    }

    /**
     * Runs one pass that fills trackEntries, row2Chromosome, headers, nonTrackEntries and the two
     * counts. Every row's annotations go through the same traversal methods that later build the
     * cells, which keeps the collected columns and the cell positions in step.
     */
    @Override
    public void
    initialize(final Activity activity)  throws InterruptedException
    {
        Genome genome = expressionTrack.getGenome();
        IoListBuffer<Feature> featureBuffer= new IoListBuffer<Feature>(trackEntries);
        MapOfCounts<Chromosome> featuresPerChromosome = MapOfCounts.createEmpty();

        // Traverse features per chromosome
        long genomeSize = genome.getLength();
        long genomeProcessed = 0;
        Consumer<ClcKeyValue> headersKeyValueConsumer = headers::parseAnnotationOrDbXref;
        for (Chromosome chromosome : genome.getChromosomes()) {
            // Stores minus the current row count here and adds the row count after the chromosome.
            // With 120 rows before and 150 after, the stored value becomes -120 + 150 = 30, the
            // number of features on this chromosome.
            featuresPerChromosome.put(chromosome, -trackEntries.size());
            ExpressionTracklet tracklet = expressionTrack.getTracklet(chromosome);
            TrackCursor<Feature> cursor = tracklet.getCursor();
            while (cursor.hasNext()) {
                Feature f = cursor.next().get();
                // Annotations must reach headers before finishRow closes this row.
                traverseAnnotations(f, headersKeyValueConsumer);
                featureBuffer.add(f);
                headers.finishRow();
            }
            // Progress is the fraction of genome length covered so far. checkStop may throw
            // InterruptedException, which ends the method before the row counts are set.
            genomeProcessed += chromosome.getLength();
            activity.setProgress(((double) genomeProcessed) / genomeSize);
            activity.checkStop();
            // The buffer is flushed before trackEntries.size() is read below, so this chromosome's
            // end offset matches what has been written to the list.
            featureBuffer.flush();
            featuresPerChromosome.add(chromosome, trackEntries.size());
        }
        // Turns the per-chromosome counts into contiguous row ranges, taken in the order the
        // chromosomes were visited.
        this.row2Chromosome = IntervalMap.createFromMapOfCounts(featuresPerChromosome);

        // Scan entries with no tracks: Total counts and attached metadata
        this.nonTrackEntries = expressionTrack.getNonTrackExpressionEntries();
        // Non-track entries also feed headers, so columns that only they carry, such as the total
        // read counts, become table columns.
        for (NonTrackExpressionEntry entry : nonTrackEntries) {
            traverseNonTrackEntry(entry, headersKeyValueConsumer);
            headers.finishRow();
        }

        // Called only after every row has been seen, so the final column set covers all rows.
        headers.finish( HEADER_ORDER );
        activity.setProgress(1.0);
        // trackEntryCount marks the boundary between track rows and non-track rows for isOnTrack
        // and getFromCache.
        trackEntryCount = trackEntries.size();
        this.rowCount = trackEntries.size() + nonTrackEntries.size();
    }

    /**
     * Answered by the wrapper; calling either of these on the bare model throws.
     */
    @Override
    public boolean isInitialized() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void willInitializeLater() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isOnTrack(int row) {
        return row < trackEntryCount;
    }

    /**
     * Non-track rows have no region or chromosome, so these return null for them.
     */
    @Override
    public Region getRegion(int row) {
        return getFromCache(row).getRegion();
    }

    @Override
    public Chromosome getChromosome(int row) {
        return getFromCache(row).getChromosome();
    }

    @Override
    public Object
    getValueAt( int row, int column )
    {
        // Fetching the cached row first means every column of one row shares one parse of its
        // annotations.
        RowCacheValue rcv = getFromCache( row );
        switch (column) {
            case FEATURE_NAME_COLUMN_INDEX:
                return rcv.getName();
            case CHROMOSOME_COLUMN_INDEX: {
                Chromosome chr = rcv.getChromosome();
                if (chr != null) {
                    return chr.getName();
                }
                return null;
            }
            case REGION_COLUMN_INDEX: {
                Region region = rcv.getRegion();
                if ( region != null ) {
                    return new RegionTableEntryImpl( region );
                }
                return null;
            }
            case EXPRESSION_VALUE_COLUMN_INDEX:
                // The double is boxed to Double, which matches getColumnClass for this column.
                return rcv.getExpressionValue();
            default: {
                // Annotation columns are shifted by the four fixed ones; column 6 reads cells[2].
                return rcv.getValueAt( column-4 );
            }
        }
    }

    @Override
    public String
    getColumnName( int column )
    {
        switch (column) {
            case FEATURE_NAME_COLUMN_INDEX:
                return "Name";
            case CHROMOSOME_COLUMN_INDEX:
                return "Chromosome";
            case REGION_COLUMN_INDEX:
                return "Region";
            case EXPRESSION_VALUE_COLUMN_INDEX:
                return "Expression value";
            default: {
                // A null header name is shown as an empty string.
                String columnName = headers.getColumnName( column-4 );
                return columnName == null ? "" : columnName;
            }
        }
    }

    @Override
    public int
    getRowCount()
    {
        return rowCount;
    }

    @Override
    public int
    getColumnCount()
    {
        // Four fixed columns plus every annotation column collected in initialize.
        return headers.size() + 4;
    }

    @Override
    public String
    getHeaderText()
    {
        return "Table view: " + expressionTrack.getGenome().getName();
    }

    @Override
    public Class<?>
    getColumnClass( int col )
    {

        switch (col) {

            case FEATURE_NAME_COLUMN_INDEX:
                return String.class;

            case CHROMOSOME_COLUMN_INDEX:
                return String.class;

            case REGION_COLUMN_INDEX:
                return RegionTableEntryImpl.class;

            case EXPRESSION_VALUE_COLUMN_INDEX:
                return Double.class;

            default: {
                // The class comes from headers through AnnotationTableRowBuilder, the same builder
                // that fills the cells.
                return AnnotationTableRowBuilder.getMaybeMultiValueClass( headers, col-4 );
            }
        }
    }

    /**
     * Looks the column name up first in ExpressionFeature.DESCRIPTION, then in tooltip, and falls
     * back to the name itself.
     */
    @Override
    public String getColumnDescription( int col ) {
        String name = getColumnName( col );
        String description = ExpressionFeature.DESCRIPTION.get( name );
        if ( description == null ) {
            // In some cases a more detailed description is available
            // for the expression track than what the metadata schema holds.
            description = tooltip.get( name );
            if (description == null) {
                return name;
            } else {
                return description;
            }
        } else {
            return description;
        }
    }

    @Override
    public boolean containsSecondaryData(final int col) {
        return false;
    }

    /**
     * Building a row value parses all of its annotations, so the result is kept in slot row % 200.
     * The stored row number detects a slot held by another row: rows 5 and 205 share slot 5 and
     * evict each other. row must lie in 0 to rowCount-1.
     */
    private RowCacheValue getFromCache(int row) {
        int cacheKey = row % ROW_CACHE_SIZE;
        if (rowCache[cacheKey] == null || rowCache[cacheKey].row != row) {
            RowCacheValue newInstance;
            if (row < trackEntryCount) {
                newInstance = new TrackRowCacheValue(row, row2Chromosome.get(row), trackEntries.get(row), headers);
            } else {
                // type safe because of the above condition
                NonTrackExpressionEntry entry = nonTrackEntries.get(row - trackEntryCount);
                newInstance = new NonTrackRowCacheValue(row, entry, headers);
            }
            rowCache[cacheKey] = newInstance;
        }
        return rowCache[cacheKey];
    }

    /**
     * Returns the index of the first element on the given chromosome with the given position using a binary search.
     * @param chromosome The chromosome.
     * @param position The position. Please see {@link Position}.
     * @return The best matching index, or -1 if the chromosome wasn't found.
     */
    @Override
    public int getFirstIndexOfPosition(final Chromosome chromosome, final Position position) {
        DoubleInt searchInterval = row2Chromosome.rangeOf(chromosome);
        if (searchInterval == null) {
            return -1;
        }
        final List<Position> chromosomePositions = new PositionSublist(searchInterval);
        int searchRes = getFirstIndexOnOrAfterPos(chromosomePositions, position);
        return searchRes + searchInterval.n1;
    }

    private int getFirstIndexOnOrAfterPos(final List<Position> chromosomePositions, final Position pos) {
        // Compares only getMin of each position. A hit is moved back while the previous element
        // equals pos, so the first of several equal starts is returned. A miss becomes the
        // insertion point: a result of -4 gives index 3.
        int searchRes = Collections.binarySearch(chromosomePositions, pos, Comparator.comparingInt(Position::getMin));
        if (searchRes >= 0) {
            while (searchRes > 0 && pos.equals(chromosomePositions.get(searchRes-1))) {
                searchRes--; //making sure we find first occurrence of a matching position
            }
        }
        else {
            searchRes = -searchRes - 1;
        }
        return searchRes;
    }

    /**
     * Releases the storage behind trackEntries and empties it.
     */
    @Override
    public void cleanup() {
        trackEntries.cleanup();
        trackEntries.clear();
    }

    @Override
    public boolean canFilterDouble(final int filterableTableEntryColumnIndex) {
        // The region column is filterable; any other column qualifies only if its header column is
        // multi-valued and numeric, using the same offset of four.
        if (filterableTableEntryColumnIndex == REGION_COLUMN_INDEX) {
            return true;
        } else {
            final int col = filterableTableEntryColumnIndex - 4;
            return headers.isMultiValueColumn(col) && Number.class.isAssignableFrom(headers.getColumnClass(col));
        }
    }

    @Override
    public boolean canFilterString(int filterableTableEntryColumnIndex) {
        return true;
    }

    /**
     * Only the fixed region column supports region filtering.
     */
    @Override
    public boolean canfilterRegion( int filterableTableEntryColumnIndex ) {
        if (filterableTableEntryColumnIndex == REGION_COLUMN_INDEX) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param annotatable Any annotatable object (tracklet entries, ...)
     * @param kvConsumer Receives every annotation except the expression values
     */
    private static void traverseAnnotations(Annotatable annotatable, Consumer<ClcKeyValue> kvConsumer) {
        NoRemovalIterator<ClcKeyValue> annotationIterator = annotatable.getAnnotationIterator();
        while (annotationIterator.hasNext()) {
            ClcKeyValue keyValue = annotationIterator.next();
            if (!keyValue.getKey().toString().equals("Expression values")) {
                consumeClcKeyValue(kvConsumer, keyValue);
            }
        }
    }

    /**
     * Renames gene_id and transcript_id to the display names "Gene ID" and "Transcript ID". If
     * checkForDbXref recognizes the pair, the original is also passed on, so it can still feed
     * db-xref handling. Every other pair is passed through unchanged. The same renaming is applied
     * when headers are collected and when cells are built.
     */
    static void consumeClcKeyValue(Consumer<ClcKeyValue> kvConsumer, ClcKeyValue keyValue) {
        QualifierRecognizer qr = QualifierRecognizer.checkForDbXref(keyValue);
        if (keyValue.getKey().toString().equals(GENE_ID_ON_ANNOTATIONS)) {
            ClcKeyValue newKeyValue = new ClcKeyValue(GENE_ID, keyValue.getValue());
            kvConsumer.accept(newKeyValue);
            if (qr != null) {
                kvConsumer.accept(keyValue);
            }
        }
        else if (keyValue.getKey().toString().equals(TRANSCRIPT_ID_ON_ANNOTATIONS)) {
            ClcKeyValue newKeyValue = new ClcKeyValue(TRANSCRIPT_ID, keyValue.getValue());
            kvConsumer.accept(newKeyValue);
            if (qr != null) {
                kvConsumer.accept(keyValue);
            }
        }
        else {
            kvConsumer.accept(keyValue);
        }
    }

    /**
     * Adds a total-count column before the entry's own annotations. The key depends on the view:
     * "Genes" gives total gene reads and "Transcripts" gives total transcript reads. Any other
     * view adds no count.
     */
    private void traverseNonTrackEntry(NonTrackExpressionEntry entry, Consumer<ClcKeyValue> kvConsumer) {
        Double totalCountDecimal = entry.getTotalCount();
        if (totalCountDecimal != null) {
            Number totalCount;
            // Keeps the count as an Integer only when no data is lost: 42.0 becomes 42 and 42.5
            // stays a Double. 3e9 also stays a Double, because intValue saturates at 2147483647,
            // which is not equal to 3e9.
            if (totalCountDecimal.intValue() == totalCountDecimal.doubleValue()) {
                // Convert to integer if that is possible without any loss of data
                totalCount = Integer.valueOf(totalCountDecimal.intValue());
            } else {
                totalCount = totalCountDecimal;
            }
            String view = expressionTrack.getView();
            if ("Genes".equals(view)) {
                kvConsumer.accept(new ClcKeyValue(ExpressionFeature.ExpressionFeatureColumns.TOTAL_GENE_READS.getName(), totalCount));
            } else if ("Transcripts".equals(view)) {
                kvConsumer.accept(new ClcKeyValue(ExpressionFeature.ExpressionFeatureColumns.TOTAL_TRANSCRIPT_READS.getName(), totalCount));
            }
        }

        traverseAnnotations(entry, kvConsumer);
    }

    /**
     * One cached row. row lets getFromCache detect slot reuse, and cells, filled by the subclass
     * constructors, is indexed like the header columns.
     */
    private static abstract class RowCacheValue {
        public final int row;
        protected ClcKeyValue[] cells;

        public RowCacheValue(int row) {
            this.row = row;
        }

        public abstract String getName();

        /**
         * A header column the row has no value for holds null, and the cell shows as null.
         */
        public Object getValueAt(int column) {
            return getCellObject(cells[column], column);
        }

        public abstract Chromosome getChromosome();

        public abstract Region getRegion();

        public abstract double getExpressionValue();

        private Object getCellObject(ClcKeyValue keyValue, int colNumber) {
            if (keyValue == null) {
                return null;
            }

            return keyValue.getValue();
        }
    }

    /**
     * Builds the row's cells from the feature's annotations with the same traversal used for
     * headers during initialize.
     */
    private class TrackRowCacheValue extends RowCacheValue {
        private final Chromosome chromosome;

        private final Feature feature;

        TrackRowCacheValue(int row, Chromosome chromosome, Feature feature, HeaderStructure headers) {
            super(row);
            this.chromosome = chromosome;
            this.feature = feature;
            AnnotationTableRowBuilder rowBuilder = new AnnotationTableRowBuilder(headers);
            traverseAnnotations(feature, rowBuilder::parseAnnotation);
            cells = rowBuilder.finish();
        }

        @Override
        public String getName() {
            return feature.getName();
        }

        @Override
        public Chromosome getChromosome() {
            return chromosome;
        }

        @Override
        public Region getRegion() {
            return feature.getRegion();
        }

        @Override
        public double getExpressionValue() {
            // Extracted from the feature on each call, not stored.
            return ExpressionFeature.extractExpressionValue(feature);
        }
    }

    /**
     * A row for an entry with no track position. Chromosome and region are null, so those cells
     * show null. Its cells include the total-count column added by traverseNonTrackEntry.
     */
    private class NonTrackRowCacheValue extends RowCacheValue {
        private final NonTrackExpressionEntry entry;

        public NonTrackRowCacheValue( int row, NonTrackExpressionEntry entry, HeaderStructure headers ) {
            super(row);
            this.entry = entry;
            AnnotationTableRowBuilder rowBuilder = new AnnotationTableRowBuilder(headers);
            traverseNonTrackEntry(entry, rowBuilder::parseAnnotation);
            cells = rowBuilder.finish();
        }

        @Override
        public String getName() {
            return entry.getName();
        }

        @Override
        public Chromosome getChromosome() {
            return null;
        }

        @Override
        public Region getRegion() {
            return null;
        }

        @Override
        public double getExpressionValue() {
            return entry.getExpression();
        }

    }

    /**
     * Names in row order: every feature in trackEntries, then every non-track entry.
     */
    @Override
    public List<String> getTagNames() {
        List<String> names = new ArrayList<>(rowCount);
        for (Feature f : trackEntries) {
            names.add(f.getName());
        }
        for (NonTrackExpressionEntry entry : nonTrackEntries) {
            names.add(entry.getName());
        }
        return names;
    }

    /**
     * Every query method, except cleanup, returns a fixed placeholder while isInitializing is
     * true. Otherwise it calls ensureInitialized before delegating to the wrapped model. The
     * placeholders are false, null, Object.class, -1 or an empty list, depending on the method.
     */
    private static class ExpressionTrackTableModelLazyInitializableWrapper extends EmptyTableModelDuringLazyInitialization implements ExpressionTrackTableModel, Cleanupable, AsynchronousClcTableModel, FilterableTableEntry.TableModelWithFilterableTableEntryMixin {

        /**
         * The same model is also handed to the superclass.
         */
        private final ExpressionTrackBaseTableModel wrap;

        public ExpressionTrackTableModelLazyInitializableWrapper(ExpressionTrackBaseTableModel wrap) {
            super(wrap);
            this.wrap = wrap;
        }

        @Override
        public boolean isOnTrack( final int row ) {
            if ( isInitializing() ) {
                return false;
            }
            ensureInitialized();
            return wrap.isOnTrack( row );
        }

        @Override
        public Region getRegion( final int row ) {
            if ( isInitializing() ) {
                return null;
            }
            ensureInitialized();
            return wrap.getRegion( row );
        }

        @Override
        public Chromosome getChromosome( final int row ) {
            if ( isInitializing() ) {
                return null;
            }
            ensureInitialized();
            return wrap.getChromosome( row );
        }

        @Override
        public Class<?> getColumnClass( final int col ) {
            if (isInitializing()) {
                return Object.class;
            }
            ensureInitialized();
            return wrap.getColumnClass( col );
        }

        @Override
        public String getColumnDescription( final int col ) {
            if (isInitializing()) {
                return null;
            }
            ensureInitialized();
            return wrap.getColumnDescription( col );
        }

        @Override
        public boolean containsSecondaryData( final int col ) {
            if (isInitializing()) {
                return false;
            }
            ensureInitialized();
            return wrap.containsSecondaryData( col );
        }

        @Override
        public int getFirstIndexOfPosition( final Chromosome chromosome, final Position position ) {
            if (isInitializing()) {
                // -1 is also what the wrapped model returns for an unknown chromosome.
                return -1;
            }
            ensureInitialized();
            return wrap.getFirstIndexOfPosition( chromosome, position );
        }

        /**
         * Delegates directly, without the initialization checks.
         */
        @Override
        public void cleanup() {
            wrap.cleanup();
        }

        @Override
        public boolean canFilterDouble( final int filterableTableEntryColumnIndex ) {
            if (isInitializing()) {
                return false;
            }
            ensureInitialized();
            return wrap.canFilterDouble( filterableTableEntryColumnIndex );
        }

        @Override
        public boolean canFilterString( final int filterableTableEntryColumnIndex ) {
            if (isInitializing()) {
                return false;
            }
            ensureInitialized();
            return wrap.canFilterString( filterableTableEntryColumnIndex );
        }

        @Override
        public boolean canfilterRegion( final int filterableTableEntryColumnIndex ) {
            if (isInitializing()) {
                return false;
            }
            ensureInitialized();
            return wrap.canfilterRegion( filterableTableEntryColumnIndex );
        }

        @Override
        public List<String> getTagNames() {
            if (isInitializing()) {
                return Collections.emptyList();
            }
            ensureInitialized();
            return wrap.getTagNames();
        }
    }
    /**
     * A read-only list view over rows n1 to n2-1 whose elements are each row's region start.
     * Marking it RandomAccess lets Collections.binarySearch use indexed access, so a search reads
     * only about log2(size) rows through the row cache.
     */
    private final class PositionSublist extends AbstractList<Position> implements RandomAccess {
        private final DoubleInt interval;

        private PositionSublist(DoubleInt interval) {
            this.interval = interval;
        }

        @Override
        public Position get(final int index) {
            // Index 5 with n1 = 120 reads row 125. Track rows always have a region, so getRegion
            // is not null here.
            return SimplePosition.valueOf(getFromCache(index+interval.n1).getRegion().getFirstPos().getMin());
        }

        @Override
        public int size() {
            // The half-open range [n1, n2) holds n2 - n1 rows.
            return interval.n2-interval.n1;
        }
    }
}
