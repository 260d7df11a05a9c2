/*
 * Turns every graphlet of a track into a table, one row per graphlet, grouped by chromosome in the
 * genome's order. The constructor walks each chromosome's tracklet cursor. It copies each
 * graphlet's table row and region into GraphletRow records in a buffered IoList, and feeds every
 * attribute to a ColumnTypeResolver that settles column names and types. It also records which row
 * range belongs to which chromosome. Reads go through rowAt, which builds a CachedRow with the
 * chromosome and per-column key values and keeps it in a 200-slot cache. Columns 0 and 1 are
 * fixed; column n above them maps to resolver column n - 2.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.tools.NumberString;
import com.zalvevio.api.base.util.IntervalMap;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class TrackTableModel implements GraphletTableModel, Cleanupable {
    /**
     * Used by getHeaderText to name the track's genome.
     */
    GraphletTrack track;
    private final ColumnTypeResolver columns = new ColumnTypeResolver();
    // Small cache of materialized rows, indexed by row number modulo its size
    private final CachedRow[] rowCache = new CachedRow[200];
    /**
     * Maps a row index to the chromosome whose row range contains it; built only after all rows
     * are loaded.
     */
    private final IntervalMap<Chromosome> intervals;
    private static final Pattern doublePattern;
    private static final Pattern integerPattern;
    private final IoList<GraphletRow> rows;
    /**
     * The first two entries name columns 0 and 1, and the third prefixes the header text.
     */
    private static final String[] labels;

    static {
        labels = new String[] { decode(""), decode(""), decode("") };
        doublePattern = StringTools.JAVA_DOUBLE_PATTERN;
        integerPattern = StringTools.INTEGER;
    }

    // Reverses the XOR masking applied to the string literals of this class
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            // Same five-step mask cycle as the other classes, with masks specific to this class.
            switch (i % 5) {
                case 0:
                    mask = 93;
                    break;
                case 1:
                    mask = 33;
                    break;
                case 2:
                    mask = 70;
                    break;
                case 3:
                    mask = 22;
                    break;
                default:
                    mask = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public TrackTableModel(final GraphletTrack track) {
        // Holds the keys already seen in the current graphlet's row; cleared before each graphlet
        // and passed to the resolver with every value.
        final HashSet set = new HashSet();
        this.track = track;
        final Genome genome = track.getGenome();
        this.rows = new DefaultIoList(1000);
        final IoListBuffer<GraphletRow> ioListBuffer = new IoListBuffer<GraphletRow>(this.rows);
        // Counts per chromosome, built from the row list size before and after that chromosome's
        // rows.
        final MapOfCounts<Chromosome> empty = MapOfCounts.createEmpty();
        final Iterator<Chromosome> iterator = genome.getChromosomes().iterator();
        while (iterator.hasNext()) {
            final Chromosome chromosome = iterator.next();
            // Each chromosome covers the row interval [size before, size after)
            empty.put(chromosome, -this.rows.size());
            final TrackCursor<?, Graphlet> cursor = track.getTracklet(chromosome).getCursor();
            while (cursor.hasNext()) {
                set.clear();
                final Graphlet graphlet = (Graphlet) cursor.next().get();
                final Iterator<Map.Entry<String, Object>> iterator2 = graphlet.getTableRow().entrySet().iterator();
                while (iterator2.hasNext()) {
                    final Map.Entry<String, Object> entry = iterator2.next();
                    final String s = entry.getKey();
                    // The set passed here holds only the keys that came earlier in this same
                    // graphlet row.
                    this.columns.addValue(s, entry.getValue(), set);
                    set.add(s);
                }
                ioListBuffer.add(new GraphletRow(graphlet.getTableRow(), graphlet.getRegion()));
            }
            // Flushing before rows.size() is read makes this chromosome's buffered rows count
            // toward its range end.
            ioListBuffer.flush();
            // Adding the new size to the negated old size leaves the row count, e.g. -5 then +12
            // gives 7 for a chromosome holding rows 5 to 11.
            empty.add(chromosome, this.rows.size());
        }
        // Types are settled only after values from every chromosome were seen, so column classes
        // and CachedRow slots are valid only once the constructor has finished.
        this.columns.resolveColumnTypes();
        this.intervals = IntervalMap.createFromMapOfCounts(empty);
    }
    
    public Region getRegion(final int n) {
        return this.rowAt(n).getRegion2();
    }
    
    public Chromosome getChromosome(final int n) {
        return this.rowAt(n).getChromosome2();
    }
    
    /**
     * Columns 0 and 1 have no key value and throw; column n reads slot n - 2, which is null when
     * the row lacks that attribute.
     */
    public ClcKeyValue getKeyValue(final int n, final int n2) {
        if (n2 < 2) {
            throw new IndexOutOfBoundsException();
        }
        return this.rowAt(n).getKeyValue2(n2 - 2);
    }
    
    // Column 0 is the chromosome, column 1 the region, the rest are graphlet attributes
    public Object getValueAt(final int n, final int n2) {
        final CachedRow row = this.rowAt(n);
        if (n2 == 0) {
            return row.getChromosome2().getName();
        }
        if (n2 == 1) {
            // Wrapped in NumberString to match the class that getColumnClass reports for column 1.
            return new NumberString(row.getRegion2().toUserString());
        }
        return row.valueAt(n2 - 2);
    }
    
    public String getColumnName(final int n) {
        if (n == 0) {
            return TrackTableModel.labels[0];
        }
        if (n == 1) {
            return TrackTableModel.labels[1];
        }
        return this.columns.getColumnName(n - 2);
    }
    
    public int getRowCount() {
        return this.rows.size();
    }
    
    public int getColumnCount() {
        return this.columns.getColumnCount() + 2;
    }
    
    public String getHeaderText() {
        return TrackTableModel.labels[2] + this.track.getGenome().getName();
    }
    
    public Class<?> getColumnClass(final int n) {
        if (n == 0) {
            return String.class;
        }
        if (n == 1) {
            return NumberString.class;
        }
        return this.columns.getColumnClass(n - 2);
    }
    
    public String getColumnDescription(final int n) {
        return "";
    }
    
    public boolean containsSecondaryData(final int n) {
        return false;
    }
    
    /**
     * Slot is n modulo 200, so rows 5 and 205 compete for one slot; a slot that is empty or holds
     * another index is rebuilt, evicting the row that was there.
     */
    private CachedRow rowAt(final int n) {
        final int n2 = n % 200;
        if (this.rowCache[n2] == null || this.rowCache[n2].index != n) {
            this.rowCache[n2] = new CachedRow(n, (Chromosome) this.intervals.get(n), (GraphletRow) this.rows.get(n), this.columns);
        }
        return this.rowCache[n2];
    }
    
    @Override
    public void cleanup() {
        // Frees the row list's resources, then empties it; the row cache and interval map are left
        // unchanged.
        this.rows.cleanup();
        this.rows.clear();
    }
    
    /**
     * Per-row snapshot: the index used to validate the cache slot, the chromosome, and the
     * attribute values placed in the slots the resolver assigns to their keys.
     */
    private final class CachedRow
    {
        public final int index;
        private final Chromosome chromosome;
        private final GraphletRow row;
        private final ClcKeyValue[] values;
        
        CachedRow(final int index, final Chromosome chromosome, final GraphletRow row, final ColumnTypeResolver columnTypeResolver) {
            this.index = index;
            this.chromosome = chromosome;
            this.row = row;
            // Slots for attributes this row lacks stay null, and convertValue returns null for
            // them.
            this.values = new ClcKeyValue[columnTypeResolver.getColumnCount()];
            final Iterator<Map.Entry<String, Object>> iterator = row.getAttributes().entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<String, Object> entry = iterator.next();
                final String s = entry.getKey();
                final Object value = entry.getValue();
                final Integer columnIndex = columnTypeResolver.getColumnIndex(s);
                // A null attribute value is stored as an empty string, so the key is kept and the
                // cell shows empty text.
                if (value == null) {
                    this.values[columnIndex] = new ClcKeyValue(s, "");
                } else {
                    this.values[columnIndex] = new ClcKeyValue(s, value);
                }
            }
        }
        
        // Turns the stored value into a Long, Double or unquoted string depending on its text and column type
        private Object convertValue(final ClcKeyValue clcKeyValue, final int n) {
            if (clcKeyValue == null) {
                return null;
            }
            final String s = String.valueOf(clcKeyValue.getValue());
            // Columns resolved as HtmlString keep their text, with quotes stripped, even when it
            // looks numeric.
            if (TrackTableModel.this.columns.getColumnClass(n).equals(HtmlString.class)) {
                return StringTools.removeQuotesOnlyIfPresentInBothEnds(s);
            }
            // The integer pattern is tested first, so text matching both patterns becomes a Long
            // rather than a Double.
            if (TrackTableModel.integerPattern.matcher(s).matches()) {
                return Long.parseLong(s);
            }
            if (TrackTableModel.doublePattern.matcher(s).matches()) {
                return Double.parseDouble(s);
            }
            // Any other text loses its quotes only when they are present at both ends.
            return StringTools.removeQuotesOnlyIfPresentInBothEnds(s);
        }
        
        public Object valueAt(final int n) {
            return this.convertValue(this.values[n], n);
        }
        
        public Chromosome getChromosome2() {
            return this.chromosome;
        }
        
        public ClcKeyValue getKeyValue2(final int n) {
            return this.values[n];
        }
        
        public Region getRegion2() {
            return this.row.getRegion();
        }
    }
}
