/*
 * Output channel also tagged as a NonWorkflowChannel; it adds no methods.
 */
package com.zalvevio.api.base.algorithm;

public interface NonWorkflowOutputChannel<T> extends OutputChannel<T>, NonWorkflowChannel<T>{
}
