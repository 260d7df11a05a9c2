package com.zalvevio.progene.base.algo.pdbblastdb;

import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;

import java.io.Serializable;
import java.util.BitSet;

/**
 * Represents information about the protein interface with a ligand
 *
 */
@ClcObfuscationExclude
public class LigandChainInfo implements Serializable {
	/**
	 * Stored inside serialized databases; changing this breaks reading existing ones.
	 */
	private static final long serialVersionUID = 1L;
	private final String chainId;
	private final BitSet interactingResidues;
	
	public LigandChainInfo(String chainId, BitSet bits) {
		// A null chainId throws here. Interning lets the many entries with the same chain share
		// one string.
		this.chainId = chainId.intern();
		// The BitSet is not copied, so later changes by the caller show up here.
		interactingResidues = bits;
	}

	public String getChainId() {
		return chainId;
	}
	
	// todo implement another way to retrieve the actual residue numbers for the interacting residues. ex: iterator as bitset does? or with option for standard numbering
	public boolean isInteractingWithResidue(int resNo) {
		// Bit index equals the residue number. Bits past the set's length read as false; a
		// negative number throws IndexOutOfBoundsException.
		return interactingResidues.get(resNo);
	}
}
