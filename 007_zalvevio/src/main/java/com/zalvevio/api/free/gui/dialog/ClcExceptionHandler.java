package com.zalvevio.api.free.gui.dialog;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.usage.UsageInformationCollector;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;

import javax.swing.JFrame;

import org.slf4j.Logger;

/**
 * A standard implementation of {@link AbstractGuiExceptionHandler} that displaying the exception and optionally a detailed message, stacktrace and button for
 * submitting a bug report.
 * 
 * @see AbstractGuiExceptionHandler AbstractGuiExceptionHandler
 */
public class ClcExceptionHandler extends AbstractGuiExceptionHandler {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, ClcExceptionHandler.class);

	private final String plainMessage;
	private final String renderingFailedMessage;
	private final String operationFailedTitle;
	private final String operationFailedMessage;
	private final boolean allowBugSubmission;

	/**
	 * Construct an exception handler that will render and dialog displaying a short message and a more detailed message containing the stacktrace and possibly a
	 * button to submit a bug report
	 * 
	 */
	public ClcExceptionHandler() {
		// With all texts null, the callers' defaults and the generated messages are used, and bug
		// submission is on.
		this(null, null, null, null, true);
	}

	/**
	 * 
	 * @param plainMessage
	 *            Short message to display as the message in the handling of the ClcException.
	 * @param renderingFailedMessage
	 *            Short message to display as the message if rendering a view failed.
	 * @param operationFailedTitle
	 *            Title to display if an operation in the UI failed.
	 * @param operationFailedMessage
	 *            Detailed message to display if an operation in the UI failed.
	 * @param allowBugSubmission
	 *            Should the handler log the error and offer the possibility to send a bug report
	 */
	public ClcExceptionHandler(String plainMessage, String renderingFailedMessage, String operationFailedTitle, String operationFailedMessage, boolean allowBugSubmission) {
		this.plainMessage = plainMessage;
		this.renderingFailedMessage = renderingFailedMessage;
		this.operationFailedTitle = operationFailedTitle;
		this.operationFailedMessage = operationFailedMessage;
		this.allowBugSubmission = allowBugSubmission;
	}

	@Override
	public String getDescription(Exception e, String defaultMessage) {
		return getPlainMessage(e, defaultMessage);
	}
	
	@Override
	public Component getRenderingFailedView(JFrame frame, Exception e) {
		if (allowBugSubmission) {
			// Logging follows allowBugSubmission; when it is off, rendering failures leave no log
			// entry here.
			LOGGER.error("", e);
		}
		
		return ClcMessages.createMainFrameErrorComponent(frame, getRenderingFailedMessage(e), e, allowBugSubmission ? BugSubmission.CLC_URL : null, ClcMessages.getErrorIcon());
	}
	
	@Override
	public void showOperationFailedDialog(Component parent, Exception e, String defaultTitle, String defaultMessage) {
		
		// Every shown failure is reported to the usage collector when one exists, whether or not
		// bug submission is allowed.
		UsageInformationCollector usageInformationCollector = WorkbenchManager.getSharedInstance().getUsageInformationCollector(); 
		if (usageInformationCollector != null) {
			usageInformationCollector.uncaughtException(e);
		}
		
		// A configured title always wins over the caller's default.
		String title = this.operationFailedTitle == null ? defaultTitle : this.operationFailedTitle;
		if (allowBugSubmission) {
			String message = getOperationFailedMessage(e, defaultMessage);
			// %n inserts the platform line separator between the title and the message.
			LOGGER.error(String.format("Show error dialog with title: '%s' and message:%n%s", title, message), e);
			ClcMessages.showEndUserError(parent, title, message, e, BugSubmission.CLC_URL);
		} else {
			ClcMessages.showEndUserError(parent, title, getOperationFailedMessage(e, defaultMessage), e, null);
		}
	}

	/**
	 * Precedence: configured message, then the caller's default, then the exception message, then
	 * a fixed text. With neither a configured nor a default message and an exception message of
	 * "disk full", the result is "An error has occurred: disk full".
	 */
	private String getPlainMessage(Exception e, String defaultMessage) {
		if (this.plainMessage != null) {
			return this.plainMessage;
		} else if (defaultMessage != null) {
			return defaultMessage;
		} else if (e.getMessage() != null) {
			return "An error has occurred: " + e.getMessage();
		} else {
			return "An error has occurred.";
		}
	}
	
	/**
	 * There is no caller default in this case, so only the configured text or the exception
	 * message can replace the fixed text.
	 */
	private String getRenderingFailedMessage(Exception e) {
		if (this.renderingFailedMessage != null) {
			return this.renderingFailedMessage;
		} else if (e.getMessage() != null) {
			return "An error occurred while rendering the view: " + e.getMessage();
		} else {
			return "An error occurred while rendering the view.";
		}
	}


	/**
	 * Same precedence as getPlainMessage, with its own prefix.
	 */
	private String getOperationFailedMessage(Exception e, String defaultMessage) {
		if (this.operationFailedMessage != null) {
			return this.operationFailedMessage;
		} else if (defaultMessage != null) {
			return defaultMessage;
		} else if (e.getMessage() != null) {
			return "An error occurred while performing the operation: " + e.getMessage();
		} else {
			return "An error occurred while performing the operation.";
		}
	}
}
