package com.zalvevio.baseimplementation.session;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.base.util.ClcRunnable;

import java.util.Date;

import org.slf4j.Logger;

/**
 * Prints a warning if it awoke after a pause that took too long. The purpose is
 * to notice when the system halts for an extended period of time.
 * <p>
 * Drawbacks:
 * <ul>
 * <li>It assumes the system is slow due to a very long pause (longer than the
 * check interval), rather than many short pauses.</li>
 * </ul>
 */
public class PauseChecker implements ClcRunnable {

  private long lastCheck;
  private final long pause;
  private final long allowedDelay;

  /**
   * Create a PauseChecker.
   *
   * @param pause how long it must run free before testing
   * @param allowedDelay by how much it may be delayed before flagging as not
   * working
   */
  public PauseChecker(long pause, long allowedDelay) {
    this.pause = pause;
    this.allowedDelay = allowedDelay;
  }

  @Override
  public void run(ClcRunnable.Control control) {
    Logger log = ClcLogger.getLogger(ClcLogger.Core, PauseChecker.class);
    log.info("PauseChecker: thread started");
    lastCheck = System.currentTimeMillis();
    while (!control.shouldStop()) {
      long now = System.currentTimeMillis();
      // The loop sleeps pause ms, so a gap near pause is normal. With pause 1000 and allowedDelay
      // 500, a warning appears only when the gap exceeds 1500 ms.
      if (now - lastCheck > pause + allowedDelay) {
        log.warn("WARNING: " + new Date() + " PauseChecker waited for "
                + format(now - lastCheck) + ". ("
                + format(pause) + " expected,  "
                + format(pause + allowedDelay) + " allowed.)");
      }
      lastCheck = now;
      try {
        // An interrupt is swallowed and the loop goes on; only control.shouldStop() ends it.
        Thread.sleep(pause);
      } catch (InterruptedException e) {
        // Ignore
      }
    }
  }

  /**
   * Keeps two units and drops the rest. For example, 61500 gives "1 min, 1 sec" and 3725000 gives
   * "1 h, 2 min".
   */
  private static String format(long milliseconds) {
    if (milliseconds < 1000) {
      return milliseconds + " ms";
    } else if (milliseconds < 60 * 1000) {
      long sec = milliseconds / 1000;
      long ms = milliseconds % 1000;
      return String.format("%d sec, %d ms", sec, ms);
    } else if (milliseconds < 60 * 60 * 1000) {
      long min = milliseconds / (60 * 1000);
      long sec = (milliseconds % (60 * 1000)) / 1000;
      return String.format("%d min, %d sec", min, sec);
    } else {
      long h = milliseconds / (60 * 60 * 1000);
      long min = (milliseconds % (60 * 60 * 1000)) / (60 * 1000);
      return String.format("%d h, %d min", h, min);
    }
  }

}
