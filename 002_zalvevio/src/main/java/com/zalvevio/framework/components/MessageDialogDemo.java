/*
 * Builds a dialog with no owner frame that holds eight buttons, one for each kind of message box,
 * and shows it. Each button gets a listener bound to this same dialog, which becomes the owner of
 * the message that listener opens. The listeners differ only in which message call they make and
 * whether they print its answer.
 */
package com.zalvevio.framework.components;

import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;

public class MessageDialogDemo {

  public static void showMessageDialogs(final String[] args) {
    final JDialog dialog = new JDialog((Frame) null, "Test");
    final JButton error1 = new JButton("Simple Error");
    error1.addActionListener(new SimpleErrorListener(dialog));
    final JButton error2 = new JButton("Advanced Error 1");
    error2.addActionListener(new AdvancedErrorListener(dialog));
    final JButton error3 = new JButton("Advanced Error 2");
    error3.addActionListener(new ExceptionErrorListener(dialog));
    final JButton warning1 = new JButton("Warning 1");
    warning1.addActionListener(new WarningListener(dialog));
    final JButton warning2 = new JButton("Warning 2");
    warning2.addActionListener(new WarningWithQuestionListener(dialog));
    final JButton information1 = new JButton("Information 1");
    information1.addActionListener(new InformationListener(dialog));
    final JButton information2 = new JButton("Information 2");
    information2.addActionListener(new InformationWithQuestionListener(dialog));
    final JButton confirm = new JButton("Confirm");
    confirm.addActionListener(new ConfirmListener(dialog));
    dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
    dialog.getContentPane().add(error1);
    dialog.getContentPane().add(error2);
    dialog.getContentPane().add(error3);
    dialog.getContentPane().add(warning1);
    dialog.getContentPane().add(warning2);
    dialog.getContentPane().add(information1);
    dialog.getContentPane().add(information2);
    dialog.getContentPane().add(confirm);
    // Packing after all eight buttons are added sizes the dialog to fit the centered flow row,
    // with its 5-pixel gaps, before it is shown.
    dialog.pack();
    dialog.setVisible(true);
  }
}
