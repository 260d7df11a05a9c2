/*
 * Vets the input for docking and creates the docking algorithm for a given mode. Molecule Projects
 * are refused. A Molecule Table is refused when it is empty, when its header differs from the
 * first selected table, or when it has never been saved. Other object types are accepted here, and
 * the input is complete once anything is selected.
 */
package com.zalvevio.structure.base.algorithms.docking;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.algorithms.docking.DockingAlgoFacade;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.MoleculeTable;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.utils.TextUtils;

public class DockingAlgoFacadeImpl extends DockingAlgoFacade
{
	public static final int UNOBFUSCATED = 0;

	@Override
	public String validateAddingInput(ClcObject[] selected, ClcObject obj)
	{
		if (obj instanceof Project)
		{
			return "Molecule Projects are not allowed as input";
		}
		if (obj instanceof MoleculeTable)
		{
			MoleculeTable mt = (MoleculeTable) obj;
			if (mt.getMoleculeCount() == 0)
			{
				return "Molecule Table does not contain any ligands";
			}
			// The new table is compared only with the first selected one, which the cast assumes
			// is itself a Molecule Table.
			if (selected.length > 0)
			{
				DataHeader header = ((MoleculeTable) selected[0]).getHeader();
				// Headers must match in column count and pass isCompatible; checking the count
				// first rejects differing widths before the deeper check.
				if (header.count() != mt.getHeader().count() || !header.isCompatible(mt.getHeader()))
				{
					return TextUtils.pluralize("Molecule Table columns differ from selected table(s)", selected.length);
				}
			}
			// The save check comes after the header check, so an unsaved table with mismatched
			// columns gets the column message instead.
			if (obj.getSaveCount() == 0)
			{
				return "'" + obj.getName() + "' is not saved. Only saved input is allowed";
			}
		}
		return null;
	}

	@Override
	public boolean validateCompleteInput(ClcObject[] selected)
	{
		// Completion only requires a non-empty selection, since each table was already vetted as
		// it was added.
		return selected.length > 0;
	}

	@Override
	public Algo createDockingAlgo(ApplicationContext appContext, DockingAlgoFacade.DockingMode dockingMode)
	{
		Algo ret = new DockLigandsAlgo(appContext, dockingMode);
		return ret;
	}
}
