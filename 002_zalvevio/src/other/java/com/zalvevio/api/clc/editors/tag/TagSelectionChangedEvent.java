/*
 * Carries a read-only snapshot of selected tag names together with the object that raised the
 * selection, for handing to listeners through the tag selection broker.
 */
package com.zalvevio.api.clc.editors.tag;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An event that is called in a {@link TagSelectionBroker} whenever it's Gene Selection change.
 */
public class TagSelectionChangedEvent {

    private final Set<String> selectedTags;
    private final Object source;
    public TagSelectionChangedEvent(final Object source, final Set<String> selectedTags) {
	assert selectedTags != null;
	// Copying into a LinkedHashSet keeps the caller's iteration order and stops later changes to
	// the caller's set from showing through the read-only view.
	this.selectedTags = Collections.unmodifiableSet(new LinkedHashSet<>(selectedTags));
	this.source = source;
    }
    public Object getSource() {
	return source;
    }
    public Set<String> getSelectedTags() {
	return selectedTags;
    }
    @Override
    public String toString() {
	return "TagSelectionChangedEvent [selectedTags=" + selectedTags + ", source=" + source + "]";
    }

}
