/*
 * Selects one feature row and scrolls it into view, run later on the Swing event thread. The model
 * row is converted to a view row only when the task runs, so it uses the sort and filter order of
 * that moment.
 */
package com.zalvevio.plugins.editors.structural;

import java.awt.Rectangle;

class RowScroller implements Runnable {
  final int row;
  final SequenceAnnotationEditor editor;

  RowScroller(SequenceAnnotationEditor sequenceAnnotationEditor, int row) {
    this.editor = sequenceAnnotationEditor;
    this.row = row;
  }

  @Override
  public void run() {
    // A negative model row, or a row that maps to no view row, is ignored, so nothing is selected.
    if (row >= 0) {
      int viewRow = editor.toViewRow(row);
      if (viewRow >= 0) {
        editor.table.getSelectionModel().setSelectionInterval(viewRow, viewRow);
        Rectangle cellRect = editor.table.getCellRect(viewRow, 0, true);
        editor.table.scrollRectToVisible(cellRect);
      }
    }
  }
}
