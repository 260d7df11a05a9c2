/*
 * Abstract entry point for building neighbour-joining and UPGMA trees from sequences and a matrix.
 * On the first call, getInstance loads a named implementation class by reflection and caches it in
 * a static field. The two-argument methods delegate with isNucleotide set to false.
 */
package com.zalvevio.api.base.algo.tree;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

public abstract class PhylTreeToolsFacade {
	
	private static PhylTreeToolsFacade instance = null;

	private static PhylTreeToolsFacade createInstance() {
		try {
			return (PhylTreeToolsFacade) 
					Class.forName("com.zalvevio.algorithms.tree.PhylTreeToolsFacadeImpl").newInstance();

		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			// On failure the error is logged and null is returned, so instance stays null and the
			// next getInstance call tries loading again.
			ClcLogger.Core.error("", e);
			return null;
		}
	}
	public static PhylTreeToolsFacade getInstance() {
		if (instance == null) {
			instance = createInstance();
		}
		return instance;
	}
	
	public PhyloTree getNeighbourJoinTree(Sequence []sequences, Matrix mtx) {
		return getNeighbourJoinTree(sequences, mtx, false);
	}
	public PhyloTree getUPGMATree(Sequence []sequences, Matrix mtx) {
		return getUPGMATree(sequences, mtx, false);
	}
	
	public abstract PhyloTree getNeighbourJoinTree(Sequence []sequences, Matrix mtx, boolean isNucleotide);
	public abstract PhyloTree getUPGMATree(Sequence []sequences, Matrix mtx, boolean isNucleotide);
}
