/*
 * Base checked exception that can be rebuilt from a ThinException, keeping its message, its
 * originating class name and a stack trace converted from serializable frames. getHumanMessage
 * removes the stored class name plus a fixed fragment from the message. printStackTrace appends
 * details of the current login session taken from LoginManagerImpl. The fixed text fragments sit
 * in a static array filled once at class load through decode.
 */
package com.zalvevio.api.server.facade.model.exception;

import com.zalvevio.api.server.facade.impl.login.LoginManagerImpl;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.SerializeableStackTraceElement;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.io.PrintWriter;
import java.util.List;

public class ServerException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty and is set only by the ThinException constructor; getHumanMessage leaves the
	 * message untouched while it is null or empty.
	 */
	private String exceptionClassName="";
	
	public static boolean enabled;

	public static boolean a;

	/** Message fragments, stored obfuscated and decoded on class load. */
	private static final String[] STRINGS = {
			decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

    public ServerException(String arg0, Throwable arg1) {
        super(arg0, arg1);
    }

    public ServerException(ThinException exception){
         super(exception.getMessage());
         this.exceptionClassName = exception.getExceptionClassName();
         // A null frame list gives null here, so the trace captured when the exception was created
         // is kept.
         StackTraceElement[] stackTrace = deserializeStackTrace(exception.getStacktrace());
         if(stackTrace!=null)
        	 super.setStackTrace(stackTrace);    //Deserialization
    }
    
    private StackTraceElement[] deserializeStackTrace(List<SerializeableStackTraceElement> metracce) {
    	if(metracce==null)
    		return null;
    	// The array is sized from the list and filled in iteration order, so frames keep their
    	// serialized order; an empty list yields an empty trace.
    	StackTraceElement[] stackTrace = new StackTraceElement[metracce.size()];
		int i = 0;
		for (SerializeableStackTraceElement rtraceelem : metracce) {
			StackTraceElement elem = new StackTraceElement(rtraceelem.getDeclaringClass(), rtraceelem.getMethodName(), rtraceelem.getFileName(), rtraceelem.getLineNumber());                      
			stackTrace[i]= elem;
			i++;
		}
		return stackTrace;
	}

	public ServerException(String arg) {
    	
    	
        super(arg);
    }
    
    /**
     * Return a message that can be presented to a human.
     */
    public String getHumanMessage() {
    	String message = this.getMessage();
    	// replaceAll treats the class name joined with STRINGS[0] as a regular expression, so each
    	// dot in a qualified name matches any character.
    	if(this.exceptionClassName!=null && !this.exceptionClassName.equals(""))
    		return message.replaceAll(this.exceptionClassName + STRINGS[0], "");
    	return message;
    }

    public ServerException(Throwable arg0) {
        super(arg0);
        
        
    }

    public ServerException() {
    }
    
    @Override
    public void printStackTrace(PrintWriter out) {
    	// Holding the writer's lock keeps the trace and the login line together when other threads
    	// print to the same writer.
    	synchronized (out) {
            super.printStackTrace(out);
            out.println(getLoginInfo());
        }
    }

	private String getLoginInfo() {
		// Without a session the method returns an empty string, so the trace is followed by an
		// empty line.
		CLCClientSession session = LoginManagerImpl.getManager().getLoginSession();
		if (session == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
        // Fields go out in a fixed order (server name, port, client host, username, session id),
        // with STRINGS fragments between them; index 4 opens the line and index 2 closes it.
        sb.append(STRINGS[4]);
        sb.append(session.getServerName());
        sb.append("");
        sb.append(session.getServerPort());
        sb.append(STRINGS[1]);
        sb.append(session.getClientHost());
        sb.append(STRINGS[5]);
        sb.append(session.getUsername());
        sb.append(STRINGS[3]);
        sb.append(session.getSessionId());
        sb.append(STRINGS[2]);
        return sb.toString();
	}

	/** Reverses the XOR obfuscation applied to stored string constants. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with position: index 6 gives 6 % 5 = 1, so that character is XORed
			// with 32.
			switch (i % 5) {
			case 0:
				key = 44;
				break;
			case 1:
				key = 32;
				break;
			case 2:
				key = 107;
				break;
			case 3:
				key = 4;
				break;
			default:
				key = 89;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
