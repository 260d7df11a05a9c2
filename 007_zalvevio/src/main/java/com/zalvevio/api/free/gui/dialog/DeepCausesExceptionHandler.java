package com.zalvevio.api.free.gui.dialog;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;

import java.awt.Component;

import javax.swing.JFrame;

import org.slf4j.Logger;

/**
 * Handles exceptions by showing an error or a warning (using {@link ClcMessages#showError(Component, String, String, Exception, String)} or {@link ClcMessages#showWarning})
 * The shown messages contain all the text of the causes of the throwable. I.e. for an instance of a <code>RuntimeException</code> with a cause which is
 * an <code>IllegalArgumentException</code>, both messages are presented.
 */
public class DeepCausesExceptionHandler extends AbstractGuiExceptionHandler {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, DeepCausesExceptionHandler.class);

  private final String titlePrefix;
  private final boolean isError;

  public DeepCausesExceptionHandler(String titlePrefix, boolean isError) {
    this.titlePrefix = titlePrefix;
    this.isError = isError;
  }

  @Override
  public String getDescription(Exception e, String contextMessage) {
    return extractCauseMessages(contextMessage, e);
  }

  @Override
  public Component getRenderingFailedView(JFrame frame, Exception e) {
    // Logs the full stack trace before building the view. The empty message leaves the detail to
    // the exception itself.
    LOGGER.error("", e);
    return ClcMessages.createMainFrameErrorComponent(frame, extractCauseMessages("Rendering failed.", e), e, BugSubmission.CLC_URL, ClcMessages.getErrorIcon());
  }

  @Override
  public void showOperationFailedDialog(Component parent, Exception e, String contextTitle, String contextMessage) {
    if (isError) {
      // The prefix is joined directly with no separator, so any spacing must be part of
      // titlePrefix.
      String title = titlePrefix + contextTitle;
      String message = extractCauseMessages(contextMessage, e);
      LOGGER.error(String.format("Show error dialog with title: '%s' and message:%n%s", title, message), e);
      ClcMessages.showError(parent, title, message, e, BugSubmission.CLC_URL);
    } else {
      ClcMessages.showWarning(parent, extractCauseMessages(contextMessage, e), titlePrefix + contextTitle, ClcMessages.getDimensionForLongMessage());
    }
  }

  /**
   * Walks the whole cause chain, starting with the throwable itself, and skips causes with a null
   * message. The prefix must not be null, because the StringBuffer constructor rejects it.
   * Example: prefix "Failed." with a cause chain "a" then "b" gives "Failed.\n\nCaused by:
   * a\n\nCaused by: b".
   */
  private String extractCauseMessages(String prefix, Throwable cause) {
    StringBuffer sb = new StringBuffer(prefix);
    for (Throwable localCause = cause; localCause != null; localCause = localCause.getCause()) {
      if (localCause.getMessage() != null) {
        sb.append("\n\n");
        sb.append("Caused by: ");
        sb.append(localCause.getMessage());
      }
    }
    return sb.toString();
  }
}
