/*
 * Edits a list of values as the lines of a text area, one value per line. setValues joins the
 * values with newlines, and getValues splits the text on newlines again.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.StringTools;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A text area for handling text field values.
 */

public class TextAreaValueComponent extends AbstractValueComponent {

  private final JTextArea textArea = new JTextArea();

  public TextAreaValueComponent() {
    this.textArea.setRows(10);
    this.textArea.setColumns(20);
    this.textArea.setWrapStyleWord(true);
    this.textArea.setAutoscrolls(true);
  }

  public void addListener(final FilterChangeListener listener) {
  }

  public void setValues(final List<String> value) {
    textArea.setText(IterableTools.toString(value, "\n"));
  }

  public List<String> getValues() {
    return StringTools.splitAsList(textArea.getText(), '\n');
  }

  public JComponent getComponent() {
    final JScrollPane pane = new JScrollPane(textArea);
    // The scroll pane's minimum size is set to the area's preferred size, 10 rows by 20 columns,
    // so layouts cannot shrink it below that.
    pane.setMinimumSize(textArea.getPreferredSize());
    return pane;
  }
}
