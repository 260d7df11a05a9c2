/*
 * Declares the contract for scoring a ligand: an implementation builds a ForceFieldCachedInfo per
 * ligand through createLigandInfo, and both calcScore overloads take that cached object together
 * with the same ligand.
 */
package com.zalvevio.api.structure.base.forcefields;

import com.zalvevio.api.structure.base.datatypes.BindingSiteSetup;
import com.zalvevio.api.structure.base.datatypes.Ligand;

import java.util.List;

public abstract class ForceField
{
	protected BindingSiteSetup dockingSetup;

	public abstract ForceFieldCachedInfo createLigandInfo(final Ligand ligand);

	public abstract List<String> getNamesOfForceFieldTerms();

	public abstract double calcScore(final ForceFieldCachedInfo cachedInfo, final Ligand ligand);

	public abstract double calcScore(final ForceFieldCachedInfo cachedInfo, final Ligand ligand, final List<ForceFieldTermDescriptor> outDescriptors);

	public abstract String getDisplayName();
}
