package com.zalvevio.api.clc.graphics;

/**
 * A marker interface to be extended by particular events in the clc framework.
 */
public interface ClcDrawingEvent
{
}
