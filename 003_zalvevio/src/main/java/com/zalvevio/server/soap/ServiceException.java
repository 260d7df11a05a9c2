/*
 * Carries an error message and a stack-trace string as a plain bean that GWT RPC can serialize and
 * that JAX-WS treats as a SOAP fault through @WebFault. Both values are read and written through
 * getters and setters. The message constructor also reads the shared static flag. A static
 * initializer builds ERROR_KEY_FOR_SERVLET_EXCEPTION_PRESENT once at class load by XOR-ing
 * characters, then interns the result.
 */
package com.zalvevio.server.soap;

import com.zalvevio.api.server.facade.model.exception.ServerException;
import com.google.gwt.user.client.rpc.IsSerializable;

import javax.xml.ws.WebFault;

@WebFault
public class ServiceException implements IsSerializable
{

    private static final long serialVersionUID = -4502080452682683057l;

    public static int        flag             = 0;

    private String           message;
    private String           stackTraceString;

    /**
     * Assigned only by the static initializer below, but public and non-final, so other code can
     * overwrite it.
     */
    public static String     ERROR_KEY_FOR_SERVLET_EXCEPTION_PRESENT;

    static
    {
        // Decodes the stored key by XOR-ing each char with a rotating key
        final char[] st = "".toCharArray();
        for (int it = 0; it < st.length; it++)
        {
            final int key;
            // The key cycles every five characters: index 7 gives 7 % 5 = 2, so key 13, and index
            // 10 starts over at 35.
            switch (it % 5)
            {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 58;
                    break;
            }
            st[it] = (char)(st[it] ^ key);
        }
        ERROR_KEY_FOR_SERVLET_EXCEPTION_PRESENT = new String(st).intern();
    }

    public ServiceException()
    {
        // stub for GWT
    }

    public ServiceException( final String message )
    {
        // Only a nonzero flag leads to the change in ServerException below; a zero flag just
        // stores the message.
        int flag = ServiceException.flag;
        this.message = message;
        if (flag != 0)
        {
            ServerException.a = !ServerException.a;
        }
    }

    public String getMessage()
    {
        return this.message;
    }

    public void setMessage( final String message )
    {
        this.message = message;
    }

    /**
     * Sets the String representation of the exception's stacktrace.
     */
    public void setStackTraceString( final String stackTrace )
    {
        this.stackTraceString = stackTrace;
    }

    public String getStackTraceString()
    {
        return this.stackTraceString;
    }
}
