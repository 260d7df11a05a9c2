/*
 * Wraps one atom of a molecule together with force-field parameters computed at construction and a
 * list of neighbour nodes, and sums the pair-potential energies between the atom and each of its
 * neighbours.
 */
package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.structure.base.forcefields.AtomParameterizer;
import com.zalvevio.structure.base.forcefields.AtomParameterizer.AtomParameters;
import com.zalvevio.structure.base.forcefields.PairPotentials;

import java.util.ArrayList;
import java.util.List;

final class AtomNode {

	private AtomParameters parameters;
	private List<AtomNode> neighbors;
	private Atom atom;

	AtomNode(Molecule molecule, Atom atom) {
		this.neighbors = new ArrayList<AtomNode>();
		parameters = AtomParameterizer.parameterize(molecule, atom);
		this.atom = atom;
	}

	AtomParameters getParameters() {
		return parameters;
	}

	/**
	 * Adds the link in this direction only; the neighbour's own list is left unchanged.
	 */
	void addNeighbor(AtomNode node) {
		neighbors.add(node);
	}

	List<AtomNode> getNeighbors() {
		return neighbors;
	}

	Atom getAtom() {
		return atom;
	}

	/**
	 * Recomputes from the current positions on every call. For each neighbour, the squared
	 * distance is passed to the potential chosen for this node's parameters and the neighbour's.
	 * Returns 0.0 when the node has no neighbours.
	 */
	double totalEnergy() {
		double energy = 0.0;
		for (AtomNode neighbor : neighbors) {
			double r2 = Vector3.sqrLength(atom.getPosition(), neighbor.getAtom().getPosition());
			energy += 
					PairPotentials.getPotential(parameters, neighbor.getParameters()).energy(r2);
		}
		return energy;
	}

	/**
	 * Replaces the parameters set at construction; all later totalEnergy calls use the new ones.
	 */
	void setParameters(AtomParameters positive) {
		this.parameters = positive;
	}

	@Override
	public String toString() {
		return atom.getElement() + " " + parameters + " "
				+ atom.getDisplayString();
	}

}
