/*
 * Draws a square grid of pairwise comparison values, with one name label per compared sequence to
 * the left of each row. Cells above the diagonal read from the editor's upper table and cells
 * below it from the lower table. The contents side panel decides which table fills the diagonal
 * and which colour gradient shades each side. Contents changes redraw the cells, reposition the
 * names and recompute the node's extent. Layout changes rebuild the scroll limits, and a new name
 * formatter or a renamed sequence rebuilds the name labels.
 */
package com.zalvevio.plugins.editors.graphics.pairwisecomparison.drawing;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.table.TabularNumberFormatPreferenceFetcher;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.graphics.components.TableNode;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NameNode;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.DoublePairwiseComparisonTable;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.IntPairwiseComparisonTable;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.PairwiseComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.pairwisecomparison.PairwiseComparisonTable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.listener.NameChangedEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelNoVisualChangeEvent;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatterTools;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.pairwisecomparison.PairwiseComparisonEditor;
import com.zalvevio.plugins.editors.graphics.pairwisecomparison.sidepanel.PairwiseComparisonLayoutSidePanelModel;

import java.awt.Color;
import java.awt.Font;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;

public class PairwiseComparisonTableRootNode extends RootDrawingNode {

    /**
     * Padding added outside the table and its headers when the extent is computed in setSize.
     */
    private static final double MARGIN = 5;

    private final PairwiseComparisonEditor editor;
    private final ClcScrollPane scrollPane;
    private final SequenceNameNodeList sequenceNameNodeList;
    private final TableNode tableNode;

    /**
     * Marks every row as updated in one call, so the table redraws all cells after a side-panel
     * change.
     */
    private static abstract class DataTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 2315328532372527279L;

