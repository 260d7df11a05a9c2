/*
 * Turns a collection of keys into a forest of nodes that mirrors their parameter group hierarchy,
 * with each key held in its own leaf node under its group's node. buildFull walks each key's group
 * chain up to the top and links each parent group node to its child through a per-build cache that
 * keeps one node per group. It then attaches the key leaf. getRoots returns the nodes of top-level
 * groups, or of a null group, in first-seen order, and node equality decides what each children
 * set keeps.
 */
package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.Null;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ParameterGroupForest {

    /**
     * One node per group, keyed by group with null allowed; insertion order fixes the root order
     * that getRoots returns.
     */
    private Map<ParameterGroup, ParameterGroupNode> cache = new LinkedHashMap<ParameterGroup, ParameterGroupNode>();

    private ParameterGroupForest() {
    }

    public static List<ParameterGroupNode> buildFull(Collection<? extends Key<?>> keys) {
        ParameterGroupForest forest = new ParameterGroupForest();

        for (Key<?> key : keys) {
            // fetch groups
            List<ParameterGroup> groupPath = new ArrayList<ParameterGroup>();
            // Collects the chain leaf first: for group C under B under A, groupPath is [C, B, A].
            // A key with no group gives an empty path and skips the linking below.
            for (ParameterGroup group = key.getGroup(); null != group; group = group.getParent()) {
                groupPath.add(group);
            }

            // set up parent/child relations
            if (1 < groupPath.size()) {
                // Runs from the top pair down so each parent's level is set before its child's:
                // with [C, B, A], A stays 0, B becomes 1 and C becomes 2.
                for (int i = groupPath.size() - 2; 0 <= i; i--) {
                    ParameterGroupNode parent = forest.getGroupNode(groupPath.get(i + 1));
                    ParameterGroupNode child = forest.getGroupNode(groupPath.get(i));

                    // Repeating a link for a later key adds nothing, because group nodes compare
                    // by group only and the children set keeps one copy.
                    parent.children.add(child);
                    child.level = parent.getLevel() + 1;
                }
            }

            // set up key relation
            ParameterGroupNode groupNode = forest.getGroupNode(key.getGroup());

            // Key nodes have no group and compare by their keys, so they stay apart from group
            // nodes and from each other unless their keys are equal.
            ParameterGroupNode keyNode = ParameterGroupNode.createWithKeys();
            keyNode.level = groupNode.getLevel() + 1;
            // The key goes in before the node is added to the set, because the node's hash code
            // depends on its keys.
            keyNode.keys.add(key);

            groupNode.children.add(keyNode);
        }

        return forest.getRoots();
    }

    private ParameterGroupNode getGroupNode(ParameterGroup parameterGroup) {
        if (cache.containsKey(parameterGroup)) {
            return cache.get(parameterGroup);
        }

        ParameterGroupNode groupNode = new ParameterGroupNode();
        groupNode.parameterGroup = parameterGroup;
        cache.put(parameterGroup, groupNode);

        return groupNode;
    }

    private List<ParameterGroupNode> getRoots() {
        List<ParameterGroupNode> roots = new ArrayList<ParameterGroupNode>();
        for (ParameterGroup group : cache.keySet()) {
            // A null group is also a root; its node holds the keys that had no group.
            if (null == group || null == group.getParent()) {
                roots.add(cache.get(group));
            }
        }

        return roots;
    }

    public static class ParameterGroupNode {

        private ParameterGroup parameterGroup;
        private Collection<ParameterGroupNode> children;
        private Collection<Key<?>> keys;
        private int level;

        private boolean includeKeys;

        public static ParameterGroupNode createWithKeys() {
            ParameterGroupNode result = new ParameterGroupNode();
            result.includeKeys = true;
            return result;
        }

        public ParameterGroupNode() {
            children = new LinkedHashSet<ParameterGroupNode>();
            keys = new LinkedHashSet<Key<?>>();
            level = 0;
        }

        public ParameterGroup getGroup() {
            return parameterGroup;
        }

        public int getLevel() {
            return level;
        }

        public Collection<Key<?>> getKeys() {
            return keys;
        }

        /**
         * Depth first, with a node's own keys before its children's keys; the set drops a key
         * reached twice.
         */
        public Collection<Key<?>> getKeysRecursive() {
            Set<Key<?>> result = new LinkedHashSet<Key<?>>();
            collectKeysRecursive(result);

            return result;
        }

        private void collectKeysRecursive(Set<Key<?>> collector) {
            collector.addAll(keys);
            for (ParameterGroupNode child : children) {
                child.collectKeysRecursive(collector);
            }
        }

        public Collection<ParameterGroupNode> getChildren() {
            return children;
        }

        @Override
        public String toString() {
            return "ParameterGroupNode[" + parameterGroup + ", " + level + ", " + keys + ", " + children + "]";
        }

        @Override
        public int hashCode() {
            int result = 19;
            result = 31 * result + Null.hashCode(parameterGroup);
            if (includeKeys) {
                result = 31 * result + keys.hashCode();
            }
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof ParameterGroupNode)) {
                return false;
            } else {
                ParameterGroupNode other = (ParameterGroupNode) obj;
                return Null.equals(parameterGroup, other.parameterGroup) && (includeKeys == other.includeKeys)
                        && (!includeKeys || keys.equals(other.keys));
            }
        }
    }
}
