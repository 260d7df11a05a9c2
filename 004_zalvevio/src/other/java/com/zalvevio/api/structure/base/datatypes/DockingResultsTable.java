/*
 * Holds docking results as a molecule table that can also contain one input Project and registers
 * itself as that project's container. New tables come from create, which sets the name and header,
 * or from createObjectInner, which deep-copies the fields and the input project. For
 * deserialization, createForDeserialization is called first and then restoreState. prune trims
 * rows in two stages: first it keeps a fixed number per group in name-then-score order, then it
 * keeps a top percentage of all rows by score.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.datatypes.value.DockingResultsTableValue;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

public final class DockingResultsTable extends LargeMoleculeTable {

	private Project inputProject;
	
	private DockingResultsTable() {
	}
	
	public static DockingResultsTable create(String name, DataHeader header) {
		DockingResultsTable table = new DockingResultsTable();
		table.startNoUndoBlock();
		table.setName(name);
		table.endNoUndoBlock();
		table.header = header;
		return table;
	}
	
	public static DockingResultsTable create() {
		return create("", DataHeader.EMPTY_HEADER);
	}

	@Override
	public List<ClcObject> getContainedObjects() {
		// Gives an empty list when no input project is set, and otherwise a list holding only that
		// project.
		if (inputProject == null) return Collections.emptyList();
		return Collections.<ClcObject>singletonList(inputProject);
	}
	
	/**
	 * The copied project is made the child of the new table, so the copy does not point back to
	 * this table.
	 */
	protected void deepCopyFieldsTo(DockingResultsTable table) {
		super.deepCopyFieldsTo(table);
		if (inputProject != null) {
			table.inputProject = (Project) inputProject.createObject();
			table.inputProject.setContainerObject(table);		
		}		
	}
	
	@Override
	protected ClcObject createObjectInner() { 
		DockingResultsTable table = new DockingResultsTable();
		table.startNoUndoBlock();
		deepCopyFieldsTo(table);
		table.setDirty(true);
		table.endNoUndoBlock();
		return table;
	}
	
	public static DockingResultsTable createForDeserialization() {
		return new DockingResultsTable();
	}

	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon("clcobjects/docking_results_table_16_n_p.png");
	} 

	/**
	 * Keeps <code>keepPerGroup</code> molecules of each group and then the first <code>keepPercent</code> percent of all molecules, sorted by score.
	 * 
	 * @param scoreColumnIndex The index of the score column.
	 * @param groupCount The number of groups present.
	 * @param keepPerGroup The number of molecules of each group to keep.
	 * @param keepPercent The percentage of molecules found <b>overall</b> to keep, so this value CAN invalidate <code>keepPerGroup</code> if too low.
	 * @throws InterruptedException 
	 */
	public void prune(int scoreColumnIndex, int groupCount, int keepPerGroup, int keepPercent) throws InterruptedException
	{		
		// Assumes the table is made of groupCount equal blocks, and groupCount must not be zero.
		// For example, 12 molecules in 3 groups with keepPerGroup 2 give groupSize 4 and
		// removeTotal 6.
		int removeTotal = getMoleculeCount() - groupCount * keepPerGroup;
		int groupSize = getMoleculeCount() / groupCount;

		// Skipped when each block already has exactly keepPerGroup rows or a block has at most one
		// row.
		if(groupSize != keepPerGroup && groupSize > 1)
		{
            // Orders rows by name and then by ascending score, so block i fills positions
            // i*groupSize to i*groupSize+groupSize-1. In the example above, positions 2,3,6,7,10
            // and 11 are removed.
            sort(scoreColumnIndex);
            int[] removeList = new int[removeTotal];
            int k = 0;
            for(int i = 0; i < groupCount; i++)
            {
                for(int j = keepPerGroup; j < groupSize; j++)
                {
                    removeList[k++] = i * groupSize + j;
                }
            }
            removeMolecules(removeList);
		}

		sortByScoreOnly(scoreColumnIndex);
		if(keepPercent < 100)
		{
			// Rounds up. For example, 25 percent of 6 molecules is ceil(1.5) = 2 rows kept, and
			// the range from 2 up to the count is removed.
			int newTotal = (int) Math.ceil(keepPercent/(double)100 * getMoleculeCount());
			// At least one molecule stays even when keepPercent is 0.
			newTotal = Math.max(1, newTotal);
			removeMolecules(new RangeImpl(newTotal, getMoleculeCount()));
		}
	}
	
	/**
	 * Sorts by ascending score. The column value is cast to Double, so each row must hold a
	 * non-null Double there.
	 */
	public void sortByScoreOnly(final int scoreColumnIndex) throws InterruptedException {
        sort(new Comparator<Molecule>() {

            @Override
            public int compare(Molecule o1, Molecule o2) {
                Double d1 = (Double) o1.getMoleculeData().getData().get(scoreColumnIndex);
                Double d2 = (Double) o2.getMoleculeData().getData().get(scoreColumnIndex);
                return d1.compareTo(d2);
            }
        }, NullActivity.INSTANCE);
    }

	private void sort(final int scoreColumnIndex) throws InterruptedException {
	    sort(new Comparator<Molecule>() {

			@Override
			public int compare(Molecule m1, Molecule m2) {
				int comp = m1.getName().compareTo(m2.getName());
				if(comp == 0)
				{
				    Double v1 = (Double) m1.getMoleculeData().getData().get(scoreColumnIndex);
					Double v2 = (Double) m2.getMoleculeData().getData().get(scoreColumnIndex);
					comp = v1.compareTo(v2);
				}
				return comp;
			}
		}, NullActivity.INSTANCE);
	}

	@Override
	public String getTypeName() {
		return "Docking Results Table";
	}

	public Project getInputProject() {
		return inputProject;
	}
	
	/**
	 * The argument must not be null, since setContainerObject is called on it.
	 */
	public void setInputProject(Project inputProject) {
		this.inputProject = inputProject;
		this.inputProject.setContainerObject(this);
	}

	@Override
	public void restoreState( Object value ) throws ObjectStreamException {
		DockingResultsTableValue v = (DockingResultsTableValue) value;
		super.restoreState(v);
		inputProject = (Project) v.inputProject;
		// Runs after inputProject is assigned, so the restored project is present when contained
		// objects are set up.
		initializeContainedObjects();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		DockingResultsTableValue v = new DockingResultsTableValue();
		super.writeReplace(v);
		v.inputProject = inputProject;
		return v;
	}

}
