/*
 * Stores docking poses as a molecule table, with an optional input Project owned as its only
 * contained object and copied along with the table. prune trims the table in two stages: it first
 * keeps a set number of poses for each ligand, then sorts all rows by score and keeps a percentage
 * of them. The score column named by index must hold Double values, because both comparators cast
 * to Double.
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

public final class DockingResultsTable extends LargeMoleculeTable
{

	private DockingResultsTable()
	{

	}

	public static DockingResultsTable create(String name, DataHeader header)
	{
		DockingResultsTable dr = new DockingResultsTable();
		dr.startNoUndoBlock();
		dr.setName(name);
		dr.endNoUndoBlock();
		// The header is stored as given, not copied.
		dr.header = header;
		return dr;
	}

	public static DockingResultsTable create()
	{
		return create("", DataHeader.EMPTY_HEADER);
	}

	@Override
	public List<ClcObject> getContainedObjects()
	{
		if (inputProject == null)
		{
			return Collections.emptyList();
		}
		return Collections.singletonList((ClcObject)inputProject);
	}

	protected void deepCopyFieldsTo(DockingResultsTable clone)
	{
		super.deepCopyFieldsTo(clone);
		if (inputProject != null)
		{
			// The clone gets its own copy of the project, and that copy is re-parented to the
			// clone, not the original table.
			clone.inputProject = (Project) inputProject.createObject();
			clone.inputProject.setContainerObject(clone);
		}
	}

	@Override
	protected ClcObject createObjectInner()
	{
		DockingResultsTable clone = new DockingResultsTable();
		clone.startNoUndoBlock();
		deepCopyFieldsTo(clone);
		clone.setDirty(true);
		clone.endNoUndoBlock();
		return clone;
	}

	public static DockingResultsTable createForDeserialization()
	{
		DockingResultsTable dr = new DockingResultsTable();
		return dr;
	}

	@Override
	public Icon getIcon()
	{
		return IconLoader.loadIcon("clcobjects/docking_results_table_16_n_p.png");
	}

	/**
	 * Example: 30 rows, 10 ligands, 2 poses wanted gives runsPerLigand 3 and pruningSize 10; each
	 * ligand block i loses index i*3+2. With keepPercentage 50, keep = ceil(0.5*20) = 10, and the
	 * range from 10 to 20 is removed.
	 */
	public void prune(int scoreColumnIndex, int numberOfLigands, int numberOfPosesReturned,
			int keepPercentage) throws InterruptedException
	{
		int pruningSize = getMoleculeCount() - numberOfLigands * numberOfPosesReturned;

		int runsPerLigand = getMoleculeCount() / numberOfLigands;

		// Per-ligand trimming is skipped when each ligand already has exactly the wanted count or
		// only one run.
		if (runsPerLigand != numberOfPosesReturned && runsPerLigand > 1)
		{
			// Sorting by name and then by ascending score makes same-name rows contiguous with the
			// lowest scores first; the index arithmetic below expects each ligand to occupy
			// exactly runsPerLigand consecutive rows.
			sort(scoreColumnIndex);

			int[] indices = new int[pruningSize];
			int index = 0;
			for (int i = 0; i < numberOfLigands; i++)
			{
				for (int j = numberOfPosesReturned; j < runsPerLigand; j++)
				{
					int moleculeIndex = i * runsPerLigand + j;
					indices[index] = moleculeIndex;
					index++;
				}
			}

			// All indices are gathered first and removed in one call, so removals do not shift the
			// positions computed above.
			removeMolecules(indices);
		}

		sortByScoreOnly(scoreColumnIndex);
		if (keepPercentage < 100)
		{
			int keep = (int) Math.ceil(((double)keepPercentage / 100) * getMoleculeCount());
			// At least one row is kept, even for a keepPercentage of 0.
			keep = Math.max(1, keep);

			Range range = new RangeImpl(keep, getMoleculeCount());
			removeMolecules(range);
		}
	}

	public void sortByScoreOnly(final int scoreColumnIndex) throws InterruptedException
	{
		sort(
				new Comparator<Molecule>()
				{
					@Override
					public int compare(Molecule o1, Molecule o2)
					{
						// Ascending Double order, so the lowest score comes first; a non-Double
						// value throws ClassCastException.
						return ((Double)o1.getMoleculeData().getData().get(scoreColumnIndex)).compareTo(((Double)o2.getMoleculeData().getData().get(scoreColumnIndex)));
					}}, NullActivity.INSTANCE);
	}

	private void sort(final int scoreColumnIndex) throws InterruptedException
	{
		sort(
				new Comparator<Molecule>()
				{
					@Override
					public int compare(Molecule o1, Molecule o2)
					{
						int c = o1.getName().compareTo(o2.getName());
						if (c == 0)
						{
							c = ((Double)o1.getMoleculeData().getData().get(scoreColumnIndex)).compareTo(((Double)o2.getMoleculeData().getData().get(scoreColumnIndex)));
						}
						return c;
					}}, NullActivity.INSTANCE);
	}

	// -----------------------------------------------------------------
	//  ClcObject implementation overrides
	// -----------------------------------------------------------------
	@Override
	public String getTypeName()
	{
		return "Docking Results Table";
	}

	public Project getInputProject()
	{
		return inputProject;
	}

	public void setInputProject(Project p)
	{
		inputProject = p;
		// The table becomes the project's container; passing null throws NullPointerException
		// here.
		inputProject.setContainerObject(this);
	}

	private Project inputProject;

	// -----------------------------------------------------------------
	//  Serialization implementation code
	// -----------------------------------------------------------------
	@Override
	public void restoreState(Object obj) throws ObjectStreamException
	{
		DockingResultsTableValue d = (DockingResultsTableValue) obj;
		super.restoreState(d);
		inputProject = (Project) d.inputProject;

		// Runs after inputProject is assigned, so it sees the restored project.
		initializeContainedObjects();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		DockingResultsTableValue d = new DockingResultsTableValue();
		// The base table's state is written into the same value object before the project is
		// added.
		super.writeReplace(d);
		d.inputProject = inputProject;
		return d;
	}

}
