package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphletTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.awt.event.MouseEvent;

/**
 * A repaintable table model for graphlet tracks. It wraps the model from the
 * graphlet track.
 */
public class GraphletRepaintableTableModel extends RepaintableTableModel implements Cleanupable {
	
	private static final long serialVersionUID = 1L;

	GraphletTrack graphletTrack;
    
	private final GraphletTableModel baseModel;
    
    /*
	 * Creates a repaintable table model for a graphlet track.
     * 
     * @param graphletTrack the graphlet track to present
	 */
	public GraphletRepaintableTableModel(GraphletTrack graphletTrack) {
		this.graphletTrack = graphletTrack;
		this.baseModel = graphletTrack.getTableModel();
	}

	@Override
	public void rowsSelected(int[] rows) {
		// Unlike the expression track model, this has no re-entry guard. The selection is cleared
		// first, so each early return leaves the track with no selection.
		TrackSelection<?> selection = graphletTrack.getSelection();
	
		selection.clear();
		// Empty selections and those above 50 rows only clear the track selection.
		if (rows.length == 0 || 50 < rows.length) //ignore very large selections
			return;
		Chromosome chromosome = baseModel.getChromosome(rows[0]);
		// Only the first row's region is highlighted. The other rows are only checked for being on
		// the same chromosome object.
		Region region = baseModel.getRegion(rows[0]);
		for (int i = 1; i<rows.length; i++) {
			if (chromosome != baseModel.getChromosome(rows[i]))
				return;
		}
		selection.setChromosome(chromosome);
		selection.setRegion(region);
		selection.fireHighlightEvent();
	}
	
	@Override
	public void cellClicked(int row, int col, int[] selectedRows, MouseEvent event) {
		// Only a single left click changes the track selection.
		if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 1 ) //select row
			rowsSelected(selectedRows);
	}

	/**
	 * Returns the number of rows from the model.
	 * 
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount() {
		return baseModel.getRowCount();
	}

	/**
	 * Returns the number of columns in the model.
	 * 
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		return baseModel.getColumnCount();
	}

	/**
	 * Returns the name of the column.
	 * 
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(int column) {
		return baseModel.getColumnName(column);
	}
	
    @Override
    public String getHeaderText() {
        return baseModel.getHeaderText();
    }

	/**
	 * Returns the value of the cell at row and col.
	 * 
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int row, int col) {
		return baseModel.getValueAt(row, col);
	}

	@Override
	public String getToolTip(int columnIndex) {
		return baseModel.getColumnDescription(columnIndex);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return baseModel.getColumnClass(columnIndex);
	}
    
	@Override
	public void cleanup() {
		// A base model that is not Cleanupable is left as it is.
		if (baseModel instanceof Cleanupable) {
			((Cleanupable)baseModel).cleanup();
		}
	}
}
