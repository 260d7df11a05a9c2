package com.zalvevio.api.clc.editors.tag;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * TagSelectionBroker implementation singleton.
 * 
 * This is the default implementation for the tag selection broker.
 *  
 * @see TagSelectionChangedEvent
 */
class TagSelectionBrokerImpl implements TagSelectionBroker {
    /** The singleton instance of the broker */
    static final TagSelectionBroker INSTANCE = new TagSelectionBrokerImpl();

    /** The set of registered listeners */
    private Set<TagSelectionListener> listeners = new LinkedHashSet<>();

    /** Private constructor to ensure singleton */
    private TagSelectionBrokerImpl() {
    }

    /** {@inheritDoc } */
    @Override
    public void addTagSelectionListener(TagSelectionListener tsl) {
        assert tsl != null;
        // The LinkedHashSet keeps registration order for notification and ignores a listener added
        // twice, so that listener is called once.
        listeners.add(tsl);
    }

    /** {@inheritDoc } */
    @Override
    public void removeTagSelectionListener(TagSelectionListener tsl) {
        assert tsl != null;
        listeners.remove(tsl);
    }

    /** {@inheritDoc } */
    @Override
    public void fireTagSelectionChangedEvent(TagSelectionChangedEvent e) {
        assert e != null;
        assert SwingUtilities.isEventDispatchThread();

        // This must run on the event dispatch thread because the set is unsynchronized. Listeners
        // must not add or remove listeners from inside tagSelectionChanged while this loop
        // iterates.
        for (final TagSelectionListener l : listeners) {
            l.tagSelectionChanged(e);
        }
    }

}
