/*
 * Runnable that reloads the fields of the listener's editor; SequenceChangeListener queues it on
 * the Swing event thread.
 */
package com.zalvevio.plugins.editors.structural;

class RefreshRunnable implements Runnable {
  final SequenceChangeListener listener;

  RefreshRunnable(SequenceChangeListener listener) {
    this.listener = listener;
  }

  public void run() {
    listener.editor.updateFields();
  }
}
