package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;

import java.awt.event.MouseEvent;

/**
 * Interface for listening to mouse interactions with the nodes (leafs) of a phylogenetic tree.
 * 
 * @see TreeNode
 */
public interface NodeListener {
    /**
     * Show a popup menu for the node.
     *
     * @param node the node.
     * @param e the mouse event from the right click.
     */
    public void popup(PhyloNode node, MouseEvent e);

    /**
     * Click a node.
     *
     * @param node the node.
     * @param e the click event.
     */
    public void click(PhyloNode node, MouseEvent e);

    /**
     * The mouse pointer moved over a node.
     *
     * @param e the mouse event, giving the position.
     * @param node the node.
     */
    public void mouseOverNode(MouseEvent e, PhyloNode node);

    /**
     * The mouse pointer is leaving a node.
     */
    public void mouseLeavingNode();
}
