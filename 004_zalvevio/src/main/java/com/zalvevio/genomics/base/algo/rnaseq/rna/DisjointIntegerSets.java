package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.genomics.base.datatypes.DisjointIntegerSetForest;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Union-find over indices 0 to size-1. Nodes are created lazily by touch or merge, and indices
 * never touched belong to no returned set.
 */
public final class DisjointIntegerSets implements DisjointIntegerSetForest {

    Node2[] nodes;

    public DisjointIntegerSets(int size) {
      if (size < 0) {
        throw new IllegalArgumentException("Number of elements cannot be negative");
      }
      nodes = new Node2[size];
    }

  class Node2 {
      final int id;

       private Node2 parent;
       private int rank;

      Node2(int e) {
        id = e;
        // initially a root, its own parent
        parent = this;
        rank = 0;
      }

    }

  /**
   * Union by rank keeps trees about log2 of the size deep, so this recursion stays shallow.
   */
  Node2 find(Node2 x) {
    // to find the representative node, follow the parent nodes
    if (x.parent != x) {
      // path compression: all nodes along the way will have the root node as their parent
      x.parent = find(x.parent);
    }
    return x.parent;
  }

  void union(Node2 x, Node2 y) {
    if (x == y)
      return;
    Node2 xRoot = find(x);
    Node2 yRoot = find(y);
    if (xRoot == yRoot) {
      // nodes are already part of the same set
      return;
    }

    // merge the two sets, maintaining the tree ranks
    if (xRoot.rank < yRoot.rank) {
      xRoot.parent = yRoot;
      return;
    }
    if (xRoot.rank > yRoot.rank) {
      yRoot.parent = xRoot;
      return;
    }

    // if both have equal rank, make one a child of the other, incrementing its rank
    yRoot.parent = xRoot;
    xRoot.rank++;
  }

  private Node2 nodeAt(int i) {
    touch(i);
    return nodes[i];
  }

  @Override
  public void touch(int i) {
    // Valid indices are 0 through nodes.length - 1.
    if (i < 0 || nodes.length <= i) {
      throw new IllegalArgumentException(
      String.format("touch(%d) out of bounds. must be within [0,%d]",	i, nodes.length));
    }
    if (nodes[i] == null) {
      nodes[i] = new Node2(i);
    }
  }

  @Override
  public void merge(int i, int j) {
    // Both indices are checked before either node is created, so a bad j leaves no node behind for
    // i.
    if (i < 0 || nodes.length <= i || j < 0 || nodes.length <= j) {
      throw new IllegalArgumentException(
      String.format("merge(%d,%d) out of bounds. must be within [0,%d]",
        i, j, nodes.length));
    }
    union(nodeAt(i), nodeAt(j));
  }

  @Override
  public Set<Set<Integer>> getSets() {
    // Groups are keyed by root id. Each group is a TreeSet, so its members come out sorted.
    HashMap<Integer, Set<Integer>> equalSets = new HashMap<>();
    for (Node2 node : nodes) {
      if (node == null)
      continue;
      Node2 u = find(node);
      if (!equalSets.containsKey(u.id)) {
        equalSets.put(u.id, new TreeSet<>());
      }
      equalSets.get(u.id).add(node.id);
    }

    return equalSets.values().stream()
    .collect(Collectors.toSet());
  }

  /**
   * Like getSets, but each group is keyed by its root node and returned as a SparseIntSet of
   * indices.
   */
  public Set<SparseIntSet> groupIndices() {
    HashMap<Node2, SparseIntSet> equalSets = new HashMap<>();
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] == null)
      continue;
      Node2 u = find(nodes[i]);
      if (!equalSets.containsKey(u)) {
        equalSets.put(u, SparseIntSet.of(new int[] { i}));
      } else {
        equalSets.get(u).add(i);
      }
    }

    return equalSets.values().stream()
    .collect(Collectors.toSet());
  }

}
