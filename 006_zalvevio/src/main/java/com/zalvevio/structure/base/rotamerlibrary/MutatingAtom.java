/*
 * Pairs one atom with the PLANTS atom type that its molecule gives it and with a list of
 * neighbouring atoms, so the atom's non-bonded energy is a sum over those neighbours. The type is
 * fixed when the object is built, and the neighbour list grows only through explicit additions.
 */
package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.structure.base.forcefields.AbstractPlants;
import com.zalvevio.structure.base.forcefields.PlantsInteractionType;

import java.util.ArrayList;
import java.util.List;

/*
* Used for the calculation of non bonded energy terms
*/
final class MutatingAtom {

	private Atom atom;
	private AbstractPlants.PlantsAtomType plantsType;
	private List<MutatingAtom> neighbors = new ArrayList<MutatingAtom>();
	private final static boolean DEBUG=false;

	MutatingAtom(Molecule molecule, Atom atom){
		this.plantsType=AbstractPlants.getPlantsAtomType(molecule,atom);
		this.atom=atom;
	}	
	
	AbstractPlants.PlantsAtomType getPlantsType(){
		return plantsType;
	}
	
	void addNeighbor(MutatingAtom a) {
		// Neighbours are not checked for duplicates, and each link goes one way only, so a
		// neighbour added twice is scored twice.
		neighbors.add(a);
	}

	List<MutatingAtom> getNeighbors(){
		return neighbors;
	}

	Atom getAtom(){
		return atom;
	}
	
	double getPlantsScore(){
		double score=0;
		for (final MutatingAtom ma:neighbors){
			// The squared distance is passed straight to the energy function, so no square root is
			// taken; with no neighbours the score is 0.
			double squaredDistance=Vector3.sqrLength(atom.getPosition(),ma.getAtom().getPosition());
			score += PlantsInteractionType.get(plantsType, ma.getPlantsType()).getEnergy(squaredDistance);
		}
		return score;
	}

	//just used for protonation hack right now
	void setPlantsType(AbstractPlants.PlantsAtomType plantsType) {
		// Histidine scoring swaps this type in temporarily and must restore it afterwards, since
		// later scores read it.
		this.plantsType = plantsType;
	}

	@Override
	public String toString(){
		return atom.getElement() + " " + plantsType + " " + atom.getDisplayString();
	}

}
