/*
 * Adapts a selector model to a two-list view: a base list of unselected items and a pick list of
 * selected ones, each with its own Swing selection model. The pick, unpick, move up and move down
 * actions read the current selection ranges and call the model, and a row listener handles the
 * activation of a single row. Model change events refresh action enablement and both titles.
 * Selection events also refresh enablement, and when one list gains a selection they clear the
 * other list's selection.
 */
package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.gui.components.SimpleAction;
import com.zalvevio.api.clc.gui.events.RowListener;
import com.zalvevio.api.free.actions.framework.ClcAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DefaultListSelectorPresentationModel<T> 
implements ListSelectorPresentationModel<T> {
	
	public DefaultListSelectorPresentationModel(final ListSelectorModel<T> model, final String baseListTitleFormat, final String pickListTitleFormat) {
		this(model, baseListTitleFormat, pickListTitleFormat, null);
	}
	
	
	
	public DefaultListSelectorPresentationModel(final ListSelectorModel<T> model, 
												final String baseListTitleFormat, final String pickListTitleFormat,
												final ListCellRenderer<? super T> listCellRenderer) {
		
		this.model = model;
		
		this.baseListTitleFormat = baseListTitleFormat;
		this.pickListTitleFormat = pickListTitleFormat;
		
		this.baseListTitle = new DefaultProperty<String>("base list title", String.class);
		this.pickListTitle = new DefaultProperty<String>("pick list title", String.class);
		
		
		this.pickAction = new SimpleAction("buttons/blue_arrow_right") {
			
			private static final long serialVersionUID = 1L;
			
			protected void execute(ActionEvent e) throws Exception {
				DefaultListSelectorPresentationModel.this.pick();
			}
		};
		
		
		this.unpickAction = new SimpleAction("buttons/blue_arrow_left") {
			
			private static final long serialVersionUID = 1L;
			
			protected void execute(ActionEvent e) throws Exception {
				DefaultListSelectorPresentationModel.this.unpick();
			}
		};
		
		
		this.moveUpAction = new SimpleAction("buttons/blue_arrow_up") {
			
			private static final long serialVersionUID = 1L;
			
			protected void execute(ActionEvent e) throws Exception {
				DefaultListSelectorPresentationModel.this.moveUp();
			}
		};
		
		
		this.moveDownAction = new SimpleAction("buttons/blue_arrow_down") {
			
			private static final long serialVersionUID = 1L;
			
			protected void execute(ActionEvent e) throws Exception {
				DefaultListSelectorPresentationModel.this.moveDown();
			}
		};
		
		this.pickAction.init(null);
		this.unpickAction.init(null);
		this.moveUpAction.init(null);
		this.moveDownAction.init(null);
		
		// One listener serves both selection models. The flag stops the clearSelection it triggers
		// from re-entering the clearing step, while enablement is still updated for that nested
		// event.
		final ListSelectionListener selectionListener = new ListSelectionListener() {
			
			private boolean isClearingSelectionInOtherModel = false;
			
			public void valueChanged(ListSelectionEvent parameter) {
				
				updateEnablement();
				
				if (!isClearingSelectionInOtherModel) {
					isClearingSelectionInOtherModel = true;
					
					if (parameter.getSource() == baseListSelectionModel 
							&& !baseListSelectionModel.isSelectionEmpty()) {
						pickListSelectionModel.clearSelection();
					} else if (parameter.getSource() == pickListSelectionModel
							   && !pickListSelectionModel.isSelectionEmpty()) {
						baseListSelectionModel.clearSelection();
					}
					
					isClearingSelectionInOtherModel = false;
				}
				
			}
		};
		
		this.baseListSelectionModel.addListSelectionListener(selectionListener);
		this.pickListSelectionModel.addListSelectionListener(selectionListener);
		
		
		this.listCellRenderer = listCellRenderer;
		
		this.rowClickedListener = new RowListener<T>() {
			
			// Moves one activated row to the other list as the range [rowIndex, rowIndex + 1).
			// Rows of the selected list are deselected, and rows of any other list are selected.
			public void rowActivated(final ListModel<T> listModel, final int rowIndex) {
				if (listModel == model.getSelectedItems()) {
					model.deselect(rowIndex, rowIndex + 1);
				} else {
					model.select(rowIndex, rowIndex + 1);
				}
			}

			public void selectionActivated(ListModel<T> listModel, ListSelectionModel selectionModel) {
				if (selectionModel == DefaultListSelectorPresentationModel.this.baseListSelectionModel) {
					DefaultListSelectorPresentationModel.this.pick();
				} else {
					DefaultListSelectorPresentationModel.this.unpick();
				}
			}
		};
		
		// Titles and enablement follow every model change, including changes made through the
		// model by other callers.
		this.model.addChangeListener(new ChangeListener() {
			
			public void stateChanged(ChangeEvent e) {
				updateEnablement();
				updateTitles();
			}
		});
		
		this.updateEnablement();
		this.updateTitles();
		
	}
	
	
	
	private int allItemCount() {
		return this.model.getAvailableItems().getSize();
	}
	
	
	private int baseItemCount() {
		return this.model.getUnselectedItems().getSize();
	}
	
	
	private int pickItemCount() {
		return this.model.getSelectedItems().getSize();
	}
	
	
	/**
	 * Any selection model other than the base one counts as the pick list.
	 */
	private int itemCount(ListSelectionModel selectionModel) {
		return selectionModel == this.baseListSelectionModel ? baseItemCount() : pickItemCount();
	}
	
	
	private void updateEnablement() {
		this.pickAction.setEnabled(  !this.baseListSelectionModel.isSelectionEmpty());
		this.unpickAction.setEnabled(!this.pickListSelectionModel.isSelectionEmpty());
		
		// Move up needs the selection to start below the first pick row, and move down needs it to
		// end above the last. For example, with 5 picked items and rows 1 to 4 selected, only move
		// up is enabled.
		this.moveUpAction.setEnabled(
			!this.pickListSelectionModel.isSelectionEmpty() && 0 < this.pickListSelectionModel.getMinSelectionIndex()
		);
		
		this.moveDownAction.setEnabled(
			!this.pickListSelectionModel.isSelectionEmpty() && this.pickListSelectionModel.getMaxSelectionIndex() < this.pickItemCount() - 1
		);
	}
	
	
	private void updateTitles() {
		// Each format receives that list's own count first and then the total item count, for
		// example 3 and 10.
		this.baseListTitle.setValue(String.format(this.baseListTitleFormat, this.baseItemCount(), this.allItemCount()));
		this.pickListTitle.setValue(String.format(this.pickListTitleFormat, this.pickItemCount(), this.allItemCount()));
	}
	
	
	
	public ListModel<T> getBaseListModel() {
		return this.model.getUnselectedItems();
	}
	
	public ListModel<T> getPickListModel() {
		return this.model.getSelectedItems();
	}
	
	public ListSelectionModel getBaseListSelectionModel() {
		return this.baseListSelectionModel;
	}
	
	public ListSelectionModel getPickListSelectionModel() {
		return this.pickListSelectionModel;
	}
	
	public ListCellRenderer<? super T> getListCellRenderer() {
		return this.listCellRenderer;
	}
	
	
	
	public Property<String> getBaseListTitle() {
		return this.baseListTitle;
	}
	
	public Property<String> getPickListTitle() {
		return this.pickListTitle;
	}
	
	
	public Action getPickAction() {
		return this.pickAction;
	}
	
	public Action getUnpickAction() {
		return this.unpickAction;
	}
	
	public Action getMoveUpAction() {
		return this.moveUpAction;
	}
	
	public Action getMoveDownAction() {
		return this.moveDownAction;
	}
	
	public RowListener<T> getRowListener() {
		return this.rowClickedListener;
	}
	
	
	private void moveDown() {
		this.permuteSelected(getSelectedIntervals(this.pickListSelectionModel), 1);
	}
	
	private void moveUp() {
		this.permuteSelected(getSelectedIntervals(this.pickListSelectionModel), -1);
	}
	
	
	/**
	 * Starts from an identity link array over the pick list. Each selected row i is linked to i +
	 * direction, and the row just outside the interval on the moving side is linked to the
	 * interval's far end. For example, 5 items, interval [1,3) and direction -1 give link
	 * [2,0,1,3,4].
	 */
	private void permuteSelected(final List<DoubleInt> selectedIntervals, final int direction) {
		final int[] link = ArrayTools.createStepFilled(this.pickItemCount(), 0, 1);
		for (final DoubleInt interval : selectedIntervals) {
			for (int i = interval.n1; i < interval.n2; i++) {
				link[i] = i + direction;
			}
			if (direction == -1) {
				link[interval.n1 - 1] = interval.n2 - 1;
			}
			if (direction == 1) {
				link[interval.n2] = interval.n1;
			}
		}
		this.model.permuteSelected(PermutationTools.getRearrangement(link));
		
		// The same intervals are then reselected, shifted by direction so the moved rows stay
		// selected; [1,3) moved up becomes rows 0 and 1.
		this.pickListSelectionModel.clearSelection();
		for (DoubleInt interval : selectedIntervals) {
			this.pickListSelectionModel.addSelectionInterval(interval.n1 + direction, interval.n2 + direction - 1);
		}
	}
	
	
	private void unpick() {
		
		if (this.pickListSelectionModel.isSelectionEmpty())  return;
		
		// Intervals are read before any deselect, so each later interval is shifted down by the
		// count already removed. For example, [1,3) and [5,6) deselect [1,3) and then [3,4).
		final int leadSelectionIndex = this.pickListSelectionModel.getLeadSelectionIndex();
		final List<DoubleInt> selectedIntervals = DefaultListSelectorPresentationModel.getSelectedIntervals(this.pickListSelectionModel);
		
		int removed = 0;
		for (final DoubleInt interval : selectedIntervals) {
			this.model.deselect(interval.n1 - removed, interval.n2 - removed);
			removed += interval.n2 - interval.n1;
		}
		
		// Reselects the old lead row if it still exists, otherwise the last row.
		restoreSelection(this.pickListSelectionModel, leadSelectionIndex);
	}
	
	
	private void pick() {
		
		if (this.baseListSelectionModel.isSelectionEmpty())  return;
		
		final int leadSelectionIndex = this.baseListSelectionModel.getLeadSelectionIndex();
		final List<DoubleInt> selectedIntervals = DefaultListSelectorPresentationModel.getSelectedIntervals(this.baseListSelectionModel);
		
		int added = 0;
		for (final DoubleInt interval : selectedIntervals) {
			this.model.select(interval.n1 - added, interval.n2 - added);
			added += interval.n2 - interval.n1;
		}
		
		// When the model appends selected rows at the end, as the default model's selected list
		// does, the added rows are the last ones. Anchor and lead then span them, so 4 picked
		// items after adding 2 give anchor 2 and lead 3.
		this.pickListSelectionModel.setAnchorSelectionIndex(this.pickItemCount() - added);
		this.pickListSelectionModel.setLeadSelectionIndex(this.pickItemCount() - 1);
		
		restoreSelection(this.baseListSelectionModel, leadSelectionIndex);
		
	}
	
	
	private void restoreSelection(ListSelectionModel listSelectionModel, int leadSelectionIndex) {
		
		int itemCount = this.itemCount(listSelectionModel);
		
		// An empty list gets no selection. A lead that is out of range, such as one past the end
		// after rows were removed, falls back to the last row.
		if (itemCount == 0) {
			listSelectionModel.clearSelection();
		} else {
			if (0 <= leadSelectionIndex && leadSelectionIndex < itemCount) {
				listSelectionModel.setSelectionInterval(leadSelectionIndex, leadSelectionIndex);
			} else {
				listSelectionModel.setSelectionInterval(itemCount - 1, itemCount - 1);
			}
		}
	}
	
	
	/**
	 * Scans from 0 to the highest selected index and turns each run of selected rows into a
	 * half-open interval [start, end). For example, rows 1, 2 and 5 give [1,3) and [5,6). The skip
	 * loop always stops, because maxIndex itself is selected.
	 */
	private static List<DoubleInt> getSelectedIntervals(final ListSelectionModel selectionModel) {
		
		if (selectionModel.isSelectionEmpty())  return Collections.emptyList();
		
		final List<DoubleInt> list = new ArrayList<DoubleInt>();
		
		final int maxIndex = selectionModel.getMaxSelectionIndex();
		
		int i, j;
		
		for (i = 0; i <= maxIndex; ) {
			
			while (!selectionModel.isSelectedIndex(i))  i++;
			
			j = i + 1;
			while (j <= maxIndex && selectionModel.isSelectedIndex(j))  j++;
			
			list.add(new DoubleInt(i, j));
			
			i = j;
			
		}
		
		return list;
		
	}
	
	
	private final String  baseListTitleFormat;
	private final String  pickListTitleFormat;
	
	private final Property<String> baseListTitle;
	private final Property<String> pickListTitle;
	
	private final ListSelectorModel<T>         model;
	
	/**
	 * Selection state lives here, not in the model, and its indices are rows of the unselected and
	 * selected lists.
	 */
	private final ListSelectionModel           baseListSelectionModel= new DefaultListSelectionModel();
	private final ListSelectionModel           pickListSelectionModel= new DefaultListSelectionModel();
	
	private final ListCellRenderer<? super T>  listCellRenderer;
	
	private final ClcAction                    pickAction;
	private final ClcAction                    unpickAction;
	private final ClcAction                    moveUpAction;
	private final ClcAction                    moveDownAction;
	
	private final RowListener<T>               rowClickedListener;
	
}
