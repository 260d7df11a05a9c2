package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.datatypes.value.MoleculeIssueValue;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * An extension of the issue concept, a molecule issue refers to a molecule (and
 * potentially atoms in it).
 *
 */
public class MoleculeIssue extends Issue implements Replaceable
{
	private static final long serialVersionUID = 1L;
	private MoleculeReference molecule;
	private List<AtomReference> atoms = new ArrayList<AtomReference>();

	//Lazily computed by getProteinChains(), not serialized.
	private transient volatile List<ProteinChain> cachedProteinChains;


	/**
	 * Default Constructor.
	 * @param category The category of this issue.
	 * @param message The main message of this issue.
	 */
	public MoleculeIssue( String category, String message ) {
		super( category, message );
	}


	/**
	 * Constructor.
	 * @param molecule MoleculeReference to be associated with this object.
	 * @param category A string representing the category of this issue.
	 * @param message A string representing the message of the issue.
	 */
	public MoleculeIssue( MoleculeReference molecule, String category, String message ) {
		super( category, message );
		this.molecule = molecule;
	}


	/**
	 * This constructor is for using with molecule issues that only relate to a
	 * single molecule and an atom in that molecule.
	 * @param category A category to associate with the new molecule issue.
	 * @param message A message to associate with it.
	 * @param molecule The molecule to which the issue relates in the first place.
	 * @param atom An atom within that molecule to which the issue relates with.
	 */
	public MoleculeIssue(String category, String message,
			Molecule molecule, Atom atom) {
		this(category,message);
		setMolecule(molecule);
		addAtom(atom);
	}


	public MoleculeIssue() {

	}

	@Override
	public void setIndexFrozen(boolean value) {
		molecule.setIndexFrozen(value);
	}

	@Override
	/**
	 * A molcule Issue relates to a molecule, a reference to which may be a simple
	 * reference to a molecule or a table molecule reference. If it is the former,
	 * return true if owner is a project/simple table. If table molecule reference,
	 * return true iff owner is a large molecule table.
	 */
	public boolean compatibleWith(IssueProvider owner)
	{
		// A null owner is compatible with any reference.
		if ( owner == null )
			return true;
		// setMolecule always wraps in a SimpleMoleculeReference, so an issue built that way only
		// matches a project or a simple table.
		if ( (owner instanceof Project || owner instanceof SimpleMoleculeTable) && molecule instanceof SimpleMoleculeReference )
			return true;
		if ( owner instanceof LargeMoleculeTable && molecule instanceof LargeMoleculeTable.TableMoleculeReference )
			return true;

		return false;
	}


	/**
	 * Finds the protein chains for which the issue is relevant. If the molecule
	 * is not a protein, an empty list is returned. If no atoms have been associated
	 * with this issue, all chains of the protein are returned; otherwise the chains
	 * of the associated atoms. The result is cached and should not be tampered with.
	 * @return A list of ProteinChain values, possibly empty.
	 */
	private List<ProteinChain> getProteinChains() {
		if (cachedProteinChains == null){
			cachedProteinChains = findProteinChains();
		}
		return cachedProteinChains;
	}

	private List<ProteinChain> findProteinChains() {
		Molecule m = molecule.getMolecule();
		// The instanceof test is also false for null, so the null check only makes that case
		// explicit.
		if ( m == null || !(m instanceof Protein) )
			return Collections.emptyList();
		else {
			Protein p = (Protein)m;
			List<ProteinChain> list = new ArrayList<ProteinChain>();
			// No atoms means the issue covers every chain of the protein.
			if ( atoms.size() == 0 ) {
				for ( Chain c : p.getChains() )
					list.add(new ProteinChain(p, c));
				return list;
			} else {
				for ( AtomReference ar : atoms ) {
					Atom a = ar.get();
					// References that no longer resolve are skipped rather than failing.
					if ( a == null )
						continue;
					ProteinChain pc = new ProteinChain(p,p.getResidueForAtomCached(a).getParentChain());
					// Several atoms in one chain yield one entry, which depends on ProteinChain
					// equality.
					if ( !list.contains(pc) )
						list.add(pc);
				} //~ For all atoms.

				return list;
			}

		} //~ If applicable molecule.
	}


	/**
	 * Returns a list of all atoms in the reference, that is it will actively dereference
	 * all atoms and return the list.
	 * @return A new list of all atoms in the reference and nothing but.
	 */
	public List<Atom> getAtoms() {
		List<Atom> as = new ArrayList<Atom>();
		// Each entry is whatever get() returns, so unresolved references appear as null.
		for ( AtomReference ar : atoms )
			as.add(ar.get());
		return as;
	}


	public List<SelectableAtom> getSelectableAtoms(boolean wholeMoleculeReturned, ClcObject owner) {
		List<SelectableAtom> as = new ArrayList<SelectableAtom>();
		// The whole molecule is used only when no atoms are attached and the caller asks for it;
		// otherwise the list may be empty.
		if ( atoms.isEmpty() && wholeMoleculeReturned ) {
			Molecule m = molecule.getMolecule();
			for ( Atom a : m.getAtoms() ) {
				as.add(new SelectableAtom(a, m, owner));
			}
		} else {
			for ( AtomReference ar : atoms ) {
				as.add(new SelectableAtom(ar.get(),molecule.getMolecule(), owner));
			}

		}
		return as;
	}


	/**
	 * Convenience method only. This will simple create a SimpleAtomReference and add
	 * it.
	 * @param a The atom to add.
	 * @return Chainable.
	 */
	public MoleculeIssue addAtom(Atom a) {
		atoms.add(new SimpleAtomReference(a));
		return this;
	}


