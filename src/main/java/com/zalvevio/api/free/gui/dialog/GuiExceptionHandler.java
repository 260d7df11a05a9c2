package com.zalvevio.api.free.gui.dialog;

import com.zalvevio.api.base.exception.ExceptionHandler;

import java.awt.Component;

import javax.swing.JFrame;

/**
 * An exception handler that can also tell the user about an exception: as a text, as a component
 * shown where a view failed to render, or as a dialog for a failed operation.
 */
public interface GuiExceptionHandler extends ExceptionHandler {

    /**
     * @return a text for the user describing the exception; defaultMessage is used when the handler
     *         has no text of its own
     */
    public String getDescription(Exception e, String defaultMessage);

    /**
     * @return a component to show in place of a view that failed to render
     */
    public Component getRenderingFailedView(JFrame frame, Exception e);

    /**
     * Shows a dialog telling that an operation failed; defaultTitle and defaultMessage are used when
     * the handler has no texts of its own.
     */
    public void showOperationFailedDialog(Component parent, Exception e, String defaultTitle, String defaultMessage);
}
