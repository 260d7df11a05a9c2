package com.zalvevio.api.clc.editors.tag;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An event for the selection changed event for tags. It simply contains a list 
 * of strings that are tags currently in focus. 
 * 
 * @see TagSelectionBroker
 */
public class TagSelectionChangedEvent {

    /** The strings that are currently selected */
    private final Set<String> selectedTags;

    /** The source of the event */
    private final Object source;

    /**
     * Instantiates a new event.
     *
     * Copies the list of selected tags and stores an unmodifiable set internally.
     * 
     * @param source The source of the event. It will be made available using the getSource method
     * @param selectedTags The tags that are now selected
     */
    public TagSelectionChangedEvent(Object source, Set<String> selectedTags) {
        assert selectedTags != null;
        // Copying detaches the event from later changes to the caller's set while keeping its
        // iteration order. The unmodifiable wrapper stops one listener from altering what the next
        // listener sees.
        this.selectedTags = Collections.unmodifiableSet(new LinkedHashSet<>(selectedTags));
        // The source is not checked and may be null.
        this.source = source;
    }

    /**
     * Gets the source of this event.
     *
     * @return The source of the event. Can be null.
     */
    public Object getSource() {
        return source;
    }

    /**
     * Gets the currently selected tags. This is just an unmodifiable copy of what
     * is provided to the constructor.
     *
     * @return The tags that are currently selected. Never null.
     */
    public Set<String> getSelectedTags() {
        return selectedTags;
    }

    /** {@inheritDoc } */
    @Override
    public String toString() {
        return "TagSelectionChangedEvent [selectedTags=" + selectedTags + ", source=" + source + "]";
    }

}
