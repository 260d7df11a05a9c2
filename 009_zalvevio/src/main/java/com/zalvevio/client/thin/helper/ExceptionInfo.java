package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.google.gwt.user.client.rpc.StatusCodeException;

/**
 *
 * Simple structure for holding information about an exception.
 *
 */
public class ExceptionInfo
{
    private static final String[] separators;

    static
    {
        String[] encoded = { "", "", "" };
        // Each separator is stored scrambled by XOR with a repeating five value key
        int[] key = { 75, 13, 28, 49, 100 };
        separators = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                chars[i] = (char)(chars[i] ^ key[i % 5]);
            }
            separators[n] = new String(chars).intern();
        }
    }

    /**
     * Message exposed by the exception.
     */
    public String message;
    /**
     * Stack trace as a concatenated string.
     */
    public String stackTrace;

    /**
     * Constructor which simply creates an empty ExceptionInfo object with the
     * given message and stack trace.
     * @param message The message of the exception.
     * @param stackTrace The stack trace concatenated into a single string.
     */
    public ExceptionInfo(String message, String stackTrace)
    {
        this.message = message;
        this.stackTrace = stackTrace;
    }

    /**
     * Constructor which extracts the information present in the given throwable,
     * exception, etc.
     * @param throwable The data source for the ExceptionInfo object to be created.
     */
    public ExceptionInfo(Throwable throwable)
    {
        String message = throwable.getMessage() == null ? "" : throwable.getMessage();
        int index=message.indexOf(':');
        if (index>-1 && index<message.length()-2)
        {
            message=message.substring(index+2);
        }
        String stackTrace;
        if (throwable instanceof ServiceException)
        {
            String stackTraceString = ((ServiceException)throwable).getStackTraceString();
            if (stackTraceString == null || stackTraceString.equals(""))
            {
                stackTrace=throwable.toString();
            }else {
                stackTrace = stackTraceString;
            }
        }
        else if (throwable instanceof StatusCodeException)
        {
            StatusCodeException statusCodeException = (StatusCodeException)throwable;
            stackTrace = throwable.toString() + separators[0]+statusCodeException.getStatusCode();
        }
        else
        {
            stackTrace = throwable.toString() + separators[2] + getStackTraceString(throwable);
        }
        this.message = message;

        this.stackTrace = separators[1] + stackTrace;
    }

    private static String getStackTraceString(Throwable exception)
    {
        String str = "";
        StackTraceElement[] el = exception.getStackTrace();
        if (el != null)
        {
            for (int i = 0; i < el.length; i++)
            {
                str += el[i];
            }
        }
        return str;
    }

    public String toString()
    {
        return message + stackTrace;
    }
}
