/*
 * Exception handler that passes each exception, with a fixed message tag, to the servlet context
 * log. The tag is produced once at class load by XORing each character with a key chosen by its
 * position modulo 5.
 */
package com.zalvevio.server.services;

import com.zalvevio.api.base.exception.ExceptionHandler;

import javax.servlet.ServletContext;

/**
 * Passes exceptions to the servlet context log.
 */
public class DefaultServerExceptionHandler implements ExceptionHandler {
    /**
     * Must be non-null, since handleException dereferences it without a check.
     */
    private ServletContext servletContext;
    private static final String logTag;

    static {
        String enc = "";

        final char[] chars = enc.toCharArray();
        final int length = chars.length;
        for( int i = 0; i < length; i++ ){
            switch( i % 5 ){
                case 0:
                    chars[i] ^= '|';
                    break;
                case 1:
                    chars[i] ^= '\016';
                    break;
                case 2:
                    chars[i] ^= 'S';
                    break;
                case 3:
                    chars[i] ^= 'a';
                    break;
                default:
                    chars[i] ^= 'Z';
            }
        }
        logTag = new String( chars ).intern();
    }

    public DefaultServerExceptionHandler( ServletContext servletContext ) {
        this.servletContext = servletContext;
    }

    public void handleException( Exception e ) {
        // ServletContext.log(String, Throwable) writes both the message and the stack trace to the
        // container's log.
        servletContext.log( logTag, e );
    }
}
