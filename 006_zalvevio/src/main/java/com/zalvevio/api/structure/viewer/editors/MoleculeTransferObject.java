package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.structure.base.datatypes.Molecule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The category is captured when the object is built and written back to each molecule whenever
 * getMolecules is called.
 */
public class MoleculeTransferObject implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final List<MoleculeWithCategory> moleculesWithCategory = new ArrayList<MoleculeWithCategory>();

	private final String clcObjectSourceID;

	/**
	 * A transfer object whose purpose is to transport molecules.
	 * 
	 * @param molecules
	 *            the molecule(s)
	 * @param clcObjectSourceID
	 *            the ID of the source this object originated from
	 */
	public MoleculeTransferObject(List<Molecule> molecules, String clcObjectSourceID)
	{
		for (Molecule m : molecules)
		{
			moleculesWithCategory.add(new MoleculeWithCategory(m));
		}
		this.clcObjectSourceID = clcObjectSourceID;
	}

	public String getClcObjectSourceID()
	{
		return clcObjectSourceID;
	}

	/**
	 * Returns a new list on every call, and resets each molecule's category to the captured value,
	 * overwriting any change made since.
	 */
	public List<Molecule> getMolecules()
	{
		List<Molecule> molecules = new ArrayList<Molecule>();
		for (MoleculeWithCategory m : moleculesWithCategory)
		{
			molecules.add(m.getMolecule());
		}
		return molecules;
	}

	@Override
	public String toString()
	{
		return String.format("MoleculeTransferObject[%s molecules]", moleculesWithCategory.size());
	}

	/** Keeps a molecule's category so it is restored when the molecule is taken out again. */
	private static class MoleculeWithCategory implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private final Molecule molecule;
		private final Molecule.Category category;

		public MoleculeWithCategory(Molecule molecule)
		{
			this.molecule = molecule;
			// Read now, so later changes to the molecule's category do not survive the transfer.
			category = molecule.getCategory();
		}

		public Molecule getMolecule()
		{
			molecule.setCategory(category);
			return molecule;
		}
	}
}
