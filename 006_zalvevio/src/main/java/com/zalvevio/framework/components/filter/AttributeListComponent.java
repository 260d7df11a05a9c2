/*
 * Shows a fixed set of attributes as a multi-select list of their String.valueOf texts; the
 * selected texts are the component's value, written back by matching strings in the model.
 */
package com.zalvevio.framework.components.filter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class AttributeListComponent extends AbstractAttributeFieldComponent {

	private final JList<String>				list;
	private final DefaultListModel<String>	model	= new DefaultListModel<>();

	public AttributeListComponent(Collection<Object> attributes) {
		list = new JList<>(model);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		for (Object object : attributes) {
			model.addElement(String.valueOf(object));
		}
	}

	@Override
	public List<String> getValues() {
		return list.getSelectedValuesList();
	}

	@Override
	public void setValues(List<String> values) {
		// The array is sized for every value, and unmatched values leave trailing slots unused;
		// e.g. values [a, x, c] with x absent fill two of three slots.
		int[] indices = new int[values.size()];
		int curIndex = 0;
		for (String object : values) {
			int indexOf = model.indexOf(object);
			if (indexOf != -1) {
				indices[curIndex++] = indexOf;
			}
		}
		// only the values found in the model are selected
		list.setSelectedIndices(Arrays.copyOf(indices, curIndex));
	}

	@Override
	public JComponent getComponent() {
		// Each call wraps the same list in a new scroll pane.
		return new JScrollPane(list);
	}

}
