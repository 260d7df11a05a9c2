/*
 * Project item that links two molecules through a single bond between one atom of each. It is
 * serialized through IntermolecularBondValue: writeReplace copies the molecules, bond and
 * visualization ID into the value object, and restoreState reads them back. dependsOn reports
 * whether the bond involves a given item or atoms, and updateMolecule repoints an end when a
 * molecule is replaced.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.IntermolecularBondValue;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.List;

/** Represents a bond between molecules */
public final class IntermolecularBond extends AbstractProjectItem implements Replaceable {
	
	private Molecule molecule1;
	private Molecule molecule2;
	private Bond bond;

	public IntermolecularBond() { }
	
	private IntermolecularBond(Molecule molecule1, Molecule molecule2, Bond bond) {
		this.molecule1 = molecule1;
		this.molecule2 = molecule2;
		this.bond = bond;
	}

	/**
	 * Both ends are checked on their own, so a bond whose ends are the same molecule has both
	 * updated. Molecules are compared by identity.
	 */
	public void updateMolecule(Molecule oldMolecule, Molecule newMolecule) {
		if(molecule1 == oldMolecule) {
			molecule1 = newMolecule;
			Logger.dev("Updated intermolecular bond 1 reference for: '"+
				this+"'. From '"+oldMolecule.getDisplayName()+"' to '"+newMolecule.getDisplayName()+"'");
		}
		if(molecule2 == oldMolecule) {
			molecule2 = newMolecule;
			Logger.dev("Updated intermolecular bond 2 reference for: '"+
				this+"'. From '"+oldMolecule.getDisplayName()+"' to '"+newMolecule.getDisplayName()+"'");
		}
	}

	/**
	 * The created bond is always of type SINGLE.
	 */
	public static IntermolecularBond createIntermolecularBond(Molecule m1, Atom a1, Molecule m2, Atom a2) {
		return new IntermolecularBond(m1, m2, new Bond(a1, a2, Bond.BondType.SINGLE));
	}

	@Override
	public String getDisplayName() {
		return "Intermolecular Bond";
	}

	public Molecule getMolecule1() {
		return molecule1;
	}

	public Molecule getMolecule2() {
		return molecule2;
	}

	public Bond getBond() {
		return bond;
	}
	
	@Override
	public String toString() {
		return molecule1.getName()+" \u2192 "+molecule2.getName();
	}

	@Override
	public void removeFrom(Project project) {
		project.removeIntermoleculeBond(this);
	}
	@Override
	public void addTo(Project project) {
		project.addIntermoleculeBond(this);
	}
	
	@Override
	public void restoreState(Object obj) throws ObjectStreamException {
		// Fields are cast back from the value object, and the superclass state is restored last.
		IntermolecularBondValue i = (IntermolecularBondValue)obj;
		molecule1 = (Molecule)i.molecule1;
		molecule2 = (Molecule)i.molecule2;
		bond = (Bond)i.bond;
		setVisualizationID(i.visualizationID);
		super.restoreState(i);
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		IntermolecularBondValue i = new IntermolecularBondValue();
		i.molecule1 = molecule1;
		i.molecule2 = molecule2;
		i.bond = bond;
		i.visualizationID = getVisualizationID();
		super.writeReplace(i);
		return i;
	}

	@Override
	public boolean warnBeforeIndirectDeletion() {
		return false;
	}

	@Override
	public boolean dependsOn(ProjectItem pi) {
		// Identity comparison: true when either end is the given item.
		return molecule1 == pi || molecule2 == pi;
	}

	@Override
	public boolean dependsOn(List<Atom> atoms) {
		// True if either bonded atom is in the list, so removing just one atom of the pair affects
		// this bond.
		return atoms.contains(bond.getAtom1())
			|| atoms.contains(bond.getAtom2());
	}
}
