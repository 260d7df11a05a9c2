/*
 * Adds a per-node cache to TreeCalculatorImpl so that recursionUp can reuse a top-down state
 * instead of computing it again. setTree builds one map per node, and setStorage supplies the
 * cache key for each node id; both must run before recursionUp. clearStorage empties every map, or
 * one node's map together with those of its ancestors.
 */
package com.zalvevio.base.algo.alignment.emodel.treecalc;

import com.zalvevio.api.clc.base.algo.alignment.Propagator;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.clc.base.algo.alignment.Terminator;
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.base.algo.alignment.emodel.rate.Storage;

import java.util.HashMap;
import java.util.Map;

public class StorageTreeCalculator extends TreeCalculatorImpl {
    protected Storage[] storage;
    protected Map<Storage, State>[] storageMap;

    public StorageTreeCalculator(Propagator[] propagator, Joiner joiner, Terminator terminator) {
        super(propagator, joiner, terminator);
    }

    public void setTree(PhyloTree tree) {
        super.setTree(tree);
        int numNodes = tree.getNodeCount();

        storageMap = new HashMap[numNodes];

        for (int i = 0; i < numNodes; i++) {
            storageMap[i] = new HashMap<Storage, State>();
        }
    }


    public void clearStorage() {
        for (int i = 0; i < storageMap.length; i++) {
            storageMap[i].clear();
        }
    }

    /**
     * Recurses through getParent up to the root, so the node and every ancestor lose their cached
     * states.
     */
    public void clearStorage(PhyloNode node) {
        storageMap[node.getId()].clear();
        PhyloNode parent = node.getParent();
        if (parent != null) {
            clearStorage(parent);
        }
    }

    public void setStorage(Storage[] storage) {
        this.storage = storage;
    }

    /**
     * Updates the state for the top down pass for child node, reusing stored states where possible.
     *
     * @param child  the child node
     * @param leaves the states of the leaf nodes
     */
    public void recursionUp(PhyloNode child, State[] leaves) {
        // A null storage entry turns off caching for that node, so its state is computed every
        // time.
        int id = child.getId();
        if (storage[id] != null) {
            State recovered = storageMap[id].get(storage[id]);
            if (recovered != null) {
                topDownState[id].setTo(recovered);
                return;
            }
        }

        super.recursionUp(child, leaves);

        if (storage[id] != null) {
            // A clone is stored so the cached entry is a different object from topDownState[id],
            // which setTo later overwrites when a cached state is reused.
            storageMap[id].put(storage[id], (topDownState[id].clone()));
        }
    }
}
