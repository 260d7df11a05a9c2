/*
 * Reports exceptions sent through the java.beans ExceptionListener callback by printing each one's
 * message to standard error.
 */
package com.zalvevio.server.log;

import java.beans.ExceptionListener;

class DBLogAppenderExceptionListener implements ExceptionListener
{
    final private DBLogAppender appender;


    DBLogAppenderExceptionListener(DBLogAppender appender)
    {
        this.appender = appender;
    }


    ///////////////////////////////////////////////////////////////////////////
    // ExceptionListener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void exceptionThrown(Exception e)
    {
        // Prints only the message, with no stack trace; an exception with a null message prints
        // the text null.
        System.err.println(e.getMessage());
    }
}
