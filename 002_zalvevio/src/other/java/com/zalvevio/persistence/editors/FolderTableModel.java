/*
 * Table model for a folder view: a fixed set of built-in columns followed by the columns of a
 * custom-attribute table model, one row per structure in the folder. Construction registers a
 * StructureListener, builds the columns and starts a refresh. A refresh lists the container into
 * RefreshResultHandler, and RefreshRunnable then rebuilds rows on the event thread. While the
 * refreshing flag is set, insert and remove updates are queued in pendingRunnables and replayed
 * when it is cleared. Two lists are kept in parallel: rows, which hold cached cell values for
 * display, and structures, which back the custom model through StructureList. Subclasses can hook
 * into loading, row changes and refresh state.
 */
package com.zalvevio.persistence.editors;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceListener;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.util.tabular.EditDataAction;
import com.zalvevio.api.clc.util.tabular.EditTextField;
import com.zalvevio.api.clc.util.tabular.TabularTools;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * The table model for the table in the FolderEditor.
 * <p>
 * The rows are the structures in the folder.
 * <p>
 * The name, type and icon of each row are taken from its structure; the
 * other columns are taken from the contained objects.
 */

class FolderTableModel extends RepaintableTableModel
{
    /**
     * Also used by RefreshResultHandler for listing failures.
     */
    static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "FolderTableModel");
    private static final long serialVersionUID = 1L;

    /**
     * Static, so each initColumns call by any instance overwrites it. It has one entry fewer than
     * columnNames, because "Linear" gets no width.
     */
    private static Integer[] columnWidths;

    /**
     * Its length is the number of built-in columns. Column indexes below it are served from
     * RowData, and higher ones go to customTableModel shifted down by that length.
     */
    protected String[] columnNames;
    protected Class<?>[] columnClasses;
    FolderObject folder = null;

    /**
     * Kept so dispose() can unregister the same listener instance.
     */
    private transient PersistenceListener persistenceListener;
    /**
     * Set by refresh() and cleared by RefreshRunnable or RefreshDoneRunnable. While true,
     * runOrDefer queues work and contentChanged does not refresh.
     */
    boolean refreshing = false;
    /**
     * Stays null until rowsSelected is called. getSelectedStructures and getSelectedObjects read
     * its length, so they rely on a selection having been reported.
     */
    private int[] selectedRows;
    /**
     * Display order of the table; each entry caches the built-in cell values of one structure.
     */
    final transient ArrayList<RowData> rows = new ArrayList<>();
    /**
     * Replaced each time initColumns runs; gets the same row selection through rowsSelected.
     */
    RepaintableTableModel customTableModel;
    final transient WorkbenchManager workbenchManager;
    final transient FolderEditor editor;
    /**
     * Work deferred by runOrDefer during a refresh; replayed in order and cleared by
     * setRefreshing.
     */
    private final transient List<Runnable> pendingRunnables = new ArrayList<>();
    /**
     * Snapshot of the folder's custom attributes that attributesChanged compares against. It is an
     * empty array when the fetch fails.
     */
    private transient CustomAttribute[] attributes;

    /**
     * Set in registerListeners, which runs before initColumns, so it is already non-null when
     * handed to the custom model.
     */
    private transient ActionListener modelListener;
    /**
     * Container listing held separately from rows. removeRow deletes the same index from both, so
     * the two are expected to share one order.
     */
    List<PersistenceStructure> structures;

    /**
     * The order of the calls matters. Listeners come first so modelListener exists for
     * initColumns. Columns come before refresh because RowData sizes its values from columnNames
     * and attributesChanged reads attributes.
     */
    public FolderTableModel(
    	final WorkbenchManager workbenchManager,
        final FolderObject folder,
        final FolderEditor editor)
    {
        super();

        this.workbenchManager = workbenchManager;
        
        this.folder = folder;
        this.editor = editor;
        registerListeners();
        initColumns();
        refresh();
    }

    /**
     * Rebuilds the eleven built-in column definitions and the custom-attribute model, then reloads
     * the structures list. The three temporary lists are filled in step, so each index names one
     * column.
     */
    private void initColumns()
    {
        final List<String> tempColumnNames;
        final List<Integer> tempColumnWidths;
        final List<Class<?>> tempColumnClasses;
        tempColumnNames = new ArrayList<>();
        tempColumnWidths = new ArrayList<>();
        tempColumnClasses = new ArrayList<>();

        tempColumnNames.add("Type");
        tempColumnWidths.add(Integer.valueOf(15000));
        tempColumnClasses.add(Icon.class);

        tempColumnNames.add("Name");
        tempColumnWidths.add(Integer.valueOf(50000));
        tempColumnClasses.add(String.class);

        tempColumnNames.add("Modified");
        tempColumnWidths.add(Integer.valueOf(30000));
        tempColumnClasses.add(Date.class);

        tempColumnNames.add("Modified by");
        tempColumnWidths.add(Integer.valueOf(30000));
        tempColumnClasses.add(String.class);

        
        tempColumnNames.add("Description");
        tempColumnWidths.add(Integer.valueOf(100000));
        tempColumnClasses.add(String.class);

        tempColumnNames.add("Size");
        tempColumnWidths.add(Integer.valueOf(30000));
        tempColumnClasses.add(Integer.class);
        
        tempColumnNames.add("First 50 symbols");
        tempColumnWidths.add(Integer.valueOf(50000));
        tempColumnClasses.add(String.class);
        
        tempColumnNames.add("Latin name");
        tempColumnWidths.add(Integer.valueOf(50000));
        tempColumnClasses.add(String.class);
        
        tempColumnNames.add("Taxonomy");
        tempColumnWidths.add(Integer.valueOf(50000));
        tempColumnClasses.add(String.class);
        
        tempColumnNames.add("Common name");
        tempColumnWidths.add(Integer.valueOf(15000));
        tempColumnClasses.add(String.class);
        
        // Only name and class are added here, so columnWidths ends up shorter than columnNames.
        tempColumnNames.add("Linear");
        tempColumnClasses.add(String.class);
        
        // A live view, so the custom model reads whatever list the structures field later points
        // to.
        final StructureList structures = new StructureList(this);
        // Defaults to an empty array so that the custom model and attributesChanged have an array
        // even if the fetch below fails.
        attributes = new CustomAttribute[0];
        try {
			attributes = folder.getPersistenceModel().getAllAttributes();
		} catch (PersistenceException e) {
			ClcMessages.showError(
	    			workbenchManager.getCurrentMainFrame(), 
	    			"Error",
	    			e.getMessage(),
	    			e,
	    			BugSubmission.CLC_URL);
		}
        // Built over the current attributes; modelListener lets its edits trigger a refresh.
        customTableModel = TabularTools.getCustomAttributesTableModel(attributes, structures, folder, modelListener);

        columnNames = tempColumnNames.toArray(new String[0]);
        columnWidths = tempColumnWidths.toArray(new Integer[0]);
        columnClasses = tempColumnClasses.toArray(new Class[0]);

        // Done last, so the StructureList view has a list to read as soon as the model is used.
        this.loadStructures();
    }

    /**
     * Replaces structures with a fresh list built from the container's iterator. On a persistence
     * error it shows an error dialog and falls back to an empty list, so the view reports size 0.
     */
    final void loadStructures()
    {
        try
        {
            structures = IteratorTools.getList(
                folder.getPersistenceContainer().list());
        }
        catch(final PersistenceException exception)
        {
        	ClcMessages.showError(
        			workbenchManager.getCurrentMainFrame(), 
        			"Error",
        			exception.getMessage(),
        			exception,
        			BugSubmission.CLC_URL);
            structures = new ArrayList<>();
        }
    }

    /**
     * Linear search over rows that compares ids rather than identity, so another instance with the
     * same id matches. It returns the first match or -1. The structure must be non-null, since its
     * id is read right away.
     */
    int indexOfStructure(final PersistenceStructure structure)
    {
        for(int i = 0; i < rows.size(); i++)
        {
            final RowData rowData = rows.get(i);

            if(structure.getId().equals(rowData.getStructure().getId()))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reports a change when the count differs or any position holds a different class key. Order
     * counts: old [A, B] against new [B, A] returns true. On a persistence error, the registered
     * handler is called and false is returned, so the current columns are kept.
     */
    final boolean attributesChanged()
    {
        final PersistenceModel model = folder.getPersistenceModel();
        try
        {
            final CustomAttribute[] newAttributes = model.getAllAttributes();

            if(newAttributes.length != attributes.length)
            {
                return true;
            }

            for(int i = 0; i < newAttributes.length; i++)
            {
                if(!newAttributes[i].getClassKey().equals(attributes[i].getClassKey()))
                {
                    return true;
                }
            }

            return false;
        }
        catch(final PersistenceException exception)
        {
            workbenchManager.getExceptionHandlerRegister().getHandler(exception.getClass()).handleException(exception);
            return false;
        }
    }

    /**
     * Reloads the data of this model.
     */
    public final void refresh()
    {
        // Guards against a second listing; the running refresh's result replaces the rows anyway.
        if(refreshing)
        {
            return;
        }

        // setRefreshing(true) also discards anything left in pendingRunnables.
        setRefreshing(true);

        // Columns are rebuilt only on an attribute change; otherwise the existing custom model is
        // kept.
        if(attributesChanged())
        {
            initColumns();
        }

        // Ownership of the refreshing flag passes to the handler, whose success or failure path
        // clears it.
        folder.getPersistenceContainer().list(new RefreshResultHandler(this));
    }
    
    /**
     * Called by ActivityLoader with an unmodifiable list of all loaded structures and half of the
     * progress activity. Whatever it returns is handed to onDataLoaded. The base model has no
     * extra data and returns null.
     */
    protected Object buildSubclassData(final List<PersistenceStructure> list, final Activity activity)
    {
        return null;
    }

    /**
     * Called on the event thread after rows are rebuilt and before change events fire, with the
     * value from buildSubclassData.
     */
    protected void onDataLoaded(final Object subclassData)
    {
    }

    /**
     * The StructureListener is attached to the container so that folder changes reach this model.
     */
    private void registerListeners()
    {
        persistenceListener = new StructureListener(this);
        folder.getPersistenceContainer().addListener(persistenceListener);
        modelListener = new ModelActionListener(this);
    }

    /**
     * Builds the action group for a right-clicked cell.
     *
     * @param row - of the clicked cell
     * @param column - of the clicked cell
     * @param selectedRows the selected rows
     * @param table the table
     * @param event the mouse event from the click
     * @return an action group for the cell, or null if no row is selected
     */
    @Override
    public ActionGroup getCellActionGroup(
        final int row,
        final int column,
        final int[] selectedRows,
        final JTable table,
        final MouseEvent event)
    {
        // Stays null when nothing is selected, which is the documented return for that case.
        ActionGroup actionGroup = null;

        // Clicked on a row at all
        if(selectedRows.length >= 1)
        {
            ClcAction action = null;

            actionGroup = new ActionGroup(
            	WorkbenchManager.getSharedInstance(),
                "",
                "",
                ActionGroup.AREATYPE,
                null);

            // Restore is offered for any non-empty selection.
            RestoreFromTableAction restoreAction =
                new RestoreFromTableAction(table, this);
            restoreAction.init(WorkbenchManager.getSharedInstance());
            actionGroup.addAction(restoreAction);

            action = new DeleteFromTableAction(this);
            action.init(WorkbenchManager.getSharedInstance());
            // Delete is disabled as soon as any selected structure is recycled.
            action.setEnabled(!hasRecycledSelection());
            actionGroup.addAction(action);
            
    		// Both of these read the model's stored selection, not the selectedRows argument.
    		final List<PersistenceStructure> selectedStructures = getSelectedStructures();

            final ClcObject[] objects = getSelectedObjects();

            // Edit actions are offered only when at least one selected object is not a folder; a
            // null object also counts as a non-folder.
            if(containsNonFolder(objects))
            {
            	
                action = null;
                
                // Built-in columns get a name editor or a generic or sequence editor; custom
                // columns are delegated.
                if(column < columnNames.length)
                {
                	if(getColumnName(column).equals("Name")){
                		// Edits the name of every selected structure; canUpdate accepts each one.
                		action =  new EditDataAction("name", selectedStructures, 9999, folder){
                			private static final long serialVersionUID = -1934111381215793111L;

                			@Override
                			public String getName()
 	                        {
 	                            return "Edit Name";
 	                        }
                			@Override
							protected boolean canUpdate(PersistenceStructure structure) {
                				return true;
							}
                			@Override
							protected ValueComponent getEditComponent()
 	                        {
 	                            final EditTextField comp = new EditTextField();

 	                            try
 	                            {
 	                                // The text field starts with the first selected object's name,
 	                                // or stays empty when nothing is selected.
 	                                if(selectedStructures.size() > 0)
 	                                {
 	                                    comp.setText(selectedStructures.get(0).getObject().getName());
 	                                }

 	                                return comp;
 	                            }
 	                            catch(final PersistenceExceptionUnchecked e)
 	                            {
 	                                throw e;
 	                            }
								
 	                        }
                			@Override
							protected Object getValue(PersistenceStructure structure) {
								return structure.getObject().getName();
							}
                			@Override
							protected void updateValue(PersistenceStructure structure, Object valueObject) {
								ClcObject object = structure.getObject();
                				String oldName = object.getName();
                				object.startUndoAndEventBlock(getName());
 								try{
 									HistoryEntry entry1 = new HistoryEntry("Name changed", manager);
 									entry1.addParameterEntry("Old name", oldName.toString());
 									entry1.addParameterEntry("New name", valueObject.toString());
 									object.addHistory(entry1);
 									structure.getParent().renameChild(structure, (String) valueObject);
 								}catch (final PersistenceExceptionUnchecked e)
 		                        {
 		                        	// a failed rename is not passed on; the block is still closed below
 		                        	return;
 		                        }finally
 		                        {
 		                        	// The finally block runs after the early return too, so the
 		                        	// model is refreshed whether or not the rename worked.
 		                        	object.endUndoAndEventBlock();
 		                        	if(modelListener != null)
 		                        	modelListener.actionPerformed(new ActionEvent(this,0,getName()));
 		                        }
 							}
                		};
                	}else{
                		// Tries a structure-based editor for this cell first.
                		action =  TabularTools.getEditCellActionPersistenceStructure(row, column, getSelectedStructures(), this, folder, modelListener);
                	
                		if(action == null)
                		{
                			// Fallback: only selected structures whose type is Sequence or a
                			// subtype are passed to the sequence editor.
                			final List<Sequence> sequences = new ArrayList<Sequence>();
                			for(PersistenceStructure s : getSelectedStructures()){
                				if(Sequence.class.isAssignableFrom(s.getType())){
                					sequences.add((Sequence) s.getObject());
                				}
                			}
                			action =  TabularTools.getEditCellActionSequence(row, column, sequences, this, folder, modelListener);
                		}
                	}
                }
                else
                {
                    // Custom columns are shifted by the built-in count. For example, with 11
                    // built-in columns, column 13 asks the custom model for column 2, and the
                    // first action it offers is used.
                    action = (ClcAction)customTableModel.getCellActionGroup(
                        row,
                        column - columnNames.length,
                        selectedRows,
                        table,
                        event).getContainedActions().get(0);
                }

                // When no editor fits the cell, only restore and delete are offered.
                if(action != null)
                {
                    action.init(workbenchManager);
                    actionGroup.addAction(action);
                }
            }
        }

        return actionGroup;
    }

    /**
     * Stops at the first entry that is not a FolderObject. An empty array returns false.
     */
    private boolean containsNonFolder(final ClcObject[] objects)
    {
        for(final ClcObject object : objects)
        {
            if(!(object instanceof FolderObject))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * @param column index
     * @return 	the column name
     */
    @Override
    public String getColumnName(final int column)
    {
        // With 11 built-in columns, index 10 is "Linear" and index 11 is the custom model's column
        // 0.
        if(column < columnNames.length)
        {
            return columnNames[column];
        }
        return customTableModel.getColumnName(column - columnNames.length);
    }

    /**
     * @param column index
     * @return The Class of the data in the column
     */
    @Override
    public Class<?> getColumnClass(final int column)
    {
        if(column < columnNames.length)
        {
            return columnClasses[column];
        }
        return customTableModel.getColumnClass(column - columnNames.length);
    }


    /**
     * @return the number of rows in the table
     */
    @Override
    public int getRowCount()
    {
        return rows.size();
    }

    /**
     * @return the number of columns in the table
     */
    @Override
    public int getColumnCount()
    {
        // Total width is the built-in columns plus however many the custom model has.
        return columnNames.length + customTableModel.getColumnCount();
    }

    /**
     * returns true if any of the selected objects are recycled
     *
     * @return true if any of the selected objects are recycled
     */
    public boolean hasRecycledSelection()
    {
    	// An empty selection returns false; the loop checks every entry without stopping early.
    	final List<PersistenceStructure> selected = getSelectedStructures();
        boolean result = false;

        for (PersistenceStructure pe : selected) {
			if (PersistenceUtil.isRecycled((pe))) {
				result = true;
			}
		}

        return result;
    }

    @Override
    public void rowsSelected(final int[] rows)
    {
        // The same array is stored and forwarded, so both models use one selection for their
        // actions.
        selectedRows = rows;
        customTableModel.rowsSelected(rows);
    }

    /**
     * Returns the selected rows. <code>null</code> until a selection has been reported.
     *
     * @return the selected rows
     */
    public int[] getSelectedRows()
    {
        return selectedRows;
    }

    /////////////////////////////////////////////////////////////
    void insertRow(final PersistenceStructure structure, final int index)
    {
        // RowData reads all of its cell values in its constructor, so object access happens at
        // insert time, not at paint time. index must be between 0 and rows.size(), or
        // ArrayList.add throws IndexOutOfBoundsException. The structures list is not changed here.
        final RowData row = new RowData(structure);
        rows.add(index, row);
        onRowInserted(structure, index);
    }

    void removeRow(final PersistenceStructure structure)
    {
        // An unknown id makes this a no-op, so removing twice is harmless.
        final int row = indexOfStructure(structure);

        if(row < 0)
        {
            return;
        }

        rows.remove(row);
        // Removes the same index from structures, which relies on both lists sharing one order.
        structures.remove(row);
        onRowRemoved(row);
    }
    
    protected void onRowInserted(final PersistenceStructure structure, final int row)
    {
    }

    protected void onRowRemoved(final int row)
    {
    }

    /**
     * @param row the row whose value is to be looked up
     * @param column the column whose value is to be looked up
     * @return the value Object at the specified cell
     */
    @Override
    public Object getValueAt(
        final int row,
        final int column)
    {
        if(column < columnNames.length)
        {
            // Built-in cells return the values cached in RowData when the row was made.
            return rows.get(row).getValue(column);
        }
        return customTableModel.getValueAt(row, column - columnNames.length);
    }

    ClcObject getObjectAt(final int row)
    {
        // Resolved through the row's structure, so the object may be loaded on this call.
        return getStructureAt(row).getObject();
    }

    /**
     * Returns the PersistenceStructure specified by row.
     *
     * @param row index of the structure of interest
     * @return the PersistenceStructure specified by row
     */
    public PersistenceStructure getStructureAt(final int row)
    {
        return rows.get(row).getStructure();
    }

    /**
     * Returns a list of PersistenceStructure objects for the currently
     * selected rows.
     *
     * @return a list of selected PersistenceStructure objects
     */
    public List<PersistenceStructure> getSelectedStructures()
    {
        // The local array shadows the rows field. Entries keep selection order, and an index at or
        // beyond the row count throws.
        final int[] rows = getSelectedRows();
        final List<PersistenceStructure> structures = new ArrayList<>();

        for(int i = 0; i < rows.length; i++)
        {
            structures.add(getStructureAt(rows[i]));
        }

        return structures;
    }

    /**
     * Returns a list of Objects for the currently selected rows.
     *
     * @return a list of selected objects
     */
    public ClcObject[] getSelectedObjects()
    {
        final int[] rows = getSelectedRows();
        // Same mapping as getSelectedStructures, returning the objects.
        final ClcObject[] objects = new ClcObject[rows.length];

        for(int i = 0; i < rows.length; i++)
        {
            objects[i] = getObjectAt(rows[i]);
        }

        return objects;
    }

    /**
     * Stops listening to the folder and drops pending updates.
     */
    public void dispose()
    {
        // After this, container events stop reaching the model and any queued updates are dropped.
        folder.getPersistenceContainer().removeListener(persistenceListener);
        pendingRunnables.clear();
    }

    /**
     * Fires row update events for the given rows on the event thread.
     */
    public void fireRowsUpdated(final int[] rows)
    {
        // Posted rather than fired directly, so callers on any thread can use it.
        SwingUtilities.invokeLater(new RowsUpdatedRunnable(this, rows));
    }

    void runOrDefer(final Runnable runnable)
    {
        if(!refreshing)
        {
            // Runs on the calling thread; the insert and remove runnables only post further work
            // to the event thread.
            runnable.run();
        }
        else
        {
            pendingRunnables.add(runnable);
        }
    }

    /**
     * Clearing the flag replays queued runnables in the order they were queued. Setting it only
     * empties the queue. In both cases the hook is called with the new value.
     */
    void setRefreshing(final boolean value)
    {
        refreshing = value;

        if(!refreshing)
        {
            for(final Runnable runnable : pendingRunnables)
            {
                runnable.run();
            }
        }

        pendingRunnables.clear();
        onRefreshingChanged(refreshing);
    }

    protected void onRefreshingChanged(final boolean value)
    {
    }
    
    /**
     * Icon used in the "Type" column that draws the wrapped icon unchanged and carries the
     * object's type name.
     */
    protected static class LabelledIcon implements Icon
    {
        private final Icon icon;
        private final String text;

        public LabelledIcon(final Icon icon, final String text)
        {
            super();
            this.icon = icon;
            this.text = text;
        }

        /**
         * Draw the icon at the specified location. Icon implementations may use the Component argument to get properties useful for painting,
         * e.g. the foreground or background color.
         *
         * @param c the Component to paint the icon for
         * @param g the graphic drawing context
         * @param x the X coordinate of the icon's top-left corner
         * @param y the Y coordinate of the icon's top-left corner
         */
        @Override
        public void paintIcon(final Component c, final Graphics g, final int x, final int y)
        {
            icon.paintIcon(c, g, x, y);
        }

        /**
         * Returns the icon's width.
         *
         * @return an int specifying the fixed width of the icon.
         */
        @Override
        public int getIconWidth()
        {
            return icon.getIconWidth();
        }

        /**
         * Returns the icon's height.
         *
         * @return an int specifying the fixed height of the icon.
         */
        @Override
        public int getIconHeight()
        {
            return icon.getIconHeight();
        }
        
        @Override
		public String toString()
        {
            // String conversion of the cell gives the type name instead of the icon's own text.
            return text;
        }
    }

    /////////////////////////////////////////////////////////////////
    private final class RowData
    {
        /**
         * One slot per built-in column, sized from columnNames when the row is created, so it
         * matches the columns current at that time.
         */
        private final Object[] values = new Object[columnNames.length];
        private final PersistenceStructure structure;

        public Object getValue(final int column)
        {
            return values[column];
        }

        public PersistenceStructure getStructure()
        {
            return structure;
        }

        /**
         * Filling values here means that a persistence error while reading a value only turns that
         * cell into null.
         */
        public RowData(final PersistenceStructure structure)
        {
            this.structure = structure;
            fillValues();
        }

        /**
         * Slots are written in the same order as the columns in initColumns, and i advances once
         * per column. Any reordering must change both places together.
         */
        private void fillValues()
        {
            if(FolderTableModel.this instanceof DerivedFolderTableModel)
            {// the subclass fills the values itself
                return;
            }

            int i = 0;

            // type
            try
            {
                // An object that is null gets an empty label. An error reading the icon or type
                // leaves the cell null.
                values[i] = new LabelledIcon(structure.getIcon(),
                    structure.getObject() == null
                        ? ""
                        : structure.getObject().getTypeName());
            }
            catch(final PersistenceExceptionUnchecked e)
            {
                values[i] = null;
            }
            i++;

            // object name
            values[i] = structure.getName();
            i++;

         // last modified
            if(structure instanceof PersistenceElement){
            	try
            	{
            		final Date date = structure.getObject().getHistory().getLastModified();
            		values[i] = date;            		
            	}
            	catch(final PersistenceExceptionUnchecked e)
            	{
            		values[i] = null;
            	}
            } else {
            	values[i] = null;
            }
            i++;
            
            // Modified by
            if(structure instanceof PersistenceElement){
            	try
            	{
            		values[i] = structure.getObject().getHistory().getLastModifiedBy();            		
            	}
            	catch(final PersistenceExceptionUnchecked e)
            	{
            		values[i] = null;
            	}
            } else {
            	values[i] = null;
            }
            i++;
            
            // description - only persistence elements have a description
            if (structure instanceof PersistenceElement){
	            // A non-null description passes through StringTools.replaceBackSlashNs before it
	            // is cached.
	            String description = ((PersistenceElement)structure).getDescription();
	
	            if(description != null)
	            {
	                description = StringTools.replaceBackSlashNs(description);
	            }
	
	            values[i] = description;
            }
            else{
            	values[i] = null;
            }
            i++;

            // number of objects for clcobject
            if(FolderObject.class.isAssignableFrom(structure.getType()))
            {
                final FolderObject folder = (FolderObject)structure.getObject();
                int numberOfObjects = 0;

                try
                {
                    // Counts children by walking the listing. For example, three entries give 3.
                    // Any exception here, not only a persistence error, leaves the cell null.
                    final Iterator<?> iterator = folder.getPersistenceContainer().list();

                    while(iterator.hasNext())
                    {
                        numberOfObjects++;
                        iterator.next();
                    }

                    values[i] = numberOfObjects;
                }
                catch(final Exception e)
                {
                    values[i] = null;
                }
            }
            else if(Sequence.class.isAssignableFrom(structure.getType()))
            {
                try
                {
                    values[i] = ((Sequence)structure.getObject()).getLength();
                }
                catch(final PersistenceExceptionUnchecked e)
                {
                    values[i] = null;
                }
            }
            else if(SequenceList.class.isAssignableFrom(structure.getType()))
            {
                try
                {
                    values[i] = ((SequenceList)structure.getObject()).size();
                }
                catch(final PersistenceExceptionUnchecked e)
                {
                    values[i] = null;
                }
            }
            else if(SequenceCluster.class.isAssignableFrom(structure.getType()))
            {
                try
                {
                    final SequenceCluster fragmentCluster = (SequenceCluster)structure.getObject();
                    // Uses the consensus sequence length when a consensus exists, otherwise the
                    // cluster's main sequence length.
                    values[i] = fragmentCluster.getConsensus() == null
                        ? fragmentCluster.getMainSequenceLength()
                        : fragmentCluster.getConsensus().getSequence().getLength();
                }
                catch(final PersistenceExceptionUnchecked e)
                {
                    values[i] = null;
                }
            }
            else if(SequenceClusterList.class.isAssignableFrom(structure.getType()))
            {
                try
                {
                    values[i] = ((SequenceClusterList)structure.getObject()).size();
                }
                catch(final PersistenceExceptionUnchecked e)
                {
                    values[i] = null;
                }
            }
            else if(Alignment.class.isAssignableFrom(structure.getType()))
            {
                try
                {
                    values[i] = ((Alignment)structure.getObject()).getLength();
                }
                catch(final PersistenceExceptionUnchecked e)
                {
                    values[i] = null;
                }
            }
            else
            {
                // Other types show no size.
                values[i] = null;
            }
            i++;
            
            //First 50 symbols
            if(Sequence.class.isAssignableFrom(structure.getType()))
            {
                try
                {
                	final Sequence sequence = (Sequence) structure.getObject();
                    int length = 0;
                    try
                    {
                       // Clamps to 50. A 30-symbol sequence shows all 30, and a 1000-symbol one
                       // shows the first 50.
                       length = sequence.getLength() < 50 ? sequence.getLength() : 50;
                    }
                    catch(final PersistenceExceptionUnchecked e){
                    	throw e;
                    }

                    // Symbols from position 0 up to the clamped length, turned into text with the
                    // sequence's own alphabet. An error here or above leaves the cell null.
                    values[i] = AlphabetTools
            				.convertToString(
            				sequence.getSymbols(0,length), 
            				sequence.getAlphabet());
                }
                catch(final PersistenceExceptionUnchecked e)
                {
                    values[i] = null;
                }
            }
            else
            {
                values[i] = null;
            }
            i++;
            
            //Latin name
            if(Sequence.class.isAssignableFrom(structure.getType()))
            {
                try
                {
                	// Latin name, taxonomy and common name below are filled only for sequences;
                	// other types get null.
                	values[i] = ((Sequence)structure.getObject()).getLatinName();
                }
                catch(final PersistenceExceptionUnchecked e)
                {
                    values[i] = null;
                }
            }
            else
            {
                values[i] = null;
            }
            i++;
            
            //Taxonomy
            if(Sequence.class.isAssignableFrom(structure.getType()))
            {
                try
                {
                	values[i] = ((Sequence)structure.getObject()).getTaxonomy();
                }
                catch(final PersistenceExceptionUnchecked e)
                {
                    values[i] = null;
                }
            }
            else
            {
                values[i] = null;
            }
            i++;
            
            //Common name
            if(Sequence.class.isAssignableFrom(structure.getType()))
            {
                try
                {
                	values[i] = ((Sequence)structure.getObject()).getCommonName();
                }
                catch(final PersistenceExceptionUnchecked e)
                {
                    values[i] = null;
                }
            }
            else
            {
                values[i] = null;
            }
            i++;
            
            //Linear
            if(Sequence.class.isAssignableFrom(structure.getType()))
            {
                try
                {
                	final boolean linear = ((Sequence)structure.getObject()).isLinear();
                	
                	// The topology flag is shown as the word "Linear" or "Circular".
                	values[i] = linear ? "Linear" : "Circular";
                	
                }
                catch(final PersistenceExceptionUnchecked e)
                {
                    values[i] = null;
                }
            }
            else
            {
                values[i] = null;
            }
            // i ends at 11, equal to the number of built-in columns, so every slot has been
            // written.
            i++;
        }
        
    
    }
    
}
