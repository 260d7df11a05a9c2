/*
 * One shared instance reports no columns, so every column lookup fails with
 * IllegalArgumentException and the string form is an empty map's.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;

import java.util.Collection;
import java.util.Collections;

/**
 * Auxiliary groupings without any columns.
 */
public final class EmptyAuxiliaryGroupings implements AuxiliaryGroupings {

    public static final EmptyAuxiliaryGroupings INSTANCE = new EmptyAuxiliaryGroupings();

    private EmptyAuxiliaryGroupings() {
    }

    @Override
    public Collection<String> getColumns() {
        return Collections.emptyList();
    }

    @Override
    public String getAuxiliaryGroupName(String column) throws IllegalArgumentException {
        // The message lists the known columns, here always the empty list printed as [].
        throw new IllegalArgumentException("No such column " + column + "; had " + getColumns());
    }

    @Override
    public int hashCode() {
        // the hash code of an empty map, like empty MapAuxiliaryGroupings
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // With a private constructor and one INSTANCE this matches only itself; an empty
        // MapAuxiliaryGroupings fails this instanceof test.
        return obj instanceof EmptyAuxiliaryGroupings;
    }

    @Override
    public String toString() {
        return "{}";
    }
}
