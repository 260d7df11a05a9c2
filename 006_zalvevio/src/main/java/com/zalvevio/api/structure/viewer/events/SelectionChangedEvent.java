package com.zalvevio.api.structure.viewer.events;

/** When the current selection has been changed, from a specific source. */
public class SelectionChangedEvent extends ViewChangedEvent {

    private static final long serialVersionUID = 1L;

    /**
     * A null source makes EventObject throw IllegalArgumentException.
     */
    public SelectionChangedEvent(Object source) {
        super(source);
    }
}
