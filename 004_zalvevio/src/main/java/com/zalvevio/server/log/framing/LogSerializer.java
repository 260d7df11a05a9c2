package com.zalvevio.server.log.framing;

import com.zalvevio.client.thin.model.log.LogDBTable;
import com.zalvevio.client.thin.model.log.LogEntry;
import com.zalvevio.client.thin.model.log.LogQueryResult;

import java.beans.ExceptionListener;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Serializes an amount of audit log entries to the disk.
 *
 */
public class LogSerializer {

  private String folderPath;
  private ExceptionListener exceptionListener;
  
  /**
   * Create a LogSerializer writing to the given folder.
   */
  public LogSerializer(String folderPath) {
    this.folderPath = folderPath;
    
    // XMLEncoder reports encoding errors to this listener instead of throwing, and this listener
    // discards them, so they never reach the caller of serialize.
    this.exceptionListener = new ExceptionListener() {
      @Override
      public void exceptionThrown(Exception arg0) {
        //ignored
      }
    };
  }
  
  /**
   * Serialize a LogQueryResult to the destination specified at folderPath.
   * 
   * @param logQueryResult the log entries to serialize. If null, nothing happens. If contains 0 entries, nothing happens.
   * @throws FileNotFoundException 
   */
  public void serialize(LogQueryResult logQueryResult) throws FileNotFoundException {
    
    if(logQueryResult != null) {
      List<LogEntry> entries = logQueryResult.getLogEntries();
      // Entries are taken as newest first: the first entry gives the end date of the file name and
      // the last entry gives the start date.
      if(entries.size()>0) {
        String fileName = buildFileName(entries);
        
        File folder = new File(folderPath);
        File outputFile = new File(folder, fileName);
        
        // An existing file with the same name, for example from a batch covering the same days, is
        // overwritten.
        FileOutputStream fos = new FileOutputStream(outputFile);
        XMLEncoder xmlEncoder = new XMLEncoder(fos);
        xmlEncoder.setExceptionListener(exceptionListener);
        try {
          xmlEncoder.writeObject(logQueryResult);
        }
        finally {
          // Closing the encoder also flushes and closes fos.
          xmlEncoder.close();
        }
      }
    }
    
  }

  private static String buildFileName(List<LogEntry> entries) {
      LogEntry firstEntry = entries.get(0);
      LogEntry lastEntry = entries.get(entries.size()-1);
      
      Date newest = new Date(firstEntry.getTimeStamp());
      Date oldest = new Date(lastEntry.getTimeStamp());

      // Day precision only, with the month abbreviation in the default locale.
      final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM-dd-yyyy");
      
      String newestString = dateFormat.format(newest);
      String oldestString = dateFormat.format(oldest);
      
      return LogDBTable.getTableName() + " extraction from " + oldestString + " to " + newestString + ".xml";     
  }

  /**
   * 
   * @return the folderPath specifying where to serialize (write) the log entries to
   */
  public String getSerializationFolderPath() {
    return folderPath;
  }

}
