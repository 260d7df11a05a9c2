package com.zalvevio.api.free.gui.dialog;

import java.awt.Font;
import java.awt.Frame;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/*
 * Dialog allowing easy editing of a string.
 */
public class EditDialog extends ClcDialog {

  private static final long serialVersionUID = 739405723950160025L;

  private JTextArea dArea;

  /**
   * Makes the dialog.
   *
   * @param   owner                       the parent frame
   * @param   text                        the base text
   * @param   description                 the title for the dialog
   */
  public EditDialog(Frame owner, String text, String description) {
    // no help button
    super(owner, "OK", "Cancel", null);

    dArea = new JTextArea(text);
    dArea.setLineWrap(true);
    dArea.setWrapStyleWord(true);
    dArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
    dArea.requestFocus();
    // Null becomes "" only to compute the caret. Start and end both at the length leave the caret
    // at the end with nothing selected.
    if (text == null) text = "";
    dArea.setSelectionStart(text.length());
    dArea.setSelectionEnd(text.length());

    setComponent(new JScrollPane(dArea));
    setTitle(description);
    setModal(true);
    // A fixed size, set after the content, so the text wraps inside 320x200 rather than the dialog
    // fitting the text.
    setSize(320, 200);

    setLocationRelativeTo(owner);
  }

  @Override
  public void setText(String text) {
    dArea.setText(text);
  }

  /**
   * Retrieve information from the dialog.
   *
   * @return    the text as entered in the dialog
   */
  public final String getText() {
    return dArea.getText();
  }
}
