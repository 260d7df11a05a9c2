/*
 * Tells the user that sorting is unavailable when a header is clicked on a large table. It only
 * shows a message: at 10,000 or more rows the editor detaches the table sorter from the header, so
 * a header click does not sort.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class HeaderClickListener extends MouseAdapter {
  final SequenceAnnotationEditor editor;

  HeaderClickListener(SequenceAnnotationEditor editor) {
    this.editor = editor;
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    super.mouseClicked(e);
    // The row count is taken after filtering, which is the same count the editor tests against
    // 10000 when deciding whether to hook the sorter to the header, so the message appears exactly
    // when sorting is off.
    if (editor.tableModel.getRowCount() >= 10000) {
      // Table cannot be sorted
      ClcMessages.showInformation(editor.getManager().getCurrentMainFrame(), "If the table contains more than 10000 rows, it cannot be sorted.",
          "Too many rows");
    }
  }
}
