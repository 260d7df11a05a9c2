/*
 * Draws a square grid of pairwise values between sequences, with a name label beside each row.
 * Each cell's value comes from one of two tables, chosen by whether the cell lies above or below
 * the diagonal. A table model and a layout model resolve cell text and background color through
 * getTableAt and getColorModelAt. Listeners refresh rows, label positions and bounds when the
 * contents side panel changes, and reset the scroll limits when the layout side panel changes.
 * SequenceLabelManager owns the row labels and keeps a name listener on every sequence. It also
 * reports the leftmost label text offset, which setSize uses to widen the panel's bounds.
 */
package com.zalvevio.plugins.editors.graphics.pairwisecomparison;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.graphics.components.TableNode;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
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
import com.zalvevio.plugins.editors.graphics.alignment.NameLabelNode;
import com.zalvevio.plugins.editors.graphics.pairwisecomparison.sidepanel.PairwiseComparisonLayoutSidePanelModel;

import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;

public class PairwiseComparisonTablePanel extends RootDrawingNode {

    private final PairwiseComparisonEditor editor;
    private final ClcScrollPane scrollPane;
    private final SequenceLabelManager labelManager;
    private final TableNode tableNode;

    public PairwiseComparisonTablePanel(final PairwiseComparisonEditor editor, final PairwiseComparison comparison, WorkbenchManager manager) {
        this.editor = editor;
        scrollPane = editor.getScrollPane();
        // Built before the table node, but it creates no labels here; createLabels runs further
        // down, once tableNode is set.
        labelManager = new SequenceLabelManager(editor, this);

        // Model that makes it possible to create a TableView
        final PairwiseTableModel model = new PairwiseTableModel() {
            private static final long serialVersionUID = -1127700091569087826L;
            
            // When the locale number format is a DecimalFormat, the pattern "##0.00" gives two
            // fixed decimals and no grouping, so 0.5 shows as "0.50" and 1234.5 as "1234.50", with
            // the locale's decimal separator.
            private final NumberFormat format = NumberFormat.getNumberInstance();

            {
                if (format instanceof DecimalFormat) {
                    ((DecimalFormat) format).applyPattern("##0.00");
                }
            }

            @Override
            public int getRowCount() {
                // Rows and columns both equal the comparison size, so the grid is square with one
                // row and one column per compared item.
                return comparison.getSize();
            }

            @Override
            public int getColumnCount() {
                return comparison.getSize();
            }

            @Override
            public String getColumnName(int columnIndex) {
                // Headers are 1-based, so column index 0 is titled "1".
                return String.valueOf(columnIndex + 1);
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                // The triangle rules decide the source table; a diagonal cell that neither side
                // claims gets null and falls through to the empty string.
                PairwiseComparisonTable table = getTableAt(rowIndex, columnIndex);
                if (table instanceof IntPairwiseComparisonTable) {
                    return Integer.toString(((IntPairwiseComparisonTable) table).getValue(rowIndex, columnIndex));
                } else if (table instanceof DoublePairwiseComparisonTable) {
                    double value = ((DoublePairwiseComparisonTable) table).getValue(rowIndex, columnIndex);
                    // NaN is shown literally; any other double is formatted and then passed
                    // through StringTools.getDisplayableString with the editor's current font.
                    return Double.isNaN(value) ? "NaN" : StringTools.getDisplayableString(format.format(value), editor.getTextLayoutModel().getFont());
                } else {
                    return "";
                }
            }
        };

        // model that control background color and alignment
        TableNode.DefaultTableLayoutModel layoutModel = new TableNode.DefaultTableLayoutModel() {

            @Override
            public Color getBackgroundColor(int rowIndex, int columnIndex) {
                // The color comes from the gradient model of the same triangle as the value,
                // scaled by the cell's relative magnitude. It is null when either piece is
                // missing, as on an unclaimed diagonal cell.
                ColorGradientModel gradientModel = getColorModelAt(rowIndex, columnIndex);
                PairwiseComparisonTable table = getTableAt(rowIndex, columnIndex);
                if (gradientModel != null && table != null) {
                    return gradientModel.getColor((float) table.getRelativeMagnitude(rowIndex, columnIndex));
                } else {
                    return null;
                }
            }

            @Override
            public int getAlignment(int column) {
                return 2;
            }

        };
        editor.getContentsSidePanelModel().addSidePanelListener(new SidePanelListener() {
            public void modelChanged(SidePanelModel sidePanelModel, SidePanelEvent evt) {
                // Any change that is not marked as non-visual re-reads all rows, repositions the
                // labels and then recomputes the bounds. The order matters because setSize reads
                // the minOffset that repositionLabels updates.
                if (!(evt instanceof SidePanelNoVisualChangeEvent)) {
                    model.refreshRows();
                    labelManager.repositionLabels();
                    setSize();
                }
            }
        }, true);
        editor.getLayoutSidePanelModel().addSidePanelListener(new SidePanelListener() {
            public void modelChanged(SidePanelModel sidePanelModel, SidePanelEvent evt) {
                if (!(evt instanceof SidePanelNoVisualChangeEvent)) {
                    updateViewLimits();
                }
            }
        }, true);
        // The table starts with 56 by 23 unit cells; label positions and panel bounds are derived
        // from this node's geometry.
        tableNode = TableNode.begin().tableModel(model).layoutModel(layoutModel).editor(editor).manager(manager).colWidth(56.0).rowHeight(23.0).finish();
        tableNode.setShowHeaders(true, true);
        // Registers the table's bindings on the scroll pane's input and action maps and installs
        // the returned transfer handler, which the editor later hands out for clipboard
        // operations.
        scrollPane.setTransferHandler(tableNode.focusGained(scrollPane.getInputMap(), scrollPane.getActionMap()));
        // Must run after tableNode is assigned, because each label is placed from the table node's
        // row position and column width.
        labelManager.createLabels();

        setAcceptsStretching(true);
        setScale(1, 1);
        updateViewLimits();

        addChild(tableNode);
        // Called last so the bounds include the labels created above.
        setSize();
    }

