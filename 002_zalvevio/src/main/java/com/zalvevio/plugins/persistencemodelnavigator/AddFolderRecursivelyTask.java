/*
 * Runs the recursive folder import and reports its failures in one dialog. It calls
 * addFolderContents with true as the last argument, where AddFolderContentsTask passes false. It
 * then builds one text from the returned exceptions: a header with the count and folder name, then
 * each exception's message, its stack frames one per line, and two line separators. The text
 * becomes the message of a new Exception, which is shown through the GUI handler registered for
 * Exception.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;

import java.util.ArrayList;
import java.util.Iterator;

class AddFolderRecursivelyTask implements Runnable {

    final PersistenceContainer container;
    final Activity progressMeasurer;
    final AddFolderRecursivelyAction action;

    AddFolderRecursivelyTask(final AddFolderRecursivelyAction a, final PersistenceContainer c, final Activity m) {

        this.action = a;
        this.container = c;
        this.progressMeasurer = m;

    }

    public void run() {

        try {

            final ArrayList<Exception> errors = PersistenceModelNavigator.addFolderContents(action.navigator, container, progressMeasurer, true);

            // For three failures under a folder named Data, the text starts "Got 3 errors while
            // adding from folder Data", and three blocks follow.
            String s = "Got " + errors.size() + " errors while adding from folder " + container.getName() + Platform.getLineSeparator();
            final Iterator<Exception> iterator = errors.iterator();
            while (iterator.hasNext()) {
                final Exception ex = iterator.next();

                final StackTraceElement[] stackTrace = ex.getStackTrace();
                final StringBuilder sb = new StringBuilder();
                final StackTraceElement[] array = stackTrace;
                final int length = array.length;
                int i = 0;
                // Each stack frame is appended on its own line, so a trace of 4 frames gives 4
                // lines.
                while (i < length) {
                    final StackTraceElement stackTraceElement = array[i];
                    sb.append(stackTraceElement.toString() + Platform.getLineSeparator());
                    ++i;
                }
                s = s + ex.getMessage() + Platform.getLineSeparator() + sb.toString() + Platform.getLineSeparator() + Platform.getLineSeparator();
            }

            // The text is built even when nothing failed, but the dialog is shown only when the
            // list holds at least one exception.
            if (errors.size() > 0) {
                final Exception ex2 = new Exception(s);
                ((GuiExceptionHandler) action.manager.getExceptionHandlerRegister().getHandler(ex2.getClass())).showOperationFailedDialog(action.navigator.tree, ex2, "Error while adding some of the elements", ex2.getMessage());
            }

        } catch (final InterruptedException ex3) {
        }

    }
}
