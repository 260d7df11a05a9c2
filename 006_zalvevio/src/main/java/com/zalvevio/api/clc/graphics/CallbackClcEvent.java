package com.zalvevio.api.clc.graphics;

/**
 *
 * @param <P> Type of the callback parameter to {@link #callback(java.lang.Object)}.
 */
public interface CallbackClcEvent<P> extends ClcDrawingEvent
{
    /**
     * Gives listeners a way to act on a value of type P through the event itself.
     */
    void callback(P item);
}
