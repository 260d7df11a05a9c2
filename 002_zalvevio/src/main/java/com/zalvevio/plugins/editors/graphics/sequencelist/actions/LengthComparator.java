/*
 * Orders sequences by length, longest first, for the length sort action. For example, lengths 10,
 * 30 and 20 come out as 30, 20, 10.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.Comparator;

class LengthComparator implements Comparator<Sequence> {

    final SortSequenceListByLengthAction action;

    LengthComparator(SortSequenceListByLengthAction action) {
        this.action = action;
    }

    public int compare(Sequence s1, Sequence s2) {
        return s2.getLength() - s1.getLength();
    }

}
