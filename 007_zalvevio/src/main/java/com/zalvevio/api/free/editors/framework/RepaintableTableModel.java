package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * An extension to the Swing table model TableModel. Editors can specify their
 * own models using this class. The class provides some extra methods not
 * provided by the Swing TableModel, which are related to GUI behaviour. All
 * LightCtrl tables expect also table models to be an extension of
 * AbstractTableModel.
 */
public abstract class RepaintableTableModel extends AbstractTableModel implements TypedClcTableModel {

    private static final long serialVersionUID = -6399710478928496475L;
    
    public static final Color DARKER_1 = new Color(0, 0, 0) {

      private static final long serialVersionUID = 1L;
    };
    public static final Color DARKER_2 = new Color(0, 0, 0) {

      private static final long serialVersionUID = 1L;
    };

    public static final int DEFAULT_MAX_ROWS_FOR_SELECTION_SYNCHRONIZATION = 50;

    /**
     * Override this method if you override getValueAt(row, col) to return an
     * integer but know, when the class is created, what kind of values the
     * column takes. This will increase the speed of rendering the column.
     * 
     * @param i
     *            column index.
     * @return the class of the objects in the specified table column.
     */
    @Override
    public Class<?> getColumnClass(int i) {
        try {
            if (getRowCount() > 0) {
                Object o = getValueAt(0, i);
                if (o != null) {
                    return o.getClass();
                }
            }
        } catch (Exception e) {
        }
        return super.getColumnClass(i);
    }

    /**
     * A method asking for the tooltip for headers. If null, no tooltip should
     * be shown.
     * 
     * @param index
     *            the model index of the column to ask.
     * @return the tool tip (html, for use of <br>
     *         ).
     */
    public String getToolTip(final int index) {
        return null;
    }


    /**
     * A method indicating the default sizes of the columns. The method should
     * return null, if no information is available or perhaps a vector of size
     * getColumnCount() containing positive integers. The values should reflect
     * relative sizes. They will be normalized when the table is shown, so that
     * they fit into the actual size the table has.
     * 
     * @return null or an vector of integers, one for each column.
     */
    public int[] getColumnSizes() {
        return null;
    }

    /**
     * A method invited to ask whether the views in any of the columns can be
     * toggled on or off. Default implementation does nothing and returns
     * trues.
     * 
     * @return boolean true if this column can be hidden or shown, false if it
     *         should always be shown.
     */
    public boolean[] getDefaultColumns() {
        boolean[] nds = new boolean[getColumnCount()];
        Arrays.fill(nds, true);
        return nds;
    }

    /**
     * A method calculating the background color of a cell. Default returns
     * null;
     * 
     * @param row
     *            the model row index in the table.
     * @param col
     *            the model column index in the table.
     * @param vRow
     *            the view row index in the table.
     * @param vCol
     *            the view column index in the table.
     * @return the background color to be painted. if null the default system
     *         colors are used.
     */
    public Color getBackgroundColor(int row, int col, int vRow, int vCol) {
        return null;
    }

    /**
     * Get the description/tooltip associated with a cell
     * 
     * @param row The row in the model to query
     * @param col The col in the model to query
     * @return the tooltip/description or null if it should not be changed.
     */
    public String getDescription(final int row, final int col) {
        return null;
    }


    /**
     * To be implemented by table models supporting filtering or otherwise
     * prefer the selection being set according to the content of the table
     * model. 
     * 
     * @param mIndices model indices of the selected rows 
     */
    public void rowsSelected(final int[] mIndices) {}


    /**
     * Someone clicked onto a Cell, of the view table of this model. Gives the
     * chance to react by calling other methods on an associated GUI object or
     * opening new windows, dialogs, ... Maps the coordinates to the model.
     * 
     * @param tableRow
     *            the view row in the table:
     * @param tableCol
     *            the view col in the table.
     * @param selectedRows
     *            the view rows selected, indicating which row to work on if
     *            multiple are marked.
     * @param info
     *            the non-modified MouseEvent, for finding out more about the
     *            click.
     */
    public void cellClicked(final int tableRow, final int tableCol, final int[] selectedRows,
            final MouseEvent info) {
    }


	/**
	 * Return an action group related particularly to the data in the cell
	 * specified by modelRow and modelCol. The action group is used for
	 * constructing a context menu. To enable this mechanism, null must be
	 * returned if no such action group exists.
	 * <p>
	 * The table from which the table model is pulled is passed to
	 * getCellActionGroup because it may be needed for determining which cell
	 * from the model data should be used for the action group.
	 * <p>
	 * The selectedRows is the view rows selected, indicating which rows are to
	 * be work on if multiple are marked.
	 * <p>
	 * The last parameter is the MouseEvent (if any) from which the action group is
	 * called. The parameter may be null, e.g. if the action group is requested
	 * because of a keyboard action ("context menu" key). The information
	 * contained in the MouseEvent is that of the non-modified MouseEvent for
	 * finding out more about context of the menu request.
	 * 
	 * @param modelRow
	 *            the row index in the model
	 * @param modelCol
	 *            the column index in the model
	 * @param selectedRows
	 *            the view rows selected, indicating which rows e.g. may have
	 *            been selected in the table where the request for an action
	 *            group is made. These are not model indices.
	 * @param info
	 *            the non-modified MouseEvent (if any) for finding out more
	 *            about the click.
	 * @return the cell specific action
	 */
	public ActionGroup getCellActionGroup(final int modelRow, final int modelCol,
			final int[] selectedRows, final JTable table, final MouseEvent info) {
		return null;
	}

    /**
     * The method is called to check whether the table model is ready to have
     * the table shown. If the model requires a file for some objects to be
     * indexed or requires perhaps some data downloaded from the web. The method
     * should return null, if everything is ready, a String (perhaps an html)
     * string, if some information about the state of the model can be shown to
     * the user.
     * 
     * @return the string to show or null, if no string should be shown.
     */
    public String getHeaderText() {
        return null;
    }
    
    /**
     * The method is called at construction of a view of the table or when the table model is set.
     * It can be used to further restrict the selection behavior of the table. The default
     * implementation returns ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, which is the
     * default setting of a JTable.<p>
     * If different settings are required, subclasses can override this method to return e.g.
     * ListSelectionModel.SINGLE_SELECTION.
     * 
     * @return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
     */ 
    public int getTableSelectionMode() {
    	
    	return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
    }
    

    /**
     * Get the strategy for setting row heights in this model. By overriding this
     * method to return one of the strategies defined in the RowHeightMode class you can
     * control how row heights are set within the table. The default implementation return
     * RowHeightMode.getFixedDefaultMode().
     * 
     * @return How to set row heights for this model
     * @see RowHeightMode
     */
    public RowHeightMode getRowHeightMode() {
    	
    	return RowHeightMode.getFixedDefaultMode();
    }
    
	/**
	 * 
	 * @return the model to be listened to for updates
	 */
	public RepaintableTableModel getProxyModel() {
		return this;
	}
}
