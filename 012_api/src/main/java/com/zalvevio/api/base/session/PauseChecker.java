/*
 * Runs a background thread that sleeps for a fixed interval in an endless loop and logs a warning
 * whenever the wall-clock gap between two checks exceeds the interval plus the allowed delay;
 * format renders those durations in the warning message.
 */
package com.zalvevio.api.base.session;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.FileUtil;

import java.util.Date;

import org.slf4j.Logger;

/**
* Small class to detect observable pauses in execution.
* Logs a warning when observing a pause
* that is larger than what is accepted.
*
*/
@Deprecated
public class PauseChecker extends Thread {

  private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.Core, FileUtil.class );

  private final long pause;
  private final long allowedDelay;

  private long lastCheck;

  public PauseChecker( long pause, long allowedDelay ) {
    super( "PauseCheckerThread" );
    this.pause = pause;
    this.allowedDelay = allowedDelay;
  }

  public void run() {
    Logger systemLogger = ClcLogger.getLogger( ClcLogger.Core, PauseChecker.class );
    systemLogger.info( "PauseChecker: thread started" );

    lastCheck = System.currentTimeMillis();
    while (true) {
      long now = System.currentTimeMillis();
      // Strict comparison: with pause 1000 and allowedDelay 500, a 1600 ms gap warns but a 1500 ms
      // gap does not.
      if (now - lastCheck > (pause + allowedDelay)) {
        systemLogger.warn( "WARNING: " + new Date() + " PauseChecker waited for " + format( now - lastCheck ) + ". (" + format( pause ) + " expected,  " + format( pause + allowedDelay ) + " allowed.)" );
      }
      // Resetting every iteration makes each gap cover a single sleep plus loop work, not the time
      // since thread start.
      lastCheck = now;

      // Sleep:
      try {
        Thread.sleep( pause );
      }
      catch (InterruptedException e) {
        LOGGER.warn( "", e );
      }
    }
  }

  /**
   * Picks the two largest units for the size and truncates the rest, e.g. 125000 ms becomes "2
   * min, 5 sec".
   */
  private static String format( long pause ) {
    if (pause < 1000) {
      return pause + " ms";
    }
    if (pause < 60000) {  //  < one minute
      long sec = pause / 1000;
      long ms = pause % 1000;
      return String.format( "%d sec, %d ms", sec, ms );
    }
    if (pause < 1000 * 60 * 60) {   // < an hour
      long min = pause / (1000 * 60);
      long sec = (pause % (1000 * 60)) / 1000;
      return String.format( "%d min, %d sec", min, sec );
    }

    // OK -- it is way too long:
    long hr = pause / (1000 * 60 * 60);
    // For example, 5400000 ms gives 1 h and 30 min.
    long min = (pause % (1000 * 60 * 60)) / (1000 * 60);
    return String.format( "%d h, %d min", hr, min );

  }



}
