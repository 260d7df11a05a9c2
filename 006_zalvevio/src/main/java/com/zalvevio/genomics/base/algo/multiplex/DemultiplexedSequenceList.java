/*
 * Holds a name together with a SequenceList, both fixed at construction, and reports the list's
 * size.
 */
package com.zalvevio.genomics.base.algo.multiplex;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

class DemultiplexedSequenceList {

    private final String name;
    private final SequenceList sequenceList;

    public DemultiplexedSequenceList(String name, SequenceList sequenceList) {
        this.name = name;
        this.sequenceList = sequenceList;
    }

    public String getName() {
        return name;
    }

    public SequenceList getSequenceList() {
        return sequenceList;
    }

    /**
     * Asks the list on every call instead of storing a count.
     */
    public int getSize() {
        return sequenceList.size();
    }

}
