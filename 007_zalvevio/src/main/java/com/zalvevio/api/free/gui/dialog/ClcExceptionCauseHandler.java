package com.zalvevio.api.free.gui.dialog;

import java.awt.Component;

import javax.swing.JFrame;

/**
 * A ClcExceptionHandler that handles exceptions caused by a specified type and delegates all other exceptions to a fallback handler.
 * @see ClcExceptionHandler
 */
public class ClcExceptionCauseHandler extends ClcExceptionHandler {

    private Class<? extends Exception> causeType;
    /**
     * Must be non-null unless every handled exception has a matching cause, since unmatched
     * exceptions are always delegated to it.
     */
    private ClcExceptionHandler fallback;

	/**
	 * Construct an instance that will try to render and display an exception caused by the specified class, accepting possible arguments that will override the render that
	 * this class does. All arguments except 'causeType' and 'fallback' replicate the arguments of the ClcExceptionHandler constructor.
	 *
	 * @param causeType
	 * @param fallback
	 * @param plainMessage
	 * @param renderingFailedMessage
	 * @param operationFailedTitle
	 * @param operationFailedMessage
	 * @param allowBugSubmission
	 */
	public ClcExceptionCauseHandler(Class<? extends Exception> causeType, ClcExceptionHandler fallback, String plainMessage, String renderingFailedMessage, String operationFailedTitle, String operationFailedMessage, boolean allowBugSubmission) {
		super(plainMessage, renderingFailedMessage, operationFailedTitle, operationFailedMessage, allowBugSubmission);
		this.causeType = causeType;
		this.fallback = fallback;
	}

	/**
	 * Walks the cause chain starting at e.getCause(), so e itself is never tested. A null
	 * causeType matches nothing and sends every exception to the fallback.
	 */
	private boolean hasCauseType(Exception e) {
		if (causeType == null) {
			return false;
		}
		Throwable cause = e.getCause();
		while (cause != null) {
			// isAssignableFrom also accepts subclasses of causeType.
			if (causeType.isAssignableFrom(cause.getClass())) {
				return true;
			}
			cause = cause.getCause();
		}
		return false;
	}

    @Override
    public String getDescription(Exception e, String defaultMessage) {
        // Each method decides on its own, but the same exception always takes the same route
        // because the check depends only on its cause chain.
        if (hasCauseType(e)) {
            return super.getDescription(e, defaultMessage);
        }
        return fallback.getDescription(e, defaultMessage);
    }

    @Override
    public Component getRenderingFailedView(JFrame frame, Exception e) {
        if (hasCauseType(e)) {
            return super.getRenderingFailedView(frame, e);
        }
        return fallback.getRenderingFailedView(frame, e);
    }

    @Override
    public void showOperationFailedDialog(Component parent, Exception e, String defaultTitle,
            String defaultMessage) {
        if (hasCauseType(e)) {
            super.showOperationFailedDialog(parent, e, defaultTitle, defaultMessage);
        } else {
            fallback.showOperationFailedDialog(parent, e, defaultTitle, defaultMessage);
        }
    }

}
