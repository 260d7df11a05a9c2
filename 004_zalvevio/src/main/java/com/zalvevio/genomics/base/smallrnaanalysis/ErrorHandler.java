/*
 * Callback that takes a plain message string through one method.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

public interface ErrorHandler
{
   public void handle(String message);
}
