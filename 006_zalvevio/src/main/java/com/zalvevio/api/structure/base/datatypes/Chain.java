package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.ChainValue;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a peptide chain in a protein. A chain may contain several residues.
 * @see Residue
 */
public final class Chain extends AbstractProjectItem implements Replaceable
{

	// -----------------------------------------------------------------
	//  Public constructors
	// -----------------------------------------------------------------
	/**
	 * Empty constructor fulfilling serialization requirements.
	 */
	public Chain()
	{
		residues = new ArrayList<Residue>();
	}

	/**
	 * parent is transient and has to be supplied here or through setParent.
	 */
	Chain(String ID, Protein p)
	{
		residues = new ArrayList<Residue>();
		identifier = ID;
		parent = p;
	}

	/**
	 * Deep copies a chain
	 * @param c chain to copy
	 * @param oldToNew A mapping between atoms in the old protein and atoms in the new protein.
	 * @param oldToNewResidues A mapping between residues in the old protein and residues in the new protein. Updated with new residues.
	 */
	public Chain(Chain c, Map<Atom,Atom> oldToNew, Map<Residue,Residue> oldToNewResidues)
	{
		residues = new ArrayList<Residue>();
		identifier = c.identifier;
		parent = c.parent;
		for (Residue r : c.getResidues())
		{
			Residue newResidue = new Residue(r, oldToNew);
			newResidue.setParentChain(this);
			residues.add(newResidue);
			oldToNewResidues.put(r, newResidue);
		}
	}

	@Override
	public ProjectItem getProjectItemParent()
	{
		return parent;
	}

	/**
	 * @return "Protein Chain " followed by the identifier
	 */
	@Override
	public String getDisplayName()
	{
		return "Protein Chain " + identifier;
	}


	/**
	 * @return The identifier of the chain
	 */
	public String getIdentifier()
	{
		return identifier;
	}

	/**
	 * Sets the name of the chain
	 * @param ID The name to attach to this chain
	 */
	public void setIdentifier(String ID)
	{
		identifier = ID;
	}

	/**
	 * @return The protein to which this chain belongs
	 */
	public Protein getParent()
	{
		return parent;
	}

	/** Sets the parent of this chain
	 *
	 * @param p a protein
	 */
	public void setParent(Protein p)
	{
		parent = p;
	}

	/**
	 * Gets the current set of residues in the given chain.
	 * @return The current set of residues in the chain
	 */
	public List<Residue> getResidues()
	{
		return residues;
	}

	/**
	 * Creates a new residue in the chain.
	 * @param resName The name of the residue
	 * @param resSeq The sequence number of the residue in the chain
	 * @param insCode The insertion code of the residue (PDB style)
	 * @return The new residue
	 */
	public Residue addResidue(String resName, int resSeq, String insCode)
	{
		Residue r = new Residue(resName, resSeq, insCode, this);
		residues.add(r);
		return r;
	}

	public Residue addResidue(String resName, int resSeq)
	{
		return addResidue(resName, resSeq, "");
	}

	/**
	 * Removes a set of residues from this chain
	 * @param residueList residues to remove. They must belong to this chain
	 */
	public void removeResidues(List<Residue> residueList)
	{
		// Each residue's atoms and bonds are removed from the protein before the residue leaves
		// the list. The protein is invalidated only for a non-empty list. parent must be non-null.
		for (Residue r : residueList)
		{
			parent.removeAtomsAndBonds(r.getAtoms());
		}
		residues.removeAll(residueList);
		if (!residueList.isEmpty())
		{
			parent.invalidate(true);
		}
	}

	/**
	 * The parent protein is not compared, only the residues and the identifier.
	 */
	public boolean equalTo(Object o)
	{
		if (o == this)
		{
			return true;
		}
		if (o == null || 
				o.getClass() != getClass())
		{
			return false;
		}
		Chain other = (Chain)o;
		return (residues == null ? other.residues == null : residues.equals(other.residues)) && (identifier == null ? other.identifier == null : identifier.equals(other.identifier));
	}

	@Override
	public String toString()
	{
		int atoms = 0;
		for (Residue r : residues)
		{
			atoms += r.getAtoms().size();
		}
		return "Chain " + identifier + " (residues: " + residues.size() + ", atoms: " + atoms + ")";
	}


	/**
	 * A lazily built cache. If two threads compute it at once, each publishes a complete list of
	 * its own.
	 */
	private transient volatile List<Atom> atoms;

