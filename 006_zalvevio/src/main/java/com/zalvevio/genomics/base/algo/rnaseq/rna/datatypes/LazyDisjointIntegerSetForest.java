/*
 * Union-find over the integers 0 to size-1, with nodes created only when an index is first touched
 * or merged. Merging uses union by rank and root lookup compresses paths, so trees stay shallow.
 * The groups can be read back as sets of Integers or as SparseBitSets; indices never touched
 * appear in neither.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.datatypes;

import com.zalvevio.api.genomics.base.datatypes.DisjointIntegerSetForest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public final class LazyDisjointIntegerSetForest implements DisjointIntegerSetForest {
    
    /**
     * A null entry marks an index not yet touched.
     */
    Node[] nodes;

    public LazyDisjointIntegerSetForest(int size) {
        if(size < 0) throw new IllegalArgumentException("Number of elements cannot be negative");
        this.nodes = new Node[size];
    }
    
    class Node {

        final int value;
        private Node parent;
        private int rank;

        Node(int index) {
            this.value = index;
            this.parent = this;
            this.rank = 0;
        }
    }
    
    /**
     * Recursively repoints every node on the path straight at the root, so later lookups on it
     * take one step.
     */
    Node getRoot(Node x) {
        if(x.parent != x) {
           x.parent = getRoot(x.parent);
        }
        return x.parent;
    }
    
    /**
     * The lower-ranked root goes under the higher; on a tie, x's root gains one rank and becomes
     * the parent, so two singletons end with x's root at rank 1.
     */
    void merge(final Node x,final Node y) {
        if (x == y) {
            return;
        }
        Node rootX = getRoot(x);
        Node rootY = getRoot(y); 
        if(rootX == rootY) {
            return;
        }
        if(rootX.rank < rootY.rank) {
            rootX.parent = rootY;
        } else if (rootX.rank > rootY.rank) {
            rootY.parent = rootX;
        } else {
            rootX.rank++;
            rootY.parent = rootX;
        }
    }

    private Node get(int i) {
        touch(i);        
        return nodes[i];
    }

    @Override
    public void touch(int i) {
        if (i < 0 || nodes.length <= i) {
            throw new IllegalArgumentException(String.format("touch(%d) out of bounds. must be within [0,%d]",i,nodes.length));
        } else if (nodes[i] == null) {
            nodes[i] = new Node(i);
        }
    }

    @Override
    public void merge(int x, int y) {
        // Both indices are checked before either is touched, so a bad y leaves no node created for
        // x.
        if (x < 0 || nodes.length <= x || y < 0 || nodes.length <= y) {
            throw new IllegalArgumentException(String.format("merge(%d,%d) out of bounds. must be within [0,%d]",x,y,nodes.length));
        }
        this.merge(get(x),get(y));
    }

    @Override
    public Set<Set<Integer>> getSets() {
        Map<Integer,Set<Integer>> map = new HashMap<>();
        for(Node n:nodes) {
            if(n!=null) {
                int r = getRoot(n).value;
                if(!map.containsKey(r)) {
                    map.put(r,new TreeSet<>());
                }
                map.get(r).add(n.value);                
            }
        }
        // Each group is keyed by its root, so every touched index lands in exactly one set.
        return map.values().stream().collect(Collectors.toSet());
    }

    public Set<SparseBitSet> getSparseBitSets() {
        Map<Node,SparseBitSet> map = new HashMap<>();
        for(int i = 0; i < nodes.length;++i) {
            if(nodes[i]!=null) {
               Node r = getRoot(nodes[i]);
                if(!map.containsKey(r)) {
                    map.put(r, SparseBitSet.of(i));
                }
                else {
                    map.get(r).set(i);
                }                
            }
        }
        return map.values().stream().collect(Collectors.toSet());
    }
}
