/*
 * Runnable that moves the editor's vertical scroll bar back to the editor's saved scrollPosition
 * value when it runs.
 */
package com.zalvevio.plugins.editors.structural;

class ScrollRestoreTask implements Runnable {
  final ClcObjectInfoEditor editor;

  ScrollRestoreTask(ClcObjectInfoEditor editor) {
    this.editor = editor;
  }

  public void run() {
    editor.scrollPane.getVerticalScrollBar().setValue(editor.scrollPosition);
  }
}