	/**
	 * @return The atoms of all residues in this chain, computed once and cached until {@link #invalidate()}
	 */
	public List<Atom> getAtomsCached()
	{
		// Changes to residues or their atoms do not update this list. Call invalidate() after such
		// changes.
		if (atoms == null)
		{
			atoms = calculateAtomsCached();
		}

		return atoms;
	}

	private List<Atom> calculateAtomsCached()
	{
		List<Atom> as = new ArrayList<Atom>();
		for (Residue r : residues)
		{
			as.addAll(r.getAtoms());
		}
		return as;
	}



	private transient volatile List<Bond> bonds;

	public List<Bond> getBondsCached()
	{
		if (bonds == null)
		{
			bonds = calculateBondsCached();
		}
		return bonds;
	}

	/**
	 * A bond is included when either end lies in this chain, so a bond between two chains appears
	 * in both chains' lists. parent must be set.
	 */
	private List<Bond> calculateBondsCached()
	{
		Set<Atom> as = new HashSet<Atom>(getAtomsCached());
		List<Bond> bs = new ArrayList<Bond>();
		for (Bond b : parent.getBonds())
		{
			if (!(as.contains(b.getAtom1()) || as.contains(b.getAtom2())))
			{
				continue;
			}

			bs.add(b);
		}
		return bs;
	}

	/**
	 * Invalidates the cached atoms and bonds of this chain
	 */
	public void invalidate()
	{
		atoms = null;
		bonds = null;
	}

	/**
	 * @return The string representation of the sequence of the chain
	 */
	public String getSequenceString()
	{
		StringBuilder sb = new StringBuilder();
		for (Residue r : residues)
		{
			sb.append(r.oneLetterSymbol());
		}
		return sb.toString();
	}

	public String getSequenceName()
	{
		// Throws if the chain has no parent.
		return getParent().getName() + " " + identifier;
	}




	/**
	 * Remove this chain from the given project.
	 * @param p The project to remove the chain from
	 */
	@Override
	public void removeFrom(Project p)
	{
		p.removeChain(this);
	}

	/**
	 * Adds this chain, with a copy of its atoms, to the given project.
	 * @param p The project to which this chain is to be added
	 */
	@Override
	public void addTo(Project p)
	{
		p.addChainWithAtomCopy(this);
	}

	/**
	 * @return Always true
	 */
	@Override
	public boolean canCopy()
	{
		return true;
	}


	/**
	 * Checks if any part (an atom) of the chain is within a given range of the given point
	 * @param pos A point in 3d-space
	 * @param distance The maximum distance between the point and the chain
	 * @return true iff there is an atom closer than the given distance to the point
	 */
	public boolean inside(Vector3 pos, double distance)
	{
		for (Residue r: residues)
		{
			if (r.inside(pos, distance))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks first backbone C and subsequent backbone N positions for a given residue
	 * @param residueIndex index for a residue in the list
	 * @return true if either position is missing or the two are more than 1.8 apart
	 */
	public boolean isBackboneBrokenFor(int residueIndex)
	{
		//the last residue has no successor, hence nothing to break
		if (residueIndex + 1 >= getResidues().size())
		{
			return false;
		}
		Atom c = getResidues().get(residueIndex).getBackboneC();
		Atom n = getResidues().get(residueIndex + 1).getBackboneN();

		//chain break can also occur if either C or N is missing
		if (c == null || n == null)
		{
			return true;
		}

		// Compares squared distances to avoid the square root. 1.8 * 1.8 = 3.24.
		return Vector3.sqrLength(c.getPosition(), n.getPosition()) > 1.8*1.8;
	}





	// -----------------------------------------------------------------
	//  Implementation specific
	// -----------------------------------------------------------------
	private String identifier;
	/**
	 * Not serialized. restoreState leaves it null until setParent is called.
	 */
	private transient Protein parent;

	private List<Residue> residues;

	// -----------------------------------------------------------------
	//  Serialization implementation code
	// -----------------------------------------------------------------
	private static final long serialVersionUID = 1L;

	@Override
	public void restoreState(Object obj) throws ObjectStreamException
	{
		ChainValue c = (ChainValue) obj;
		identifier = c.identifier;
		residues = (List) c.residues;
		setVisualizationID(c.visualizationID);

		// restore parent of children:
		for (Residue r : residues)
		{
			// Residues are re-parented before super.restoreState runs.
			r.setParentChain(this);
		}

		super.restoreState(c);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		ChainValue c = new ChainValue();
		c.identifier = identifier;
		c.residues = residues;
		c.visualizationID = getVisualizationID();

		super.writeReplace(c);
		return c;
	}



}
