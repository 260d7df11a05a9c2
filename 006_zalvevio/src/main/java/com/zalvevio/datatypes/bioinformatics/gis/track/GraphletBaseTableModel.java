/*
 * Builds a table view over every graphlet of a graphlet track, one row per graphlet, ordered
 * chromosome by chromosome in genome order. The constructor walks each chromosome's tracklet
 * cursor once, storing each graphlet's table row and region in a row list and feeding every key to
 * a shared header structure that decides the annotation columns. Columns 0 and 1 are the
 * chromosome name and region; any later column n maps to header column n-2. Reads go through a
 * small row cache that builds a RowCacheValue on demand, placing each value in its header column
 * and converting it to a typed cell when asked.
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class GraphletBaseTableModel implements GraphletTableModel, Cleanupable {

	GraphletTrack graphletTrack;

	private final HeaderStructure headers = new HeaderStructure();

	// Row cache, indexed by row modulo ROW_CACHE_SIZE
	private final RowCacheValue[] rowCache = new RowCacheValue[ROW_CACHE_SIZE];

	/**
	 * Maps a row index to the chromosome whose block of consecutive rows contains it; built once
	 * from the per-chromosome row counts at the end of the constructor.
	 */
	private final IntervalMap<Chromosome> row2Chromosome;

	/**
	 * Rows share a slot when equal modulo 200, so rows 5 and 205 evict each other and reading them
	 * in turn rebuilds the cached value every time.
	 */
	private static final int ROW_CACHE_SIZE = 200;

	private static final Pattern DOUBLE_PATTERN = StringTools.JAVA_DOUBLE_PATTERN;


	/**
	 * Number of columns (chromosome and region) placed before the
	 * annotation columns
	 */
	private static final int NUMBER_OF_INITIAL_COLUMNS = 2;

	/**
	 * Holds one entry per table row; its size is the row count, and row numbers index into it
	 * directly.
	 */
	private final IoList<GraphletTrackletTableRowHolder> tableRowHolder;


	public GraphletBaseTableModel(GraphletTrack graphletTrack) {
		this.graphletTrack = graphletTrack;
		Genome genome = graphletTrack.getGenome();

		tableRowHolder = new DefaultIoList<GraphletTrackletTableRowHolder>(100*10);
		IoListBuffer<GraphletTrackletTableRowHolder> graphletBuffer = new IoListBuffer<GraphletTrackletTableRowHolder>(tableRowHolder);

		MapOfCounts<Chromosome> graphletsPerChromosome = MapOfCounts.createEmpty();
		for (Chromosome chromosome : genome.getChromosomes()) {
			// Stores minus the rows already written so that adding the size after this chromosome
			// leaves just its own count: with 3 rows written and 2 new graphlets, -3 + 5 = 2.
			graphletsPerChromosome.put(chromosome, -tableRowHolder.size());

			GraphletTracklet tracklet = graphletTrack.getTracklet(chromosome);

			TrackCursor<Graphlet> cursor = tracklet.getCursor();

			while(cursor.hasNext()) {

				Graphlet graphlet = cursor.next().get();

				// Update the headers object
				Map<String, Object> tableRow = graphlet.getTableRow();
				for(Iterator<Map.Entry<String, Object>> iterator = tableRow.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, Object> next = iterator.next();
					headers.parseAnnotation(new ClcKeyValue(next.getKey(), next.getValue()));
				}
				// Rows go through the buffer rather than straight into tableRowHolder; the buffer
				// is flushed once per chromosome below.
				graphletBuffer.add(new GraphletTrackletTableRowHolder(graphlet.getTableRow(), graphlet.getRegion()));
				// Marks the end of one graphlet's keys for the header structure; it must follow
				// the parseAnnotation calls for that graphlet.
				headers.finishRow();
			}

			// Flushed before the size is read so the count for this chromosome includes the rows
			// just buffered.
			graphletBuffer.flush();

			graphletsPerChromosome.add(chromosome, tableRowHolder.size());

		}
		// Called once after all rows so the column set is final before any column count, name or
		// class is asked for.
		headers.finish();

		row2Chromosome = IntervalMap.createFromMapOfCounts(graphletsPerChromosome);
	}


	@Override
	public Region getRegion(int row) {
		return getFromCache(row).getRegion();
	}

	@Override
	public Chromosome getChromosome(int row) {
		return getFromCache(row).getChromosome();
	}

	public ClcKeyValue getKeyValue(int row, int col) {
		// Only annotation columns carry a key/value pair; the chromosome and region columns throw.
		// The returned pair is null when the graphlet had no value for that column.
		if (col < NUMBER_OF_INITIAL_COLUMNS) {
			throw new IndexOutOfBoundsException();
		} else {
			return getFromCache(row).getKeyValue(col - NUMBER_OF_INITIAL_COLUMNS);
		}

	}

	@Override
	public Object getValueAt(int row, int column) {
		RowCacheValue rcv = getFromCache(row);
		if(column == 0) {
			return rcv.getChromosome().getName();
		} else if(column == 1) {
			return new NumberString(rcv.getRegion().toUserString());
		}
		return rcv.getValueAt(column - NUMBER_OF_INITIAL_COLUMNS);
	}

	@Override
	public String getColumnName(int column) {
		if (column == 0) {
			return "Chromosome";
		} else if (column == 1) {
			return "Region";
		} else {
			// We start creating all the headers at index 2, we need the
			// column to be 0 as the beginning of real data
			return headers.getColumnName(column - NUMBER_OF_INITIAL_COLUMNS);
		}
	}


	@Override
	public int getRowCount() {
		return tableRowHolder.size();
	}

	@Override
	public int getColumnCount() {
		return headers.size() + NUMBER_OF_INITIAL_COLUMNS;
	}

	@Override
	public String getHeaderText() {
		return "Table view: " + graphletTrack.getGenome().getName();
	}

	@Override
	public Class<?> getColumnClass(int col) {
		if (col == 0) {
			return String.class;
		} else if (col == 1) {
			return NumberString.class;
		} else {
			return headers.getColumnClass((col - NUMBER_OF_INITIAL_COLUMNS ));
		}
	}


	@Override
	public String getColumnDescription(int col) {
		return "";
	}


	public boolean containsSecondaryData(int col) {
		return false;
	}

	/**
	 * Fetches value from the cache or reread cache if necessary
	 *
	 * @param row the model row to get the value from
	 * @return a CacheValue object that contains all data from one row
	 */
	private RowCacheValue getFromCache(int row) {
		// Looks in slot row % 200 and rebuilds it when empty or holding another row; e.g. row 437
		// uses slot 37, and it is a hit only if that slot's stored row is 437.
		int cacheKey = row % ROW_CACHE_SIZE;
		if (rowCache[cacheKey] == null || rowCache[cacheKey].row != row) {
			rowCache[cacheKey] = new RowCacheValue(row, row2Chromosome.get(row), tableRowHolder.get(row), headers);
		}
		return rowCache[cacheKey];
	}


	@Override
	public void cleanup() {
		tableRowHolder.cleanup();
		tableRowHolder.clear();

	}


	private final class RowCacheValue {

		public final int row;

		private final Chromosome chromosome;

		private final GraphletTrackletTableRowHolder tableRowHolder;

		/**
		 * Holds all the cell objects for one row in a RowCacheValue object
		 */
		private final ClcKeyValue[] cells;

		RowCacheValue(int row, Chromosome chromosome, GraphletTrackletTableRowHolder tableRowHolder, HeaderStructure headers) {

			this.row = row;
			this.chromosome = chromosome;
			this.tableRowHolder = tableRowHolder;


			// One slot per header column; columns whose key is absent from this graphlet's row
			// stay null.
			this.cells = new ClcKeyValue[headers.size()];

			Iterator<Map.Entry<String, Object>> iterator = tableRowHolder.getTableRow().entrySet().iterator();

			// Place each value in the column of its key; null values become empty strings
			while(iterator.hasNext()) {
				Map.Entry<String, Object> next = iterator.next();
				String key = next.getKey();
				Object value = next.getValue();

				// Every key of this row was fed to the header structure in the table constructor,
				// so it has a column index here.
				Integer currentColIndex = headers.getColumnIndex(key);

				if(value == null) {
					this.cells[currentColIndex] = new ClcKeyValue(key, "");
				} else {
					this.cells[currentColIndex] = new ClcKeyValue(key, value);
				}
			}
		}

		/**
		 * Converts a stored value to the displayed cell: an absent cell gives null, HTML columns
		 * keep the text with surrounding quotes removed, and other columns try a long, then a
		 * double, then fall back to quote-stripped text. E.g. "42" gives Long 42, while a value
		 * that is not a long but matches the double pattern, such as "3.5", gives a Double.
		 */
		private Object getCellObject(ClcKeyValue keyValue, int colNumber) {
			if (keyValue == null) {
				return null;
			}
			String value = String.valueOf(keyValue.getValue());

			// Uses the outer model's header structure, the same one passed to the constructor.
			if(headers.getColumnClass(colNumber).equals(HtmlString.class)){
				return StringTools.removeQuotesOnlyIfPresentInBothEnds(value);
			} else {
				if(StringTools.isJavaLong(value)) {
					return Long.parseLong(value);
				}  else if(DOUBLE_PATTERN.matcher(value).matches()) {
					return Double.parseDouble(value);
				} else {
					//must be String
					return StringTools.removeQuotesOnlyIfPresentInBothEnds(value);
				}
			}
		}


		/**
		 * The column is already shifted past the two leading columns, so 0 is the first annotation
		 * column.
		 */
		public Object getValueAt(int column) {
			return getCellObject(cells[column], column);
		}


		public Chromosome getChromosome() {
			return chromosome;
		}

		public ClcKeyValue getKeyValue(int column) {
			return cells[column];
		}


		public Region getRegion() {
			return tableRowHolder.getRegion();
		}
	}


}
