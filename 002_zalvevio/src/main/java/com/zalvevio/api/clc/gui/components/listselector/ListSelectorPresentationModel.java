/*
 * Declares what a two-list selector view reads from its presentation model: a title, list model
 * and selection model for each of the base and pick lists, one cell renderer used for both lists,
 * the pick, unpick, move up and move down actions, and a row listener.
 */
package com.zalvevio.api.clc.gui.components.listselector;

import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.gui.events.RowListener;

import javax.swing.Action;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public interface ListSelectorPresentationModel<T> {  
  public Property<String> getBaseListTitle();

  public ListModel<T> getBaseListModel();
  public ListSelectionModel getBaseListSelectionModel();
  
  public Property<String> getPickListTitle();  
  
  public ListModel<T> getPickListModel();
  public ListSelectionModel getPickListSelectionModel();
  
  public ListCellRenderer<? super T> getListCellRenderer();
  
  public Action getPickAction();
  public Action getUnpickAction();
  public Action getMoveUpAction();
  public Action getMoveDownAction();
  
  public RowListener<T> getRowListener();
}
