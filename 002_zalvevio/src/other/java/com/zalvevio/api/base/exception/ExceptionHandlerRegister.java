/*
 * Dispatches each exception to the handler registered for its class or the nearest registered
 * superclass, falling back to the subclass-supplied default. registerHandler fills a map keyed by
 * exception class, and getHandler walks up through getSuperclass until a map hit or null. Both map
 * methods synchronize on the instance, but the chosen handler runs outside that lock. While the
 * static flag is true, registration is skipped and lookup returns null after flipping
 * ApplicationContext.a.
 */
package com.zalvevio.api.base.exception;

import com.zalvevio.api.base.session.ApplicationContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract implementation of an exception handler register.
 *
 *
 *
 */
public abstract class ExceptionHandlerRegister implements ExceptionHandler {

    private final Map exceptionHandlers = new HashMap();

    public final void handleException( final Exception ex) {
      
      // If getHandler yields null, as it does while flag is true, this call throws
      // NullPointerException.
      getHandler(ex.getClass()).handleException( ex);
       
    }
    
    public final synchronized void registerHandler(Class c, ExceptionHandler handler) {
        
        boolean end = ExceptionHandlerRegister.flag;
        if (end) 
            return;
        if (handler == null) 
          throw new NullPointerException( nullHandlerMessage);
        // A second registration for the same class replaces the earlier handler.
        exceptionHandlers.put(c, handler);

    }

    public final synchronized ExceptionHandler getHandler(Class exceptionClass) {

        boolean end = ExceptionHandlerRegister.flag;
        ExceptionHandler handler = null;

        // walk up the class hierarchy until a registered handler is found
        Class c = exceptionClass;
        while (handler == null) {
            if (!end) {
              if (c == null) 
                break;
              // For example, with a handler only for RuntimeException, IllegalArgumentException
              // misses once, then its superclass RuntimeException hits.
              handler = (ExceptionHandler) exceptionHandlers.get(c);
              c = c.getSuperclass();
            }
            if (end) {
              ApplicationContext.a = !ApplicationContext.a;
              break;
            }
        }
        // The default is used only when the walk ran past the top of the hierarchy without a hit.
        if (!end)
          if (handler == null) 
            handler = getDefaultExceptionHandler();
        
        return handler;

    }

    protected abstract ExceptionHandler getDefaultExceptionHandler();
  
  // control-flow flag shared with other classes
public static boolean flag;
  
static private final String nullHandlerMessage;

  static {
    /*
     * decrypt
     */
    char[] string = "".toCharArray();
    // Each character is XORed with a mask chosen by its index modulo 5, cycling through the five
    // masks.
    for (int i = 0; i < string.length; i++) {
      char mask;
      switch (i % 5) {
        case 0:  mask = 0x63; break;
        case 1:  mask = 0x69; break;
        case 2:  mask = 0x22; break;
        case 3:  mask = 0x3b; break;
        default: mask = 0x5e; break;
      }
      string[i] = (char) (string[i] ^ mask);
    }
    nullHandlerMessage = new String(string).intern();
  }
    
}
