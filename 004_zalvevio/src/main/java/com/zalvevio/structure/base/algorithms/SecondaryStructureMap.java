/*
 * Expands secondary-structure ranges into one type per residue for each chain. Both constructors
 * build one array per chain, in the given order, from the item list of the chain's parent.
 * getAllStructures concatenates those arrays into one flat list.
 */
package com.zalvevio.structure.base.algorithms;

import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.SecondaryStructureItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecondaryStructureMap {
    private final List<SecondaryStructureItem.SecondaryStructureType[]> chainStructures;

    public SecondaryStructureMap(List<Chain> chains) {
        this.chainStructures = new ArrayList<SecondaryStructureItem.SecondaryStructureType[]>();
        for (Chain chain : chains) {
            chainStructures.add(buildStructureArray(chain));
        }
    }

    public SecondaryStructureMap(Chain chain) {
        chainStructures = new ArrayList<SecondaryStructureItem.SecondaryStructureType[]>();
        chainStructures.add(this.buildStructureArray(chain));
    }

    /**
     * Returns the internal list itself, so changing it or its arrays changes this map.
     */
    public List<SecondaryStructureItem.SecondaryStructureType[]> getChainStructures() {
        return chainStructures;
    }

    public List<SecondaryStructureItem.SecondaryStructureType> getAllStructures() {
        List<SecondaryStructureItem.SecondaryStructureType> types = new ArrayList<SecondaryStructureItem.SecondaryStructureType>();
        for (SecondaryStructureItem.SecondaryStructureType[] typeArray : chainStructures) {
            types.addAll(Arrays.asList(typeArray));
        }
        return types;
    }

    /**
     * Every residue starts as COIL and is mapped to its position. Each item's type then fills
     * positions from its from residue up to, but not including, its to residue: with from at 3 and
     * to at 7, positions 3 to 6 take the type and 7 is untouched. Items with an end in another
     * chain (compared by reference) are skipped, and later items overwrite earlier ones.
     */
    private SecondaryStructureItem.SecondaryStructureType[] buildStructureArray(Chain chain) {

        List<SecondaryStructureItem> secondaryStructure = chain.getParent().getSecondaryStructure();
        SecondaryStructureItem.SecondaryStructureType[] chainStructure = new SecondaryStructureItem.SecondaryStructureType[chain.getResidues().size()];
        for (int i = 0; i < chainStructure.length; i++) {
            chainStructure[i] = SecondaryStructureItem.SecondaryStructureType.COIL;
        }

        Map<Residue, Integer> resIndices = new HashMap<Residue, Integer>();
        Integer index = 0;
        for (Residue res : chain.getResidues()) {
            resIndices.put(res, index++);
        }

        for (SecondaryStructureItem secondaryStructureItem : secondaryStructure) {
            Residue from = secondaryStructureItem.getFrom();
            Residue to = secondaryStructureItem.getTo();
            if (from.getParentChain() == chain && to.getParentChain() == chain) {
                int fromIdx = resIndices.get(from);
                int toIdx = resIndices.get(to);
                SecondaryStructureItem.SecondaryStructureType type = secondaryStructureItem.getType();
                for (int i = fromIdx; i < toIdx; i++) {
                    chainStructure[i] = type;
                }
            }
        }

        return chainStructure;
    }
}
