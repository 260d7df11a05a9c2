/*
 * Table model over a list of sequence database summaries, with one row per summary, that tells
 * table listeners about each change. The add, remove and clear methods change the list first and
 * then fire the matching row event. A double click opens the summary of the first selected row
 * through a download-and-open action.
 */
package com.zalvevio.api.clc.search;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.search.actions.DownloadAndOpenAction;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;

public abstract class SummaryTableModel extends RepaintableTableModel {
	
	/**
	 * The constructor stores the caller's list itself, so the caller and this model share changes.
	 * Edits made outside the methods below fire no row events.
	 */
	protected final List<SeqDbSummary> summaries;

    private static final long serialVersionUID = -3549150136336236096L;
	
	public SummaryTableModel( List<SeqDbSummary> summaries ) {
		this.summaries = summaries;
	}
	
	public SeqDbSummary getElmAt( int rowNum ) {
		return summaries.get( rowNum );
	}
	
	public int getRowCount() {
		return summaries.size(); 
	}

	@Override
	public void cellClicked(int row, int col, int[] selectedRows, MouseEvent e) {
		if (e.getClickCount() == 2 && selectedRows.length > 0) {
			SeqDbSummary tmpSum = summaries.get(selectedRows[0]);
			DownloadAndOpenAction dao = new DownloadAndOpenAction();
			dao.init(WorkbenchManager.getSharedInstance());
			dao.setContext(new SeqDbSummary[] { tmpSum });
			dao.actionPerformed(new ActionEvent(e.getSource(), 0, ""));
		}
	}

	public void addElement(SeqDbSummary element) {
		// The new row's index is the old size, read before adding.
		int newElmPos = getRowCount();
		summaries.add(element);
		fireTableRowsInserted(newElmPos, newElmPos);
	}
	
	public void addElements(Collection<? extends SeqDbSummary> elements) {
		// The inserted range starts at the old size; for example, 3 rows plus 2 new ones fire rows
		// 3 to 4. An empty collection fires nothing, since its range would end before it starts.
		int newElmPos = getRowCount();
		summaries.addAll(elements);
		if (!elements.isEmpty()) {
			fireTableRowsInserted(newElmPos, newElmPos + elements.size() - 1);
		}
	}
	
	public void removeElementAt(int pos) {
		summaries.remove(pos);
		fireTableRowsDeleted(pos, pos);
	}
	
	public void clear() {
		if (!summaries.isEmpty()) {	
			// The last index must be read before clearing, because the size is 0 afterwards.
			int last = getRowCount()-1;
			summaries.clear();
			fireTableRowsDeleted(0, last);				
		}	
	}
	
	@Override
	public String getHeaderText() {
		return "Search results";
	}
	
	@Override
	public String getToolTip(int columnIndex) {
		return super.getToolTip(columnIndex);
	}
	
        @Override
	public final String getDescription(int row, int col) {
            return StringTools.getTooltipText(getValueAt(row, col));
	}

}
