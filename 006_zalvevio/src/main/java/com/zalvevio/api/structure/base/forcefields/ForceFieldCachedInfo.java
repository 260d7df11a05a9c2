package com.zalvevio.api.structure.base.forcefields;

import com.zalvevio.api.structure.base.datatypes.Ligand;

/**
 * This class holds cached information to speed up the score computations of
 * force fields.
 */
public abstract class ForceFieldCachedInfo
{
	/**
	 * Fills this cache for the given ligand. What is stored is up to each force field.
	 */
	public abstract void createLigandInfo(final Ligand ligand);
}
