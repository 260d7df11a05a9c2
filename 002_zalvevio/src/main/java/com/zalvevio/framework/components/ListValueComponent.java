/*
 * Shows a fixed set of options as a multi-select list inside a scroll pane. Each option is stored
 * as its String.valueOf text, and values are read and set as the selected option strings.
 */
package com.zalvevio.framework.components;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A value component which shows a list of options for a given text field.
 */

public class ListValueComponent extends AbstractValueComponent {

  private final JList<String> list;
  private final DefaultListModel<String> listModel;

  public ListValueComponent(final Collection<Object> values) {
    listModel = new DefaultListModel<String>();
    list = new JList<String>(listModel);
    list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    for (final Object value : values) {
      listModel.addElement(String.valueOf(value));
    }
  }

  public void addListener(final FilterChangeListener listener) {
  }

  public List<String> getValues() {
    return list.getSelectedValuesList();
  }

  public void setValues(final List<String> value) {
    // Values that are not in the model are skipped, so the array is sized for the worst case and
    // then trimmed to the matches. For example, [a, x, c] against options a, b, c selects indices
    // [0, 2].
    final int[] selected = new int[value.size()];
    int currentIndex = 0;
    for (final String current : value) {
      final int index = listModel.indexOf(current);
      if (index != -1) {
        selected[currentIndex++] = index;
      }
    }
    list.setSelectedIndices(Arrays.copyOf(selected, currentIndex));
  }

  public JComponent getComponent() {
    return new JScrollPane(list);
  }
}
