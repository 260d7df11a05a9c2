/*
 * Defines a base for local optimizers of a ligand: the constructor stores a result table, a force
 * field and its cached info for subclasses to use in optimize, and callers read the table back
 * afterwards.
 */
package com.zalvevio.api.structure.base.algorithms.localsearch;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.MoleculeTable;
import com.zalvevio.api.structure.base.forcefields.ForceField;
import com.zalvevio.api.structure.base.forcefields.ForceFieldCachedInfo;

public abstract class LocalSearchAlgorithm {

	protected MoleculeTable results;

	protected ForceField forceField;

	protected ForceFieldCachedInfo forceFieldInfo;

	public LocalSearchAlgorithm(MoleculeTable results, ForceField forceField, ForceFieldCachedInfo forceFieldInfo) {
		this.results = results;
		this.forceField = forceField;
		this.forceFieldInfo = forceFieldInfo;
	}

	public abstract void optimize(Ligand ligandToOptimize, Activity activity);

	public boolean hasResults() {
		// Results count as present whenever a table was supplied, even an empty one.
		return this.results != null;
	}

	public MoleculeTable getResults() {
		return this.results;
	}

}
