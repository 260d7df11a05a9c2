/*
 * Shows a primer tuple list as a single-selection table and, when a row is chosen, selects that
 * tuple's primer regions on its template. initEditorInstance keeps the first model as the tuple
 * list before handing over to the superclass. createModelView registers a selection listener that
 * reads that list, and cleanupInner removes the same listener. The selected view row is mapped
 * through the sorter and then the search model back to a tuple index. Tuples whose first primer is
 * an AlignmentPrimer select on the template alignment, and all others on the template sequence.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.clc.datatypes.bioinformatics.primer.AlignmentPrimer;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.Primer;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerTuple;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerTupleList;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableModel;
import com.zalvevio.api.clc.plugins.editors.table.TableSorter;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardSupport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

public final class PrimerGeneTableEditor extends PrimerTableEditor implements UserSettingsStateable {

    public static final String PLUGIN_GROUP = "genestd";

    /**
     * Set once in initEditorInstance from the first model; the selection listener looks up tuples
     * in it by model row.
     */
    private PrimerTupleList tupleList = null;

    /**
     * Kept so cleanupInner can remove the exact listener instance that createModelView registered.
     */
    private ListSelectionListener listSelectionListener;
    private final DecimalFormat df = new DecimalFormat();

    protected void cleanupInner() {
        super.cleanupInner();
        // Detaches the listener registered in createModelView, after the superclass cleanup has
        // run.
        table.getSelectionModel().removeListSelectionListener(listSelectionListener);
    }


    public boolean isDefaultEditor() {
        return true;
    }

    /**
     * models[0] must be a PrimerTupleList or the cast throws; any further models are ignored, and
     * the list is stored before the superclass init runs.
     */
    public void initEditorInstance(final WorkbenchManager manager, final ClcObject[] models, final Workspace ws) {
        df.setMaximumFractionDigits(2);
        tupleList = (PrimerTupleList) models[0];
        super.initEditorInstance(manager, models, ws);
    }

    protected int getInitialSortingStatus() {
        return -1;
    }

    /**
     * Builds the table over the editor's sorter with automatic column resizing off, a shared
     * renderer for Double columns, per-cell tooltips, and clipboard operations narrowed by
     * ClipBoardSupport.
     */
    protected ClcTable createTable() {
        return new ClcTable(manager, sorter) {
            private static final long serialVersionUID = 52496195725627447L;
            ClcDoubleRendererMaxDecimal clcDoubleRendererMaxDecimal;

            {
                setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                clcDoubleRendererMaxDecimal = null;
            }


            // Reuses the cached renderer, but builds a new one from getCurrentLocale() when none
            // exists yet or while the editor's locale field is null, so in that state every call
            // creates a fresh renderer.
            private ClcDoubleRendererMaxDecimal getRenderer() {
                if (clcDoubleRendererMaxDecimal == null || PrimerGeneTableEditor.this.locale == null) {
                    clcDoubleRendererMaxDecimal = new ClcDoubleRendererMaxDecimal(PrimerGeneTableEditor.this.getCurrentLocale());
                }
                return clcDoubleRendererMaxDecimal;
            }


            // Maps the view row to a model row through the TableSorter and the view column through
            // getModelCol, then returns the model's description for that cell; a point outside any
            // column or below the last row gives an empty string.
            public String getToolTipText(final MouseEvent evt) {
                final int column = columnAtPoint(evt.getPoint());
                final int row = rowAtPoint(evt.getPoint());
                if (column >= 0 && row >= 0 && row < PrimerGeneTableEditor.this.table.getRowCount()) {
                    final int modelRow = ((TableSorter) PrimerGeneTableEditor.this.table.getModel()).modelIndex(row);
                    return PrimerGeneTableEditor.this.getTableModel()
                            .getDescription(modelRow, PrimerGeneTableEditor.this.getModelCol(column)).toString();
                }
                return "";
            }

            // Only Double columns get the decimal renderer; every other class falls back to the
            // table's normal default.
            public TableCellRenderer getDefaultRenderer(final Class<?> columnClass) {
                if (Double.class.equals(columnClass)) {
                    return getRenderer();
                }
                return super.getDefaultRenderer(columnClass);
            }

            // An operation is allowed only if ClipBoardSupport accepts it for this flag
            // combination and the superclass also allows it.
            public boolean canDoClipOperation(final String actionID) {
                if (!ClipBoardSupport.getCanDoOperation(true, false, false, false, actionID)) {
                    return false;
                }
                return super.canDoClipOperation(actionID);
            }
        };
    }


    protected JComponent createModelView() {
        final JComponent comp = super.createModelView();
        // The listener below reads just one selected row, which this mode guarantees.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        final ListSelectionModel rowSM = table.getSelectionModel();
        listSelectionListener = new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent e) {
                // Repaints on every event, including adjusting ones, before those adjusting events
                // are filtered out.
                table.revalidate();
                table.repaint();
                // Intermediate events during a drag are skipped, so the template selection changes
                // once, when the row choice settles.
                if (e.getValueIsAdjusting()) {
                    return;
                }

                final ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                if (!lsm.isSelectionEmpty()) {

                    int modelIndex = lsm.getMinSelectionIndex();
                    final TableSorter tableSorter = (TableSorter) table.getModel();
                    final SearchTableModel searchTableModel = (SearchTableModel) tableSorter.getTableModel();
                    // Translates the selected view row first through the sorter and then through
                    // the search model, giving the index into tupleList; each layer keeps its own
                    // row mapping, so skipping either would pick the wrong tuple.
                    modelIndex = searchTableModel.modelIndex(tableSorter.modelIndex(table.getSelectedRow()));
                    final PrimerTuple pt = tupleList.getTuple(modelIndex);
                    // The type of the first primer decides, for the whole tuple, whether the
                    // alignment or the plain sequence receives the selection.
                    final Primer firstPrimer = pt.get(0);
                    if (firstPrimer instanceof AlignmentPrimer) {
                        final Alignment align = ((AlignmentPrimer) firstPrimer).getTemplateAlignment();
                        if (align != null) {
                            final AlignmentSelection alignSel = align.getSelection();
                            // Starts at -1, so the first primer adds an interval unless its own
                            // start is also -1.
                            int oldStartPosition = -1;
                            final List<SimpleInterval> intervals = new ArrayList<>();
                            for (int i = 0; i < pt.getSize(); i++) {
                                final Primer primer = pt.get(i);
                                final int primerStartPosition = primer.getStartPosition();
                                // Only consecutive primers with the same start are collapsed:
                                // starts 10, 10, 50 give two intervals, while 10, 50, 10 give
                                // three. The first primer of an equal-start run supplies the end
                                // and strand.
                                if (primerStartPosition != oldStartPosition) {
                                    oldStartPosition = primerStartPosition;
                                    intervals.add(new SimpleInterval(SimplePosition.valueOf(primerStartPosition),
                                            SimplePosition.valueOf(primer.getEndPostition()),
                                            primer.isForward() ? Region.STRAND_PLUS : Region.STRAND_MINUS));
                                }
                            }
                            // One flag per sequence in the alignment; each template sequence index
                            // must lie between 0 and getSequenceCount()-1, or the assignment
                            // throws.
                            final boolean[] isSelected = new boolean[align.getSequenceCount()];
                            final int[] templateSequences = ((AlignmentPrimer) firstPrimer).getTemplateSequences();
                            for (int i = 0; i < templateSequences.length; i++) {
                                isSelected[templateSequences[i]] = true;
                            }
                            // Selects the collected regions across only the template sequences.
                            alignSel.setSelection(isSelected, new Region(intervals));
                        }
                    } else {
                        // Here every primer adds an interval, with no skipping of repeated starts.
                        final Sequence seq = firstPrimer.getTemplate();
                        if (seq != null) {
                            final List<SimpleInterval> intervals = new ArrayList<>();
                            for (int i = 0; i < pt.getSize(); i++) {
                                final Primer primer = pt.get(i);
                                intervals.add(new SimpleInterval(SimplePosition.valueOf(primer.getStartPosition()),
                                        SimplePosition.valueOf(primer.getEndPostition()),
                                        primer.isForward() ? Region.STRAND_PLUS : Region.STRAND_MINUS));
                            }
                            // An empty tuple leaves the current sequence selection untouched.
                            if (intervals.size() > 0) {
                                if (seq != null) {
                                    final SequenceSelection ss = seq.getSelection();
                                    ss.setRegionAndActivePosition(new Region(intervals));
                                }
                            }
                        }
                    }
                }
            }
        };
        rowSM.addListSelectionListener(listSelectionListener);
        return comp;
    }

}
