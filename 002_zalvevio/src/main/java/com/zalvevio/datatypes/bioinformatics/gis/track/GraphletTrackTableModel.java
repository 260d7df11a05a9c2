/*
 * Builds a table over all graphlets of a track, with one row per graphlet, in the genome's
 * chromosome order and then in each tracklet's cursor order. The constructor copies each
 * graphlet's table row and region into a row list. It also feeds every key and value into a header
 * structure that defines the data columns, and records how many rows each chromosome added. Column
 * 0 shows the chromosome, column 1 the region, and column n from 2 onward maps to header column n
 * minus 2. Reads go through a fixed-size cache of CachedRow objects, which lay each row's values
 * out by header column index.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.tools.NumberString;
import com.zalvevio.api.base.util.IntervalMap;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.tabular.HeaderStructure;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.Map;
import java.util.regex.Pattern;

public class GraphletTrackTableModel implements GraphletTableModel, Cleanupable {
    GraphletTrack track;
    private final HeaderStructure header = new HeaderStructure();
    // small cache of converted rows, slot chosen by row index modulo the cache size
    private final CachedRow[] rowCache = new CachedRow[200];
    /**
     * Looks up the chromosome for a row index; rowAt queries it each time it builds a row.
     */
    private final IntervalMap<Chromosome> chromosomeIntervals;
    private static final Pattern doublePattern = StringTools.JAVA_DOUBLE_PATTERN;
    private final IoList<GraphletRow> rows;

    public GraphletTrackTableModel(GraphletTrack track) {
        this.track = track;
        Genome genome = track.getGenome();
        this.rows = new DefaultIoList(1000);
        IoListBuffer<GraphletRow> rowBuffer = new IoListBuffer<>(this.rows);
        MapOfCounts<Chromosome> chromosomeCounts = MapOfCounts.createEmpty();
        for (Chromosome chromosome : genome.getChromosomes()) {
            // The count starts at minus the rows already stored, and adding the size after this
            // chromosome's rows leaves exactly the rows it added; with 3 earlier rows and 2 new
            // ones, the result is -3 + 5 = 2.
            chromosomeCounts.put(chromosome, -this.rows.size());
            Tracklet<Graphlet> graphletTracklet = track.getTracklet(chromosome);
            TrackCursor<Graphlet> graphletCursor = graphletTracklet.getCursor();
            while (graphletCursor.hasNext()) {
                Graphlet graphlet = graphletCursor.next().get();
                for (Map.Entry<String, Object> entry : graphlet.getTableRow().entrySet()) {
                    // Every key of every row passes through the header, so the columns come from
                    // all graphlets together; finishRow must follow each row's annotations, and
                    // finish must follow the last row.
                    this.header.parseAnnotation(new ClcKeyValue(entry.getKey(), entry.getValue()));
                }
                GraphletRow row = new GraphletRow(graphlet.getTableRow(), graphlet.getRegion());
                rowBuffer.add(row);
                this.header.finishRow();
            }
            // The buffer is flushed before rows.size() is read, so that the size includes this
            // chromosome's rows.
            rowBuffer.flush();
            chromosomeCounts.add(chromosome, this.rows.size());
        }
        this.header.finish();
        this.chromosomeIntervals = IntervalMap.createFromMapOfCounts(chromosomeCounts);
    }

    @Override
    public Region getRegion(int rowIndex) {
        return rowAt(rowIndex).getRegion2();
    }

    @Override
    public Chromosome getChromosome(int rowIndex) {
        return rowAt(rowIndex).getChromosome2();
    }

    /**
     * Returns the raw key-value pair behind a data column, or null when this row's graphlet had no
     * entry for that column; columns 0 and 1 have no pair and raise IndexOutOfBoundsException.
     */
    public ClcKeyValue getKeyValue(int rowIndex, int columnIndex) {
        try {
            if (columnIndex < 2) {
                throw new IndexOutOfBoundsException();
            }
            return rowAt(rowIndex).getKeyValue2(columnIndex - 2);
        } catch (IndexOutOfBoundsException internalException) {
            throw internalException;
        }
    }

    /**
     * The types returned here match getColumnClass: a String name for column 0, a NumberString
     * made from the region's user string for column 1, and the converted value from
     * CachedRow.getValue for the rest.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        CachedRow row = rowAt(rowIndex);
        try {
            if (columnIndex == 0) {
                return row.getChromosome2().getName();
            }
            try {
                if (columnIndex == 1) {
                    return new NumberString(row.getRegion2().toUserString());
                }
                return row.getValue(columnIndex - 2);
            } catch (IndexOutOfBoundsException internalException) {
                throw internalException;
            }
        } catch (IndexOutOfBoundsException internalException2) {
            throw internalException2;
        }
    }

    /**
     * Other names come from the header at index minus 2, so index 2 is the header's first column.
     */
    @Override
    public String getColumnName(int columnIndex) {
        try {
            if (columnIndex == 0) {
                return "Chromosome";
            }
            try {
                if (columnIndex == 1) {
                    return "Region";
                }
                return this.header.getColumnName(columnIndex - 2);
            } catch (IndexOutOfBoundsException internalException) {
                throw internalException;
            }
        } catch (IndexOutOfBoundsException internalException2) {
            throw internalException2;
        }
    }

    @Override
    public int getRowCount() {
        return this.rows.size();
    }

    @Override
    public int getColumnCount() {
        return this.header.size() + 2;
    }

    @Override
    public String getHeaderText() {
        return "Table view: " + this.track.getGenome().getName();
    }

    @Override
    public Class<?> getColumnClass(int index) {
        try {
            if (index == 0) {
                return String.class;
            }
            try {
                if (index == 1) {
                    return NumberString.class;
                }
                return this.header.getColumnClass(index - 2);
            } catch (IndexOutOfBoundsException internalException) {
                throw internalException;
            }
        } catch (IndexOutOfBoundsException internalException2) {
            throw internalException2;
        }
    }

    @Override
    public String getColumnDescription(int index) {
        return "";
    }

    public boolean containsSecondaryData(int columnIndex) {
        return false;
    }

    /**
     * Picks the cache slot as rowIndex % 200, so rows 5 and 205 share slot 5 and evict each other;
     * a slot is a hit only when its stored rowIndex matches. On a miss, the row is rebuilt from
     * the row list, the chromosome map and the header, and the new row replaces the slot's entry.
     * A negative rowIndex gives a negative slot and an ArrayIndexOutOfBoundsException.
     */
    private CachedRow rowAt(int rowIndex) {
        CachedRow row;
        int cacheIndex = rowIndex % 200;
        try {
            try {
                if (this.rowCache[cacheIndex] == null) {
                    row = null;
                } else {
                    try {
                        if (this.rowCache[cacheIndex].rowIndex != rowIndex) {
                            row = null;
                        } else {
                            row = this.rowCache[cacheIndex];
                        }
                    } catch (IndexOutOfBoundsException internalException) {
                        throw internalException;
                    }
                }
                if (row == null) {
                    row = new CachedRow(rowIndex, this.chromosomeIntervals.get(rowIndex), this.rows.get(rowIndex), this.header);
                    this.rowCache[cacheIndex] = row;
                }
                return row;
            } catch (IndexOutOfBoundsException internalException2) {
                throw internalException2;
            }
        } catch (IndexOutOfBoundsException internalException3) {
            throw internalException3;
        }
    }

    @Override
    public void cleanup() {
        this.rows.cleanup();
        this.rows.clear();
    }

    /**
     * Snapshot of one row for the cache: its index, chromosome, source GraphletRow and a key-value
     * array with one slot per header column.
     */
    private final class CachedRow {
        public final int rowIndex;
        private final Chromosome chromosome;
        private final GraphletRow row;
        private final ClcKeyValue[] values;

        CachedRow(int rowIndex, Chromosome chromosome, GraphletRow row, HeaderStructure header) {
            this.rowIndex = rowIndex;
            this.chromosome = chromosome;
            this.row = row;
            // Slots for header columns this graphlet has no key for stay null; getValue then
            // returns null for them and getKeyValue returns null as is.
            this.values = new ClcKeyValue[header.size()];
            for (Map.Entry<String, Object> entry : row.getTableRow().entrySet()) {
                String name = entry.getKey();
                Object value = entry.getValue();
                Integer index = header.getColumnIndex(name);
                // A null value is stored as a pair with an empty string, so it stays distinct from
                // a column the row lacks, whose slot remains null.
                if (value == null) {
                    this.values[index.intValue()] = new ClcKeyValue(name, "");
                } else {
                    this.values[index.intValue()] = new ClcKeyValue(name, value);
                }
            }
        }

        /**
         * Converts on every call rather than once per cache entry. Columns whose class is
         * HtmlString skip both numeric checks. Otherwise, text that isJavaLong accepts becomes a
         * Long, text matching the double pattern becomes a Double, and anything else goes through
         * removeQuotesOnlyIfPresentInBothEnds. For example, an Integer 42 first becomes the string
         * 42 through String.valueOf, and it comes back as a Long only if isJavaLong accepts that
         * string.
         */
        private Object convertValue(ClcKeyValue keyValue, int index) {
            if (keyValue == null) {
                return null;
            }
            String value = String.valueOf((Object) keyValue.getValue());
            if (!GraphletTrackTableModel.this.header.getColumnClass(index).equals(HtmlString.class)) {
                if (StringTools.isJavaLong(value)) {
                    return Long.valueOf(Long.parseLong(value));
                }
                if (GraphletTrackTableModel.doublePattern.matcher(value).matches()) {
                    return Double.valueOf(Double.parseDouble(value));
                }
            }
            return StringTools.removeQuotesOnlyIfPresentInBothEnds(value);
        }

        public Object getValue(int index) {
            return convertValue(this.values[index], index);
        }

        public Chromosome getChromosome2() {
            return this.chromosome;
        }

        public ClcKeyValue getKeyValue2(int index) {
            return this.values[index];
        }

        public Region getRegion2() {
            return this.row.getRegion();
        }
    }
}
