/*
 * Compares an atom's current context with a target context and reports possible changes as lists
 * of bond and context changes, each with a probability; ChangeList and the two change types only
 * hold data.
 */
package com.zalvevio.api.structure.base.chemistry;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Molecule;

import java.util.ArrayList;
import java.util.List;

public class AtomContextSolver {
	/**
	 * Returns one ChangeList with probability 1 and no changes when the atom already matches
	 * newContext, and an empty list in every other case.
	 */
	List<ChangeList>getPossibleChanges(Molecule molecule, Atom atom, AtomContext newContext) {
		List<ChangeList>changes = new ArrayList<AtomContextSolver.ChangeList>();
		AtomContext currentContext = AtomContext.fromAtom(molecule, atom);
		
		if (currentContext.equals(newContext)) {
			changes.add(new ChangeList(1));
			return changes;
		}
		
		return changes;
	}

	static class ChangeList {
		private double probability;
		private List<BondChange>bondChanges = new ArrayList<AtomContextSolver.BondChange>();
		private List<AtomContextChange>atomContextChanges = new ArrayList<AtomContextSolver.AtomContextChange>();

		public ChangeList(double probability) {
			this.probability = probability;
		}

		public double getProbability() {
			return probability;
		}
		public List<BondChange> getBondChanges() {
			return bondChanges;
		}
		public List<AtomContextChange> getAtomContextChanges() {
			return atomContextChanges;
		}
	}
	
	public static class BondChange {
		public int bondIndex;
		public Bond.BondType bondType;
	}

	public static class AtomContextChange {
		public int atomIndex;
		public AtomContext atomContext;
	}
}
