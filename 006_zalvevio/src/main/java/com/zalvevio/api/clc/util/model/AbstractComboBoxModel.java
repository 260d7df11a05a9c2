/*
 * Adds the selected item to a Swing list model, so subclasses supply only the list contents to get
 * a combo box model.
 */
package com.zalvevio.api.clc.util.model;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public abstract class AbstractComboBoxModel<T> extends AbstractListModel<T> implements ComboBoxModel<T> {

  private static final long serialVersionUID = -339936934744426697L;
  private Object selectedItem;

  @Override
  public final Object getSelectedItem() {
    return this.selectedItem;
  }

  @Override
  public final void setSelectedItem(final Object newItem) {
    // Fires only on a real change, so re-selecting an equal item, or null while nothing is
    // selected, stays silent.
    if (this.selectedItem != null && !this.selectedItem.equals(newItem) || this.selectedItem == null && newItem != null) {
      this.selectedItem = newItem;
      fireContentsChanged(this, -1, -1);
    }
  }

}
