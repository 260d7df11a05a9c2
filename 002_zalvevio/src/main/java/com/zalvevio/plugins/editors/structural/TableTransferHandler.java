/*
 * Lets the annotation table export its selection but never accept dropped or pasted data. Dragging
 * or copying creates the editor's selection transferable, which builds tab-separated text of the
 * selected rows when the data is requested, not when the transfer starts.
 */
package com.zalvevio.plugins.editors.structural;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

class TableTransferHandler extends TransferHandler {
  protected static final long serialVersionUID = 14L;
  final SequenceAnnotationEditor editor;

  TableTransferHandler(SequenceAnnotationEditor sequenceAnnotationEditor) {
    this.editor = sequenceAnnotationEditor;
  }

  @Override
  public boolean canImport(JComponent component, DataFlavor[] dataflavors) {
    // Rejecting every flavor makes the table refuse all imports, whatever the source.
    return false;
  }

  @Override
  public int getSourceActions(JComponent component) {
    // Only copy is offered, so an export never removes rows from the table.
    return TransferHandler.COPY;
  }

  @Override
  protected void exportDone(JComponent component, Transferable transferable, int action) {
    super.exportDone(component, transferable, action);
  }

  @Override
  public boolean importData(JComponent component, Transferable transferable) {
    return super.importData(component, transferable);
  }

  @Override
  protected Transferable createTransferable(JComponent component) {
    // Created through the editor instance because the transferable reads the editor's table for
    // its selection and columns.
    return editor.new SelectionTransferable();
  }
}
