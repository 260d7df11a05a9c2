/*
 * Serializable project state built on CLCObjectImplValue. It holds untyped collections of
 * proteins, ligands, poses, cofactors, nucleic acids and water molecules. It also holds the
 * working volume, cavity container, intermolecular bonds, docking setup, issue list and
 * selections.
 */
package com.zalvevio.api.structure.base.datatypes.value;

import com.zalvevio.data.framework.CLCObjectImplValue;

public class ProjectValue extends CLCObjectImplValue {
	private static final long serialVersionUID = 1;

	public Object proteins;
	public Object ligands;
	public Object poses;
	public Object cofactors;
	public Object nucleicAcids;
	public Object waterMolecules;

	public Object workingVolume;
	public Object cavityContainer;

	public Object intermolecularBonds;

	public Object molecularDockingSetup;
	public Object issueList;
	public Object selections;
	/**
	 * A string here, while the item values above store their visualization IDs as ints.
	 */
	public String visualizationID;
	public int projectItemVisualizationCounter;
}
