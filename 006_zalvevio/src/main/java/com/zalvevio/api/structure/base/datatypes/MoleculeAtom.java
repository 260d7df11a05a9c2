package com.zalvevio.api.structure.base.datatypes;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to pair atoms with the molecule to which they belong. This is
 * used among other things as the return value of find-atoms-like methods, meaning
 * we get both info in one return value.
 */
public class MoleculeAtom  
{
	/**
	 * The molecule and atom are stored as given, with no check that the atom belongs to the
	 * molecule.
	 */
	private Molecule molecule;
	private Atom atom;
	
	public MoleculeAtom(Molecule molecule, Atom atom) {
		this.molecule = molecule;
		this.atom = atom;
	}
	
	public Molecule getMolecule() {
		return molecule;
	}
	
	public Atom getAtom() {
		return atom;
	}
	
	@Override
	public String toString() {
		return String.format("MoleculeAtom [molecule=%s, atom=%s]", molecule, atom);
	}
	
	public static List<Atom> toAtomList(List<MoleculeAtom> atoms) {
		// The list is presized to the input and keeps its order; the molecule half of each pair is
		// dropped.
		List<Atom> as = new ArrayList<Atom>(atoms.size());
		for ( MoleculeAtom ma : atoms ) {
			as.add(ma.getAtom());
		}
		return as;
	}
	
	public static List<MoleculeAtom> toMoleculeAtomList(Molecule molecule, List<Atom> atoms) {
		// Every atom is paired with the same molecule, in input order.
		List<MoleculeAtom> as = new ArrayList<MoleculeAtom>(atoms.size());
		for ( Atom a : atoms ) {
			as.add(new MoleculeAtom(molecule, a));
		}
		return as;
	}
}