	/**
	 * Add several atoms to this Molecule issue.
	 * @param atoms A list of atoms to add.
	 * @return Chainable
	 */
	public MoleculeIssue addAtoms(List<Atom> atoms) {
		for ( Atom a : atoms ) {
			addAtom(a);
		}
		return this;
	}


	public MoleculeIssue setMolecule(Molecule molecule) {
		this.molecule = new SimpleMoleculeReference(molecule);
		return this;
	}


	/**
	 * Returns the molecule object referenced by this issue. The molecule reference
	 * will determine how this is dealt with.
	 * @return Some molecule object, or null if Molecule is set to null for this MoleculeIssue.
	 */
	public Molecule getMolecule() {
		if ( molecule == null )
			return null;
		return molecule.getMolecule();
	}


	/**
	 * Set method for the location (or any description/tag) of this issue.
	 * @param location The location to set.
	 * @return Chainable.
	 */
	@Override
	public MoleculeIssue setLocation(String location) {
		super.setLocation(location);
		return this;
	}


	public MoleculeIssue setAtoms(List<Atom> atoms) {
		// The list is replaced with a fresh one, so earlier atom references are dropped.
		this.atoms = new ArrayList<AtomReference>();
		for ( Atom a : atoms ) {
			this.atoms.add(new SimpleAtomReference(a));
		}
		return this;
	}


	@Override
	public void substituteReferences(ReferenceUpdater ru) {
		if ( ru == null )
			return;
		molecule = ru.updateMoleculeReference(molecule);
		// References are replaced by index, so order and count are kept.
		for (int i = 0; i < atoms.size(); i++) {
			atoms.set(i,ru.updateAtomReference(atoms.get(i)));
		}
	}


	public MoleculeReference getMoleculeReference() {
		return molecule;
	}


	@Override
	public boolean references(Molecule ref) {
		if ( molecule == null )
			return false;
		return molecule.references(ref);
	}


	@Override
	public boolean inside(Vector3 center, double radius,
			boolean valueForNonLocalizables) {
		// Attached atoms take precedence over the molecule. The molecule's atoms are used only
		// when none are attached.
		if ( atoms.size() != 0 ) {
			for ( AtomReference ar : atoms ) {
				// Squared distances avoid a square root. With radius 2 the bound is 4, and an atom
				// at exactly distance 2 is not inside.
				if ( Vector3.sqrLength(ar.get().getPosition(),center) < radius*radius )
					return true;
			}
			return false;
		}
		else if (getMoleculeReference() != null ) {
			for ( Atom a : getMoleculeReference().getMolecule().getAtoms() ) {
				if ( Vector3.sqrLength(a.getPosition(),center) < radius*radius )
					return true;
			}
			return false;
		}
		else
			return valueForNonLocalizables;
	}


	/**
	 * A molecule issue is specific to a molecule, or a chain. That is, if this particular
	 * molecule is one of the passed molecules, or it is a protein and one of its relevant
	 * chains is among the passed chains, return true. If it does not reference a molecule
	 * at all, return false.
	 * @return True if this issue is specific to the given molecules or chains.
	 */
	@Override
	public boolean specificTo(Set<Molecule> molecules, List<ProteinChain> chains) {
		Molecule m = molecule.getMolecule();
		if ( m == null )
			return false;

		if ( molecules.contains(m) )
			return true;

		// Non-proteins were already decided by the molecules check above.
		if ( !(m instanceof Protein) )
			return false; //The molecules lookup can take care of that.

		// The chains come from the cache, so they reflect the atoms attached when it was first
		// filled.
		List<ProteinChain> issueChains = getProteinChains();
		for ( ProteinChain pc : issueChains ) {
			if ( chains.contains(pc) )
				return true;
		}

		return false;
	}


	@Override
	public void restoreState(Object obj) throws ObjectStreamException
	{
		MoleculeIssueValue v = (MoleculeIssueValue)obj;
		// The fields must be set from the value before the superclass restores its own state from
		// the same object.
		molecule = (MoleculeReference)v.moleculeReference;
		atoms = (List)v.atomReferences;

		super.restoreState( v );
	}


	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		MoleculeIssueValue v = new MoleculeIssueValue();
		v.moleculeReference = molecule;
		v.atomReferences = atoms;

		// The superclass writes its own fields into the same value object.
		super.writeReplace(v);

		return v;
	}
	// ~ Implements Replaceable.




	/**
	 * A molecule issue can only continue if its atoms can still be dereferenced and the user may also say
	 * that it can only continue if the molecule has not changed in structure. Table atom references are
	 * considered invalid when the molecule has changed.
	 * @param moleculeHasChanged Set to true if you do not accept that the molecule has changed.
	 * @return True if atom references can be dereferenced.
	 */
	public boolean areAtomReferencesValid(boolean moleculeHasChanged)
	{
		Molecule m = getMolecule();

		for ( AtomReference ar : atoms )
		{
			// When the molecule has changed, table references fail before any dereference is
			// tried.
			if ( moleculeHasChanged && ar instanceof LargeMoleculeTable.TableAtomReference )
				return false;
			Atom atom = ar.get();
			if ( !m.containsAtomCached(atom) )
				return false;
		}
		return true;
	}


	@Override
	public boolean dependsOn(ProjectItem pi)
	{
		// This is an identity comparison against the referenced molecule.
		return pi == molecule.getMolecule();
	}


	@Override
	public boolean dependsOn(List<Atom> queryAtoms) {
		for ( AtomReference ar : atoms ) {
			Atom atom = ar.get();
			if ( queryAtoms.contains(atom) )
				return true;
		}
		return false;
	}




}
