/*
 * Unchecked exception for misuse of execution-local values, such as access outside an execution.
 */
package com.zalvevio.api.free.actions.framework.execution;

public class ExecutionLocalException extends IllegalStateException {
   private static final long serialVersionUID = 1L;

   public ExecutionLocalException(String message) {
      super(message);
   }

}
