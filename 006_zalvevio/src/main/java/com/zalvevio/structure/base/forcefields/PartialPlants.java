/*
 * Sums pairwise PLANTS interaction energy between a ligand atom set and two other sets, target
 * atoms and other ligand atoms, then adds soft-constraint energies. Atom types are computed once
 * in the constructor, while positions are read on each getEnergy call. Atoms may move between
 * calls but keep their first typing. The three lists are stored by reference, not copied.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.Collections;
import java.util.List;

public class PartialPlants {

	private List<MoleculeAtom> targetAtoms;
	private List<AbstractPlants.PlantsAtomType> targetTypes;

	private List<MoleculeAtom> ligandAtoms;
	private List<AbstractPlants.PlantsAtomType> ligandAtomTypes;

	private List<MoleculeAtom> otherLigandAtoms;
	private List<AbstractPlants.PlantsAtomType> otherLigandAtomTypes;

	private List<SoftConstraint> constraints = Collections.emptyList();

	/**
	 * Each type list is built from its atom list and stays parallel to it, which getEnergy relies
	 * on when indexing both with the same i or j.
	 */
	public PartialPlants(List<MoleculeAtom> targetAtoms, List<MoleculeAtom> ligandAtoms, List<MoleculeAtom> otherLigandAtoms) {
		this.targetAtoms = targetAtoms;
		targetTypes = AbstractPlants.getPlantsAtomTypes(targetAtoms);

		this.ligandAtoms = ligandAtoms;
		ligandAtomTypes = AbstractPlants.getPlantsAtomTypes(ligandAtoms);

		this.otherLigandAtoms = otherLigandAtoms;
		otherLigandAtomTypes = AbstractPlants.getPlantsAtomTypes(otherLigandAtoms);

		Logger.dev(String.format("TargetAtoms: %s, LigandAtoms: %s, OtherLigandAtoms: %s",
				targetAtoms.size(), ligandAtoms.size(), otherLigandAtoms.size()));
	}

	/**
	 * Sets which constraints are taken into account when calling {@link #getEnergy()}.
	 * @param constraints The constraints to take into account
	 */
	public void setConstraints(List<SoftConstraint> constraints) {
		this.constraints = constraints;
	}

	/**
	 * Hydrogens are skipped on both sides of every pair. Pairs inside ligandAtoms, and between
	 * target and other ligand atoms, are never counted. Each term is looked up by type pair and
	 * given the squared distance.
	 */
	public double getEnergy() {
		double e = 0.0;

		for (int i = 0; i < targetAtoms.size(); i++) {
			Atom ta = targetAtoms.get(i).getAtom();
			if (ta.isH()) {
				continue;
			}
			for (int j = 0; j < ligandAtoms.size(); j++) {
				Atom la = ligandAtoms.get(j).getAtom();
				if (la.isH()) {
					continue;
				}
				double sqrLength = Vector3.sqrLength(ta.getPosition(), la.getPosition());
				e += PlantsInteractionType.get(targetTypes.get(i), ligandAtomTypes.get(j)).getEnergy(sqrLength);
			}
		}

		for (int i = 0; i < otherLigandAtoms.size(); i++) {
			Atom ta = otherLigandAtoms.get(i).getAtom();
			if (ta.isH()) {
				continue;
			}
			for (int j = 0; j < ligandAtoms.size(); j++) {
				Atom la = ligandAtoms.get(j).getAtom();
				if (la.isH()) {
					continue;
				}

				double sqrLength = Vector3.sqrLength(ta.getPosition(), la.getPosition());
				e += PlantsInteractionType.get(otherLigandAtomTypes.get(i), ligandAtomTypes.get(j)).getEnergy(sqrLength);
			}
		}

		double constraintEnergy = 0.0;
		for (SoftConstraint c : constraints) {
			// Constraints see only ligandAtoms; with the default empty list this adds 0.
			constraintEnergy += c.getEnergy(ligandAtoms);
		}

		e += constraintEnergy;

		return e;
	}

}
