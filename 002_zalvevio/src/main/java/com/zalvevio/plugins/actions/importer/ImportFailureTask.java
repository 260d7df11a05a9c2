/*
 * Shows the failure dialog for one import error, using the error handler registered for the
 * exception's runtime class; ImporterProcess.onError passes it to Edt.execute.
 */
package com.zalvevio.plugins.actions.importer;

import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;

class ImportFailureTask implements Runnable {
    final Exception exception;
    final String message;
    final ImporterProcess process;

    ImportFailureTask(ImporterProcess process, Exception exception, String message) {
        this.process = process;
        this.exception = exception;
        this.message = message;
    }

    public void run() {
        // The handler lookup goes by the exact runtime class of the exception and is cast to
        // GuiExceptionHandler; the dialog is opened with a null parent.
        GuiExceptionHandler exceptionHandler = (GuiExceptionHandler)this.process.getWorkbenchManager().getExceptionHandlerRegister().getHandler(this.exception.getClass());
        exceptionHandler.showOperationFailedDialog(null, this.exception, "Import failed", this.message);
    }
}
