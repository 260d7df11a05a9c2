package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.base.math.permutation.Permutation;

import java.util.Collection;

import javax.swing.ListModel;
import javax.swing.event.ChangeListener;

/**
 * Model for a GUI component that allows the user to select among a list of elements.
 * <p>
 * A ListSelectorModel has three element arrays associated with it:
 * <ol>
 * <li>available</li>
 * <li>selected</li>
 * <li>unselected</li>
 * </ol>
 * The three arrays behave as follows:
 * <ul>
 * <li>available always <i>is</i> selected | unselected (as sets)</li>
 * <li>selected and unselected are disjoint sets</li>
 * <li>The order in which the elements appear in the arrays is both well-defined and entirely up to the implementation.</li>
 * </ul>  
 * 
 */
public interface ListSelectorModel<T> {
  /**
   * Sets the list of items available for selection. 
   * 
   * @param items List of items.
   */
  void setAvailableItems(Collection<? extends T> items);

  /**
   * Sets the selected items.
   * 
   * @param items Collection of items to select.
   */
  public void setSelection(Collection<? extends T> items);
  
  /**
   * Returns a ListModel for all items available for selection. (That is, a flattened copy list of selected and unselected elements).
   */  
  ListModel<T> getAvailableItems();

  /**
   * Selected elements in their defined order. They are part of the available elements and never
   * overlap the unselected ones.
   */
  ListModel<T> getSelectedItems();
  
  /**
   * Elements not selected; together with the selected ones they make up the available elements.
   */
  ListModel<T> getUnselectedItems();
  
  /**
   * Selects elements of the unselected array.
   */
  void select(int unselectedIndex, int moreUnselectedIndexes);
  
  /**
   * Deselects elements of the selected array.
   */
  void deselect(int selectedIndex, int moreSelectedIndexes);
  
  /**
   * Permutes the selected entries accordingly to the supplied permutation
   * 
   * @param permutation Permutation of the selected entries. Note that the length of the permutation must be the same as the number of selected values.
   */
  void permuteSelected(Permutation permutation);
  
  /**
   * Change listeners hear of model-wide changes; per-list detail comes from the ListModel events.
   */
  void addChangeListener(ChangeListener changeListener);
  void removeChangeListener(ChangeListener changeListener);
}
