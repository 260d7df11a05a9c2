package com.zalvevio.structure.base.algorithms.structuralalignment;

import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.SecondaryStructureItem;
import com.zalvevio.api.structure.base.datatypes.SecondaryStructureItem.SecondaryStructureType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one secondary structure array per chain, in the order the chains were given. Each array
 * has one entry per residue of its chain.
 */
public class LocalStructuralEnvironment {

    private final List<SecondaryStructureType[]> secondaryStructure = new ArrayList<SecondaryStructureType[]>();

    /**
     * Constructor for structure local environment
     *
     * @param chainList: The chains in the structure
     */
    public LocalStructuralEnvironment(List<Chain> chainList) {
        for (Chain c : chainList) {
            secondaryStructure.add(getSecStruc(c));
        }
    }

    /**
     * Constructor for chain local environment
     *
     * @param c: The chain in the structure
     */
    public LocalStructuralEnvironment(Chain c) {
        secondaryStructure.add(getSecStruc(c));
    }

    /**
     * Method to get the secondary structure of the chains
     *
     * @return Array of secondary structure types for each chain
     */
    public List<SecondaryStructureType[]> getSecondaryStructure() {
        return secondaryStructure;
    }

    /**
     * Method to get the secondary structure of all chains as one list
     *
     * @return List of secondary structure types
     */
    public List<SecondaryStructureType> getFlatSecondaryStructure() {
        List<SecondaryStructureType> flatSecondaryStructure = new ArrayList<SecondaryStructureType>();
        for (SecondaryStructureType[] secStr : secondaryStructure) {
            flatSecondaryStructure.addAll(Arrays.asList(secStr));
        }
        return flatSecondaryStructure;
    }

    private SecondaryStructureType[] getSecStruc(Chain c) {
        // The secondary structure list belongs to the parent and covers all its chains, so it is
        // filtered per chain below.
        List<SecondaryStructureItem> secStruc = c.getParent().getSecondaryStructure();
        SecondaryStructureType[] currentChainSecStruc = new SecondaryStructureType[c.getResidues().size()];
        // Residues not covered by any secondary structure item stay COIL.
        for (int i = 0; i < currentChainSecStruc.length; i++) {
            currentChainSecStruc[i] = SecondaryStructureType.COIL;
        }
        // Maps each residue to its position in the chain, so an item's from and to residues can be
        // turned into array indices.
        Map<Residue, Integer> resMap = new HashMap<Residue, Integer>();
        Integer counter = 0;
        for (Residue r : c.getResidues()) {
            resMap.put(r, counter);
            counter++;
        }
        for (SecondaryStructureItem ssi : secStruc) {
            Residue currentFromResidue = ssi.getFrom();
            Residue currentToResidue = ssi.getTo();
            // Only items whose two ends both lie in this chain are applied; an item that spans
            // chains or lies in another chain leaves these positions untouched.
            if (currentFromResidue.getParentChain() == c && currentToResidue.getParentChain() == c) {
                int start = resMap.get(currentFromResidue);
                int end = resMap.get(currentToResidue);
                SecondaryStructureType secondaryType = ssi.getType();
                // Each item is applied over resMap positions from start up to end, and a later
                // item overwrites an earlier one where their ranges overlap.
                for (int i = start; i < end; i++) {
                    currentChainSecStruc[i] = secondaryType;
                }
            }
        }

        return currentChainSecStruc;
    }
}
