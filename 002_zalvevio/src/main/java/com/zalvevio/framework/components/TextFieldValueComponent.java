/*
 * Edits one value in a text field fixed at 150 pixels wide. Once a listener is added, the text is
 * reported one second after the last typed key. Each keystroke restarts a non-repeating timer
 * through TypingRestartListener, and when the timer finally fires, DelayedCommitListener passes
 * the text to the listener as a value change of the criteria.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.clc.filter.FilterCriteria;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * A component which facilitates text field input for numbers and strings.
 */

public class TextFieldValueComponent extends AbstractValueComponent {

  final JTextField textField;
  final FilterCriteria criteria;

  public TextFieldValueComponent(final FilterCriteria criteria) {
    this.criteria = criteria;
    this.textField = new JTextField();
    // Preferred, minimum and maximum size are all set to the same value, so layouts keep the field
    // 150 pixels wide at its natural minimum height.
    this.textField.setPreferredSize(new Dimension(150, (int) this.textField.getMinimumSize().getHeight()));
    this.textField.setMinimumSize(new Dimension(150, (int) this.textField.getMinimumSize().getHeight()));
    this.textField.setMaximumSize(new Dimension(150, (int) this.textField.getMinimumSize().getHeight()));
  }

  public void addListener(final FilterChangeListener listener) {
    final ActionListener autoCommit = new DelayedCommitListener(this, listener);
    final Timer autoCommitTimer = new Timer(1000, autoCommit);
    autoCommitTimer.setRepeats(false);
    final TypingRestartListener restartListener = new TypingRestartListener(this, autoCommitTimer);
    textField.addKeyListener(restartListener);
  }

  public String getValue() {
    return textField.getText();
  }

  public void setValue(final String value) {
    this.textField.setText(value);
    this.textField.setCaretPosition(0);
  }

  public JComponent getComponent() {
    return this.textField;
  }
}
