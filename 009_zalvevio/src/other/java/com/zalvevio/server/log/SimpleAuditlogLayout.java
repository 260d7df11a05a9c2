package com.zalvevio.server.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.LayoutBase;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.client.thin.model.log.LogEntry;
import com.zalvevio.client.thin.model.log.Operations;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

/**
 * Configurable implementation that converts a <b>ILoggingEvent</b> to a string.
 * <p>
 * Usage:
 * </p>
 * <code><pre>
 *  &lt;appender name="STDOUT" class="ch.qos.logback.core.ConsoleAppender"&gt;
 *    &lt;layout name="INFO" class="SimpleAuditlogLayout"&gt;
 *      &lt;pattern&gt;%d [%l] %u %i %o %pi %pn&lt;/pattern&gt;
 *      &lt;elementNotFound&gt;---&lt;/elementNotFound&gt;
 *    &lt;/layout&gt;
 *  &lt;/appender&gt;
 * </pre>
 * </code>
 * <p>
 * The <em>pattern</em> element specifies the passed in parameters and where they
 * shall displayed in the formatted string.
 * </p>
 * <p>
 * The <em>elementNotFound</em> element specifies the text that shall be shown when
 * its corresponding text element is missing.
 * </p>
 */
public class SimpleAuditlogLayout extends LayoutBase<ILoggingEvent>
{
	
    private String pattern;
	private String elementNotFound;
	
	private MessageFormat messageFormat;
	private Object[] formatArguments;
	
	private static final String lineSeparator = com.zalvevio.api.base.tools.Platform.getLineSeparator();
	
    
	// Sets the default parameter pattern and an empty elementNotFound text.
    public SimpleAuditlogLayout()
    {
    	super();
    	this.pattern = encodedStrings[4];
    	this.elementNotFound = "";
    	this.formatArguments = new Object[1];
    } 
 
    
    ///////////////////////////////////////////////////////////////////////////
    // LayoutBase
    ///////////////////////////////////////////////////////////////////////////

	@Override
	public String doLayout(ILoggingEvent incominglog)
	{
		final StringBuilder result = new StringBuilder();
		
		LogEntry logentry = null;
		
		// Find and extract the LogEntry object from the arguments of the incoming log element.
		Object[] arguments = incominglog.getArgumentArray();
		for (final Object next : arguments)
		{
			if (next != null && next instanceof LogEntry)
			{		
				logentry = (LogEntry)next;	
				break;
			}
		}
	    char cPattern[] = pattern.toCharArray();

	    int j = 0;
	    while (j < cPattern.length)
	    {
	    	// Find a command starting with the '%' character (for example: %i).
	      if (cPattern[j] == '%') 
	      {
	        // Check the next character to detect what to add to the result.
	        switch (cPattern[j + 1])
	        {
	        // The timestamp command.
	        case 'd':
	        	result.append(formatTimestamp(incominglog.getTimeStamp()));
	        	break;
	        // The IP address using command.
	        case 'i':
	        	result.append(resolveIpAddress(logentry));
	        	break;
	        	
	        // The user name using command.
	        case 'u':
	        	result.append(resolveUsername(logentry));
	        	break;
	        	
	        // The information from log entry operations using command.
	        case 'o':
	        	result.append(resolveOperation(logentry));
	        	break;     	
	        	
	        // The log level command.
	        case 'l':
	        	result.append(incominglog.getLevel());
	        	break;
	      
	        // The process id and command name commands.
	        case 'p':
	          switch (cPattern[j+2])
		        {
		        // The process id command.
		          case 'i':
		        	  result.append(resolveProcessId(incominglog, logentry));
		        	  j += 1;
		        	  break;
		        	  
		        // The command name command.  
		          case 'n':
		        	  result.append(resolveCommandName(incominglog, logentry));
		        	  j += 1;
		        	  break;
		        	  
		        // Invalid command detected: print an error message and skip the
		        // character unless it is '%', '\' or a space.
		          default:
		        	  System.err.println(encodedStrings[1] + 
		        			  cPattern[j + 2] + encodedStrings[2]);
		        	  if (cPattern[j + 2] != '%'
		        			  && cPattern[j + 2] != '\\'
		        			  && cPattern[j + 2] != ' ')
		        		  j += 1;
		        	  break;
		        }	
	          break;
       		
        // Unsupported command found: print an error message.
       	default:
       		System.err.println(encodedStrings[3] + 
       				cPattern[j + 1] + encodedStrings[0]);
       	} 
       	j += 2;
	              	
	      }// end of if (cPattern[j] == '%') 
	      
	      // Plain text: Add it directly to the result.
	      else 
	      {
	        while (j < cPattern.length 
	        		&& !(cPattern[j] == '%'))
	        {
	        	// Check for special characters. 
	        	if ((j < cPattern.length) 
	        			&& (cPattern[j] == '\\'))
	        	{
	        		// Check for tab character.
	        		if ((j + 1 < cPattern.length) 
	        				&& (cPattern[j + 1] == 't'))
	        		{
	        			result.append("\t");
	        			j += 2;
	        			continue;
	        		}
	        		// Check for new line character.
	        		else if ((j +1 < cPattern.length) 
	        				&& (cPattern[j + 1] == 'n'))
	        		{
	        			result.append("\n");
	        			j += 2;
	        			continue;
	        		}
	        	}
		        result.append(cPattern[j]);
		        j++;
	        }
	      }
	    }

		result.append(lineSeparator);
		return result.toString();
	}
	

