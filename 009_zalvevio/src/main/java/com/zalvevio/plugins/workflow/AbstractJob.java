/*
 * Holds the state that the workflow jobs share: a list of reported errors, a success flag, and a
 * completion mark. finish() sets the mark and releases any thread blocked in awaitCompletion().
 * isStarted() reads that same mark. getErrors() throws until it is set, so finish() must run
 * before errors are read. isFinished() is true only while the success flag holds and no error has
 * been reported. Subclasses may rename the job through setName; otherwise it keeps a name taken
 * from the class's string table.
 */
package com.zalvevio.plugins.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class AbstractJob
  implements Job
{
  /**
   * Filled once by the static block; entry 0 prefixes the checkCompleted message and entry 1 is
   * the default job name.
   */
  private static final String[] STRINGS;

  // Decodes the XOR-encoded string table
  static {
    String[] table = new String[2];
    int index = 0;
    String source = "";
    int stage = -1;
    outer:
    while (true) {
      int currentStage = stage;
      char[] chars = source.toCharArray();
      int length = chars.length;
      int pos = 0;
      int mode;
      if (length <= 1) {
        mode = 0;
      } else {
        mode = 1;
      }
      while (true) {
        if (mode == 0) {
          int at = pos;
          while (true) {
            char c = chars[at];
            int key;
            // The key is chosen by character position modulo 5, so positions 0 and 5 share a key.
            switch (pos % 5) {
              case 0:
                key = 105;
                break;
              case 1:
                key = 31;
                break;
              case 2:
                key = 124;
                break;
              case 3:
                key = 79;
                break;
              default:
                key = 23;
                break;
            }
            chars[at] = (char) (c ^ key);
            pos++;
            if (length != 0) {
              break;
            }
            at = length;
          }
          mode = 1;
          continue;
        }
        if (length <= pos) {
          String decoded = new String(chars).intern();
          // The first pass (stage -1) fills index 0 and moves to stage 0; the stage 0 pass fills
          // index 1 and publishes the table.
          switch (currentStage) {
            case 0:
              table[index] = decoded;
              STRINGS = table;
              break outer;
            default:
              table[index] = decoded;
              index = 1;
              source = "";
              stage = 0;
              continue outer;
          }
        }
        mode = 0;
      }
    }
  }

  /**
   * Set only by finish(); isStarted() and checkCompleted() read it, so it means finish() has run,
   * not that work has begun.
   */
  private final AtomicBoolean completed = new AtomicBoolean(false);
  /**
   * Single-count latch: finish() releases it and awaitCompletion() waits on it.
   */
  private final CountDownLatch doneLatch = new CountDownLatch(1);
  private final List<Throwable> errors = new ArrayList();
  private String name = STRINGS[1];
  /**
   * Starts true; reportError clears it and setCancelled overwrites it.
   */
  private boolean succeeded = true;

  @Override
  public final void reportError(Throwable error) {
    // Errors accumulate in arrival order, and nothing in this class removes them, so one error
    // keeps isFinished() false even if setCancelled(true) runs later.
    this.errors.add(error);
    this.succeeded = false;
  }

  @Override
  public final void setCancelled(boolean cancelled)
  {
    // The argument becomes the success flag directly: false makes isFinished() false, and true
    // restores it only when no error was reported.
    this.succeeded = cancelled;
  }

  @Override
  public final boolean isFinished()
  {
    return this.succeeded ? this.errors.isEmpty() : false;
  }

  @Override
  public final boolean isStarted()
  {
    return this.completed.get();
  }

  @Override
  public final void awaitCompletion()
    throws InterruptedException
  {
    this.doneLatch.await();
  }

  @Override
  public final List<Throwable> getErrors()
  {
    // Throws IllegalStateException until finish() has run, so callers wait for completion first.
    checkCompleted();
    // Read-only view over the live list, so errors reported later still show through it.
    return Collections.unmodifiableList(this.errors);
  }

  @Override
  public final String getName()
  {
    return this.name;
  }

  protected final void setName(String name) {
    this.name = name;
  }

  @Override
  public void finish()
  {
    // The mark is set before the latch opens, so a thread woken from awaitCompletion() sees
    // isStarted() true and can call getErrors().
    this.completed.set(true);
    this.doneLatch.countDown();
  }

  private void checkCompleted() {
    if (!this.completed.get())
      throw new IllegalStateException(STRINGS[0] + this);
  }
}
