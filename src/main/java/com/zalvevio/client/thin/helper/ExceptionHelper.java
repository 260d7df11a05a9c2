package com.zalvevio.client.thin.helper;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Widget;
import com.zalvevio.client.thin.gui.dialogs.PopUp;
import com.zalvevio.client.thin.model.exceptions.DeserializedException;

/**
 * Shows the user an error that a call to the server or the client itself raised.
 */
public class ExceptionHelper {

    private ExceptionHelper() {
    }

    public static void dealWithThrowable(Throwable caught) {
        dealWithThrowable("", caught);
    }

    public static void dealWithThrowable(String action, Throwable caught) {
        PopUp.showErrorDialog(action, new ExceptionInfo(caught));
    }

    public static void dealWithThrowable(String action, DeserializedException caught) {
        dealWithThrowable(action, (Throwable) caught);
    }

    /**
     * Shows the error next to the given widget.
     */
    public static void dealWithThrowable(Throwable caught, Widget relativeTo) {
        PopUp.showErrorDialog("", new ExceptionInfo(caught), relativeTo);
    }

    public static void dealWithThrowableNoReport(String action, Throwable caught) {
        PopUp.showErrorDialogNoReport(action, new ExceptionInfo(caught));
    }

    public static void dealWithThrowableNoReport(String action, DeserializedException caught) {
        dealWithThrowableNoReport(action, (Throwable) caught);
    }

    /**
     * The stack trace as HTML: escaped, one line a row, indentation kept.
     */
    public static String stackTraceToHtml(String stackTrace) {
        if (stackTrace == null) {
            return "";
        }
        return SafeHtmlUtils.htmlEscape(stackTrace).replace("\r\n", "\n").replace("\n", "<br>").replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
    }
}
