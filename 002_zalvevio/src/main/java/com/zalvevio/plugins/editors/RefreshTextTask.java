/*
 * Runnable that rereads the editor's sequence text, replaces the text area's contents with it and
 * puts the caret back at the start.
 */
package com.zalvevio.plugins.editors;

class RefreshTextTask implements Runnable {
  final SequenceTextEditor editor;

    RefreshTextTask(SequenceTextEditor aEditor) {
      editor = aEditor;
    }

    public void run() {
      String text = editor.readSequenceText();
      editor.textArea.setText(text);
      editor.textArea.setCaretPosition(0);
    }
      
    
}
