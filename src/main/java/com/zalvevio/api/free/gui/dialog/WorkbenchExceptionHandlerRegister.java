package com.zalvevio.api.free.gui.dialog;

import com.zalvevio.api.base.exception.ExceptionHandler;
import com.zalvevio.api.base.exception.ExceptionHandlerRegister;

/**
 * The exception handler register of the workbench. Exceptions without a handler of their own are
 * shown to the user by a {@link ClcExceptionHandler}, so that callers may treat the handler they
 * look up as a {@link GuiExceptionHandler}.
 */
public final class WorkbenchExceptionHandlerRegister extends ExceptionHandlerRegister {

    private final ExceptionHandler defaultHandler = new ClcExceptionHandler();

    @Override
    protected ExceptionHandler getDefaultExceptionHandler() {
        return defaultHandler;
    }
}
