/*
 * Keeps one shared item list and splits its positions into two index lists, unselected and
 * selected, which both view the same items. select and deselect move row ranges between the two
 * through move. setAvailableItems and setSelection rebuild both index lists and replace their
 * contents, then fire list events followed by one change event. Only the selected list can be
 * reordered, through permuteSelected.
 */
package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ListModel;

public class DefaultListSelectorModel<T> extends AbstractListSelectorModel<T> {
	
	public DefaultListSelectorModel(final Collection<? extends T> allItems) {
		this.availableItems = new ArrayListModel<T>(allItems);
		// The unselected list is kept in base order, while the selected list starts empty and
		// keeps whatever order it is given.
		this.unselectedItems= new IntegerListModel<T>(this.availableItems, IntegerCollections.mutableListOf(ArrayTools.createStepFilled(allItems.size(), 0, 1)), true);
		this.selectedItems  = new IntegerListModel<T>(this.availableItems, IntegerCollections.mutableListOf(), false);
	}
	
	@Override
	public void setAvailableItems(final Collection<? extends T> newList) {
		
		// Items are matched by equals through indexOf. Selected items still present keep their
		// selection and their relative order, and items that are gone are dropped. For example,
		// selected [b, a] with new list [a, c, b] gives newSelected [2, 0].
		final List<T> list = new ArrayList<T>(newList);
		
		final IntegerList newSelected   = IntegerCollections.mutableListOf();
		final IntegerList newUnselected = IntegerCollections.mutableListOf();
		
		{
			int newIndex;
			for (int i = 0, n = this.selectedItems.getSize(); i < n; i++) {
				newIndex = list.indexOf(this.selectedItems.getElementAt(i));
				try {
					if (0 <= newIndex) newSelected.add(newIndex);
				} catch (final IllegalArgumentException e) {
					throw e;
				}
			}
		}
		
		{
			int newIndex;
			for (int i = 0, n = this.unselectedItems.getSize(); i < n; i++) {
				newIndex = list.indexOf(this.unselectedItems.getElementAt(i));
				try {
					if (0 <= newIndex) newUnselected.add(newIndex);
				} catch (final IllegalArgumentException e) {
					throw e;
				}
			}
		}
		
		// Any new position not yet placed is appended to the unselected list after the
		// carried-over ones. With new list [a, c, b] and selected [2, 0], index 1 is added here.
		for (int i = 0, n = list.size(); i < n; i++) {
			try {
				if (!newSelected.contains(i)) {
					try {
						if (!newUnselected.contains(i)) {
							newUnselected.add(i);
						}
					} catch (final IllegalArgumentException e) {
						throw e;
					}
				}
			} catch (final IllegalArgumentException e) {
				throw e;
			}
		}
		
		// All three lists are replaced before any listener is notified, so each event sees the
		// lists consistent with one another.
		this.availableItems.replaceBy(list);
		this.unselectedItems.replaceBy(newUnselected);
		this.selectedItems.replaceBy(newSelected);
		
		this.availableItems.fireAllChanged();
		this.unselectedItems.fireAllChanged();
		this.selectedItems.fireAllChanged();
		
		this.fireChangeEvent();
		
	}
	
	
	@Override
	public void setSelection(final Collection<? extends T> selection) {
		final IntegerList selectedIndices   = IntegerCollections.mutableListOf();
		final IntegerList unselectedIndices = IntegerCollections.mutableListOf();
		
		// Membership is tested with the collection's contains, so every available item lands in
		// exactly one of the two lists, both in base order.
		for (int i = 0, n = this.availableItems.getSize(); i < n; i++) {
			try {
				if (selection.contains(this.availableItems.getElementAt(i))) {
					selectedIndices.add(i);
				} else {
					unselectedIndices.add(i);
				}
			} catch (final IllegalArgumentException e) {
				throw e;
			}
		}
		
		this.unselectedItems.replaceBy(unselectedIndices);
		this.selectedItems.replaceBy(selectedIndices);
		this.unselectedItems.fireAllChanged();
		this.selectedItems.fireAllChanged();
		this.fireChangeEvent();
	}
	
	
	@Override
	public ListModel<T> getAvailableItems() {
		return this.availableItems;
	}
	
	@Override
	public IntegerListModel<T> getSelectedItems() {
		return this.selectedItems;
	}
	
	@Override
	public IntegerListModel<T> getUnselectedItems() {
		return this.unselectedItems;
	}
	
	@Override
	public void select(final int fromIndex, final int toIndex) {
		this.move(this.unselectedItems, fromIndex, toIndex, this.selectedItems);
	}
	
	@Override
	public void deselect(final int fromIndex, final int toIndex) {
		this.move(this.selectedItems, fromIndex, toIndex, this.unselectedItems);
	}
	
	
	@Override
	public void permuteSelected(final Permutation     permutation) {
		
		// Argument validation
		if (!permutation.isRearrangement()) {
			throw new IllegalArgumentException("Cannot add or remove items with permutation");
		}
		
		if (  permutation.isIdentity()    ) {
			return;
		}
		
		this.selectedItems.permute(permutation);
		this.fireChangeEvent();
	}
	
	
	private final ArrayListModel<T>     availableItems;
	private final IntegerListModel<T>   unselectedItems;
	private final IntegerListModel<T>   selectedItems;
	
}
