/*
 * Ordered list of IterateAtLevel from the outermost level (head) to the innermost, as built by
 * IterateExploder; iteration, size and toString all delegate to that list.
 */
package com.zalvevio.api.clc.base.workflow.control.explode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class IterateChain implements Iterable<IterateAtLevel> {

    private final List<IterateAtLevel> iterates;

    public IterateChain(List<IterateAtLevel> iterates) {
        // Stores the given list as passed, without copying it.
        this.iterates = iterates;
    }

    public IterateChain(IterateAtLevel head) {
        this(Collections.singletonList(head));
    }

    public IterateAtLevel getHead() {
        // Throws IndexOutOfBoundsException if the list is empty.
        return iterates.get(0);
    }

    public List<IterateAtLevel> getIterates() {
        return iterates;
    }

    /**
     * Ignores the receiver and uses only its arguments: it returns a new chain of head followed by
     * tail's levels and leaves tail unchanged.
     */
    public IterateChain concat(IterateAtLevel head, IterateChain tail) {
        List<IterateAtLevel> tailIterates = tail.getIterates();

        List<IterateAtLevel> newIterates = new ArrayList<>(1 + tailIterates.size());
        newIterates.add(head);
        newIterates.addAll(tailIterates);

        return new IterateChain(newIterates);
    }

    @Override
    public Iterator<IterateAtLevel> iterator() {
        return iterates.iterator();
    }

    public int size() {
        return iterates.size();
    }

    @Override
    public String toString() {
        // E.g. "Outer -> Inner (channel 2)".
        return StringUtils.join(iterates, " -> ");
    }
}
