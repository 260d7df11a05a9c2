/*
 * Holds the elements colocated with one owner Colocation and builds a combined text by asking each
 * of them to describe its contribution relative to that owner. The list starts as the shared
 * immutable empty list and becomes an ArrayList on the first add, so owners without colocations
 * allocate no list.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 Class supporting classes implementing {@link Colocation}
 by storing the set of colocated elements, and assisting in returning
 energy contribution descriptors.
 */
public final class ColocationSupport {

    // ------------------------------------------------------------------------
    // Attributes
    // ------------------------------------------------------------------------

    private final Colocation colocation;
    /**
     * Starts as the shared empty-list instance; addColocatedElement detects the first add by
     * comparing identity against it.
     */
    private List<Colocatable> colocatedElements = Collections.emptyList();

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    /**
     @param colocation the element for which colocation support is being provided.
     */
    public ColocationSupport(Colocation colocation) {
        this.colocation = colocation;
    }

    // ------------------------------------------------------------------------
    // Methods
    // ------------------------------------------------------------------------

    public boolean hasColocatedElements() {
        return !colocatedElements.isEmpty();
    }

    public void addColocatedElement(Colocatable element) {
        // Identity comparison with the Collections.emptyList singleton, which works because the
        // field starts as that same instance; adding to it directly would throw
        // UnsupportedOperationException.
        if (colocatedElements == (List) Collections.emptyList()) {
            colocatedElements = new ArrayList<Colocatable>(1);
        }
        colocatedElements.add(element);
    }

    public List<Colocatable> getColocatedElements() {
        // A view taken before the first add keeps showing the empty list, because the field is
        // then replaced by a new list.
        return Collections.unmodifiableList(colocatedElements);
    }

    /**
     * Skips elements that return null, puts line separators only between entries, and returns an
     * empty string when nothing is described.
     */
    public String getEnergyContributionDescription(Sequence sequence) {
        StringBuffer sb = new StringBuffer();
        Iterator<Colocatable> it = colocatedElements.iterator();
        while (it.hasNext()) {
            String desc = it.next().getEnergyContributionForColocation(colocation, sequence);
            if (desc == null) continue;
            if (sb.length() > 0) sb.append(Platform.getLineSeparator());
            sb.append(desc);
        }
        return sb.toString();
    }

    @Override public String toString() {
        return "ColocationSupport[" + colocatedElements + "]";
    }


}
