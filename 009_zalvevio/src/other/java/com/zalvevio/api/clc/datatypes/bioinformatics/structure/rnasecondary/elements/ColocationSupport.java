/*
 * Holds the colocatable elements attached to one Colocation and builds their combined energy text.
 * The list begins as the shared empty list and is replaced by a real ArrayList on the first add,
 * so owners with nothing colocated allocate no list. The owner calls
 * getEnergyContributionDescription, which asks each attached element to describe itself relative
 * to that owner.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Support Class for supporting Colocation logic
 */
public final class ColocationSupport {

// --- Private Fields
    private final Colocation colocation;
    /**
     * addColocatedElement compares against this exact shared instance by reference. Starting with
     * any other empty list would make the first add throw UnsupportedOperationException.
     */
    private List<Colocatable> colocatedElements = Collections.emptyList();

    // Encoded text constant, decoded when the class is loaded
    private static final String TEXT = decode("");

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

// --- Constructor(s)
    public ColocationSupport(Colocation colocation) {
        this.colocation = colocation;
    }

// --- Public Methods
    public boolean hasColocatedElements() {
        return !colocatedElements.isEmpty();
    }

    public void addColocatedElement(Colocatable element) {
        // A reference check, so the list is replaced exactly once, on the first add.
        if (colocatedElements == Collections.<Colocatable>emptyList()) {
            colocatedElements = new ArrayList<Colocatable>(1);
        }
        colocatedElements.add(element);
    }

    public List<Colocatable> getColocatedElements() {
        // A read-only view over the live list, so later additions show through it.
        return Collections.unmodifiableList(colocatedElements);
    }

    /**
     * Null descriptions are skipped, and separators go only between kept entries: results "A",
     * null and "B" give "A", a line separator, then "B".
     */
    public String getEnergyContributionDescription(Sequence refSeq) {
        StringBuffer buffer = new StringBuffer();
        for (Colocatable colocatedElement : colocatedElements) {
            String s = colocatedElement.getEnergyContributionForColocation(colocation, refSeq);
            if (s != null) {
                if (buffer.length() > 0) {
                    buffer.append(Platform.getLineSeparator());
                }
                buffer.append(s);
            }
        }
        return buffer.toString();
    }

    @Override
    public String toString() {
        // Lists the attached elements after a fixed prefix.
        return TEXT + colocatedElements + "";
    }
}
