/*
 * Keeps an ordered list of chosen tree items without duplicates and shows it in a GWT CellList. A
 * helper text above the list is visible only while the list is empty. The public multi-selection
 * model marks rows, and removeSelectedObjects drops the marked rows. Each change of that model is
 * passed on to the optional handler given to the constructor. Callers add items with add, read
 * them back as URL parameters with getContainedUrls, and place the panel returned by getUi.
 */
package com.zalvevio.client.thin.gui.selectors.clcurl.impl.detail;

import com.zalvevio.client.thin.gui.selectors.clcurl.impl.CellListResources;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.google.gwt.user.cellview.client.CellList;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.MultiSelectionModel;
import com.google.gwt.view.client.SelectionChangeEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Represent the interior part of a selected widget. This is the part with a list of selected items.
 * The widget is controlled by the <B>selectionModel.</B> This is how the objects shall be added or removed by list (remove selected).
 */
public class CellSelectedItems {

	private VerticalPanel panel;
	private HTML helperText;
	/**
	 * Backing rows of the CellList. The CellList does not watch this list, so every change is
	 * pushed to the view with setRowData.
	 */
	private List<CLCTreeItem> items;
	private CellList<CLCTreeItem> list;
	public MultiSelectionModel<CLCTreeItem> selectionModel;
	/**
	 * May stay null when the no-argument constructor is used; selection changes are then ignored.
	 */
	private SelectionChangeEvent.Handler selectionChangeHandler = null;

	public CellSelectedItems(SelectionChangeEvent.Handler selectionChangeEvent) {
		this.selectionChangeHandler = selectionChangeEvent;
		init();
	}

	public CellSelectedItems() {
		init();
	}

	private void init() {
		selectionModel = new MultiSelectionModel<CLCTreeItem>();
		// Registered once here. The wrapper reads selectionChangeHandler when an event fires, not
		// when it is created.
		selectionModel.addSelectionChangeHandler(createHandler());

		items = new ArrayList<CLCTreeItem>();

		ClcCell theCell = new ClcCell();

		CellList<CLCTreeItem> cl = new CellList<CLCTreeItem>(theCell, new CellListResources());
		
		cl.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.ENABLED);
		cl.setSelectionModel(selectionModel);
		// Starts with zero rows, marked as an exact count, before the empty list is set as row
		// data.
		cl.setRowCount(items.size(), true);
		cl.setRowData(items);
		cl.setWidth(lookupStrings[2]);
		this.list = cl;

		panel = new VerticalPanel();
		helperText = new HTML(lookupStrings[0]);
		helperText.setStyleName(lookupStrings[1]);
		panel.add(helperText);
		panel.setCellHorizontalAlignment(helperText, VerticalPanel.ALIGN_CENTER);
		panel.add(list);
	}

	private SelectionChangeEvent.Handler createHandler() {
		return new SelectionChangeEvent.Handler() {

			@Override
			public void onSelectionChange(SelectionChangeEvent event) {
				if (CellSelectedItems.this.selectionChangeHandler != null) {
					CellSelectedItems.this.selectionChangeHandler.onSelectionChange(event);
				}
			}
		};
	}

	public Widget getUi() {
		return panel;
	}

	public int getNumberOfSelected() {
		Set<CLCTreeItem> selected = selectionModel.getSelectedSet();
		return selected.size();
	}

	/**
	 * Each removed item is also unmarked, so the selection model keeps no rows that left the list.
	 * The view is redrawn once at the end, and the helper text returns if nothing remains.
	 */
	public void removeSelectedObjects() {
		Set<CLCTreeItem> selected = selectionModel.getSelectedSet();
		for (CLCTreeItem item : selected) {
			items.remove(item);
			selectionModel.setSelected(item, false);
		}
		list.setRowData(items);
		updateUI();
	}

	/**
	 * Only the item list is emptied; marks in the selection model are left as they are.
	 */
	public void clearContainedUrls() {
		items.clear();
		list.setRowData(items);
		updateUI();
	}

	/**
	 * Returns a new list in row order with one parameter per item, or an empty list when nothing
	 * was added.
	 */
	public List<ClcUrlParameter> getContainedUrls() {
		List<ClcUrlParameter> toReturn = new ArrayList<ClcUrlParameter>();
		for (CLCTreeItem item : items) {
			toReturn.add(item.getClcUrlParameter());
		}
		return toReturn;
	}

	public int getContainedCount() {
		return items.size();
	}

	/**
	 * Relies on the items' equals. Two CellTreeItemSafeFile entries with equal locations therefore
	 * count as the same item.
	 */
	public boolean contains(CLCTreeItem item) {

		return items.contains(item);
	}

	public void add(CLCTreeItem item) {

		// A duplicate is skipped without a redraw, but updateUI still runs afterwards.
		if (!contains(item)) {
			items.add(item);
			list.setRowData(items);
		}
		updateUI();
	}

	/**
	 * For example, after removing the last of two items the size is 0, so the helper text is shown
	 * again.
	 */
	private void updateUI() {
		
		if (items.size() > 0) {
			helperText.setVisible(false);
		} else {
			helperText.setVisible(true);
		}
	}

	// Strings are stored XOR-masked and unmasked when the class is loaded.
	private static final String[] lookupStrings = new String[] { decode(""), decode(""), decode("") };

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int position = 0;
		do {
			int mask;
			switch (position % 5) {
			case 0:
				mask = 109;
				break;
			case 1:
				mask = 27;
				break;
			case 2:
				mask = 46;
				break;
			case 3:
				mask = 8;
				break;
			default:
				mask = 118;
				break;
			}
			chars[position] = (char) (chars[position] ^ mask);
			position++;
		} while (position < chars.length);
		return new String(chars).intern();
	}
}
