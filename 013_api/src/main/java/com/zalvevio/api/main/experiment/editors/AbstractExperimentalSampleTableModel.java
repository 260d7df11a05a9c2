/*
 * Swing table model over an experimental sample seen through a named view. Column names, types,
 * tooltips, counts and cell values all come from the view's intrinsic table model. A listener on
 * the sample's top-most container turns sample events into table events. It must be removed with
 * `cleanup`. Double-clicks and cell menus both use one shared row action group.
 */
package com.zalvevio.api.main.experiment.editors;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.plugins.editors.table.TableSorter;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSampleClcTableModel;
import com.zalvevio.api.main.base.data.experiment.event.ExperimentalColumnDataChangedEvent;
import com.zalvevio.api.main.base.data.experiment.event.ExperimentalColumnsChangedEvent;
import com.zalvevio.api.main.base.data.experiment.event.ExperimentalViewChangedEvent;

import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;

public abstract class AbstractExperimentalSampleTableModel extends RepaintableTableModel implements Cleanupable {

    private static final long serialVersionUID = 1;

    private final ObjectListener listener;

    private final ActionGroup rowActionGroup;

    protected final ExperimentalSampleClcTableModel baseModel;

    protected final ExperimentalSample sample;

    protected AbstractExperimentalSampleTableModel(ExperimentalSample baseSample, String view, ActionGroup rowActionGroup) {
        // `sample` holds the view, not `baseSample`, so every later read and the listener go
        // through the view.
        this.sample = baseSample.asSampleView(view);
        this.baseModel = sample.getIntrinsicTableModel();
        this.rowActionGroup = rowActionGroup;
        this.listener = new ObjectListener() {

            public void eventOccurred(ObjectEvent event) {
                // The casts through `Object` let these `instanceof` checks compile against event
                // types the compiler cannot relate to `ObjectEvent`.
                if ((Object) event instanceof ExperimentalColumnDataChangedEvent) {
                    // A change to one column's data produces a sorter event for just that column,
                    // looked up by its key. Column-set changes and view changes rebuild the whole
                    // table structure.
                    fireTableChanged(new TableSorter.ColumnDataChangedEvent(AbstractExperimentalSampleTableModel.this,
                            baseModel.getColumn(((ExperimentalColumnDataChangedEvent) (Object) event).getColumnKey())));
                } else if ((Object) event instanceof ExperimentalColumnsChangedEvent) {
                    fireTableStructureChanged();
                } else if ((Object) event instanceof ExperimentalViewChangedEvent) {
                    fireTableStructureChanged();
                }
            }
        };
        // The listener goes on the top-most container, so events raised anywhere in it reach this
        // model.
        ClcObjectTools.getTopMostContainerObject(sample).addListener(listener);
    }

    public void cleanup() {
        // Without this call the container keeps a reference to this model through the listener.
        ClcObjectTools.getTopMostContainerObject(sample).removeListener(listener);
    }

    public String getColumnName(int column) {
        return baseModel.getColumnName(column);
    }

    public Class<?> getColumnClass(int column) {
        // The column class is the type declared by the column's enum entry, not the class of the
        // values it holds.
        return baseModel.getColumnEnum(column).getType();
    }

    public String getToolTip(int column) {
        return baseModel.getColumnEnum(column).getDescription();
    }

    public int getColumnCount() {
        return baseModel.getColumnCount();
    }

    public String getHeaderText() {
        return baseModel.getHeaderText();
    }

    public int getRowCount() {
        return baseModel.getRowCount();
    }

    public Object getValueAt(int row, int col) {
        return baseModel.getValueAt(row, col);
    }

    public String getDescription(int row, int column) {
        return StringTools.getTooltipText(getValueAt(row, column));
    }

    public final void cellClicked(int row, int col, int[] selectedRows, MouseEvent event) {
        // A null group or a single click does nothing.
        if (rowActionGroup != null && event.getClickCount() == 2) {
            List<ClcAction> actions = rowActionGroup.getContainedActions();
            if (actions.isEmpty())
                return;
            // The list is sorted in place by the actions' natural ordering, and the first one then
            // runs with a null event.
            Collections.sort(actions);
            actions.get(0).actionPerformed(null);
        }
    }

    public final ActionGroup getCellActionGroup(int row, int col, int[] selectedRows, JTable table, MouseEvent event) {
        // Every cell gets the same group whatever the row, column or selection, and it may be
        // null.
        return rowActionGroup;
    }
}
