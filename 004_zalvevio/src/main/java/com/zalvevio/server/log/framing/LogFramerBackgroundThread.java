package com.zalvevio.server.log.framing;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.ClcRunnable;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;

/**
 * A single background thread that at an given interval asks the {@link LogFramer} to cut off old audit log entries.
 *
 */
public class LogFramerBackgroundThread implements ClcRunnable {

  private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, LogFramerBackgroundThread.class);
  
  private long intervalMillis;
  private long pollMillis;
  private LogFramer framer;
  private SimpleDateFormat dateFormat;
  
  /**
   * Create a LogFramerBackgroundThread that will remove old audit log entries every intervalMillis milliseconds.
   * 
   * @param folderPath the output directory for saved audit log files
   * @param retentionMillis the deletion time-span, i.e. the number of milliseconds to retain audit log entries
   * @param intervalMillis the interval between deletions, i.e. the number of miliseconds to wait between deletions
   */
  public LogFramerBackgroundThread(String folderPath, final long retentionMillis, final long intervalMillis) {
    
    this.intervalMillis = intervalMillis;
    // Each cycle sleeps this long before cleaning, so the first cleanup runs 30 seconds after
    // start and later runs are intervalMillis plus 30 seconds apart.
    this.pollMillis = 1000 * 30; // initial wait of 30 seconds before each cycle
    
    this.framer = new LogFramer(retentionMillis, new LogSerializer(folderPath));
    this.dateFormat = new SimpleDateFormat("MMM-dd-yyyy");
  }
  
  /**
   * The thread is started, running until stopped with Control.stop().
   * Each iteration waits pollMillis milliseconds, runs the framer and then
   * waits intervalMillis milliseconds before the next iteration.
   */
  @Override
  public void run(Control control) {
    try {
      // Stop is only checked between cycles; a sleep in progress ends early only if the thread is
      // interrupted.
      while(!control.shouldStop()) {
        // wait
        Thread.sleep(pollMillis);
        // A failed cleanup is logged and the loop continues. Only other exceptions end the thread.
        try {
          // run framer which trunkates old audit log entries
          framer.doFrameLog();
        } catch (LogMaintenanceException e) {
          logger.warn("Background Audit log framing failed. Continuing. ", e);
        }
        long currentMillis = System.currentTimeMillis();
        // The announced date has day precision and leaves out the 30 second wait at the start of
        // the next cycle.
        logger.info("AuditLog background Framer will execute again on {} or at next server launch.", dateFormat.format(new Date(currentMillis + intervalMillis)));
        Thread.sleep(intervalMillis);
      }
    } catch (Exception e) {
      // Being interrupted after a stop request is the normal shutdown and is not logged.
      if(e instanceof InterruptedException && control.shouldStop()) {
        // no problem, the thread was asked to stop
      }
      else {
        logger.warn("Background Audit log framing failed. Background thread stopped. ", e);
      }
    }
  }
}
