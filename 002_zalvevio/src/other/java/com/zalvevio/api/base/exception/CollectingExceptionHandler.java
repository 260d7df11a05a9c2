package com.zalvevio.api.base.exception;

import com.zalvevio.api.base.session.ApplicationContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of ExceptionHandler that collects all exceptions in a list for later
 * processing.
 *
 *
 *
 */
public class CollectingExceptionHandler implements ExceptionHandler {

  private final List<Exception> exceptions = new ArrayList<Exception>();

  /**
   * Handles the given exceptions by storing it in an internal list.
   *
   * @param exception     the exception to handle
   */
  public void handleException(Exception exception) {

      exceptions.add(exception);
  }

  /**
   * Empties the list of exceptions collected so far and give these in sequence to the
   * given exception handler. After the exception handler has been given a sequence of exceptions,
   * the list is cleared.
   *
   * @param handler   the exception handler to give the collected exceptions to.
   */
  public void flushTo(ExceptionHandler handler) {

      boolean end = ExceptionHandlerRegister.flag;
      Iterator iter = exceptions.iterator();
      while (true) {
          if (iter.hasNext()) {
              handler.handleException((Exception) iter.next());
              if (end) 
                  break;
              if (!end) 
                  continue;
          }
          exceptions.clear();
          break;
      }

      if (ApplicationContext.a) {
          ExceptionHandlerRegister.flag = !end;
      }

  }
}
