/*
 * A reentrant lock with a name that records the stack trace of each thread's outermost lock() and
 * clears it once that thread's hold count falls to zero. This lets toString show who holds the
 * lock and where it was taken. tryLock() without arguments is refused with
 * UnsupportedOperationException.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Simple named lock with some debugging functionality.
 */
class NamedLock extends ReentrantLock {

  private static final long serialVersionUID = 1L;

  private final String name;

  /**
   * Null when no thread holds the lock through lock().
   */
  private StackTraceElement[] lockedStacktrace;

  public NamedLock(final String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(name);
    if (lockedStacktrace != null) {
      // The trace is set after acquiring and cleared after releasing, so the owner can be null
      // while the trace is still set.
      final Thread owner = getOwner();
      if (owner != null) {
        sb.append(" (locked by ").append(owner.getName()).append(")");
      } else {
        sb.append(" (locked or not (?))");
      }
      sb.append(System.lineSeparator());
      for (final StackTraceElement elm : lockedStacktrace) {
        sb.append("\tat ").append(elm).append(System.lineSeparator());
      }
    } else {
      sb.append(" (unlocked)");
    }
    return sb.toString();
  }

  @Override
  public void lock() {
    // Checked before acquiring, so nested lock() calls keep the first trace, e.g. locking twice
    // records one trace.
    final boolean wasLocked = isHeldByCurrentThread();
    super.lock();
    if (!wasLocked) {
      lockedStacktrace = Thread.currentThread().getStackTrace(); // keep the topmost stack-trace for debugging
    }
  }

  @Override
  public boolean tryLock() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void unlock() {
    super.unlock();
    // After a nested unlock the hold count is still one and the trace stays; only the final unlock
    // clears it.
    if (!isHeldByCurrentThread()) {
      lockedStacktrace = null;
    }
  }

}
