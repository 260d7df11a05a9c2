/*
 * Keeps named groups of tree nodes by storing a set of group names as an annotation on each node's
 * sequence, and offers queries and edits on that membership. Each per-node operation first
 * requires the node to have a sequence and throws IllegalStateException otherwise, so tree-wide
 * methods throw as soon as they meet a node without one. Edits either create the stored set or
 * change it in place, and then mark the sequence dirty. TreeGroupsUndo records one group's
 * membership over a list of nodes before and after a change, and replays either snapshot on undo
 * or redo.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.tree;

import com.zalvevio.api.base.tools.StringWithNumbers;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public final class TreeGroupsTools
{
    /**
     * Annotation key under which each sequence holds its Set of group names.
     */
    private static final String SEQUENCE_GROUPSDATA_ANNOTATION_KEY = "PhyloTreeGroupData";

    private TreeGroupsTools()
    {
    }

    private static void checkNodeHaveSequence(final PhyloNode node)
    {
        if(node.getSeq() == null)
        {
            throw new IllegalStateException("Nodes without attached sequences cannot be grouped");
        }
    }

    /**
     * Returns the live set stored on the sequence, or null when the node has never been grouped; a
     * caller that changes this set changes the annotation itself.
     */
    private static Set<String> getNodeGroupsRaw(final PhyloNode node)
    {
        checkNodeHaveSequence(node);
        if(node.getSeq() == null)
        {
            return null;
        }
        @SuppressWarnings("unchecked")
        final Set<String> set = (Set<String>)node.getSeq().getAnnotation(SEQUENCE_GROUPSDATA_ANNOTATION_KEY);
        return set;
    }

    public static boolean isNodeInGroup(final PhyloNode node, final String group)
    {
        checkNodeHaveSequence(node);
        final Set<String> set = getNodeGroupsRaw(node);
        return set != null && set.contains(group);
    }

    /**
     * Copies the set and sorts the copy with StringWithNumbers.COMPARATOR, so callers can change
     * the list without touching the stored set; an ungrouped node gives an empty list.
     */
    public static List<String> getNodeGroups(final PhyloNode node)
    {
        checkNodeHaveSequence(node);
        final Set<String> set = getNodeGroupsRaw(node);

        if(set == null)
        {
            return Collections.emptyList();
        }
        else
        {
            final List<String> list = new ArrayList<String>(set);
            Collections.sort(list, StringWithNumbers.COMPARATOR);
            return list;
        }
    }

    /**
     * A node's first group creates and stores a new set; later groups are added to the stored set
     * in place, which is why the sequence is marked dirty by hand. Adding the same group twice
     * leaves the set unchanged.
     */
    public static void addNodeToGroup(final PhyloNode node, final String group)
    {
        checkNodeHaveSequence(node);
        final Set<String> set = getNodeGroupsRaw(node);
        if(set == null)
        {
            final Set<String> newSet = new HashSet<String>();
            newSet.add(group);
            node.getSeq().addAnnotation(SEQUENCE_GROUPSDATA_ANNOTATION_KEY, newSet);
        }
        else
        {
            set.add(group);
            node.getSeq().setDirty(true);            
        }
    }

    /**
     * Dirty is set only when the group was actually present; a set emptied this way stays stored
     * as the annotation.
     */
    public static void removeNodeFromGroup(final PhyloNode node, final String group)
    {
        checkNodeHaveSequence(node);
        final Set<String> set = getNodeGroupsRaw(node);
        if(set == null)
        {
            return;
        }
        if(set.contains(group))
        {
            set.remove(group);
            node.getSeq().setDirty(true);
        }
    }

    /**
     * Joins the sorted group names with ", ", e.g. groups A and B give "A, B"; an ungrouped node
     * gives an empty string.
     */
    public static String getNodeGroupsString(final PhyloNode node)
    {
        checkNodeHaveSequence(node);
        final List<String> list = TreeGroupsTools.getNodeGroups(node);
        final StringBuffer buffer = new StringBuffer();
        for(final String item : list)
        {
            if(buffer.length() > 0)
            {
                buffer.append(", ");
            }
            buffer.append(item);
        }
        return buffer.toString();
    }

    /**
     * Union of all nodes' groups with duplicates removed, sorted the same way as getNodeGroups.
     */
    public static List<String> getGroups(final PhyloTree tree)
    {
        final Set<String> set = new HashSet<String>();
        for(int i = 0; i < tree.getNodeCount(); i++)
        {
            final Set<String> nodeSet = TreeGroupsTools.getNodeGroupsRaw(tree.getNode(i));
            if(nodeSet != null)
            {
                set.addAll(nodeSet);
            }
        }
        final List<String> list = new ArrayList<String>(set);
        Collections.sort(list, StringWithNumbers.COMPARATOR);
        return list;
    }

    /**
     * Matching nodes are listed in tree index order.
     */
    public static List<PhyloNode> getGroupNodes(final String group, final PhyloTree tree)
    {
        final List<PhyloNode> list = new ArrayList<PhyloNode>();
        for(int i = 0; i < tree.getNodeCount(); i++)
        {
            final PhyloNode node = tree.getNode(i);
            if(TreeGroupsTools.isNodeInGroup(node, group))
            {
                list.add(node);
            }
        }
        return list;
    }

    /**
     * Undoable edit for one group over a fixed list of nodes. Callers must call
     * recordGroupStateBefore before changing membership and recordGroupStateAfter after it; until
     * both are recorded, undo or redo has no array to replay.
     */
    public static class TreeGroupsUndo extends ClcUndoableEdit
    {
        private static final long serialVersionUID = 1L;
        /**
         * Kept as passed, not copied; the snapshot arrays are indexed by position in this list, so
         * the list must not change between recording and replay.
         */
        private final List<PhyloNode> nodes;
        private final String group;
        private boolean[] groupStateBefore;
        private boolean[] groupStateAfter;
        private final ActionListener actionListener;

        public TreeGroupsUndo(final PhyloTree tree, final List<PhyloNode> nodes, final String group, final ActionListener actionListener)
        {
            super(tree);
            this.nodes = nodes;
            this.group = group;
            this.actionListener = actionListener;
        }

        private boolean[] recordGroupState()
        {
            final boolean[] groupState = new boolean[nodes.size()];
            for(int i = 0; i < nodes.size(); i++)
            {
                groupState[i] = TreeGroupsTools.isNodeInGroup(nodes.get(i), group);
            }
            return groupState;
        }

        /**
         * Adds or removes each node to match its recorded flag, so every listed node's membership
         * in this group returns to exactly the recorded state.
         */
        private void restoreGroupState(final boolean[] groupState)
        {
            for(int i = 0; i < nodes.size(); i++)
            {
                if(groupState[i])
                {
                    TreeGroupsTools.addNodeToGroup(nodes.get(i), group);
                }
                else
                {
                    TreeGroupsTools.removeNodeFromGroup(nodes.get(i), group);
                }
            }
        }

        public void recordGroupStateBefore()
        {
            groupStateBefore = recordGroupState();
        }

        public void recordGroupStateAfter()
        {
            groupStateAfter = recordGroupState();
        }

        protected void performUndo() throws CannotUndoException
        {
            restoreGroupState(groupStateBefore);
            // After each replay the listener is called with a null event.
            if(actionListener != null)
            {
                actionListener.actionPerformed(null);
            }
        }

        protected void performRedo() throws CannotRedoException
        {
            restoreGroupState(groupStateAfter);
            if(actionListener != null)
            {
                actionListener.actionPerformed(null);
            }
        }
    }
}