        public void fireDataTableModelChanged() {
            fireTableRowsUpdated(0, getRowCount() - 1);
        }
    }

    public PairwiseComparisonTableRootNode(
        final PairwiseComparisonEditor editor,
        final PairwiseComparison pairwiseComparison,
        final WorkbenchManager manager) {

        super();
        this.editor = editor;
        this.scrollPane = editor.getScrollPane();

        // The list is created before tableNode is assigned, but its name nodes are only added once
        // tableNode exists, because their positions are read from the table node's rows.
        this.sequenceNameNodeList = new SequenceNameNodeList(editor, this);
        
        final DataTableModel tableModel = new DataTableModel() {

            private static final long serialVersionUID = -1127700091569087826L;

            // Starts from the user's tabular number format preference; the initializer below caps
            // the fraction digits, so 0.123456 is shown as 0.1235.
            private final NumberFormat formatter = TabularNumberFormatPreferenceFetcher.getInstance().getNumberFormat();

            {
                // Show only 4 digits after the dot
                formatter.setMaximumFractionDigits(4);
            }

            @Override
            public int getRowCount() {
                // The grid is square, with one row and one column per compared item.
                return pairwiseComparison.getSize();
            }

            @Override
            public int getColumnCount() {
                return pairwiseComparison.getSize();
            }

            @Override
            public String getColumnName(final int columnIndex) {
                // Column headers are 1-based, so column 0 is labelled "1".
                return String.valueOf(columnIndex + 1);
            }

            @Override
            public Object getValueAt(final int rowIndex, final int columnIndex) {

                // Integer tables give plain integers, double tables give formatted values with NaN
                // written literally, and a cell with no source table is blank.
                final PairwiseComparisonTable table = getTableForCell(rowIndex, columnIndex);
                if (table instanceof IntPairwiseComparisonTable) {
                    return Integer.toString(((IntPairwiseComparisonTable) table).getValue(rowIndex, columnIndex));
                } else if (table instanceof DoublePairwiseComparisonTable) {
                    final double value = ((DoublePairwiseComparisonTable) table).getValue(rowIndex, columnIndex);
                    return Double.isNaN(value) ? "NaN" : StringTools.getDisplayableString(formatter.format(value), editor.getTextLayoutModel().getFont());
                } else {
                    return "";
                }
            }
        };

	// Shades each cell with the gradient of its own side of the diagonal, using the table's
	// relative magnitude; if the gradient or table is missing, no colour is returned.
	final TableNode.TableLayoutModel tableLayoutModel = new TableNode.DefaultTableLayoutModel() {
	    public Color getBackgroundColor(final int rowIndex, final int columnIndex) {
		final ColorGradientModel cgm = getColorGradientModelForCell(rowIndex, columnIndex);
		final PairwiseComparisonTable table = getTableForCell(rowIndex, columnIndex);
		return cgm == null || table == null ? null : cgm.getColor((float) table.getRelativeMagnitude(rowIndex, columnIndex));
	    }
	    public int getAlignment(int columnIndex) {
		return 2;
	    }
	};

        // Contents changes can switch the diagonal's source or the gradients, so cells are
        // refreshed, names repositioned and the extent recomputed; no-visual-change events are
        // ignored.
        editor.getContentsSidePanelModel().addSidePanelListener(new SidePanelListener() {
            public void modelChanged(final SidePanelModel model, final SidePanelEvent event) {
                if (!(event instanceof SidePanelNoVisualChangeEvent)) {
                    tableModel.fireDataTableModelChanged();
                    sequenceNameNodeList.relayoutNameNodes();
                    setSize();
                }
            }
        }, true);

        // Layout changes can toggle header locking, so the scroll limits are rebuilt.
        editor.getLayoutSidePanelModel().addSidePanelListener(new SidePanelListener() {
            public void modelChanged(final SidePanelModel model, final SidePanelEvent event) {
                if (!(event instanceof SidePanelNoVisualChangeEvent)) {
                    setViewBounds();
                }
            }
        }, true);

        tableNode = TableNode.begin()
            .tableModel(tableModel)
            .layoutModel(tableLayoutModel)
            .editor(editor)
            .manager(manager)
            .colWidth(64)
            .finish();

        tableNode.setShowHeaders(true, true);
        // Gives the scroll pane's input and action maps to the table node and installs the
        // transfer handler it returns on the scroll pane.
        scrollPane.setTransferHandler(tableNode.focusGained(scrollPane.getInputMap(), scrollPane.getActionMap()));

        // The table node now exists, so row positions for the name nodes can be read.
        sequenceNameNodeList.addSequenceNameNodes();

        setAcceptsStretching(true);
        setScale(1, 1);
        setViewBounds();
        addChild(tableNode);
        // Runs last, once both the name nodes and the table are in place, because the extent
        // depends on both.
        setSize();
    }
    
    /**
     * Compares by reference: a distinct but equal Font still causes a relayout.
     */
    public void setFont(final Font font) {
        if (font != tableNode.getFont()) {
            tableNode.setFont(font);
            sequenceNameNodeList.relayoutNameNodes();
            setSize();
        }
    }

    public boolean hasSelection() {
        return tableNode.hasSelection();
    }

    public void clearSelection() {
        tableNode.clearSelection();
    }

    public TransferHandler getTransferHandler() {
        return tableNode.getTransferHandler();
    }

    /**
     * With locked headers each axis is split at coordinate 0, so the header side below 0 is tagged
     * 1 and the table side tagged 2. Otherwise a single unbounded range tagged 1 covers each axis.
     */
    private void setViewBounds() {

        final List<ViewBounds> horizontalViewBounds;
        final List<ViewBounds> verticalViewBounds;
        if (editor.getLayoutSidePanelModel().getLockHeaders()) {
            horizontalViewBounds = new ArrayList<ViewBounds>(2);
            horizontalViewBounds.add(new ViewBounds(Double.NEGATIVE_INFINITY, 0, 1));
            horizontalViewBounds.add(new ViewBounds(0, Double.POSITIVE_INFINITY, 2));
            verticalViewBounds = new ArrayList<ViewBounds>(2);
            verticalViewBounds.add(new ViewBounds(Double.NEGATIVE_INFINITY, 0, 1));
            verticalViewBounds.add(new ViewBounds(0, Double.POSITIVE_INFINITY, 2));
        } else {
            horizontalViewBounds = Collections.singletonList(new ViewBounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1));
            verticalViewBounds = Collections.singletonList(new ViewBounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1));
        }
        scrollPane.setLimits(horizontalViewBounds, verticalViewBounds);
        scrollPane.revalidate();
    }

    /**
     * Routes a cell to a table by position: (0,2) uses the upper table and (2,0) the lower. A
     * diagonal cell uses the upper table if that flag is set, else the lower if its flag is set,
     * else none. Upper is checked first, so with both flags set the upper table wins.
     */
    private PairwiseComparisonTable getTableForCell(final int rowIndex, final int columnIndex) {
        if (valueFromUpperTable(rowIndex, columnIndex)) {
            return editor.getUpperTable();
        } else if (valueFromLowerTable(rowIndex, columnIndex)) {
            return editor.getLowerTable();
        } else {
            return null;
        }
    }

    /**
     * Uses the same routing as getTableForCell, so a cell's colour and value always come from the
     * same side.
     */
    private ColorGradientModel getColorGradientModelForCell(final int rowIndex, final int columnIndex) {
        if (valueFromUpperTable(rowIndex, columnIndex)) {
            return editor.getContentsSidePanelModel().getUpperColorGradientModel();
        } else if (valueFromLowerTable(rowIndex, columnIndex)) {
            return editor.getContentsSidePanelModel().getLowerColorGradientModel();
        } else {
            return null;
        }
    }

    private boolean valueFromUpperTable(final int rowIndex, final int columnIndex) {
        return (rowIndex < columnIndex || (rowIndex == columnIndex && editor.getContentsSidePanelModel().isDiagonalFromUpper()));
    }

    private boolean valueFromLowerTable(final int rowIndex, final int columnIndex) {
        return (rowIndex > columnIndex || (rowIndex == columnIndex && editor.getContentsSidePanelModel().isDiagonalFromLower()));
    }

    /**
     * If either field is still unassigned, the extent is empty.
     */
    protected void setSize() {
        if (tableNode == null || sequenceNameNodeList == null) {
            setSize(0.0, 0.0, 0.0, 0.0);
        } else {
            // The left edge is the leftmost name extent minus the row header width and margin. For
            // example, minX -120 with a 30-wide header gives -155. The top edge sits above the
            // column headers.
            setSize(sequenceNameNodeList.getMinX() - tableNode.getRowHeaderWidth() - MARGIN, tableNode.getTableWidth() + MARGIN,
                    -(tableNode.getColumnHeaderHeight() + MARGIN), tableNode.getTableHeight() + MARGIN);
        }
    }

    /**
     * Name nodes go first, so the sequence listeners are detached before the base cleanup.
     */
    public void cleanup() {
        sequenceNameNodeList.cleanup();
        super.cleanup();
    }

    /**
     * Lets the nested name list read row geometry.
     */
    private TableNode getTableNode() {
        return tableNode;
    }

    /**
     * Holds one NameNode per sequence in editor order, tracks the leftmost extent of the names,
     * and rebuilds them when the formatter changes or a sequence is renamed.
     */
    private final static class SequenceNameNodeList implements Cleanupable {

        private final PairwiseComparisonEditor editor;
        private final PairwiseComparisonTableRootNode rootDrawingNode;

        private final List<Sequence> sequences;
        private final List<NameNode> sequenceNameNodes;
        /**
         * Compared by identity to detect a new formatter.
         */
        private SequenceNameFormatter currentFormatter;

        private final ObjectListener nameChangeListener;

        /**
         * Starts at 0 and only decreases, so it is never positive; removal and relayout reset it
         * to 0.
         */
        private double minX;
        
        SequenceNameNodeList(final PairwiseComparisonEditor editor, final PairwiseComparisonTableRootNode rootDrawingNode) {

            this.editor = editor;
            this.rootDrawingNode = rootDrawingNode;

            this.sequences = CollectionTools.downCastList(editor.getObjects());
            this.sequenceNameNodes = new ArrayList<NameNode>(sequences.size());

            final PairwiseComparisonLayoutSidePanelModel layoutSidePanelModel = editor.getLayoutSidePanelModel();
            currentFormatter = layoutSidePanelModel.getSequenceNameFormatter();

            // On a rename, the layout model gets the formatter from SequenceNameFormatterTools,
            // then every name node is rebuilt.
            nameChangeListener = new ObjectListener() {
                public void eventOccurred(final ObjectEvent event) {
                    if (event instanceof NameChangedEvent) {
                        layoutSidePanelModel.setSequenceNameFormatter(SequenceNameFormatterTools.getNameFormatter());
                        reconstructNodes();
                    }
                }
            };

            layoutSidePanelModel.addSidePanelListener(new SidePanelListener() {
                public void modelChanged(final SidePanelModel model, final SidePanelEvent event) {
                    final SequenceNameFormatter newFormatter = ((PairwiseComparisonLayoutSidePanelModel) model).getSequenceNameFormatter();
                    // Only a different formatter instance triggers a rebuild; other layout changes
                    // leave the names alone.
                    if (newFormatter != currentFormatter) {
                        currentFormatter = newFormatter;
                        reconstructNodes();
                    }
                }
            }, true);
        }

        /**
         * Removes before adding, so children and listeners are not duplicated. The extent is
         * recomputed afterwards because minX has changed.
         */
        private void reconstructNodes() {
            removeSequenceNameNodes();
            addSequenceNameNodes();
            rootDrawingNode.setSize();
            editor.getScrollPane().revalidate();
            editor.getScrollPane().repaint();
        }

        double getMinX() {
            return minX;
        }

        /**
         * Expects an empty node list, because each node's row index is the list's current size.
         * Adding again without removing would place nodes from row n onward and register the
         * listener twice.
         */
        void addSequenceNameNodes() {
            final Iterator<Sequence> it = sequences.iterator();
            while (it.hasNext()) {
                final Sequence sequence = it.next();
                final String name = currentFormatter.getName(sequence);
                final NameNode node = new NameNode(editor, editor.getNameListener(), name, sequence);
                setScalableOffset(sequenceNameNodes.size(), node);
                sequenceNameNodes.add(node);

                rootDrawingNode.addChild(node);
                // minX is not reset here, so it relies on a prior reset by removal, relayout or
                // the field's initial 0.
                minX = Math.min(minX, node.getNameMinX());

                sequence.addListener(nameChangeListener);
            }
        }

        /**
         * Anchors the name one column width left of the table origin, at the row's vertical
         * centre; a row at 40 with height 20 gives y 50.
         */
        private void setScalableOffset(final int row, final NameNode node) {
            final double rowPosition = rootDrawingNode.getTableNode().getRowPosition(row);
            final double rowHeight = rootDrawingNode.getTableNode().getRowHeight(row);
            node.setScalableOffset(-rootDrawingNode.getTableNode().getColumnWidth(), rowPosition + 0.5 * rowHeight);
        }

        /**
         * Recomputes every node's position and minX from 0, for example after the font or row
         * heights change.
         */
        public void relayoutNameNodes() {
            minX = 0;
            int row = 0;
            for (final NameNode node : sequenceNameNodes) {
                setScalableOffset(row, node);
                minX = Math.min(minX, node.getNameMinX());
                ++row;
            }
        }

        public void cleanup() {
            removeSequenceNameNodes();
        }

        /**
         * Finds each sequence through its node's named object to detach the listener, then removes
         * the node from the drawing, empties the list and resets minX.
         */
        private void removeSequenceNameNodes() {
            for (final NameNode node : sequenceNameNodes) {
                ((Sequence) node.getNamedObject()).removeListener(nameChangeListener);
                rootDrawingNode.removeChild(node);
            }
            sequenceNameNodes.clear();
            minX = 0;
        }
    }
}
