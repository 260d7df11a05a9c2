/*
 * Table editor for a single PhyloTree that shows the tree through a TreeTableModel and adds an
 * Import Metadata button below the table. It keeps table row selection and tree node selection in
 * step in both directions. initEditorInstance stores the tree and builds the model before the
 * superclass initialises, and createModelView adds the button and the two listeners after
 * super.createModelView(). cleanupInner detaches both listeners. Both listeners defer their work
 * with invokeLater and share an AtomicBoolean, so a change made by one side is not echoed back by
 * the other.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.metadataimport.ImportTreeMetadataAction;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloListener;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TreeTableEditor 
	extends GeneralTableEditor
{
    public static final String PLUGIN_GROUP = "progene";

    private PhyloTree tree = null;

    private RepaintableTableModel phyloTreeTableModel;
	private ListSelectionListener tableSelectionSynchronizer = null;
	private PhyloListener editorSelectionSynchronizer = null;
	
	public interface TableSelectionRestorer 
	{
		public void saveSelection();
		public void loadSelection();
	}
	
	/**
	 * Inner, non-static class, so it reads the editor's table field; each TreeTableModel made by
	 * newTreeTableModel gets a new instance.
	 */
	class TableSelectionRestorerImpl implements TableSelectionRestorer 
	{
		private final List<Integer> savedSelectedRows = new ArrayList<Integer>();
		/**
		 * loadSelection restores rows only when the table still has this many rows, because the
		 * saved entries are plain row indices.
		 */
		private int savedRowCount = 0;
		
		@Override
		public void saveSelection() 
		{
			// The list is cleared before the null check, so a save made with no table leaves
			// nothing from an earlier save.
			savedSelectedRows.clear();
			if (table == null)
				return;
			savedRowCount = table.getRowCount();
			for (int i = 0; i < table.getRowCount(); i++)
				if (table.getSelectionModel().isSelectedIndex(i))
					savedSelectedRows.add(i);
		}

		@Override
		public void loadSelection() 
		{
			if (table == null)
				return;
			// The selection is cleared even when the row count differs. Example: rows 2 and 3 are
			// saved out of 10, and the table now has 12 rows, so it ends with nothing selected.
			table.getSelectionModel().clearSelection();
			if (savedRowCount != table.getRowCount())
				return;
			selectTableRows(table, savedSelectedRows);
		}
	}
	
    public TreeTableEditor()
    {        
    }

    @Override
    public void initEditorInstance(WorkbenchManager manager, ClcObject[] objects, Workspace workspace)
    {
        // Only the first object is used, matching canEdit, which accepts exactly one class. The
        // tree is assigned first because createTableModel passes it to newTreeTableModel.
        tree = (PhyloTree) objects[0];
        createTableModel();
        super.initEditorInstance(manager, objects, workspace);
    }

    @Override
    public String getClassKey()
    {
        return "com.zalvevio.plugins.phylogeny.tree.editor.TreeTableEditor"; //$NON-NLS-1$
    }

    @Override
    public boolean canEdit(Class<?>[] editedClasses)
    {
        // A null array, or any length other than one, is rejected; subclasses of PhyloTree pass
        // through isAssignableFrom.
        if (editedClasses == null || editedClasses.length != 1)
                return false;
        return PhyloTree.class.isAssignableFrom(editedClasses[0]);
    }

    @Override
    public boolean isDefaultEditor()
    {
        return false;
    }
    
    @Override
    protected RepaintableTableModel createTableModel() 
    {
    	// Built lazily and cached, so later calls return the same model instance.
    	if (phyloTreeTableModel == null)
    		phyloTreeTableModel = newTreeTableModel(tree);
		return phyloTreeTableModel;
	}
	
	/**
	 * Protected, so subclasses can supply a different model; the default one gets a new restorer
	 * bound to this editor.
	 */
	protected RepaintableTableModel newTreeTableModel(PhyloTree tree)
    {
        return new TreeTableModel(tree, new TableSelectionRestorerImpl(), manager);
    }

    @Override
    protected JComponent createModelView()
    {
    	JComponent result = super.createModelView();
    	addButtonsBelowTable();
    	addTableEditorSelectionSynchronization();
		return result;
    }
    
	protected void addButtonsBelowTable()
	{
		addBelowTable(createButtonPanel());
	}

	private JPanel createButtonPanel()
	{
        JPanel panel = new JPanel(new GridBagLayout());
		JButton b = new JButton("Import Metadata");
		b.setToolTipText("Imports metadata from a file in table format");
		b.setEnabled(true);
		b.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Each click creates and initialises a new action bound to this editor's tree.
				ImportTreeMetadataAction action = new ImportTreeMetadataAction(tree);
				action.init(getManager());
				action.actionPerformed(e);
			}
		});
		// Cell (0,0) with no weight, anchored west, with 3 px top and bottom and 5 px left and
		// right insets.
		panel.add(b, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.WEST,new Insets(3,5,3,5),0,0));
		return panel;
	}
    
    @Override
    protected void cleanupInner()
    {
    	super.cleanupInner();
    	// Each listener is removed only if it was created, and its field is nulled so a second
    	// cleanup does nothing.
    	if (editorSelectionSynchronizer != null)
    	{
    		tree.getSelection().removeListener(editorSelectionSynchronizer);
    		editorSelectionSynchronizer = null;
    	}
    	if (tableSelectionSynchronizer != null)
    	{
    		table.getSelectionModel().removeListSelectionListener(tableSelectionSynchronizer);
    		tableSelectionSynchronizer = null;
    	}
    }
    
	private void addTableEditorSelectionSynchronization()
	{
		// Both listeners are built together under this check, so they share the one suppress flag
		// created below.
		if (editorSelectionSynchronizer == null)
		{
			// Whichever side wins compareAndSet(false, true) updates the other side. The flag is
			// reset only in a further invokeLater. Selection events caused by that update queue
			// their runnables before the reset runs, so those runnables see true and skip.
			final AtomicBoolean tableUpdateSuppress = new AtomicBoolean(false);
	        editorSelectionSynchronizer = new PhyloListener()
	        {
	            @Override
	            public void eventOccurred(PhyloEvent event, boolean isPrimary)
	            {
	                // Other PhyloEvent types are ignored.
	                if (event instanceof PhyloSelectionEvent)
	                {	
	                	SwingUtilities.invokeLater(new Runnable() 
	                	{
							@Override
							public void run() 
							{
								if (tableUpdateSuppress.compareAndSet(false, true))
								{
				                	table.getSelectionModel().clearSelection();
				                	List<Integer> selectedRows = new ArrayList<Integer>();
			                        // Node index i is treated as model row i and turned into a
			                        // view row with getViewRow before selecting.
			                        for (int i = 0; i < tree.getNodeCount(); i++)
			                            if (tree.getSelection().isNodeSelected(i))
			                            	selectedRows.add(getViewRow(i));
				                	selectTableRows(table, selectedRows);
				                	SwingUtilities.invokeLater(new Runnable() 
				                	{
										@Override
										public void run() 
										{
											tableUpdateSuppress.set(false);
										}
				                	});
								}
							}
	                	});
	                }
	            }
	        };
	        tableSelectionSynchronizer = new ListSelectionListener()
	        {
				@Override
				public void valueChanged(ListSelectionEvent e) 
	            {
	            	SwingUtilities.invokeLater(new Runnable() 
	            	{
						@Override
						public void run() 
						{
							if (tableUpdateSuppress.compareAndSet(false, true))
							{
								// newSel is indexed by model row, used as the node index. Each
								// selected model row must be below tree.getNodeCount(), or the
								// write throws ArrayIndexOutOfBoundsException.
								boolean [] newSel = new boolean[tree.getNodeCount()];
								Arrays.fill(newSel, false);
								int [] selRows = getSelectedModelRows();
								int n = selRows.length;
								for (int i = 0; i < n; i++)
									newSel[selRows[i]] = true;
								// The tree selection is rewritten only when at least one node
								// differs, so a table change that already matches the tree fires
								// no tree events.
								boolean diff = false;
								for(int i = 0; i < tree.getNodeCount(); i++)
									if (newSel[i] != tree.getSelection().isNodeSelected(i))
									{
										diff = true;
										break;
									}
								if (diff)
			                    {
			                        tree.startEventBlock();
			                        tree.getSelection().clear();
			                        tree.getSelection().setSelection(newSel);
			                        tree.firePhyloEvent(new PhyloPanToSelectionEvent());
			                        tree.endEventBlock();
			                    }
								SwingUtilities.invokeLater(new Runnable() 
								{
									@Override
									public void run() 
									{
										tableUpdateSuppress.set(false);
									}
								});
							}
						}
					});
	                
	            }
	        };
		}
        tree.getSelection().addListener(editorSelectionSynchronizer);
		table.getSelectionModel().addListSelectionListener(tableSelectionSynchronizer);
	}
	
	/*
	 * Utility method to avoid adding lots of rows to a selection. Selects the given rows in a table.
	 */
	private void selectTableRows(JTable table, List<Integer> rows)
	{
        // This early return is needed because the final addSelectionInterval after the loop would
        // otherwise unbox null bounds.
        if (rows.size() == 0)
        	return;
        
    	// Sorting happens in place, so the caller's list is reordered. Example: [7,2,3,4,9]
    	// becomes [2,3,4,7,9] and yields the intervals 2–4, 7–7 and 9–9. Duplicates only add the
    	// same interval again.
    	Collections.sort(rows);
    	ListSelectionModel sm = table.getSelectionModel();
    	Integer firstRow = null;
    	Integer endRow = null;
    	for (int row : rows)
    	{
    		if (firstRow == null)
    		{
    			firstRow = row;
    			endRow = row;
    		}
    		else
    		{
    			// A run grows while rows are consecutive; any gap closes it and starts a new one.
    			if (row == endRow + 1)
    				endRow ++;
    			else // end of section
    			{
    				sm.addSelectionInterval(firstRow, endRow);
    				firstRow = row;
    				endRow = row;
    			}
    		}
    	}	
    	// Adds the last run, which the loop itself never adds.
    	sm.addSelectionInterval(firstRow, endRow);
	}
}
