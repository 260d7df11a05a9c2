/*
 * Result handler that discards results and collects task exceptions into a shared list, rethrowing
 * instead any exception caused by an OutOfMemoryError.
 */
package com.zalvevio.api.base.algorithm;

import java.util.List;

final class AlgoExecutor$3 implements TaskManager.ResultHandler<Object> {
    final List exceptions;

    AlgoExecutor$3(List exceptions) {
        this.exceptions = exceptions;
    }

    @Override
    public void handleResult(Object result) {}

    @Override
    public void handleException(Exception exception) {
        boolean b1 = exception.getCause() instanceof OutOfMemoryError;
        int i = Algo.b;
        // Nothing is recorded or rethrown unless Algo.b is zero.
        if (i == 0) {
            if (b1) {
                throw (OutOfMemoryError) exception.getCause();
            }
            this.exceptions.add(exception);
        }
    }
}
