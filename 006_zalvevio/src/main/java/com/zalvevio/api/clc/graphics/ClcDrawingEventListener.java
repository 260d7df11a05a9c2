package com.zalvevio.api.clc.graphics;

/**
 * A listener to be added to a DrawingContext to handle events. It's important to
 * remember to remove listeners or they can cause memory leaks.
 * @param <T> Type of the event to handle.
 */
public interface ClcDrawingEventListener<T extends ClcDrawingEvent> {
    /**
     * Called for each fired event of the registered type. Because registration accepts ? super T,
     * it may also see subtypes.
     */
    void handle(T event);
}
