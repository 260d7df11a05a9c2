/*
 * Implements the tree presentation environment by forwarding orientation, visibility and size to a
 * TreeLayoutModel, and by holding the drawing context, the tree array and an optional Swing
 * selection model. Selection counts as supported only when a selection model was given; the
 * three-argument constructor leaves it null. onSelected turns an index range with an exclusive end
 * into ListSelectionTools updates.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.util.model.ListSelectionTools;

import java.awt.event.MouseEvent;

import javax.swing.ListSelectionModel;

public class ModelsAsTreeNodePresentationModelEnvironment implements TreeNodePresentationModel.Environment {
    private final DrawingContext drawingContext;
    private final TreeLayoutModel layoutModel;
    private final int[] tree;

    private final ListSelectionModel selectionModel;

    public ModelsAsTreeNodePresentationModelEnvironment(
            DrawingContext drawingContext, TreeLayoutModel layoutModel,
            int[] tree, ListSelectionModel selectionModel) {
        this.drawingContext = drawingContext;
        this.layoutModel = layoutModel;
        this.tree = tree;

        this.selectionModel = selectionModel;
    }

    public ModelsAsTreeNodePresentationModelEnvironment(
            DrawingContext drawingContext, TreeLayoutModel layoutModel, int[] tree) {
        this(drawingContext, layoutModel, tree, null);
    }

    @Override
    public DrawingContext getDrawingContext() {
        return drawingContext;
    }

    @Override
    public int[] getTree() {
        // Returns the same array reference that the constructor received.
        return tree;
    }

    @Override
    public boolean isHorizontal() {
        return layoutModel.isHorizontal();
    }

    @Override
    public boolean isShowLeading() {
        return layoutModel.showLeading();
    }

    @Override
    public boolean isShowTrailing() {
        return layoutModel.showTrailing();
    }

    @Override
    public TreeSize getTreeSize() {
        return layoutModel.getSize();
    }

    @Override
    public boolean isSelectionSupported() {
        return selectionModel != null;
    }

    @Override
    public void onSelected(MouseEvent e, int from, int to) {
        // A single index is treated as a click, with no state carried between clicks; a wider
        // range selects from through to - 1 inclusive.
        if (from == to - 1) {
            ListSelectionTools.updateSelectionModel(e, from, selectionModel, null);
        } else {
            ListSelectionTools.updateSelectionModel(e, from, to-1, selectionModel);
        }
    }
}
