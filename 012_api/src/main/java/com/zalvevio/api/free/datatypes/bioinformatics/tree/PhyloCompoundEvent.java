/*
 * Bundles several PhyloEvent objects into one event, kept in the order they were added.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.tree;

import java.util.ArrayList;
import java.util.List;

public final class PhyloCompoundEvent implements PhyloEvent {

    public void addEvent(PhyloEvent event) {
        eventList.add(event);
    }
    private List<PhyloEvent> eventList = new ArrayList<PhyloEvent>();

    /**
     * Returns the backing list itself, so edits made through it change this event.
     */
    public List<PhyloEvent> getEventList() {
        return eventList;
    }
}
