/*
 * Adapts a GeneralClcTabular to a RepaintableTableModel. Column and cell queries are delegated to
 * the tabular. When rows are selected, it resolves the object named at the end of the first row's
 * id path, starting from UsageCache and descending through contained objects. It then highlights
 * the union of the rows' regions in that object's selection, either a sequence selection or a
 * track selection with its chromosome. activeSelection and chromosome are shared state: each new
 * selection first clears the old highlight. One iterator, positioned with moveTo, serves all row
 * reads.
 */
package com.zalvevio.api.free.datatypes;

import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RegionSelection;
import com.zalvevio.api.free.datatypes.lazyreference.IdStrategy;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.editors.framework.RowHeightMode;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public final class GeneralClcTableModel extends RepaintableTableModel
{
	//
	// Members
	//
	private static final long serialVersionUID = -2617450333509631696L;
	private final GeneralClcTabular tabular;
	/**
	 * A single iterator, positioned with moveTo before each next(), gives random access to rows.
	 */
	private final transient MovableObjectIterator<GeneralClcTabular.Row> iterator;
	/**
	 * Selection currently highlighted by this model; it is cleared before any new one is set.
	 */
	private transient RegionSelection<?> activeSelection;
	/**
	 * Set only when the selected object is a tracklet with a track, and then applied to the track
	 * selection.
	 */
	private Chromosome chromosome;

	//
	// Constructor
	//
	/**
	 Creates a new <code>GeneralClcTableModel</code> instance.
	 */
	public GeneralClcTableModel(GeneralClcTabular tabular)
	{
		this.tabular = tabular;
		iterator = tabular.iterator();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		return tabular.getColumnClass(columnIndex);
	}

	@Override
	public RowHeightMode getRowHeightMode()
	{
		// Collects the columns whose class is a custom type, not Object, String, Number, Boolean
		// or Character; for classes [String, Integer, a custom class] this gives [2], the columns
		// that get variable row height.
		List<Integer> modelColsList = new ArrayList<Integer>();
		for (int i = 0; i < getColumnCount(); ++i)
		{
			Class<?> c = getColumnClass(i);
			if (c != Object.class && !String.class.isAssignableFrom(c) && !Number.class.isAssignableFrom(c) && !Boolean.class.isAssignableFrom(c) && !Character.class.isAssignableFrom(c))
			{
				modelColsList.add(i);
			}
		}
		int[] modelColsArray = new int[modelColsList.size()];
		int i = 0;
		for (Integer integer : modelColsList)
		{
			modelColsArray[i++] = integer;
		}
		return RowHeightMode.createVariable(modelColsArray);
	}

	@Override
	public void rowsSelected(int[] rows)
	{
		// An empty selection or one of more than 100 rows removes any highlight instead of
		// computing one.
		if (rows.length == 0 || 100 < rows.length)
		{
			clearActiveSelection();
			return;
		}
		iterator.moveTo(rows[0]);
		final GeneralClcTabular.Row row0 = iterator.next();
		if (Null.isEmpty(row0.idPath))
		{
			clearActiveSelection();
			return;
		}
		List<String> path0 = row0.idPath;
		String idOfLastObjectInFirstPath = path0.get(path0.size() - 1);
		// Every row must end its path with the same id as the first row; only that last id is
		// compared, and the path to the object is taken from the first row.
		for (int i = 1; i < rows.length; ++i)
		{
			iterator.moveTo(rows[i]);
			List<String> path = iterator.next().idPath;
			if (Null.isEmpty(path) || !path.get(path.size() - 1).equals(idOfLastObjectInFirstPath))
			{
				clearActiveSelection();
				return;
			}
		}
		// The first id is the root object in the cache; if it is not cached, nothing can be
		// resolved.
		final ClcObject parent = UsageCache.getInstance().getCached(path0.get(0));
		if (parent == null)
		{
			clearActiveSelection();
			return;
		}
		// Starts at offset 1 because the root came from the cache; the result may be null.
		final ClcObject child = getChild(parent, path0, 1);
		updateActiveSelectionFrom(child);
		// Null when the object is neither a Sequence nor a tracklet whose track exists; the old
		// highlight was already cleared.
		if (activeSelection == null)
		{
			return;
		}
		// Rows without a region are skipped; if none has one, the union stays null and nothing is
		// highlighted.
		Region union = null;
		for (int i = 0; i < rows.length; ++i)
		{
			iterator.moveTo(rows[i]);
			final Region r = iterator.next().region;
			if (r != null)
			{
				if (union == null)
				{
					union = r;
				}
				else
				{
					union = union.getUnion(r);
				}
			}
		}
		setActiveSelectionRegion(union);
	}

	private void clearActiveSelection()
	{
		chromosome = null;
		if (activeSelection != null)
		{
			// The old selection is cleared before the reference is dropped, so its highlight
			// disappears.
			activeSelection.clear();
			activeSelection = null;
		}
	}

	private void updateActiveSelectionFrom(ClcObject o)
	{
		// Clearing first means the previous highlight goes away even when the new object gives no
		// selection.
		clearActiveSelection();
		if (o instanceof Sequence)
		{
			activeSelection = (RegionSelection<?>) ((Sequence) o).getSelection();
		}
		if (o instanceof Tracklet<?>)
		{
			Tracklet<?> tracklet = (Tracklet<?>) o;
			Track<?> track = tracklet.getTrack();
			if (track != null)
			{
				chromosome = tracklet.getChromosome();
				activeSelection = (RegionSelection<?>) track.getSelection();
			}
		}
	}

	private void setActiveSelectionRegion(Region union)
	{
		if (union != null)
		{
			// Only the tracklet path sets chromosome, and there activeSelection came from a
			// track's selection.
			if (chromosome != null)
			{
				((TrackSelection) activeSelection).setChromosome(chromosome);
			}
			activeSelection.addRegion(union);
			activeSelection.fireHighlightEvent();
		}
	}

	/**
	 * Resolves path[offset] inside the current object. If that fails, it retries with the combined
	 * id of path[0..offset], and returns null if both lookups fail.
	 */
	private ClcObject getChild(ClcObject clcObject, List<String> path, int offset)
	{
		if (offset == path.size())
		{
			return clcObject;
		}
		final String id = path.get(offset);
		ClcObject containedObjectById = clcObject.getContainedObjectById(id);
		if (containedObjectById == null)
		{
			final String concatenatedId = getObsoletePathId(path.subList(0, offset + 1));
			containedObjectById = clcObject.getContainedObjectById(concatenatedId);
			if (containedObjectById == null)
			{
				return null;
			}
		}
		return getChild(containedObjectById, path, offset + 1);
	}

	/**
	 * Combines ids from the right: [a, b, c] becomes IdStrategy.getId(a, IdStrategy.getId(b, c));
	 * one id is returned as is, and an empty list gives null.
	 */
	static String getObsoletePathId(List<String> obsoletePath)
	{
		if (obsoletePath.isEmpty())
		{
			return null;
		}
		if (obsoletePath.size() == 1)
		{
			return obsoletePath.get(0);
		}
		return IdStrategy.getId(obsoletePath.get(0), getObsoletePathId(obsoletePath.subList(1, obsoletePath.size())));
	}

	@Override
	public void cellClicked(int row, int col, int selectedRows[], MouseEvent event)
	{
	}

	@Override
	public String getColumnName(int column)
	{
		return tabular.getColumnName(column);
	}

	@Override
	public int getColumnCount()
	{
		return tabular.getColumnCount();
	}

	@Override
	public int getRowCount()
	{
		return tabular.getRowCount();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return tabular.getValueAt(rowIndex, columnIndex);
	}

	@Override
	public String getHeaderText()
	{
		return tabular.getHeaderText();
	}

	/**
	 * Gives "Name: value", or just the column name when the cell is null.
	 */
	@Override
	public String getDescription(int row, int col)
	{
		final String columnName = tabular.getColumnName(col);
		final Object o = getValueAt(row, col);
		if (o != null)
		{
			return columnName + ": " + o.toString();
		}
		return columnName;
	}

	@Override
	public String getToolTip(int columnIndex)
	{
		return tabular.getToolTip(columnIndex);
	}

	@Override
	public boolean[] getDefaultColumns()
	{
		return tabular.getDefaultColumns();
	}

}
