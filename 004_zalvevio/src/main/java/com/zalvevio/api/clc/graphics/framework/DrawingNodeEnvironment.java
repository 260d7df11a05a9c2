/*
 * Empty marker interface that declares no methods, so implementing it only adds a type.
 */
package com.zalvevio.api.clc.graphics.framework;

public interface DrawingNodeEnvironment
{
}
