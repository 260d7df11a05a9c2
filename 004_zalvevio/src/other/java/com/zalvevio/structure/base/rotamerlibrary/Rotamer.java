/*
 * Holds one side-chain conformation: four chi angles, its atoms, its bonds and its residue type,
 * plus per-atom data that is derived and rebuilt after deserialization. readObject restores the
 * serialized fields and indexes the atoms by position. It then checks the angles and the backbone
 * order, and colors the atoms by walking bonds outward from C-beta, recording rotation-axis atoms
 * along the way. The copy constructor builds new Atom objects and rebinds each bond to those new
 * atoms.
 */
package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.ResidueType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A side chain conformation of an amino acid residue with its chi angles,
 * providing color information used when rotating the side chain.
 */
@ClcObfuscationExclude
final class Rotamer implements Serializable {

	private static final long serialVersionUID = 3L;

	private final double chi1, chi2, chi3, chi4;
	private final List<Atom> atoms;
	private final List<Bond> bonds;
	private final ResidueType rt;
	private final static int C_ALPHA_INDEX = 1;
	private final static int C_BETA_INDEX = 4;
	private final static int FIRST_ROTAMERIC_INDEX = 5;
	/**
	 * These fields are not serialized. readObject rebuilds all three, and the copy constructor
	 * copies them from its source, so the source must already have them set.
	 */
	private transient Map<Atom, Integer> atomIndex;
	private transient int[] colors;
	private transient List<Integer> rotationAxes;

	Rotamer(Rotamer other) {
		this.rt = other.rt;
		atoms = new ArrayList<Atom>(other.atoms.size());
		atomIndex = new HashMap<Atom, Integer>();
		// Maps each source atom to its new copy, so the new bonds refer to this rotamer's own
		// atoms.
		final Map<Atom, Atom> atomMapping = new HashMap<Atom, Atom>();
		final int n = other.atoms.size();
		for (int i = 0; i < n; i++) {
			Atom atom = new Atom(other.atoms.get(i));
			atoms.add(atom);
			atomIndex.put(atom, i);
			atomMapping.put(other.atoms.get(i), atom);
		}
		bonds = new ArrayList<Bond>(other.bonds.size());
		for (Bond bond : other.bonds) {
			Bond newBond = new Bond(bond, atomMapping.get(bond.getAtom1()),
					atomMapping.get(bond.getAtom2()));
			bonds.add(newBond);
		}
		chi1 = other.getChi1();
		chi2 = other.getChi2();
		chi3 = other.getChi3();
		chi4 = other.getChi4();
		colors = other.colors.clone();
		rotationAxes = new ArrayList<Integer>(other.rotationAxes);
	}

	/**
	 * Returns the chi1 of this side chain.
	 * 
	 * @return the chi1
	 */
	double getChi1() {
		return chi1;
	}

	/**
	 * Returns the chi2 of this side chain.
	 * 
	 * @return the chi2
	 */
	double getChi2() {
		return chi2;
	}

	/**
	 * Returns the chi3 of this side chain.
	 * 
	 * @return the chi3
	 */
	double getChi3() {
		return chi3;
	}

	/**
	 * Returns the chi4 of this side chain.
	 * 
	 * @return the chi4
	 */
	double getChi4() {
		return chi4;
	}

	List<Atom> getAtoms() {
		return atoms;
	}

	List<Bond> getBonds() {
		return bonds;
	}

	/**
	 * Returns the residue type of this side chain.
	 * 
	 * @return the residue type of this side chain.
	 */
	ResidueType getResidueType() {
		return rt;
	}

	@Override
	public String toString() {
		// Gives the three-letter residue symbol followed by the four chi values, tab-separated.
		// validate uses it in its error messages.
		return String.format("%s\t%f\t%f\t%f\t%f", rt.getChar3Symbol(),
				chi1, chi2, chi3, chi4);
	}

