/*
 * Declares no methods; implementing classes carry only the type itself.
 */
package com.zalvevio.api.clc.base.workflow.forward;

public interface ForwardingAlgoMarker {}
