package com.zalvevio.server.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.LayoutBase;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.client.thin.model.log.LogEntry;
import com.zalvevio.client.thin.model.log.Operations;

import java.text.MessageFormat;
import java.util.Date;

import org.slf4j.Logger;

/**
 * Logback layout that writes one audit line per event, built from the pattern and from the first
 * LogEntry found among the event's arguments.
 */
public class SimpleAuditlogLayout extends LayoutBase<ILoggingEvent> {

  private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, SimpleAuditlogLayout.class);

  
  /**
   * From {@link Platform#getLineSeparator}
   */
  private static final String lineSeparator = Platform.getLineSeparator();
  
  /**
   * Tab separated by default
   */
  private String pattern = "%d\t%l\t%o\t%u\t%i\t%pn\t%pi\t%s";
  
  /**
   * Name to use when the wanted element could not be found in the LogEntry
   */
  private String elementNotFound = "-";

  // reused between calls
  private MessageFormat messageFormat;  
  /**
   * Holds the single {0} argument for messageFormat and is overwritten on every timestamp that is
   * formatted.
   */
  private Object[] formatArguments = new Object[1];
  
  public SimpleAuditlogLayout() {
  }

  /**
   * Scans the pattern left to right, replacing identifiers and copying literal text, and always
   * ends the line with the platform line separator.
   */
  @Override
  public String doLayout(ILoggingEvent event) {
    
    StringBuilder returnValue = new StringBuilder();
    
    // The LogEntry is the first LogEntry object in the args array of the ILoggingEvent
    LogEntry logEntry = null;
    // Only the first LogEntry argument is used. Without one, every LogEntry field prints
    // elementNotFound, while the timestamp and level are still written.
    Object[] args = event.getArgumentArray();
    for (Object object : args) {
      if(object!=null && object instanceof LogEntry){
        logEntry = (LogEntry) object; 
        break;
      }
    }
    
    // The pattern is read on each call, so setPattern takes effect from the next event on.
    char[] patternChars = pattern.toCharArray();
    int patternIndex = 0;
    
    while (patternIndex < patternChars.length) {

      // pattern matching
      if(patternChars[patternIndex] == '%') {
        // The identifier is the one character after '%'.
        switch (patternChars[patternIndex+1]) {
          // timestamp
          case 'd':
            returnValue.append(formatTimestamp(event.getTimeStamp()));
            break;
          // log level
          case 'l': 
            returnValue.append(event.getLevel());
            break;
          // operation
          case 'o': 
            returnValue.append(operation(logEntry));
            break;
          // username
          case 'u': 
            returnValue.append(username(logEntry));
            break;
          // ip address
          case 'i': 
            returnValue.append(ipAddress(logEntry));
            break;
          case 'p':
            // %p takes a second letter. The extra increment here plus the +2 below consumes all
            // three characters of %pn or %pi.
            if (patternChars[patternIndex+2] == 'n') {
              //processsName
              returnValue.append(commandName(event, logEntry));
              patternIndex++;
              break;
            } else if (patternChars[patternIndex+2] == 'i') {
              //processId
              returnValue.append(serverProcessId(event, logEntry));
              patternIndex++;
              break;              
            } else {
              logger.warn("\"%p\" must be followed by \"i\" or \"n\" in log pattern, but \"{}\" was found", patternChars[patternIndex+2]);
              // For a bad letter after %p, that letter is skipped unless it is '%', a backslash or
              // a space, so those still start the next token or are copied. Example: "%p%d" drops
              // "%p" and still prints the timestamp.
              if (patternChars[patternIndex+2] != '%' && patternChars[patternIndex+2] != '\\' && patternChars[patternIndex+2] != ' ') {
                patternIndex++;
              }
              break;
            }
          case 's': 
            returnValue.append(status(logEntry));
            break;
          default:
            // An unknown identifier writes nothing, but both of its characters are still consumed.
            logger.warn("Unknown pattern identifier: \"%{}\". Only %d, %l, %o, %u, %i, %pn %pi and %s is allowed", patternChars[patternIndex+1]);
            break;
        }
        // always increment *2*, since theres only 2 characters after %
        patternIndex = patternIndex + 2;
      }
      // no pattern, copy the line
      else {
        // Literal text is copied up to the next '%'. A backslash followed by t or n becomes a real
        // tab or newline, and any other backslash is copied unchanged.
        while (patternIndex < patternChars.length && patternChars[patternIndex] != '%') {
          // add tabs and newlines etc
          if (patternChars[patternIndex] == '\\') {
            if (patternIndex+1 < patternChars.length && patternChars[patternIndex+1] =='t' ) {
              returnValue.append("\t");
              patternIndex++;
              patternIndex++;           
            } else if (patternIndex+1 < patternChars.length && patternChars[patternIndex+1] =='n' ) {
              returnValue.append("\n");
              patternIndex++;
              patternIndex++;           
            } else {
              returnValue.append(patternChars[patternIndex++]);
            }
          } else {
            returnValue.append(patternChars[patternIndex++]);
          }
        }
      }
    }
    
    // end the line correctly
    returnValue.append(lineSeparator);
    
    return returnValue.toString();
  }
  
  /**
   * Set the pattern the log line should be followed. The default pattern is %d\t%l\t%o\t%u\t%i\t%pn\t%pi\t%s
   * <li>%d = timestamp
   * <li>%l = log level
   * <li>%s = result status, the status of the operation.
   * <li>%o = operation, the operation performed
   * <li>%u = username, i.e. the user who performed the operation
   * <li>%i = ipadress, the ip address from which the operation was logged
   * <li>%pi = process id, the identifier for the sever process
   * <li>%pn = process name, the name of the executied command
   */
  public void setPattern(String pattern) {
    // Not checked here; invalid identifiers are only reported as warnings when an event is laid
    // out.
    this.pattern = pattern;
  }
    
  /**
   * Set the string that should be shown instead of the name of the wanted
   * element, when the element cannot be found in the argument list or logger name
   * @param elementNotFound The string to write on the log
   */
  public void setElementNotFound(String elementNotFound) {
    this.elementNotFound = elementNotFound;
  }
  
  /**
   * Find the server process identifier. If not found, return #elementNotFound
   */
  private String serverProcessId(ILoggingEvent event, LogEntry logEntry) {
    // Null and empty text both count as missing.
    if(logEntry != null && logEntry.getServerProcessId()!=null && logEntry.getServerProcessId().length()>0) {
      return logEntry.getServerProcessId();
    }
    else {
      return elementNotFound;
    }
  }
  
  /**
   * Find the command name. If not found, return #elementNotFound
   */
  private String commandName(ILoggingEvent event, LogEntry logEntry) {
    // the CommandName element is there
    if(logEntry != null && logEntry.getCommandName()!=null && logEntry.getCommandName().length()>0) {
      return logEntry.getCommandName();
    }
    // the CommandName element is NOT there, check for server startup
    else if(logEntry != null && logEntry.getOperation().equals(Operations.OperationsLogged.serverLifeCycle)) {
      
      // A serverLifeCycle entry without a command name falls back to the first element of
      // objectsIn, then of objectsOut, but only if that element is a String.
      if(logEntry.getObjectsIn()!=null && logEntry.getObjectsIn().get(0) instanceof String) {
        return (String) logEntry.getObjectsIn().get(0);
      }
      else if(logEntry.getObjectsOut()!=null && logEntry.getObjectsOut().get(0) instanceof String) {
        return (String) logEntry.getObjectsOut().get(0);  
      }
      else {
        return elementNotFound;
      }
    }
    else {
      return elementNotFound;
    }
  }

  /**
   * Find the IP address. If not found, return #elementNotFound
   */
  private Object ipAddress(LogEntry logEntry) {
    if(logEntry != null && logEntry.getIPAddress()!=null && logEntry.getIPAddress().length()>0) {
      return logEntry.getIPAddress();
    }
    else {
      return elementNotFound;
    }
  }
  
  /**
   * Find the username. If not found, return #elementNotFound
   */
  private String username(LogEntry logEntry) {
    if(logEntry != null && logEntry.getUsername()!=null && logEntry.getUsername().length()>0) {
      return logEntry.getUsername(); 
    }
    else {
      return elementNotFound;
    }
  }
  
  /**
   * Find the operation. If not found, return #elementNotFound
   */
  private String operation(LogEntry logEntry) {
    // Only null counts as missing here; an operation is written with its toString().
    if(logEntry != null && logEntry.getOperation()!=null){
      return logEntry.getOperation().toString();
    }
    else {
      return elementNotFound;
    }
  }
  
  /**
   * Find the status. If not found, return #elementNotFound
   */
  private String status(LogEntry logEntry) {
    if(logEntry != null && logEntry.getStatus()!=null) {
      return logEntry.getStatus().toString();
    }
    else {
      return elementNotFound;
    }
  }
  
  /**
   * Formats the timestamp with a MessageFormat that is reused between calls.
   */
  private String formatTimestamp(long timeStamp) {
    // The output uses the default locale's default date and time styles, joined by a space.
    Date d = new Date();
    d.setTime(timeStamp);
    formatArguments[0] = d;
    
    StringBuffer s = new StringBuffer();
    
    // reuse messageformat
    if(messageFormat == null) {
      // Created on first use and kept for later calls.
      messageFormat = new MessageFormat("{0,date} {0,time}");
    }
    
    messageFormat.format(formatArguments, s, null);
    return s.toString();
  }

}
