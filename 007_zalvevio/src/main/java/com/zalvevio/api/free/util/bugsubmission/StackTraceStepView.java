/*
 * Read-only Swing view for StackTraceStepModel. getUI builds a scrollable, word-wrapped text area
 * once and refills it from the model on each call, and commit copies the text back.
 */
package com.zalvevio.api.free.util.bugsubmission;

import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class StackTraceStepView extends ClcWizardStepView{
  
  private StackTraceStepModel model;
  private JTextArea stackField;
  
  private JPanel panel = null;
  
  @Override
  public JComponent getUI() {
    if(panel==null){
      panel = new JPanel();
      panel.setLayout(new GridBagLayout());
      
      stackField = new JTextArea();
      stackField.setLineWrap(true);
      stackField.setWrapStyleWord(true);
      stackField.setEditable(false);
      
      panel.add(new JScrollPane(stackField), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
    }
    // Runs on every getUI call, not only the first, so a reused panel shows the model's current
    // trace.
    updateUI();
    return panel;
  }
  
  public StackTraceStepView(StackTraceStepModel model) {
    super(model);
    this.model = model;
  }

  @Override
  public boolean commit() {
    // Relies on getUI having created stackField first.
    model.setStackTrace(stackField.getText());
    return true;
  }

  @Override
  public void updateUI() {
    stackField.setText(model.getStackTrace());
    // Moves the caret to the start so the scroll pane shows the top of a long trace.
    stackField.setCaretPosition(0);
  }
}
