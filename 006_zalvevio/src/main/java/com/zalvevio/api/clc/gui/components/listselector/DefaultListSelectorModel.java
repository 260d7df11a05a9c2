/*
 * Holds every available item once in an ArrayListModel and splits their positions between two
 * IntegerListModel index lists: the unselected one is built with ordering by base position, and
 * the selected one keeps items in pick order. select and deselect move row ranges between the two
 * lists through the inherited move, and permuteSelected reorders only the selected list.
 * setAvailableItems and setSelection rebuild the index lists wholesale, then fire contents-changed
 * on each list model they rebuilt before the model-level change event.
 */
package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.ListModel;

/**
 * Default implementation of {@link AbstractListSelectorModel}.
 * {@link DefaultListSelectorModel} is backed by an {@link ArrayListModel} for
 * the total list of items, and it holds two {@link IntegerList} objects, which
 * represent the selected items and the unselected items. These maintain indices
 * into the {@link ArrayListModel}.
 * 
 */
public class DefaultListSelectorModel<T> extends AbstractListSelectorModel<T> {

	private final ArrayListModel<T> availableItems;
	private final IntegerListModel<T> unselectedItems;
	private final IntegerListModel<T> selectedItems;

	public DefaultListSelectorModel(Collection<? extends T> available) {
		this.availableItems = new ArrayListModel<T>(available);
		// The selected list starts empty, so every index in the step-filled array begins
		// unselected.
		this.unselectedItems = new IntegerListModel<T>(availableItems,
				IntegerCollections.mutableListOf(ArrayTools.createStepFilled(available.size(), 0,
						1)), true);
		this.selectedItems = new IntegerListModel<T>(availableItems,
				IntegerCollections.mutableListOf(), false);
	}

	@Override
	public void setAvailableItems(Collection<? extends T> items) {
		List<T> newItems = new ArrayList<T>(items);

		IntegerList newSelectedItems = IntegerCollections.mutableListOf();
		IntegerList newUnselectedItems = IntegerCollections.mutableListOf();

		// Selected items that are still present keep their old order and are mapped to their new
		// positions by equality; items that are no longer present are dropped. Because indexOf
		// returns the first match, equal items map to the same index.
		int n = selectedItems.getSize();
		for (int i = 0; i < n; i++) {
			int newIndex = newItems.indexOf(selectedItems.getElementAt(i));
			if (0 <= newIndex) {
				newSelectedItems.add(newIndex);
			}
		}

		n = unselectedItems.getSize();
		for (int i = 0; i < n; i++) {
			int newIndex = newItems.indexOf(unselectedItems.getElementAt(i));
			if (0 <= newIndex) {
				newUnselectedItems.add(newIndex);
			}
		}

		// Items that were in neither list are appended as unselected. For example, selected [B],
		// unselected [A, C] and new items [C, D, B] give selected [2], then unselected [0], and
		// finally [0, 1] once D is added.
		n = newItems.size();
		for (int i = 0; i < n; i++) {
			if (!newSelectedItems.contains(i) && !newUnselectedItems.contains(i)) {
				newUnselectedItems.add(i);
			}
		}
		
		// All three lists are replaced before any event fires, so listeners never see indices that
		// point into the wrong item list.
		this.availableItems.replaceBy(newItems);
		this.unselectedItems.replaceBy(newUnselectedItems);
		this.selectedItems.replaceBy(newSelectedItems);

		availableItems.fireAllChanged();
		unselectedItems.fireAllChanged();
		selectedItems.fireAllChanged();

		fireChangeEvent();
	}

	@Override
	public void setSelection(Collection<? extends T> selection) {
		// Find items in selection. New selection list is ordered as the
		// selection, after which unselected items are added:
		IntegerList newSelectedItems = IntegerCollections.mutableListOf();
		IntegerList newUnselectedItems = IntegerCollections.mutableListOf();

		final List<? extends T> selectionList;
		if (selection instanceof List) {
			// A List is used as it is, so its indexOf gives the rank; any other collection is
			// copied to obtain an order.
			selectionList = (List<? extends T>) selection;
		} else {
			selectionList = new ArrayList<>(selection);
		}

		// map from rank in incoming selection to index in list
		SortedMap<Integer, Integer> incomingRankToItemIndex = new TreeMap<>();
		// Each available item is looked up in the incoming selection. Requested items that are not
		// available are ignored, and the TreeMap orders the selected indices by rank. For example,
		// with available [A, B, C] and selection [C, A], the map is 0→2 and 1→0, so selected
		// becomes [2, 0] and unselected becomes [1].
		int n = availableItems.getSize();
		for (int i = 0; i < n; ++i) {
			T element = availableItems.getElementAt(i);
			int incomingSelectionRank = selectionList.indexOf(element);
			if (incomingSelectionRank >= 0) {
				incomingRankToItemIndex.put(incomingSelectionRank, i);
			} else {
				newUnselectedItems.add(i);
			}
		}
		for (int itemIndex : incomingRankToItemIndex.values()) {
			newSelectedItems.add(itemIndex);
		}

		// The available items are unchanged here, so only the two index lists are replaced and
		// fired.
		this.unselectedItems.replaceBy(newUnselectedItems);
		this.selectedItems.replaceBy(newSelectedItems);

		unselectedItems.fireAllChanged();
		selectedItems.fireAllChanged();

		this.fireChangeEvent();
	}

	@Override
	public ListModel<T> getAvailableItems() {
		return availableItems;
	}

	@Override
	public IntegerListModel<T> getSelectedItems() {
		return selectedItems;
	}

	@Override
	public IntegerListModel<T> getUnselectedItems() {
		return unselectedItems;
	}

	@Override
	public void select(int start, int end) {
		move(unselectedItems, start, end, selectedItems);
	}

	@Override
	public void deselect(int start, int end) {
		move(selectedItems, start, end, unselectedItems);
	}

	@Override
	public void permuteSelected(Permutation p) {
		// A permutation that fails the rearrangement check is rejected, and an identity
		// permutation returns without firing an event.
		if (!p.isRearrangement()) {
			throw new IllegalArgumentException(
					"Cannot add or remove items with permutation");
		}
		if (p.isIdentity()) {
			return;
		}
		selectedItems.permute(p);
		fireChangeEvent();
	}

}
