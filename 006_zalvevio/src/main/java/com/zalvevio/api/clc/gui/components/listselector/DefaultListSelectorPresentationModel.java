/*
 * Drives a two-list picker over a ListSelectorModel. The base list shows the unselected items and
 * the pick list shows the selected ones, and each list has its own Swing selection model. The
 * pick, unpick, move-up and move-down actions act on the rows highlighted in those selection
 * models and call the backing model. One shared listener keeps at most one list highlighted and
 * recomputes which actions are enabled. A change listener on the model refreshes enablement and
 * the two count titles after every model change.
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

/**
 * Implements the {@link ListSelectorPresentationModel} with a
 * {@link ListSelectorModel} as the backing model for data. This class is
 * convenient for instantiation by using code as it provides the default logic
 * for ListSelector popups.
 * 
 */
public class DefaultListSelectorPresentationModel<T> implements
		ListSelectorPresentationModel<T> {

	public DefaultListSelectorPresentationModel(ListSelectorModel<T> model,
			String baseListTitleFormat, String pickListTitleFormat) {
		this(model, baseListTitleFormat, pickListTitleFormat, null);
	}

	public DefaultListSelectorPresentationModel(ListSelectorModel<T> model,
			String baseListTitleFormat, String pickListTitleFormat,
			ListCellRenderer<? super T> listCellRenderer) {
		this.model = model;
		this.baseListTitleFormat = baseListTitleFormat;
		this.pickListTitleFormat = pickListTitleFormat;
		this.baseListTitle = new DefaultProperty<String>("base list title",
				String.class);
		this.pickListTitle = new DefaultProperty<String>("pick list title",
				String.class);

		pickAction = new SimpleAction(PICK_ICON_PATH) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void execute(ActionEvent e) throws Exception {
				pick();
			}
		};
		unpickAction = new SimpleAction(UNPICK_ICON_PATH) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void execute(ActionEvent e) throws Exception {
				unpick();
			}
		};
		moveUpAction = new SimpleAction(MOVE_UP_ICON_PATH) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void execute(ActionEvent e) throws Exception {
				moveUp();
			}
		};
		moveDownAction = new SimpleAction(MOVE_DOWN_ICON_PATH) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void execute(ActionEvent e) throws Exception {
				moveDown();
			}
		};
		pickAction.init(null);
		unpickAction.init(null);
		moveUpAction.init(null);
		moveDownAction.init(null);

		// Clearing the other list's selection fires valueChanged again on this same listener, and
		// the flag stops that nested call from clearing anything in return. When the user
		// highlights a base row, the pick selection is cleared; the nested event only updates
		// enablement.
		ListSelectionListener listener = new ListSelectionListener() {
			private boolean isClearingSelectionInOtherModel = false;

			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateEnablement();
				if (!isClearingSelectionInOtherModel) {
					isClearingSelectionInOtherModel = true;
					if (e.getSource() == baseListSelectionModel
							&& !baseListSelectionModel.isSelectionEmpty()) {
						pickListSelectionModel.clearSelection();
					} else if (e.getSource() == pickListSelectionModel
							&& !pickListSelectionModel.isSelectionEmpty()) {
						baseListSelectionModel.clearSelection();
					}
					isClearingSelectionInOtherModel = false;
				}
			}
		};

		// Both selection models share one listener instance, so one flag guards a nested call that
		// starts from either list.
		baseListSelectionModel.addListSelectionListener(listener);
		pickListSelectionModel.addListSelectionListener(listener);
		this.listCellRenderer = listCellRenderer;

		this.rowClickedListener = new RowListener<T>() {

			@Override
			public void rowActivated(ListModel<T> listModel, int row) {
				// Activating a row toggles just that row, using the end-exclusive range row to row
				// + 1. Rows in the selected list are deselected, and rows in any other list are
				// selected.
				if (listModel == model.getSelectedItems()) {
					model.deselect(row, row + 1);
				} else {
					model.select(row, row + 1);
				}
			}

			@Override
			public void selectionActivated(
					ListModel<T> listModel, 
					ListSelectionModel selection) {
				
				// Any selection model other than the base one is treated as the pick list.
				if (selection == baseListSelectionModel) {
					pick();
				} else {
					unpick();
				}
			}
		};

		// This is registered after the actions and selection models exist, because the handlers
		// use them.
		this.model.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateEnablement();
				updateTitles();
			}
		});

		// The initial call makes the actions and titles match the model's starting state.
		updateEnablement();
		updateTitles();
	}

	private int allItemCount() {
		return model.getAvailableItems().getSize();
	}

	private int baseItemCount() {
		return model.getUnselectedItems().getSize();
	}

	private int pickItemCount() {
		return model.getSelectedItems().getSize();
	}

	/**
	 * Maps a selection model to the size of the list it highlights, so restoreSelection can serve
	 * both lists.
	 */
	private int itemCount(ListSelectionModel selection) {
		return selection == baseListSelectionModel ? baseItemCount()
				: pickItemCount();
	}

	private void updateEnablement() {
		pickAction.setEnabled(!baseListSelectionModel.isSelectionEmpty());
		unpickAction.setEnabled(!pickListSelectionModel.isSelectionEmpty());
		// Move up needs the first highlighted row below the top. Move down needs the last
		// highlighted row above the bottom; with 5 rows and rows 3 to 4 highlighted, 4 < 4 fails
		// and the action is disabled.
		moveUpAction.setEnabled(!pickListSelectionModel.isSelectionEmpty()
				&& 0 < pickListSelectionModel.getMinSelectionIndex());
		moveDownAction.setEnabled(!pickListSelectionModel.isSelectionEmpty()
				&& pickListSelectionModel.getMaxSelectionIndex() < pickItemCount() - 1);
	}

	private void updateTitles() {
		// Each format receives that list's count and then the total count; a format of "%d of %d"
		// with 2 unselected out of 5 gives "2 of 5".
		baseListTitle.setValue(String.format(baseListTitleFormat,
				baseItemCount(), allItemCount()));
		pickListTitle.setValue(String.format(pickListTitleFormat,
				pickItemCount(), allItemCount()));
	}

	@Override
	public ListModel<T> getBaseListModel() {
		return model.getUnselectedItems();
	}

	@Override
	public ListModel<T> getPickListModel() {
		return model.getSelectedItems();
	}

	@Override
	public ListSelectionModel getBaseListSelectionModel() {
		return baseListSelectionModel;
	}

	@Override
	public ListSelectionModel getPickListSelectionModel() {
		return pickListSelectionModel;
	}

	@Override
	public ListCellRenderer<? super T> getListCellRenderer() {
		return listCellRenderer;
	}

	@Override
	public Property<String> getBaseListTitle() {
		return baseListTitle;
	}

	@Override
	public Property<String> getPickListTitle() {
		return pickListTitle;
	}

	@Override
	public Action getPickAction() {
		return pickAction;
	}

	@Override
	public Action getUnpickAction() {
		return unpickAction;
	}

	@Override
	public Action getMoveUpAction() {
		return moveUpAction;
	}

	@Override
	public Action getMoveDownAction() {
		return moveDownAction;
	}

	@Override
	public RowListener<T> getRowListener() {
		return rowClickedListener;
	}

	private void moveDown() {
		permuteSelected(getSelectedIntervals(pickListSelectionModel), 1);
	}

	private void moveUp() {
		permuteSelected(getSelectedIntervals(pickListSelectionModel), -1);
	}

	private void permuteSelected(List<DoubleInt> selectedIntervals, int move) {
		int size = pickItemCount();
		// Starts from the identity order. Every row in a highlighted run maps to row + move, and
		// the neighbour displaced by the run maps to the run's other end. With 5 rows, the run
		// [2,4) and move -1, the array becomes [0, 3, 1, 2, 4]. Enablement keeps interval.n1 - 1
		// and interval.n2 within the list.
		int[] permutation = ArrayTools.createStepFilled(size, 0, 1);
		for (DoubleInt interval : selectedIntervals) {
			for (int i = interval.n1; i < interval.n2; i++) {
				permutation[i] = i + move;
			}
			if (move == -1) {
				permutation[interval.n1 - 1] = interval.n2 - 1;
			}
			if (move == 1) {
				permutation[interval.n2] = interval.n1;
			}
		}
		model.permuteSelected(PermutationTools.getRearrangement(permutation));
		// The highlight is moved by the same step so it stays on the same items; the run [2,4)
		// moved up becomes rows 1 to 2.
		pickListSelectionModel.clearSelection();
		for (DoubleInt interval : selectedIntervals) {
			pickListSelectionModel.addSelectionInterval(interval.n1 + move,
					interval.n2 + move - 1);
		}
	}

	private void unpick() {
		if (pickListSelectionModel.isSelectionEmpty()) {
			return;
		}
		// The lead is remembered before the rows vanish so restoreSelection can put the highlight
		// back near it.
		int lead = pickListSelectionModel.getLeadSelectionIndex();

		List<DoubleInt> intervals = getSelectedIntervals(pickListSelectionModel);
		int adjustment = 0;
		model.beginMultipleChanges();
		try {
			// Each deselect removes rows, so later intervals shift up by the number already
			// removed. Rows 1 and 3 to 4 give intervals [1,2) and [3,5), which become
			// deselect(1,2) and then deselect(2,4).
			for (DoubleInt interval : intervals) {
				model.deselect(interval.n1 - adjustment, interval.n2
						- adjustment);
				adjustment += interval.n2 - interval.n1;
			}
		} finally {
			model.endMultipleChanges();
		}

		restoreSelection(pickListSelectionModel, lead);
	}

	private void pick() {
		if (baseListSelectionModel.isSelectionEmpty()) {
			return;
		}
		int lead = baseListSelectionModel.getLeadSelectionIndex();

		List<DoubleInt> intervals = getSelectedIntervals(baseListSelectionModel);
		// The same shifting applies as in unpick, and adjustment ends as the total number of
		// picked rows.
		int adjustment = 0;
		model.beginMultipleChanges();
		try {
			for (DoubleInt interval : intervals) {
				model.select(interval.n1 - adjustment, interval.n2 - adjustment);
				adjustment += interval.n2 - interval.n1;
			}
		} finally {
			model.endMultipleChanges();
		}

		// Manually set selection in pick list to the new items:
		pickListSelectionModel.setAnchorSelectionIndex(pickItemCount()
				- adjustment);
		pickListSelectionModel.setLeadSelectionIndex(pickItemCount() - 1);

		restoreSelection(baseListSelectionModel, lead);
	}

	private void restoreSelection(ListSelectionModel selection, int oldLead) {
		int itemCount = itemCount(selection);
		// An empty list clears the highlight. Otherwise the old lead is kept if it is still in
		// range, or else the last row is used; with 3 items left and an old lead of 4, row 2 is
		// highlighted.
		if (itemCount == 0) {
			selection.clearSelection();
		} else if (0 <= oldLead && oldLead < itemCount) {
			selection.setSelectionInterval(oldLead, oldLead);
		} else {
			selection.setSelectionInterval(itemCount - 1, itemCount - 1);
		}
	}

	private static List<DoubleInt> getSelectedIntervals(
			ListSelectionModel selection) {
		// Returns half-open [start, end) runs in ascending order; highlighted rows {1, 3, 4} give
		// (1,2) and (3,5). The inner scan always stops because the row at max is highlighted.
		if (selection.isSelectionEmpty()) {
			return Collections.emptyList();
		}

		List<DoubleInt> result = new ArrayList<DoubleInt>();
		int max = selection.getMaxSelectionIndex();
		for (int start = 0; start <= max;) {
			while (!selection.isSelectedIndex(start)) {
				start++;
			}
			int end = start + 1;
			while (end <= max && selection.isSelectedIndex(end)) {
				end++;
			}
			result.add(new DoubleInt(start, end));
			start = end;
		}

		return result;
	}

	public static final String PICK_ICON_PATH = "buttons/blue_arrow_right";
	public static final String UNPICK_ICON_PATH = "buttons/blue_arrow_left";
	public static final String MOVE_UP_ICON_PATH = "buttons/blue_arrow_up";
	public static final String MOVE_DOWN_ICON_PATH = "buttons/blue_arrow_down";

	private final ListSelectorModel<T> model;
	private final String baseListTitleFormat;
	private final String pickListTitleFormat;
	private final Property<String> baseListTitle;
	private final Property<String> pickListTitle;

	/**
	 * Field initializers run before the constructor body, so both selection models exist when the
	 * constructor attaches its listener.
	 */
	private final ListSelectionModel baseListSelectionModel = new DefaultListSelectionModel();
	private final ListSelectionModel pickListSelectionModel = new DefaultListSelectionModel();
	private final ListCellRenderer<? super T> listCellRenderer;
	private final ClcAction pickAction;
	private final ClcAction unpickAction;
	private final ClcAction moveUpAction;
	private final ClcAction moveDownAction;
	private final RowListener<T> rowClickedListener;

}
