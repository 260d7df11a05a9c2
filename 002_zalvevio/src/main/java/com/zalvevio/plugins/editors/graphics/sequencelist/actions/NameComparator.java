/*
 * Orders sequences by the strings a SequenceNameFormatter returns from getNameNoHtml, compared
 * with String.compareTo. The order is therefore case-sensitive: "Zeta" sorts before "alpha"
 * because 'Z' comes before 'a'.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;

import java.util.Comparator;

class NameComparator implements Comparator<Sequence> {

    final SequenceNameFormatter formatter;

    final SortSequenceListByNameAction action;

    NameComparator(final SortSequenceListByNameAction action, SequenceNameFormatter formatter) {
        this.action = action;
        this.formatter = formatter;
    }

    public int compare(Sequence o1, Sequence o2) {
        return formatter.getNameNoHtml(o1).compareTo(formatter.getNameNoHtml(o2));
    }
}