    /**
     * Let table into account that font has changed
     */
    public void setTableFont(Font font) {
        // This is a reference comparison, so only a different Font object triggers relayout. The
        // labels are then repositioned before the bounds are recomputed.
        if (font != tableNode.getFont()) {
            tableNode.setFont(font);
            labelManager.repositionLabels();
            setSize();
        }
    }

    public boolean hasSelection() {
        return tableNode.hasSelection();
    }

    public void clearSelection() {
        tableNode.clearSelection();
    }

    public TransferHandler getTableTransferHandler() {
        return tableNode.getTransferHandler();
    }

    /**
     * Limit scrolling depending on the layout model
     */
    private void updateViewLimits() {
        List<ViewBounds> horizontal, vertical;
        // With headers locked, each axis is split at 0 into two ViewBounds, negative infinity to 0
        // and 0 to positive infinity; otherwise each axis is a single unbounded range.
        // Revalidating afterwards makes the scroll pane apply the new limits.
        if (editor.getLayoutSidePanelModel().getLockHeaders()) {
            horizontal = new ArrayList<ViewBounds>(2);
            horizontal.add(new ViewBounds(Double.NEGATIVE_INFINITY, 0, 1));
            horizontal.add(new ViewBounds(0, Double.POSITIVE_INFINITY, 2));
            vertical = new ArrayList<ViewBounds>(2);
            vertical.add(new ViewBounds(Double.NEGATIVE_INFINITY, 0, 1));
            vertical.add(new ViewBounds(0, Double.POSITIVE_INFINITY, 2));
        } else {
            horizontal = Collections.singletonList(new ViewBounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1));
            vertical = Collections.singletonList(new ViewBounds(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1));
        }
        scrollPane.setLimits(horizontal, vertical);
        scrollPane.revalidate();
    }

    /**
     * @return the PairwiseTable to use for computing a value at a given position
     */
    private PairwiseComparisonTable getTableAt(int rowIndex, int columnIndex) {
        // Upper is tested first, so when both diagonal flags are set the diagonal uses the upper
        // table; with neither flag set, diagonal cells get null.
        if (isUpperTriangle(rowIndex, columnIndex)) {
            return editor.getUpperTable();
        } else if (isLowerTriangle(rowIndex, columnIndex)) {
            return editor.getLowerTable();
        } else {
            return null;
        }
    }

    /**
     * @return the ColorGradientModel to use for computing background color at a given position
     */
    private ColorGradientModel getColorModelAt(int rowIndex, int columnIndex) {
        if (isUpperTriangle(rowIndex, columnIndex)) {
            return editor.getContentsSidePanelModel().getUpperColorGradientModel();
        } else if (isLowerTriangle(rowIndex, columnIndex)) {
            return editor.getContentsSidePanelModel().getLowerColorGradientModel();
        } else {
            return null;
        }
    }

    /**
     * @return true if the given coordinate is in the upper triangle
     */
    private boolean isUpperTriangle(int rowIndex, int columnIndex) {
        // For example, cell (1, 3) is upper and (3, 1) is lower, while (2, 2) is upper only when
        // the contents model takes the diagonal from the upper side.
        return rowIndex < columnIndex || (rowIndex == columnIndex && editor.getContentsSidePanelModel().isDiagonalFromUpper());
    }

    /**
     * @return true if the given coordinate is in the lower triangle
     */
    private boolean isLowerTriangle(int rowIndex, int columnIndex) {
        return rowIndex > columnIndex || (rowIndex == columnIndex && editor.getContentsSidePanelModel().isDiagonalFromLower());
    }

    /**
     * Set the size of table panel including row headers etc
     */
    @Override
    protected void setSize() {
        // If either field is not yet assigned, the bounds collapse to zero.
        if (tableNode != null && labelManager != null) {
            // With a label offset of -80 and a row header width of 30, the first argument is -80 -
            // 30 - 5 = -115. The third argument sits 5 units above the column header, and the
            // table width and height each get 5 added.
            setSize(labelManager.getMinOffset() - tableNode.getRowHeaderWidth() - 5, tableNode.getTableWidth() + 5, -(tableNode.getColumnHeaderHeight() + 5), tableNode.getTableHeight() + 5);
        } else {
            setSize(0, 0, 0, 0);
        }
    }

    @Override
    public void cleanup() {
        // Labels are removed first, so every sequence loses the name listener before the node
        // itself is cleaned up.
        labelManager.cleanup();
        super.cleanup();
    }

    private TableNode getTableNode() {
        return tableNode;
    }

    /**
     * Class that manages labels next to each table row/column
     */
    private static final class SequenceLabelManager implements Cleanupable {

        private final PairwiseComparisonEditor editor;
        private final PairwiseComparisonTablePanel owner;
        private final List<Sequence> sequences;
        private final List<NameLabelNode> labelNodes;
        private SequenceNameFormatter formatter;
        private final ObjectListener nameListener;
        /**
         * Leftmost label text x offset; it never exceeds 0, because it starts at 0, is only
         * lowered with Math.min, and removeLabels and repositionLabels reset it to 0.
         */
        private double minOffset;

        SequenceLabelManager(final PairwiseComparisonEditor editor, PairwiseComparisonTablePanel owner) {
            this.editor = editor;
            this.owner = owner;
            // One entry per editor object, in the editor's order, so label i belongs to table row
            // i.
            sequences = CollectionTools.downCastList(editor.getObjects());
            labelNodes = new ArrayList<NameLabelNode>(sequences.size());
            final PairwiseComparisonLayoutSidePanelModel layoutModel = editor.getLayoutSidePanelModel();
            formatter = layoutModel.getSequenceNameFormatter();
            nameListener = new ObjectListener() {
                @Override
                public void eventOccurred(ObjectEvent e) {
                    if (e instanceof NameChangedEvent) {
                        // A rename replaces the layout model's formatter with
                        // SequenceNameFormatterTools.getNameFormatter() and rebuilds every label.
                        layoutModel.setSequenceNameFormatter(SequenceNameFormatterTools.getNameFormatter());
                        refresh();
                    }
                }
            };
            layoutModel.addSidePanelListener(new SidePanelListener() {
                public void modelChanged(SidePanelModel sidePanelModel, SidePanelEvent evt) {
                    SequenceNameFormatter newFormatter = ((PairwiseComparisonLayoutSidePanelModel) sidePanelModel).getSequenceNameFormatter();
                    // Labels are rebuilt only when the model holds a different formatter object,
                    // and the field is updated first so that refresh uses the new one.
                    if (newFormatter != formatter) {
                        formatter = newFormatter;
                        refresh();
                    }
                }
            }, true);
        }

        private void refresh() {
            // Removing first detaches the old listeners and resets minOffset, so the minimum
            // reflects only the new labels.
            removeLabels();
            createLabels();
            owner.setSize();
            editor.getScrollPane().revalidate();
            editor.getScrollPane().repaint();
        }

        double getMinOffset() {
            return minOffset;
        }

        /**
         * Create labels placed at each row/column next to the scroll pane
         */
        void createLabels() {
            for (Sequence sequence : sequences) {
                String name = formatter.getName(sequence);
                NameLabelNode label = new NameLabelNode(editor, editor.getNameListener(), name, sequence);
                // The current list size becomes the new label's row index, so labels land on rows
                // 0, 1, 2 in sequence order.
                positionLabel(labelNodes.size(), label);
                labelNodes.add(label);
                owner.addChild(label);
                minOffset = Math.min(minOffset, label.getTextOffsetX());
                // Each created label adds the listener to its sequence, and removeLabels removes
                // it again, keeping the two in step.
                sequence.addListener(nameListener);
            }
        }

        private void positionLabel(int index, NameLabelNode label) {
            double rowPosition = owner.getTableNode().getRowPosition(index);
            double rowHeight = owner.getTableNode().getRowHeight(index);
            // The label sits one column width left of the table and is centered on its row: a row
            // at position 46 with height 23 gives 46 + 11.5 = 57.5.
            label.setScalableOffset(-owner.getTableNode().getColumnWidth(), rowPosition + 0.5 * rowHeight);
        }

        /**
         * Adjust label positions (call when layout has been updated)
         */
        public void repositionLabels() {
            minOffset = 0;
            int i = 0;
            for (NameLabelNode label : labelNodes) {
                positionLabel(i, label);
                minOffset = Math.min(minOffset, label.getTextOffsetX());
                i++;
            }
        }

        @Override
        public void cleanup() {
            removeLabels();
        }

        private void removeLabels() {
            for (NameLabelNode labelNode : labelNodes) {
                ((Sequence) labelNode.getNamedObject()).removeListener(nameListener);
                owner.removeChild(labelNode);
            }
            labelNodes.clear();
            minOffset = 0;
        }
    }

    private static abstract class PairwiseTableModel extends AbstractTableModel {
        
        private static final long serialVersionUID = 2315328532372527279L;

        public void refreshRows() {
            // Reports every row, from index 0 to row count minus one, as updated.
            fireTableRowsUpdated(0, getRowCount() - 1);
        }
    }
}
