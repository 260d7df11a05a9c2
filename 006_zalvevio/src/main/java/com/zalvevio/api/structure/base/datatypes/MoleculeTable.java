package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.structure.base.datatypes.events.EventListener;
import com.zalvevio.api.structure.base.io.ExportTarget;
import com.zalvevio.api.structure.base.io.ImportTarget;

import java.util.List;

/**
 * A table of molecules with associated molecule data. Molecule tables can be
 * imported into and exported from, and hold a header describing the molecule
 * data columns, along with a row selection that listeners can follow.
 **/
public interface MoleculeTable extends ClcObject, IssueProvider, ImportTarget, ExportTarget, Tabular
{
	public List<Molecule> getMolecules();
	public Molecule getMolecule(int index);
	public int getMoleculeCount();
	public void addMolecule(Molecule m);
	/**
	 * The returned Range identifies the added rows and can be passed to removeMolecules(Range).
	 */
	public Range addTableMolecules(List<Molecule> mols, boolean fireEvents);
	public void removeMolecules(Range range);
	public void removeMolecules(int[] rows);

	public int getRowIndex(MoleculeReference mr);


	/**
	 * See documentation for the intended use for this method in BaseIssueProvider.
	 */
	public void moleculesModified(List<Molecule> mols, List<Issue> issuesToBeRemoved, List<Issue> issuesToBeAdded);


	/**
	 * Returns the header describing the molecule data columns of this table.
	 *
	 * @return The DataHeader of this table.
	 */
	public DataHeader getHeader();
	/**
	 * MoleculeTableModelHelper reads the header on every call, so its column count and names
	 * follow this setter.
	 */
	public void setHeader(DataHeader names);

	/**
	 * colInd indexes the molecule data columns only. The table model subtracts its fixed leading
	 * columns before calling here.
	 */
	public Object getMoleculeData( int rowIndex, int colInd );
	public void setMoleculeData( int rowIndex, int colInd, Object o );

	/**
	 * This method is called to carry out the finer tweakings one need to do when
	 * the header structure has changed (whatever the logical grounds for that is).
	 */
	public void fireHeaderStructureChanged();


	/**
	 * Call this method to update the selection on the table. This will fire off
	 * any "SelectionChangedEvent" to any listeners of this table.
	 * @param selectedRows A list of all rows that should be selected. May not be
	 * 			null.
	 * @param sender The object that fires off the message.
	 */
	public void selectionsChanged(int[] selectedRows, Object sender);


	/**
	 * Call this method to add a listener to this table. The listener can receive
	 * messages about changes to the selection.
	 * @param listener A synchronous event listener for the molecule table.
	 */
	public void addSelectionListener(EventListener<? super SelectionChangedEvent> listener);


	/**
	 * Call this method to remove a listener from this table.
	 * @param listener The listener to remove.
	 */
	public void removeSelectionListener(
			EventListener<? super SelectionChangedEvent> listener);


	/**
	 * Call this to get the rows affected by selections on this table. This is
	 * just a get-method to return the last set list of selected rows, so it may
	 * be out of date.
	 * @return An int array with list of the selected rows or an empty array if no
	 * 			selections.
	 */
	public int[] getSelection();


	/**
	 * Returns the table model controlling the view on the table.
	 * @return An implementation of ClcTableModel that can be queries to output
	 * 			the state/order of the molecule table.
	 */
	@Override
	public ClcTableModel getTableModel();

	// Inner classes.
	public static interface Range {
		public int getFrom();
		public int getTo();
		public int size();
		public int[] toIntArray();
	}


	/**
	 * An event for the molecule table listeners.
	 */
	public static class SelectionChangedEvent {
		/**
		 * The array is kept as passed, not copied, so later changes by the caller show through
		 * getSelectedRows.
		 */
		int[] selectedRows;
		Object sender;
		public SelectionChangedEvent( int[] selectedRows, Object sender ) {
			this.selectedRows = selectedRows;
			this.sender = sender;
		}
		public int[] getSelectedRows() {return selectedRows;}
		public Object getSender() {return sender;}
	}


}
