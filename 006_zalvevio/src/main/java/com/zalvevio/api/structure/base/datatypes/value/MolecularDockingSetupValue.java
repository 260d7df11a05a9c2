/*
 * Serializable docking setup. It holds untyped references to the target proteins, chains,
 * cofactors, water molecules and nucleic acids. It also holds the docking volume, the cavity
 * container and a visualization ID.
 */
package com.zalvevio.api.structure.base.datatypes.value;

/** Store information about a MolecularDockingSetup object. */
public class MolecularDockingSetupValue extends AbstractProjectItemValue {
	private static final long serialVersionUID = 1L;

	public Object targetProteins;
	public Object targetChains;
	public Object targetCofactors;
	public Object targetWatermolecules;
	public Object dockingVolume;
	public Object cavityContainer;

	public Object targetNucleicAcids;

	public int visualizationID;
}
