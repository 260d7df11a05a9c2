/*
 * Presents a statistical comparison track as a table with one row per track item, chromosome by
 * chromosome in genome order. create hands out the model wrapped in LazyTableModel, and initialize
 * must run before any row or column lookup. initialize stores the items, records row names, feeds
 * extra annotations to the header and maps row ranges to chromosomes. Columns 0 to 2 show name,
 * chromosome and region, the next ones show the required tag properties, and the rest show header
 * columns. Row data is built on demand into a small row cache, which value, region and position
 * lookups share.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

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
import com.zalvevio.api.base.util.table.RegionTableEntryImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.StatisticalComparisonTools;
import com.zalvevio.api.clc.datatypes.tabular.HeaderStructure;
import com.zalvevio.api.free.datatypes.AsynchronousClcTableModel;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackTableModel;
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
import java.util.List;
import java.util.RandomAccess;

     public  class TrackTableModelImpl implements StatisticalComparisonTrackTableModel, Cleanupable, AsynchronousClcTableModel, 
    FilterableTableEntry.TableModelWithFilterableTableEntryMixin {

    private final HeaderStructure header = new HeaderStructure();
    /**
     * Direct-mapped cache of built rows: row r lives in slot r % CacheSize, so rows 5 and 205
     * compete for slot 5 and loading one evicts the other.
     */
    private final CachedRow[] rowCache = new CachedRow[CacheSize];
    /**
     * Maps each row index to its chromosome; only initialize assigns it, so row lookups need
     * initialize to have run first.
     */
    private IntervalMap<Chromosome> intervals;
    /**
     * Item names in row order, since each name is appended together with its item in initialize.
     */
    private final List<String> rowNames = new ArrayList<String>();
    private final IoList<StatisticalComparisonTrackItem> items;
    StatisticalComparisonTrack track;
    private static final int CacheSize = 200;
   
    public static StatisticalComparisonTrackTableModel create(StatisticalComparisonTrack track) {
        return new LazyTableModel(new TrackTableModelImpl(track));
    }

    private TrackTableModelImpl(StatisticalComparisonTrack track) {
        this.track = track;
        items = new DefaultIoList<StatisticalComparisonTrackItem>(1000);
    }

    /**
     * Walks the chromosomes in genome order and appends each one's items, so every chromosome
     * fills one contiguous block of rows; progress is the share of genome length done so far.
     */
    public void initialize(Activity activity) throws InterruptedException {
       rowNames.clear();
       Genome g = track.getGenome();
       IoListBuffer buffer = new IoListBuffer(items);
       // Each chromosome's count ends up as the size of its row range
       MapOfCounts m = MapOfCounts.createEmpty();
       long base = g.getLength();
       long pos = 0;
       for (Chromosome chromosome : g.getChromosomes()) {
           // Starts the count at minus the current row total; the add after the flush brings it to
           // the rows this chromosome added, e.g. with 5 rows stored and 3 added, -5 + 8 = 3.
           m.put(chromosome, -items.size());
           TrackCursor<StatisticalComparisonTrackItem> tracks = track.getTracklet(chromosome).getCursor();
            while (tracks.hasNext()) {
                final StatisticalComparisonTrackItem tr = tracks.next().get();
                 rowNames.add(tr.getName());
                NoRemovalIterator iterator = tr.getAnnotationIterator();
                while (iterator.hasNext()) {
                    final ClcKeyValue keyValue = (ClcKeyValue) iterator.next();
                    // Required tag properties have their own fixed columns, so only the other
                    // annotations go to the header; CachedRow skips the same keys so its values
                    // line up with these columns.
                    if (!StatisticalComparisonTools.isTagPropertyRequired(keyValue.getKey().toString())) {
                        this.header.parseAnnotationOrDbXref(keyValue);
                    }
                }
                buffer.add(tr);
                // finishRow runs once per item, whether or not the item had extra annotations.
                this.header.finishRow();
            }
            pos += chromosome.getLength();
            // E.g. chromosomes of length 100 and 300 give progress 0.25 and then 1.0.
            activity.setProgress((double)pos / (double)base);
            // The row total is read only after flush, so it includes this chromosome's buffered
            // items.
            buffer.flush();
            m.add(chromosome, items.size());
       }
       this.header.finish();
       // Builds the row-to-chromosome map used by getRowEntry and the per-chromosome row ranges
       // used by getFirstIndexOfPosition.
       this.intervals = IntervalMap.createFromMapOfCounts(m);
       activity.setProgress(1);
    }


    /**
     * Marks only the fixed columns (name, chromosome, region and required tag properties) as shown
     * by default, and none when there are no rows; the getColumnCount bound keeps the loop inside
     * the array.
     */
    public boolean[] getDefaultColumns() {
        final boolean[] defaultColumns = ArrayTools.createFilled(getColumnCount(), false);
        if (getRowCount() == 0) return defaultColumns;
        for(int c = 0; c<requiredColumnCount && c<getColumnCount();++c){
            defaultColumns[c] = true;
        }
        return defaultColumns;
    }

    public boolean isInitialized() {
        throw new UnsupportedOperationException();
    }
      
    public void willInitializeLater() {
        throw new UnsupportedOperationException();
    }
    
  

   public Region getRegion(int row) {
        return getRowEntry(row).getRegion3();
    }

    public Chromosome getChromosome(int row) {
        return getRowEntry(row).getChromosome3();
    }

    /**
     * Only header columns have key-value pairs; a fixed column throws, and column
     * requiredColumnCount maps to header column 0.
     */
    public ClcKeyValue getKeyValue(int row, int column) {
        if (column < requiredColumnCount) {
            throw new IndexOutOfBoundsException();
        }
        return getRowEntry(row).getKeyValue3(column - requiredColumnCount);
    }
   
    @Override
    public Object getValueAt(int row, int column) {
         final CachedRow rowEntry = getRowEntry(row);
        if (column == 0) {
            StatisticalComparisonTrackItem strackItem = rowEntry.item;
            return strackItem.getName();
        } else if (column == 1) {
            return rowEntry.chromosome.getName();
        } else if (column == 2) {
             return new RegionTableEntryImpl(rowEntry.item.getRegion());
        } else if(column<requiredColumnCount){
            TagPropertyEnum tpe =   StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES.get(column-3);
            return  rowEntry.item.asTag().getValue(tpe);
        }        
        // Header columns are shifted by requiredColumnCount; a cell the item has no value for
        // gives null.
        return rowEntry.getValue2(column - requiredColumnCount);
    }

    @Override
    public String getColumnName(int column) {
        if (column == 0) {
            return "Name";
        } else if (column == 1) {
            return "Chromosome";
        } else if (column == 2) {
            return "Region";
        } else if (column < requiredColumnCount) {
            return StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES.get(column - 3).getName();
        }
        final String s = header.getColumnName(column - requiredColumnCount);
        return s == null ? "" : s;
    }

    public String getColumnDescription(int column) {
        if (column == 0) {
            return "Name";
        } else if (column == 1) {
            return "Chromosome";
        } else if (column == 2) {
            return "Region";
        } else if (column < requiredColumnCount) {
            return StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES.get(column - 3).getDescription();
        }
        final String s = header.getColumnName(column - requiredColumnCount);
        return s == null ? "" : s;
    }

    @Override
    public int getRowCount() {
        return items.size();
    }

    /**
     * Every row is a track item.
     */
    public boolean isOnTrack(int row) {
        return row < items.size();
    }

    @Override
    public int getColumnCount() {
        // The fixed columns always come first, so the count is the header size plus
        // requiredColumnCount even with no header columns.
        return header.size() + requiredColumnCount;
    }

    @Override
    public String getHeaderText() {
        return "Table view: " + track.getGenome().getName();
    }


    public Class<?> getColumnClass(int column) {
        if (column == 0) {
            return String.class;
        } else if (column == 1) {
            return String.class;
        } else if (column == 2) {
            return RegionTableEntryImpl.class;
        }else if(column - 3<StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES.size()){
            return Double.class;
        }
        return TableRowBuilder.getCellClass(header, column - requiredColumnCount);
    }

    public boolean containsSecondaryData(int column) {
        return false;
    }


    /**
     * Tries to get a cached RowEntry with the given row. If it fails,
     * it creates and installs a new one and returns it.
     * @return a RowEntry for the given row.
     */
    private CachedRow getRowEntry(int row) {
        // A slot is rebuilt when it is empty or holds another row; the stored row number is
        // checked because different rows share a slot.
        final int pos = row%CacheSize;
        if (rowCache[pos] == null || rowCache[pos].row != row) {
            rowCache[pos] = new CachedRow(row,
                    intervals.get(row),
                    items.get(row), header);
        }
        return rowCache[pos];
    }





    @Override
    public void cleanup() {
        this.items.cleanup();
        this.items.clear();
    }

    public boolean canFilterDouble(int column) {
        
        if(column == 2)//can always filter this
            return true;
        
        // Other columns are turned into header indices; only multi-value header columns whose
        // class is a Number type can be filtered as doubles.
        int col = column-this.requiredColumnCount;
        
        if(!this.header.isMultiValueColumn(col))
            return false;
        
        Class<?> columnClass = this.header.getColumnClass(col);
        
        if( !Number.class.isAssignableFrom(columnClass))
            return false;
        
        return true;
    }

    public boolean canFilterString(int column) {
        return true;
    }


    /**
     * Only the Region column holds RegionTableEntryImpl values, so only it can be filtered by
     * region.
     */
    public boolean canfilterRegion(int column) {
        if(column == 2)
            return true;
        return false;
    }

 
    public List<String> getRowNames() {
        // Read-only view of the live list, so a later initialize changes what callers see.
        return Collections.unmodifiableList(rowNames);
    }

  
    
    /**
     * Returns the first index whose minimum is not below p's; binarySearch needs pl ordered by
     * getMin. A miss returns -(insertion point) - 1, turned back into the insertion point (-3
     * becomes 2); a hit may land inside a run of equal positions, so the index walks back while
     * the previous entry equals p.
     */
    private int lowerBound(List<Position>  pl , Position p) {
        int k = Collections.binarySearch(pl, p, Comparator.comparingInt(Position::getMin));
        
        if(k < 0)
            return -k - 1;
        else {
            //do linear search back from k
            while(k>0&&p.equals(pl.get(k-1)))
                k--;
            
            return k;
        }
    }
    
    public int  getFirstIndexOfPosition(Chromosome c, Position p) {

        // rangeOf gives the chromosome's row block from n1 up to n2; -1 is returned when it has no
        // range for the chromosome.
        DoubleInt range = this.intervals.rangeOf(c);
        if(range == null)
            return -1;
        
        // The search runs on chromosome-local indices, so n1 is added back: with n1 = 5 and a
        // local result of 1 the answer is row 6.
        return lowerBound(new PositionList(range), p) + range.n1;
    }
    
    /**
     * One table row: its item, its chromosome and its annotation values, built once in the
     * constructor so repeated cell reads don't rescan the annotations.
     */
    private  final class CachedRow {

        public final int row;
        private final Chromosome chromosome;
        private final StatisticalComparisonTrackItem item;
        /**Creates the row for the given key. */
        CachedRow(int row, Chromosome chromosome, StatisticalComparisonTrackItem item,
                HeaderStructure header) {
            this.row = row;
            this.chromosome = chromosome;
            this.item = item;

            // values is indexed like the header columns: values[i] is read for header column i.
            final TableRowBuilder rowBuilder = new TableRowBuilder(header);
            for (ClcKeyValue keyValue : IteratorTools.foreach(item.getAnnotationIterator())) {
                if (StatisticalComparisonTools.isTagPropertyRequired(keyValue.getKey().toString()))
                    continue;
                rowBuilder.addValue(keyValue);
            }
            values = rowBuilder.build();

        }
        private final ClcKeyValue[] values;

        private Object valueOrNull(ClcKeyValue keyValue, int pos) {
            // A header column the item has no annotation for holds null, which becomes a null
            // cell.
            if (keyValue == null) {
                return null;
            }
            return keyValue.getValue();
        }

        public Object getValue2(int pos) {
            return valueOrNull(values[pos], pos);
        }

    
        public Chromosome getChromosome3() {
            return chromosome;
        }

        public ClcKeyValue getKeyValue3(int pos) {
            return values[pos];
        }

        public Region getRegion3() {
            return item.getRegion();
        }
    }
     /**
      * Front for the real model: while initialization runs, each query returns a placeholder
      * (false, null, Object.class, an empty array, -1 or an empty key-value pair); otherwise
      * ensureInitialized runs before the call is passed on.
      */
     private  static class LazyTableModel extends EmptyTableModelDuringLazyInitialization implements
            StatisticalComparisonTrackTableModel, Cleanupable, AsynchronousClcTableModel, 
            FilterableTableEntry.TableModelWithFilterableTableEntryMixin {

        private final TrackTableModelImpl table;

        public LazyTableModel(TrackTableModelImpl table) {
            super(table);
            this.table = table;
        }

        public boolean isOnTrack(int row) {
            if (isInitializing()) {
                return false;
            }
            ensureInitialized();
            return table.isOnTrack(row);
        }

        public Region getRegion(int row) {
            if (isInitializing()) {
                return null;
            }
            ensureInitialized();
            return table.getRegion(row);
        }

        public Chromosome getChromosome(int row) {
            if (isInitializing()) {
                return null;
            }
            ensureInitialized();
            return table.getChromosome(row);
        }

        public ClcKeyValue getKeyValue(int row, int column) {
            if (isInitializing()) {
                return new ClcKeyValue(null, null);
            }
            ensureInitialized();
            return table.getKeyValue(row, column);
        }

        public Class<?> getColumnClass(int column) {
            if (isInitializing()) {
                return Object.class;
            }
            ensureInitialized();
            return table.getColumnClass(column);
        }

        public String getColumnDescription(int column) {
            if (isInitializing()) {
                return null;
            }
            ensureInitialized();
            return table.getColumnDescription(column);
        }

        public boolean containsSecondaryData(int column) {
            if (isInitializing()) {
                return false;
            }
            ensureInitialized();
            return table.containsSecondaryData(column);
        }

        public List<String> getRowNames() {
            if (isInitializing()) {
                return null;
            }
            ensureInitialized();
            return table.getRowNames();
        }

       @Override
       public void cleanup() {
            // Cleanup is passed on without the initialization check, so it also runs while
            // loading.
            table.cleanup();
        }

        public boolean canFilterDouble(int column) {
            if (isInitializing()) {
                return false;
            }
            ensureInitialized();
            return table.canFilterDouble(column);
        }

        public boolean canFilterString(int column) {
            if (isInitializing()) {
                return false;
            }
            ensureInitialized();
            return table.canFilterString(column);
        }
             public boolean canfilterRegion(int column) {
            if (isInitializing()) {
                return false;
            }
            ensureInitialized();
            return table.canfilterRegion(column);
        }


        public boolean[] getDefaultColumns() {
            if (isInitializing()) {
                return new boolean[0];
            }
            ensureInitialized();
            return table.getDefaultColumns();
        }

        public int getFirstIndexOfPosition(Chromosome c, Position p) {

            if (isInitializing()) {
                return -1;
            }
            ensureInitialized();
            return table.getFirstIndexOfPosition(c, p);
        }
    }
     /**
      * Read-only view of one chromosome's rows as the minimum of each region's first position, so
      * the binary search needs no copy. RandomAccess makes Collections.binarySearch use indexed
      * get, and each get loads its row through the row cache.
      */
     private final class PositionList extends AbstractList<Position> implements RandomAccess {

         private final DoubleInt range;
        private PositionList(DoubleInt range) {
            this.range = range;
        }

        @Override
        public Position get(int index) {
            return SimplePosition.valueOf(getRowEntry(index + range.n1).getRegion3().getFirstPos().getMin());
        }

        @Override
        public int size() {
            // range.n2 is exclusive: a range from 5 to 8 holds the three rows 5, 6 and 7.
            return range.n2 - range.n1;
        }


    }

    /**The number of columns used to visualize Name, Chromosome, Region and tag properties*/
    static final int requiredColumnCount =StatisticalComparisonTools.REQUIRED_TAG_PROPERTIES.size()+3;
}
