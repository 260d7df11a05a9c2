package com.zalvevio.api.server.facade.model.exception;

import com.zalvevio.api.server.facade.impl.login.LoginManagerImpl;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.SerializeableStackTraceElement;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.io.PrintWriter;
import java.util.List;

/**
 * Represents an exception raised at the Server.<br>
 * <br>
 * The exception may be the result of various different exception conditions <br>
 * caught while processing a request. The causing exception (if any) may be
 * attached <br>
 * along with a customized text describing the specific error. <br>
 * <br>
 * The {@link #getHumanMessage()} message text may then be presented to the user.
 */
@Deprecated
public class ServerException extends Exception {

  private static final long serialVersionUID = 1L;
  /**
   * Stays empty for all but the ThinException constructor, so getHumanMessage() returns their
   * messages unchanged.
   */
  private String exceptionClassName = "";

  /**
   * Creates a server error.
   *
   * @param message             text describing the exception
   * @param underlyingException the wrapped exception causing this exception
   */
  public ServerException(final String message, final Throwable underlyingException) {
    super(message, underlyingException);
  }

  /**
   * Creates a server error from a thin client exception, taking over its
   * message, exception class name and stack trace.
   *
   * @param ex the thin client exception
   */
  public ServerException(ThinException ex) {
    super(ex.getMessage());

    this.exceptionClassName = ex.getExceptionClassName();

    StackTraceElement[] elements = deserializeStackTrace(ex.getStacktrace());

    // A null list keeps the trace filled in when this exception was created.
    if (elements != null) {
      super.setStackTrace(elements);
    }

  }

  private StackTraceElement[] deserializeStackTrace(List<SerializeableStackTraceElement> locs) {

    if (locs == null) {
      return null;
    }

    // Frames keep the list order, so the first list element becomes the top frame.
    StackTraceElement[] stackTraceElements = new StackTraceElement[locs.size()];

    int i = 0;
    for (SerializeableStackTraceElement loc : locs) {
      StackTraceElement stackTraceElement = new StackTraceElement(loc.getDeclaringClass(), loc.getMethodName(), loc.getFileName(), loc.getLineNumber());

      stackTraceElements[i] = stackTraceElement;

      i++;
    }
    return stackTraceElements;

  }

  /**
   * Creates a server error.
   *
   * @param message text describing the exception
   */
  public ServerException(final String message) {
    super(message);
  }

  /**
   * Returns the message without the "exceptionClassName: " prefix.
   */
  public String getHumanMessage() {

    String message = getMessage();

    if (exceptionClassName != null && !exceptionClassName.equals("")) {
      // Removes every occurrence, not only a leading one: "a.B: disk full" with class name "a.B"
      // gives "disk full".
      message = message.replace(exceptionClassName + ": ", "");
    }

    return message;
  }

  /**
   * Creates a server error.
   *
   * @param underlyingException the wrapped exception causing this exception
   */
  public ServerException(final Throwable underlyingException) {
    super(underlyingException);
  }

  /**
   * Creates a server error. No message is attached.
   */
  public ServerException() {
    super();
  }

  @Override
  public void printStackTrace(PrintWriter s) {
    // Locking the writer keeps the session line directly after the trace when other threads print
    // to the same writer. Only this overload appends it; the no-argument printStackTrace() goes
    // through the PrintStream overload and omits it.
    synchronized (s) {
      super.printStackTrace(s);
      s.println(getLoginInfo());
    }
  }

  private String getLoginInfo() {
    CLCClientSession sess = LoginManagerImpl.getManager().getLoginSession();
    // Without a session println still writes an empty line after the trace.
    if (sess == null)
      return "";
    return "\n\n*** Exception injected server session info:" + "server=" + sess.getServerName() +
        ":" + sess.getServerPort() + "," +
        "client=" + sess.getClientHost() + "," +
        "user=" + sess.getUsername() + "***\n";
  }

}