    ///////////////////////////////////////////////////////////////////////////
    // SimpleAuditlogLayout
    ///////////////////////////////////////////////////////////////////////////
    
    
    /**
     * Sets the pattern used by this layout.
     * 
     * @param newpattern The new pattern to set for this layout.
     */
    public void setPattern(String newpattern)
    {
    	this.pattern = newpattern;
    }
    
    
    
    /**
     * Sets the text that shall be displayed when its corresponding log
     * parameter is missing.
     * 
     * @param notFound The text that shall be shown when a parameter 
     * can not be retrieved from the passed in log information.
     */
    public void setElementNotFound(String notFound)
    {
    	elementNotFound = notFound;
    }
    
    
    // Returns the used process ID. If missing then returns the elementNotFound
    // value defined by the user. 
    private String resolveProcessId(final ILoggingEvent incominglog, final LogEntry logentry)
    { 
        if (logentry == null)
        	return elementNotFound;
        if (logentry.getServerProcessId() != null 
        		&& logentry.getServerProcessId().length() > 0)
            return logentry.getServerProcessId();
    
        return elementNotFound;
    }
    
    // Returns the used command name. If missing then returns the elementNotFound
    // value defined by the user. 
    private String resolveCommandName(final ILoggingEvent incominglog, final LogEntry logentry)
    {
        if (logentry == null)
        	return elementNotFound;
        if (logentry.getCommandName() != null
        		&& logentry.getCommandName().length() > 0)
        	return logentry.getCommandName();
        if (!(logentry.getOperation().equals(Operations.OperationsLogged.serverLifeCycle)))
    		return elementNotFound;
        
        // For serverLifeCycle operations fall back to the first input or
        // output object when it is a string.
        Object inputObject = logentry.getObjectsIn();
        if (inputObject != null 
            		&& (((List) inputObject).get(0) instanceof String))
        {
            return (String) logentry.getObjectsIn().get(0);
        }
        Object outputObject = logentry.getObjectsOut(); 
        if (outputObject == null)
        {
        	return elementNotFound;
        }
        else if (logentry.getObjectsOut().get(0) instanceof String)
        {
           return (String) logentry.getObjectsOut().get(0);
        }
        
        return elementNotFound;
    }
    
    // Returns the used IP address. If missing then returns the elementNotFound
    // value defined by the user. 
    private Object resolveIpAddress(LogEntry logentry)
    {   
        if (logentry == null)
        	return elementNotFound;
        if (logentry.getIPAddress() != null 
        		&& logentry.getIPAddress().length() > 0)
            return logentry.getIPAddress();
    
        return elementNotFound;
    }
    
    
    private String resolveUsername(LogEntry logentry)
    {
        if (logentry == null) 
        	return elementNotFound;
        if (logentry.getUsername() != null 
        		&& logentry.getUsername().length() > 0) 
            return logentry.getUsername();
    
        return elementNotFound;
    }
    
    
    // Returns the used operation. If missing then returns the elementNotFound
    // value defined by the user. 
    private String resolveOperation(LogEntry logentry)
    {
        if (logentry == null) 
        	return elementNotFound;
        if (logentry.getOperation() != null) 
        	return logentry.getOperation().toString();
    
        return elementNotFound;
    }
    
    
    private String formatTimestamp(final long timestamp)
    {
        Date date = new Date();
        date.setTime(timestamp);
        formatArguments[0] = date;
        StringBuffer result = new StringBuffer();
        if (messageFormat == null) 
        	messageFormat = new MessageFormat(encodedStrings[5]);
        messageFormat.format(formatArguments, result, null);
        return result.toString();
    }
    
    
    
    private static final String decode(final String encoded)
    {       
        int key, i; 
        char[] decrypted = encoded.toCharArray();

        for (i = 0; i < decrypted.length; ++i)
        {
            switch(i % 5)
            {
            case 0: key = 1; break; case 1: key = 74; break; case 2: key = 25; break;
            case 3: key = 75; break; default: key = 7; break;
            }
            decrypted[i] = (char)(decrypted[i] ^ key);
        }
        return new String(decrypted).intern();
    }

    
    private static final String encodedStrings[];
    
    static {
        String[] decoded = new String[6];
        int i = 0;   
        switch(i) {
        case 0:
        	decoded[0] = decode("f\u001b\n~4'\"7\u001ba1L8m+:@ke 248}\f&*l");
        case 1:
        	decoded[1] = decode("%N\u001eDS(+bD\u001euf.)");
        case 2:
        	decoded[2] = decode("lt\u0002.\\D/");
        case 3:
        	decoded[3] = decode("`&Y\u001eAiC\u000f:\\&Q\u0015}d?}1@<l?");
        case 4:
        	decoded[4] = decode("b\u001e&y\u000e%\u0003<pb4!I-;\u0007");
        case 5:
        	decoded[5] = decode("\u001dV\u0002Wz");
        }
        encodedStrings = decoded;
        decoded = null;
    }
}
