/*
 * A tree item headed by the number of exceptions, with one child per exception. Each child is
 * labelled with class and message, lists its stack frames as text items, and nests its cause the
 * same way, recursively.
 */
package com.zalvevio.client.thin.gui.views;

import java.util.List;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.TreeItem;
import com.zalvevio.client.thin.model.exceptions.SerializeableStackTraceElement;
import com.zalvevio.client.thin.model.exceptions.ThinException;

/**
 * A tree node listing exceptions, each with its message, stack trace and causes.
 */
public class ThinExceptionsView extends TreeItem {

    public ThinExceptionsView(List<ThinException> exceptions) {
        // A null list gives "Exceptions (0)" and no children.
        super(SafeHtmlUtils.fromString("Exceptions (" + (exceptions == null ? 0 : exceptions.size()) + ")"));
        if (exceptions != null) {
            for (ThinException exception : exceptions) {
                addItem(createExceptionItem(exception));
            }
        }
    }

    private static TreeItem createExceptionItem(ThinException exception) {
        // For example, "java.io.IOException: disk full".
        TreeItem item = new TreeItem(SafeHtmlUtils.fromString(exception.getExceptionClassName() + ": " + exception.getMessage()));
        List<SerializeableStackTraceElement> stacktrace = exception.getStacktrace();
        if (stacktrace != null) {
            for (SerializeableStackTraceElement element : stacktrace) {
                // One line per frame, like "Foo.bar(Foo.java:42)".
                item.addTextItem(element.getDeclaringClass() + "." + element.getMethodName() + "(" + element.getFileName() + ":" + element.getLineNumber() + ")");
            }
        }
        // Stops when an exception names itself as its cause; any other cause is nested one level
        // deeper.
        if (exception.getThinCause() != null && exception.getThinCause() != exception) {
            item.addItem(createExceptionItem(exception.getThinCause()));
        }
        return item;
    }
}
