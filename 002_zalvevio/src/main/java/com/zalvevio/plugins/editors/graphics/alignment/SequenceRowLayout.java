/*
 * Lays out one row per alignment sequence, stacked top to bottom, followed by info graph nodes
 * with optional name labels. doLayoutWithPresentScaling removes the old children and rebuilds
 * rows, ruler and info nodes. updateOffsets then positions them and records the node's extent.
 * sizeOfChildChanged reruns updateOffsets and tells the parent tracker. The ruler is only added
 * after row 0 when the layout model shows ticks and numbers are not locked, and buildRows and
 * updateOffsets test that same condition.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.EditorNameListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAlignmentPlotInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.sequence.AlignmentPlotGraph;
import com.zalvevio.plugins.editors.graphics.sequence.RulerNode;
import com.zalvevio.plugins.editors.graphics.sequence.info.SequenceNodeFactory;

import java.util.ArrayList;
import java.util.List;

class SequenceRowLayout extends AlignmentLayoutBase implements ChildSizeTracker {
    /**
     * Editor cast to its concrete type, giving access to the alignment.
     */
    private final FreeAlignmentEditor alignmentEditor;
    /**
     * Layout owner cast to its concrete type; it supplies the indexer for info nodes and is passed
     * to every row.
     */
    private final AbstractAlignmentEditor layoutData;
    /**
     * Info nodes in display order; nameNodes runs parallel and holds null where a node has no
     * label, so both share indices.
     */
    private final List<SequentialChildNode> infoNodes;
    private final List<NameLabelNode> nameNodes;
    /**
     * Row i shows sequence i.
     */
    private AbstractAlignmentLayout[] rows;
    private RulerNode rulerNode;

    SequenceRowLayout(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, AbstractLinearSequenceTypeEditor editor,
                      AlignmentDrawingNode layoutOwner, ChildSizeTracker tracker) {
        super(letterPositionProvider, linePositionProvider, editor, layoutOwner, tracker);
        this.alignmentEditor = (FreeAlignmentEditor) editor;
        this.layoutData = (AbstractAlignmentEditor) layoutOwner;
        this.infoNodes = new ArrayList<>(0);
        this.nameNodes = new ArrayList<>(0);
    }

    /**
     * Linear scan: a row matches when y lies in [offset + minY, offset + maxY). A point outside
     * every row falls back to row 0, so a part is always returned.
     */
    @Override
    public SequencePart getSequencePartAt(double x, double y) {
        for (int i = 0; i < this.rows.length; ++i) {
            double offsetY = this.rows[i].getFullOffsetY();
            if (offsetY + this.rows[i].getMinY() <= y && y < offsetY + this.rows[i].getMaxY()) {
                return SequencePart.valueOf(i, 0);
            }
        }

        return SequencePart.valueOf(0, 0);
    }

    @Override
    public AbstractSequenceIndexNode getRow(int index) {
        return this.rows[index];
    }

    @Override
    public int getRowCount() {
        return this.rows.length;
    }

    /**
     * Reads the index from the part's locator, cast to IndexSequenceLocator; an index outside the
     * row array gives -1.
     */
    @Override
    public int indexOfPart(SequencePart part) {
        int index = ((IndexSequenceLocator) part.locator()).getIndex();
        return index >= 0 && this.rows.length > index ? index : -1;
    }

    /**
     * Offsets are recomputed first so the parent sees the new extent.
     */
    @Override
    public void sizeOfChildChanged(ChildDrawingNode node) {
        this.updateOffsets();
        this.sizeTracker.sizeOfChildChanged(this);
    }

    @Override
    public void doLayoutWithPresentScaling(boolean flag) {
        // Offsets can only be set once the rows exist, hence this order.
        this.clearLayout();
        this.buildRows(flag);
        this.updateOffsets();
    }

    private void clearLayout() {
        // Cleanup runs while holding the children collection's lock.
        synchronized (this.getChildren()) {
            for (ChildDrawingNode node : this.getChildren()) {
                node.cleanup();
            }
        }

        this.infoNodes.clear();
        this.nameNodes.clear();
        this.rows = null;
        this.rulerNode = null;
        this.removeAllChildren();
    }

    private void buildRows(boolean flag) {
        int sequenceCount = this.alignmentEditor.getAlignment().getSequenceCount();
        this.rows = new IndexedAlignmentLayout[sequenceCount];

        for (int row = 0; row < sequenceCount; ++row) {
            this.rows[row] = new IndexedAlignmentLayout(this.letterPositionProvider,
                    this.linePositionProvider, this.alignmentEditor, this.layoutData, row, this);
            this.addChild(this.rows[row]);
            this.rows[row].doLayoutWithPresentScaling(flag);
            // The ruler follows the first row; updateOffsets repeats this test to place it.
            if (row == 0 && this.alignmentEditor.getEditorModel().getLayoutModel().isTicked() && !this.alignmentEditor.getEditorModel().getLayoutModel().isNumbersLocked()) {
                this.rulerNode = new RulerNode(this.letterPositionProvider, this.linePositionProvider, this.alignmentEditor);
                this.addChild(this.rulerNode);
            }
        }

        SequenceInfoModel infoModel = this.alignmentEditor.getEditorModel().getSequenceInfoModel();
        InfoProvider[] providers = infoModel.getDataProviders();

        // Only providers whose graph is shown yield a node, and providers of other types are
        // skipped.
        for (int index = 0; index < providers.length; ++index) {
            if (infoModel.showGraph(index)) {
                SequentialChildNode infoNode = null;
                String name = null;
                if (providers[index] instanceof SequenceNodeFactory) {
                    infoNode = ((SequenceNodeFactory) providers[index]).createNode(this.letterPositionProvider,
                            this.linePositionProvider, this.alignmentEditor, this.layoutData.getIndexer());
                    name = ((SequenceNodeFactory) providers[index]).describe(this.letterPositionProvider,
                            this.linePositionProvider, this.alignmentEditor, this.layoutData.getIndexer());
                } else if (providers[index] instanceof AbstractAlignmentPlotInfoProvider) {
                    AlignmentPlotGraph plotGraph = new AlignmentPlotGraph(this.letterPositionProvider,
                            this.linePositionProvider, this.alignmentEditor, (AbstractAlignmentPlotInfoProvider) providers[index], this.layoutData.getIndexer());
                    infoNode = plotGraph;
                    name = ((AbstractAlignmentPlotInfoProvider<?>) providers[index]).getInfoProviderModel().getCanvasName();
                }

                if (infoNode != null) {
                    this.addChild(infoNode);
                    this.infoNodes.add(infoNode);
                    // A label needs a name and names not hidden; otherwise null keeps nameNodes
                    // aligned with infoNodes.
                    if (name != null && !this.alignmentEditor.getEditorModel().getLayoutModel().isNamesHidden()) {
                        EditorNameListener listener = infoNode instanceof EditorNameListener ? (EditorNameListener) infoNode : null;
                        NameLabelNode nameNode = new NameLabelNode(this.alignmentEditor, listener, name, infoNode);
                        infoNode.addChild(nameNode);
                        this.nameNodes.add(nameNode);
                    } else {
                        this.nameNodes.add(null);
                    }
                }
            }
        }

    }

    /**
     * Puts each row's top (minY) directly after the previous row's bottom (maxY), starting with
     * row 0 at offset 0. Rows with minY -8 and maxY 12 get offsets 0 and 20, and the stack ends at
     * 32. Info nodes follow with a 2.5 gap, so one with minY -3 lands at 37.5. minX ends as the
     * least of 0, row minX, label text offsets and column label offsets. The loop reads the
     * alignment's sequence count, which must still equal rows.length.
     */
    private void updateOffsets() {
        double minX = 0.0;
        double minY = 0.0;
        double offsetY = 0.0;
        int sequenceCount = this.alignmentEditor.getAlignment().getSequenceCount();

        for (int row = 0; row < sequenceCount; ++row) {
            if (row == 0) {
                minY = this.rows[0].getMinY() - 5.0;
            } else {
                offsetY -= this.rows[row].getMinY();
            }

            this.rows[row].setOffset(0.0, offsetY);
            offsetY += this.rows[row].getMaxY();
            double rowMinX = this.rows[row].getMinX();
            if (rowMinX < minX) {
                minX = rowMinX;
            }

            if (row == 0 && this.alignmentEditor.getEditorModel().getLayoutModel().isTicked() && !this.alignmentEditor.getEditorModel().getLayoutModel().isNumbersLocked()) {
                // The ruler sits half a row resolution above row 0's line.
                this.rulerNode.setOffset(0.0, -this.rows[0].getResolution() / 2.0);
                double rulerTop = this.rulerNode.getMinY() + this.rulerNode.getOffsetY();
                if (rulerTop < minY) {
                    minY = rulerTop;
                }
            }
        }

        this.setSplitY(minY);
        int infoCount = this.infoNodes.size();

        for (int index = 0; index < infoCount; ++index) {
            SequentialChildNode infoNode = this.infoNodes.get(index);
            double nodeOffsetY = offsetY + 2.5 - infoNode.getMinY();
            infoNode.setOffset(0.0, nodeOffsetY);
            offsetY = nodeOffsetY + infoNode.getMaxY();
            NameLabelNode nameNode = this.nameNodes.get(index);
            if (nameNode != null) {
                // The label is centred vertically within its info node.
                nameNode.setOffset(0.0, (infoNode.getMaxY() + infoNode.getMinY()) / 2.0);
                double textOffsetX = nameNode.getTextOffsetX();
                if (textOffsetX < minX) {
                    minX = textOffsetX;
                }
            }

            if (infoNode instanceof ColumnBoundNode) {
                double leftEdge = ((ColumnBoundNode) infoNode).getMinLabelOffset();
                if (leftEdge < minX) {
                    minX = leftEdge;
                }
            }
        }

        this.setMinX(minX);
        this.setMinY(minY);
        this.setMaxY(offsetY);
    }
}
