/*
 * Holds the selected and unselected items as index lists over one shared ordering of the available
 * items. availableItems holds the items themselves, orderedAvailableItems maps positions onto
 * them, and selectedItems and unselectedItems point into orderedAvailableItems. Reordering the
 * selection rewrites only orderedAvailableItems. Each setter replaces all of its lists before
 * firing any list event, and then fires one change event.
 */
package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ListModel;

/**
 * Batch selector model where the available array specifies the order of elements.
 * <p>
 * Available array is never changed when entries are selected or deselected, but (unless otherwise changed or modified by {@link #permuteSelected(Permutation)}.
 * the order of a selected element is the order of the corresponding unselected element.
 */
public class OrderedListSelectorModel<T> extends AbstractListSelectorModel<T> {
  private final IntegerListModel<T> orderedAvailableItems;
  private final ArrayListModel<T> availableItems;  
  private final IntegerListModel<T> unselectedItems;
  private final IntegerListModel<T> selectedItems;
  
  /**
   * The selection starts empty, and the unselected list starts from the same
   * createStepFilled(size, 0, 1) index list as orderedAvailableItems.
   */
  public OrderedListSelectorModel(List<? extends T> items) {
    this.availableItems = new ArrayListModel<T>(items);
    this.orderedAvailableItems = new IntegerListModel<T>(this.availableItems, IntegerCollections.mutableListOf(ArrayTools.createStepFilled(items.size(), 0, 1)), false);
    
    this.unselectedItems = new IntegerListModel<T>(orderedAvailableItems, IntegerCollections.mutableListOf(ArrayTools.createStepFilled(items.size(), 0, 1)), true);
    this.selectedItems = new IntegerListModel<T>(orderedAvailableItems, IntegerCollections.mutableListOf(), true);
  }
  
  @Override
  public void setAvailableItems(Collection<? extends T> items) {
    List<T> itemsList = new ArrayList<T>(items);
    IntegerList selectedItemsIndexes = IntegerCollections.mutableListOf();
    IntegerList unselectedItemsIndexes = IntegerCollections.mutableListOf();
    // Maps each selected item onto the new list by equality and keeps the old selected order;
    // items absent from the new list are dropped, and with equal duplicates indexOf finds only the
    // first.
    for(int index = 0, length = this.selectedItems.getSize(); index < length; ++index) {      
      int newIndex = itemsList.indexOf(this.selectedItems.getElementAt(index));
      if(0 <= newIndex) {
        selectedItemsIndexes.add(newIndex);
      }
    }
    for(int index = 0, length = this.unselectedItems.getSize(); index < length; ++index) {      
      int newIndex = itemsList.indexOf(this.unselectedItems.getElementAt(index));
      if(0 <= newIndex) {
        unselectedItemsIndexes.add(newIndex);
      }
    }
    // Indexes claimed by neither list are new items and are appended to the unselected list in
    // ascending order. Example: selected [B], unselected [A, C], new items [C, D, B] gives
    // selected [2], unselected [0], then 1 for D, so [0, 1].
    for(int index = 0, length = itemsList.size(); index < length; ++index) {
      if(!selectedItemsIndexes.contains(index) && !unselectedItemsIndexes.contains(index)) {
        unselectedItemsIndexes.add(index);
      }
    }
    // All four lists are replaced before any event fires, so no listener sees index lists that
    // point into the old base; orderedAvailableItems is reset, which drops any order set by
    // permuteSelected.
    this.availableItems.replaceBy(itemsList);
    this.orderedAvailableItems.replaceBy(IntegerCollections.mutableListOf(ArrayTools.createStepFilled(itemsList.size(), 0, 1)));
    this.unselectedItems.replaceBy(unselectedItemsIndexes);
    this.selectedItems.replaceBy(selectedItemsIndexes);
    
    this.availableItems.fireAllChanged();
    this.orderedAvailableItems.fireAllChanged();
    this.unselectedItems.fireAllChanged();
    this.selectedItems.fireAllChanged();
    fireChangeEvent();
  }
  
  @Override
  public void setSelection(Collection<? extends T> items) {
    IntegerList newChosenIndexes = IntegerCollections.mutableListOf();
    IntegerList newNotChosenIndexes = IntegerCollections.mutableListOf();
    // Splits positions 0..size-1 of availableItems by membership in items, so both lists come out
    // ascending and items that are not available are ignored. Example: available [A, B, C] with
    // items {C, A} gives selected [0, 2] and unselected [1].
    for(int index = 0, length = this.availableItems.getSize(); index < length; ++index) {
      T element = this.availableItems.getElementAt(index);
      if(items.contains(element)) {
        newChosenIndexes.add(index);
      }
      else {
        newNotChosenIndexes.add(index);
      }
    }        
    this.unselectedItems.replaceBy(newNotChosenIndexes);
    this.selectedItems.replaceBy(newChosenIndexes);
    this.unselectedItems.fireAllChanged();
    this.selectedItems.fireAllChanged();
    fireChangeEvent();
  }
  
  @Override
  public ListModel<T> getAvailableItems() {
    return this.availableItems;
  }
    
  /**
   * Returns a presentation model containing the available items in their defined order.
   */
  public IntegerListModel<T> getOrderedAvailableItems() {
    return this.orderedAvailableItems;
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
  public void select(int start, int end) {
    move(this.unselectedItems, start, end, this.selectedItems);
  }
  
  @Override
  public void deselect(int start, int end) {
    move(this.selectedItems, start, end, this.unselectedItems);
  }
  
  @Override
  public void permuteSelected(Permutation permutation) {
    // The selected count must stay the same; an identity permutation returns before any event
    // fires.
    if(!permutation.isRearrangement()) {
      throw new IllegalArgumentException("Cannot add or remove items with permutation");
    }
    if(permutation.isIdentity()) {
      return;
    }
    int[] permutationArray = new int[this.orderedAvailableItems.getSize()];
    for(int index = 0; index < permutationArray.length; ++index) {
      permutationArray[index] = index;
    }
    // The array starts as the identity, so unselected entries keep their ordered positions; each
    // moved selected entry's slot gets the position of its target. Example: selected at positions
    // [1, 3], getNewId(0) = 1 and getNewId(1) = 0 give [0, 3, 2, 1].
    for(int index = 0; index < permutation.getNewLength(); ++index) {
      int permutatedIndex = permutation.getNewId(index);
      if(permutatedIndex != index) {
        int unpermutatedBase = this.selectedItems.getBaseIndex(index); // base id in ordered base list before permutation (this = old)
        int permutatedBase = this.selectedItems.getBaseIndex(permutatedIndex); // base id in ordered base list before permutation
        permutationArray[unpermutatedBase] = permutatedBase;
      }
    }
    Permutation orderedPermutation = PermutationTools.getPermutation(permutationArray, permutationArray.length);
    this.orderedAvailableItems.permute(orderedPermutation);
    this.selectedItems.fireAllChanged();
    fireChangeEvent();
  }
}
