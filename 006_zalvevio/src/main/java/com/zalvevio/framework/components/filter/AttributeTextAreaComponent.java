/*
 * Edits attribute values as lines of a scrollable text area: values are joined with newlines on
 * write and split on newlines on read.
 */
package com.zalvevio.framework.components.filter;

import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.StringTools;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AttributeTextAreaComponent extends AbstractAttributeFieldComponent {

	private final JTextArea	textArea;

	public AttributeTextAreaComponent() {
		this.textArea = new JTextArea();
		textArea.setRows(10);
		textArea.setColumns(20);
		textArea.setWrapStyleWord(true);
		textArea.setAutoscrolls(true);
	}

	@Override
	public void setValues(List<String> values) {
		textArea.setText(IterableTools.toString(values, "\n"));
	}

	@Override
	public List<String> getValues() {
		return StringTools.splitAsList(textArea.getText(), '\n');
	}

	@Override
	public JComponent getComponent() {
		JScrollPane comp = new JScrollPane(textArea);
		// The minimum size follows the text area's 10-row, 20-column preferred size, so the scroll
		// pane is not shrunk below it.
		comp.setMinimumSize(textArea.getPreferredSize());
		return comp;
	}

}
