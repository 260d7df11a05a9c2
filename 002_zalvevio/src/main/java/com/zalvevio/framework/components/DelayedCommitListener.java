/*
 * Reports the text field's current text as a value change of the component's criteria.
 * TextFieldValueComponent fires it from a one-shot timer once typing pauses.
 */
package com.zalvevio.framework.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DelayedCommitListener implements ActionListener {
  final FilterChangeListener listener;
  final TextFieldValueComponent outer;

  DelayedCommitListener(final TextFieldValueComponent outerComponent, final FilterChangeListener listener) {
    this.outer = outerComponent;
    this.listener = listener;
  }

  public void actionPerformed(final ActionEvent e) {
    this.listener.onValueChanged(this.outer.criteria, (Object) this.outer.textField.getText());
  }
}
