/*
 * Presents a graphlet track as a table with one row per graphlet, grouped by chromosome in genome
 * order. The constructor reads every graphlet once. It feeds each graphlet's attributes into a
 * shared HeaderStructure that defines the columns, stores a RegionState per graphlet in an IoList,
 * and counts rows per chromosome so a row index can be mapped back to its chromosome. Column 0 is
 * the chromosome name, column 1 the region, and each later column is header column minus two. Row
 * lookups go through a small cache of CachedRow objects that place each attribute at its header
 * column.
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
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.Map;
import java.util.regex.Pattern;

public class GraphletTrackTable implements GraphletTableModel, Cleanupable
{

    GraphletTrack graphletTrack;
    
    
    private final HeaderStructure header = new HeaderStructure();
    /**
     * Direct-mapped cache: row r lives in slot r % 200, so rows 5 and 205 share slot 5 and evict
     * each other.
     */
    private final CachedRow[] rowCache = new CachedRow[200];
    /**
     * Maps a row index to the chromosome whose graphlets occupy it; built once at the end of the
     * constructor.
     */
    private final IntervalMap<Chromosome> chromosomeIntervals;
    
    private static final Pattern doublePattern = StringTools.JAVA_DOUBLE_PATTERN;

    /**
     * One RegionState per graphlet, in chromosome order and then cursor order; positions here are
     * the table's row indices.
     */
    private final IoList<RegionState> rows;
    
    public GraphletTrackTable(GraphletTrack graphletTrack)
    {
        this.graphletTrack = graphletTrack;
        final Genome genome = graphletTrack.getGenome();
        
        
        this.rows = new DefaultIoList(1000);
        
        IoListBuffer buffer = new IoListBuffer(rows);
        
        
        MapOfCounts counts = MapOfCounts.createEmpty();
        
        for (Chromosome chromosome : genome.getChromosomes())
        {
            // The count starts at minus the current row total and gets the new total added after
            // the flush, leaving the rows this chromosome contributed; for example 5 rows before
            // and 8 after gives -5 + 8 = 3.
            counts.put(chromosome,-rows.size());

            TrackCursor cursor = graphletTrack.getTracklet(chromosome).getCursor();
            while (cursor.hasNext())
            {
                Graphlet graphlet = (Graphlet) cursor.next().get();

                // Every key of every graphlet is passed to the header, followed by one finishRow
                // per graphlet, so the columns cover keys from all rows.
                for (Map.Entry entry : graphlet.getTableRow().entrySet())
                    header.parseAnnotation(new ClcKeyValue(entry.getKey(),entry.getValue()));
                
                buffer.add(new RegionState(graphlet.getTableRow(),graphlet.getRegion()));
                
                header.finishRow();
                
            }
            
            // Flushed before rows.size() is read, so the count includes this chromosome's buffered
            // rows.
            buffer.flush();
            counts.add(chromosome,rows.size());
        }

        // Called once after all graphlets have been seen, before the table answers any column
        // query.
        header.finish();
        
        this.chromosomeIntervals = IntervalMap.createFromMapOfCounts(counts);
    }
    
    public Region getRegion(int rowIndex)
    {
        return rowAt(rowIndex).getRegion();
    }
    public Chromosome getChromosome(int rowIndex)
    {
        return rowAt(rowIndex).getChromosome();
    }
    /**
     * Only attribute columns carry a key-value; columns 0 and 1 are computed, so asking for them
     * throws.
     */
    public ClcKeyValue getKeyValue(int rowIndex, int columnIndex)
    {
    	if (columnIndex < 2)
    		throw new IndexOutOfBoundsException();
    	
    	return rowAt(rowIndex).getKeyValue(columnIndex - 2);
    }
    /**
     * Column 0 gives the chromosome name, column 1 the region as a NumberString, and later columns
     * the converted attribute, or null when the row lacks that key.
     */
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        CachedRow cachedRow = rowAt(rowIndex);
        
        if (columnIndex == 0)
            return cachedRow.getChromosome().getName();
        if (columnIndex == 1)
            return new NumberString(cachedRow.getRegion().toUserString());
        
        return cachedRow.getValue(columnIndex - 2);
    }
    @Override
    public String getColumnName(int columnIndex) 
    {
    	if (columnIndex == 0)
    		return "Chromosome";
    	if (columnIndex == 1)
    		return "Region";
    	
    	return header.getColumnName(columnIndex - 2);
    }
    @Override
    public int getRowCount() 
    {
        return rows.size();
    }
    @Override
    public int getColumnCount() 
    {
    	// Two fixed columns precede the header's columns.
    	return header.size() + 2;
    }
    @Override
    public String getHeaderText()
    {
        return "Table view: " + graphletTrack.getGenome().getName();
    }
    public Class<?> getColumnClass(int columnIndex) 
    {
    	if (columnIndex == 0)
    		return String.class;
    	if (columnIndex == 1)
    		return NumberString.class;
    	return header.getColumnClass(columnIndex - 2);
    }
    
    public String getColumnDescription(int columnIndex) 
    {
        return "";
    }
    
    public boolean containsSecondaryData(int columnIndex) 
    {
        return false;
    }
    
    /**
     * Rebuilds the slot when it is empty or holds another row; each rebuild reads the row from
     * rows and looks up its chromosome in chromosomeIntervals.
     */
    private CachedRow rowAt(int rowIndex)
    {
        int i = rowIndex % rowCache.length;

        if (rowCache[i] == null || rowCache[i].rowIndex != rowIndex)
            rowCache[i] = new CachedRow(rowIndex,chromosomeIntervals.get(rowIndex),rows.get(rowIndex),header);
        
        return rowCache[i];
    }
    
    /**
     * Row view that lays the row's attributes out by header column index, so column access is an
     * array read.
     */
    private final class CachedRow
    {
        public final int rowIndex;
        
        private final Chromosome chromosome;
        private final RegionState row;
        private final ClcKeyValue[] values;
        
        CachedRow(int rowIndex, Chromosome chromosome, RegionState row, HeaderStructure header)
        {
            this.rowIndex = rowIndex;
            this.chromosome = chromosome;
            this.row = row;
            // Sized to the whole header, so keys this row lacks stay null.
            this.values = new ClcKeyValue[header.size()];
            for (Map.Entry entry : row.getAttributes().entrySet())
            {
            	String key =  (String)entry.getKey();
            	Object value = (Object)entry.getValue();
                Integer columnIndex = header.getColumnIndex(key);

                // A null attribute value is stored as an empty string, so the column reads as
                // empty text rather than as missing.
                if (value == null)
                    values[columnIndex] = new ClcKeyValue(key,"");
                else
                    values[columnIndex] = new ClcKeyValue(key,value);
            }
        }
        
        /**
         * Unless the column class is HtmlString, the text is tried first as a long and then
         * against the Java double pattern, so a value accepted by both comes back as Long. Any
         * other text, and all text in HtmlString columns, goes through
         * removeQuotesOnlyIfPresentInBothEnds.
         */
        private Object convertValue(ClcKeyValue keyValue,int index)
        {
        	if (keyValue == null)
        		return null;

        	String s = String.valueOf(keyValue.getValue());

        	if (!header.getColumnClass(index).equals(HtmlString.class))
        	{
        		if (StringTools.isJavaLong(s))
        			return Long.parseLong(s);
        		if (GraphletTrackTable.doublePattern.matcher(s).matches())
        			return Double.parseDouble(s);        
        	}
        	return StringTools.removeQuotesOnlyIfPresentInBothEnds(s);
        }
        public Object getValue(int columnIndex)
        {
            return convertValue(values[columnIndex],columnIndex);
        }
        public Chromosome getChromosome()
        {
            return chromosome;
        }
        public ClcKeyValue getKeyValue(int columnIndex)
        {
        	return values[columnIndex];        	
        }
        
        public Region getRegion()
        {
            return row.getRegion();
        }
    }

    /**
     * Releases and empties the row list.
     */
    public void cleanup()
    {
    	this.rows.cleanup();
    	this.rows.clear();
    }
}
