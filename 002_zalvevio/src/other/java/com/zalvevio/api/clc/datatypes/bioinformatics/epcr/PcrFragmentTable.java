/*
 * Holds a list of PCR fragments as a named object. It exposes the list as a read-only view and
 * serializes through a PcrFragmentTableValue that carries the common object state and the list.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.epcr;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.epcr.PcrFragmentTableValue;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;

public class PcrFragmentTable extends AbstractClcObject implements Replaceable {

    /**
     * Stays null after the no-argument constructor until restoreState runs, and fragments() then
     * throws NullPointerException.
     */
    private List<Fragment> fragments;

    /**
     * Stores the caller's list itself, not a copy, so later changes the caller makes to it show
     * through fragments().
     */
    public PcrFragmentTable(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.clc.datatypes.bioinformatics.epcr.PcrFragmentTable";
    }

    /**
     * Returns a read-only view over the live list, not a snapshot. Writes through the view throw
     * UnsupportedOperationException.
     */
    public List<Fragment> fragments() {
        return Collections.unmodifiableList(fragments);
    }

    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        PcrFragmentTableValue val = (PcrFragmentTableValue) obj;
        super.restoreStateClcObject(val);
        // Takes the value's list reference as it is, with no copy.
        fragments = val.fragments;
    }

    public Object writeReplace() throws ObjectStreamException {
        PcrFragmentTableValue val = new PcrFragmentTableValue();
        super.writeReplaceClcObject(val);
        // Hands over the same list instance, so the value and this table share it.
        val.fragments = this.fragments;
        return val;
    }

    public PcrFragmentTable() {
    }
}
