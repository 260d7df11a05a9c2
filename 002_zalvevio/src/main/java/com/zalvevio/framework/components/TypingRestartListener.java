/*
 * Restarts the commit timer on every typed key, so the timer fires only after typing has paused
 * for its full delay.
 */
package com.zalvevio.framework.components;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Timer;

class TypingRestartListener extends KeyAdapter {
  final Timer autoCommitTimer;
  final TextFieldValueComponent outer;

  TypingRestartListener(final TextFieldValueComponent outerComponent, final Timer autoCommitTimer) {
    this.outer = outerComponent;
    this.autoCommitTimer = autoCommitTimer;
  }

  public void keyTyped(final KeyEvent e) {
    autoCommitTimer.restart();
  }
}