	/**
	 * atomIndex must be built before assignColors, which looks atoms up in it. validate runs
	 * first, so coloring only ever sees the expected backbone layout.
	 */
	private void readObject(ObjectInputStream in)
			throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		int i = 0;
		atomIndex = new HashMap<Atom, Integer>();
		for (Atom atom : atoms) {
			atomIndex.put(atom, i++);
		}
		validate();
		assignColors();
	}

	/**
	 * Each chi value must lie in [-180, 180], and after trimming the atoms must start N, CA, C, O,
	 * CB, which matches the index constants. A list with fewer than five atoms fails with an index
	 * error.
	 */
	private void validate() {
		if (Math.abs(chi1) > 180.0)
			throw new IllegalArgumentException(
					"Dihedral angles should fall in the range -180,180");
		if (Math.abs(chi2) > 180.0)
			throw new IllegalArgumentException(
					"Dihedral angles should fall in the range -180,180");
		if (Math.abs(chi3) > 180.0)
			throw new IllegalArgumentException(
					"Dihedral angles should fall in the range -180,180");
		if (Math.abs(chi4) > 180.0)
			throw new IllegalArgumentException(
					"Dihedral angles should fall in the range -180,180");
		if (!atoms.get(0).getAtomName().trim().equals("N"))
			throw new IllegalArgumentException("Rotamer " + this
					+ " should have backbone nitrogen in position 1");
		if (!atoms.get(1).getAtomName().trim().equals("CA"))
			throw new IllegalArgumentException("Rotamer " + this
					+ " should have C-alpha in position 2");
		if (!atoms.get(2).getAtomName().trim().equals("C"))
			throw new IllegalArgumentException("Rotamer " + this
					+ " should have backbone carbon in position 3");
		if (!atoms.get(3).getAtomName().trim().equals("O"))
			throw new IllegalArgumentException("Rotamer " + this
					+ " should have backbone oxygen in position 4");
		if (!atoms.get(4).getAtomName().trim().equals("CB"))
			throw new IllegalArgumentException("Rotamer " + this
					+ " should have C-beta in position 5");
	}

	/**
	 * Add color information to the atoms.
	 */
	private void assignColors() {
		// A color counts chi bonds outward from the backbone: backbone atoms and C-beta get 0,
		// atoms reached by the walk get their depth, and atoms left at -1 get chiCount. For two
		// chi angles, an uncolored neighbour of CB gets 1; the walk stops there because 2 is not
		// below 2, so atoms further out end as 2.
		colors = new int[atoms.size()];
		Arrays.fill(colors, -1);
		for (int i = 0; i < FIRST_ROTAMERIC_INDEX; i++) {
			colors[i] = 0;
		}
		final int chiCount = RotamerUtils.countChiAngles(rt);
		rotationAxes = new ArrayList<Integer>();
		rotationAxes.add(C_ALPHA_INDEX);
		colorBranch(atoms.get(FIRST_ROTAMERIC_INDEX - 1), 0, chiCount);
		for (int i = 0; i < colors.length; i++) {
			if (colors[i] == -1)
				colors[i] = chiCount;
		}
	}

	/**
	 * Works depth first. It collects the uncolored neighbours before coloring this atom. It
	 * records this atom as a rotation axis when it has more than one heavy neighbour, counting the
	 * neighbour it was reached from. It then recurses with color + 1 only while that value stays
	 * below maxColor.
	 */
	private void colorBranch(Atom atom, int color, int maxColor) {
		List<Atom> neighbors = neighborsOf(atom);
		List<Atom> toBeColored = new ArrayList<Atom>();
		int heavyCount = 0;
		for (Atom neighbor : neighbors) {
			if (colors[atomIndex.get(neighbor)] == -1)
				toBeColored.add(neighbor);
			if (neighbor.isHeavy())
				heavyCount++;
		}
		if (heavyCount > 1)
			rotationAxes.add(atomIndex.get(atom));
		colors[atomIndex.get(atom)] = color;
		for (Atom neighbor : toBeColored) {
			if (color + 1 < maxColor)
				colorBranch(neighbor, color + 1, maxColor);
		}
	}

	/**
	 * Scans every bond on each call and compares atoms by reference.
	 */
	private List<Atom> neighborsOf(Atom atom) {
		List<Atom> neighbors = new ArrayList<Atom>();
		for (Bond bond : bonds) {
			if (atom == bond.getAtom1())
				neighbors.add(bond.getAtom2());
			if (atom == bond.getAtom2())
				neighbors.add(bond.getAtom1());
		}
		return neighbors;
	}

	static int getCAlphaIndex() {
		return C_ALPHA_INDEX;
	}

	static int getCBetaIndex() {
		return C_BETA_INDEX;
	}

	static int getFirstRotamericIndex() {
		return FIRST_ROTAMERIC_INDEX;
	}

	int[] getColors() {
		return colors;
	}

	/**
	 * Returns the atom index of the i'th rotation axis, counting from 1.
	 */
	int getRotationAxis(int i) {
		// getRotationAxis(1) returns C-alpha's index 1; the axes after it follow colorBranch's
		// depth-first order.
		return rotationAxes.get(i - 1);
	}

	/**
	 * This is the zero-based form, so getRotationAxisAt(0) equals getRotationAxis(1).
	 */
	int getRotationAxisAt(int i) {
		return rotationAxes.get(i);
	}
}
