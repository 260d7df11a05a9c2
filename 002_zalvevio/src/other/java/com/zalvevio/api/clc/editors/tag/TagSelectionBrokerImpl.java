package com.zalvevio.api.clc.editors.tag;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * A default implementation of a {@link TagSelectionBroker}, specifically for broking
 * Expression View Gene Selection changes in a simple, decoupled way.
 */
class TagSelectionBrokerImpl implements TagSelectionBroker {
    static final TagSelectionBroker INSTANCE = new TagSelectionBrokerImpl();

    /**
     * Insertion order fixes the notification order, and adding the same listener twice keeps only
     * one entry.
     */
    private Set<TagSelectionListener> listeners = new LinkedHashSet<>();
    private TagSelectionBrokerImpl() {
    }

    @Override
    public void addTagSelectionListener(TagSelectionListener l) {
	assert l != null;
	listeners.add(l);
    }
    @Override
    public void removeTagSelectionListener(TagSelectionListener l) {
	assert l != null;
	listeners.remove(l);
    }
    @Override
    public void fireTagSelectionChangedEvent(TagSelectionChangedEvent e) {
	assert e != null;
	// Listeners run synchronously in this loop. A listener that adds or removes a listener during
	// the loop makes the set iterator throw ConcurrentModificationException.
	assert SwingUtilities.isEventDispatchThread();
	for (TagSelectionListener l : listeners) {
	    l.tagSelectionChanged(e);
	}
    }
}
