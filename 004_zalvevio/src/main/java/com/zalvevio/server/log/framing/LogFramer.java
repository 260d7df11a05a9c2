package com.zalvevio.server.log.framing;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.server.log.LogFactory;

import org.slf4j.Logger;

/**
 * Removes audit log entries older than a retention period.
 *
 */
public class LogFramer {

  private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, LogFramer.class);
  
  private final long retentionMillis;
  
  /**
   * Create a LogFramer with the given retention period in millis
   */
  public LogFramer(long retentionMillis, LogSerializer serializer) {
    this.retentionMillis = retentionMillis;
  }
  
  /**
   * Delete all log entries older than the time specified in the retention millis.
   * 
   * @return the number of deleted entries
   * @throws LogMaintenanceException
   */
  public int doFrameLog() throws LogMaintenanceException {
    try {
      
      logger.info("Starting audit log cleanup");
      
      // calculate the time to remove from
      long timeLimit = System.currentTimeMillis() - retentionMillis;
      
      // Selects entries older than now minus retentionMillis, so a retention of 86,400,000 removes
      // everything older than one day.
      LogQuery query = new LogQuery();
      query.setBeforeThisDate(timeLimit);
      
      int numDeleted = LogFactory.delete(query);
      
      return numDeleted;
      
    } catch (Exception e) {
      // Any failure, including runtime exceptions, reaches the caller wrapped in a
      // LogMaintenanceException.
      throw new LogMaintenanceException(e);
    }
  }
  
}
