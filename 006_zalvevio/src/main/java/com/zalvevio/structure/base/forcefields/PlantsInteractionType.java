/*
 * Names each kind of PLP pair interaction and ties it to its energy function of squared distance.
 * get() picks the kind for a pair of PLANTS atom types from a fixed 5×5 table. NONE marks the one
 * pair with no defined interaction and throws if it is evaluated.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.structure.base.forcefields.AbstractPlants.PlantsAtomType;

import static com.zalvevio.structure.base.forcefields.AbstractPlants.buriedPLP;
import static com.zalvevio.structure.base.forcefields.AbstractPlants.hbondPLP;
import static com.zalvevio.structure.base.forcefields.AbstractPlants.metalPLP;
import static com.zalvevio.structure.base.forcefields.AbstractPlants.nonpolarPLP;
import static com.zalvevio.structure.base.forcefields.AbstractPlants.repulsivePLP;

public enum PlantsInteractionType {
	REPULSIVE {
		@Override
		public double getEnergy(double distanceSquared) {
			return repulsivePLP(distanceSquared);
		}
	},
	METAL {
		@Override
		public double getEnergy(double distanceSquared) {
			return metalPLP(distanceSquared);
		}	
	},
	NON_POLAR {
		@Override
		public double getEnergy(double distanceSquared) {
			return nonpolarPLP(distanceSquared);
		}
	},
	BURIED {
		@Override
		public double getEnergy(double distanceSquared) {
			return buriedPLP(distanceSquared);
		}
	},
	HYDROGEN_BOND {
		@Override
		public double getEnergy(double distanceSquared) {
			return hbondPLP(distanceSquared);
		}
	},
	/**
	 * Callers must filter out NONE before calling getEnergy.
	 */
	NONE {
		@Override
		public double getEnergy(double distanceSquared) {
			throw new IllegalStateException();
		}
	},
	;

	public abstract double getEnergy(double distanceSquared);

	/**
	 * The table is indexed t1 + 5·t2 and is symmetric, so argument order does not matter. For
	 * example, indices (1, 4) and (4, 1) both give METAL. Only the pair (4, 4) maps to NONE.
	 */
	private static PlantsInteractionType[] map;
	static {
		 map = new PlantsInteractionType[]{
			 REPULSIVE ,HYDROGEN_BOND ,HYDROGEN_BOND ,BURIED, REPULSIVE
			,HYDROGEN_BOND ,REPULSIVE ,HYDROGEN_BOND ,BURIED, METAL
			,HYDROGEN_BOND ,HYDROGEN_BOND ,HYDROGEN_BOND ,BURIED, METAL
			,BURIED ,BURIED ,BURIED ,NON_POLAR, BURIED
			,REPULSIVE ,METAL ,METAL ,BURIED, NONE
		};
	}

	public static PlantsInteractionType get(PlantsAtomType t1, PlantsAtomType t2) {
		// Both type indices must lie in 0..4, and these checks run only when assertions are
		// enabled.
		assert t1.getIndex() < 5 && t1.getIndex() >= 0 : "Unsupported Plants type " + t1.toString();
    	assert t2.getIndex() < 5 && t2.getIndex() >= 0 : "Unsupported Plants type " + t2.toString();
    	return map[t1.getIndex() + 5 * t2.getIndex()];	
	}
}
