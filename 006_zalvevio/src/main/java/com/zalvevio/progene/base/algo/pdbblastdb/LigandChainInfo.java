package com.zalvevio.progene.base.algo.pdbblastdb;

import java.io.Serializable;
import java.util.BitSet;

/**
 * Wrapper class used for keeping track of which amino acids are interacting
 * with a ligand (specified using hetId from PDB database)
 *
 */
public class LigandChainInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String chainId;
    /**
     * Bit i is set when residue index i of this chain interacts with the ligand. Indices past the
     * last set bit read as false.
     */
    private final BitSet interactingResidues;

    public LigandChainInfo(String chainId, BitSet interactingResidues) {
        // A null chainId throws here. Interning lets repeated chain ids share one string.
        this.chainId = chainId.intern();
        this.interactingResidues = interactingResidues;
    }

    public String getChainId() {
        return chainId;
    }

    public boolean isInteractingWithResidue(int residueIndex) {
        return interactingResidues.get(residueIndex);
    }
}
