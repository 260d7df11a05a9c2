package com.zalvevio.api.clc.search;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.search.actions.DownloadAndOpenAction;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;

/**
 * Swing table model over a list of sequence summaries. It shows one row per summary and fires
 * insert and delete events for each change made through its methods. Double-clicking a row
 * downloads and opens that summary through DownloadAndOpenAction.
 */
public abstract class SummaryTableModel extends RepaintableTableModel {

    /**
     * The caller's list is kept, not copied. Changes made to it outside this model fire no table
     * events.
     */
    protected final List<SeqDbSummary> summaries;
    private static final long serialVersionUID = -3549150136336236096L;

    public SummaryTableModel(List<SeqDbSummary> summaries) {
        this.summaries = summaries;
    }

    public SeqDbSummary getElmAt(int rowIndex) {
        return summaries.get(rowIndex);
    }

    @Override
    public int getRowCount() {
        return summaries.size();
    }

    @Override
    public void cellClicked(int rowView, int realCol, int[] rowsView, MouseEvent e) {
        // Only double clicks act, and only the first entry of rowsView is used as an index into
        // summaries.
        if (e.getClickCount() == 2) // double click
        {
            if (rowsView.length > 0) {
                SeqDbSummary summary = summaries.get(rowsView[0]);
                DownloadAndOpenAction cloneAction = new DownloadAndOpenAction();
                cloneAction.init(WorkbenchManager.getSharedInstance());
                cloneAction.setContext(new SeqDbSummary[]{summary});
                // A synthetic event with id 0 and an empty command lets the action run directly,
                // as if it had been triggered normally.
                ActionEvent fakeEvent = new ActionEvent(e.getSource(), 0, "");
                cloneAction.actionPerformed(fakeEvent);
            }
        }

    }

    public void addElement(SeqDbSummary newSummary) {
        // The size is read before adding, so the event names the new last row. With 3 rows, the
        // new row is index 3 and the event covers (3, 3).
        int originalSize = getRowCount();
        summaries.add(newSummary);
        fireTableRowsInserted(originalSize, originalSize);
    }

    public void addElements(Collection<? extends SeqDbSummary> summaries_) {
        int originalSize = getRowCount();
        summaries.addAll(summaries_);
        // An empty collection would give the invalid range (n, n-1), so no event is fired. With 3
        // rows plus 2 new ones, the event covers (3, 4).
        if (!summaries_.isEmpty()) {
            fireTableRowsInserted(originalSize, originalSize + summaries_.size() - 1);
        }
    }

    public void removeElementAt(int index) {
        // Later rows shift up by one. An index out of range throws before any event is fired.
        summaries.remove(index);
        fireTableRowsDeleted(index, index);
    }

    public void clear() {
        if (!summaries.isEmpty()) {
            // The last index is read before clearing. The emptiness guard avoids firing the range
            // (0, -1).
            int lastRow = getRowCount() - 1;
            summaries.clear();
            fireTableRowsDeleted(0, lastRow);
        }
    }

    @Override
    public String getHeaderText() {
        return "Search results";
    }

    @Override
    public String getToolTip(int row) {
        return super.getToolTip(row);
    }

    @Override
    public final String getDescription(int row, int column) {
        // The tooltip for a cell is derived from the cell's own value.
        Object value = getValueAt(row, column);
        return StringTools.getTooltipText(value);
    }
}
