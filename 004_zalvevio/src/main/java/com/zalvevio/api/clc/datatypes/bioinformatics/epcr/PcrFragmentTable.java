/*
 * Holds a list of PCR fragments and moves it to and from a PcrFragmentTableValue during
 * serialization. writeReplace copies the base object state and the fragment list into a new value
 * object, and restoreState reads both back from such a value.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.epcr;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.epcr.PcrFragmentTableValue;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;

public class PcrFragmentTable extends AbstractClcObject implements Replaceable {

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.clc.datatypes.bioinformatics.epcr.PcrFragmentTable";
    }

    private List<Fragment> fragments;

    public List<Fragment> fragments() {
        // The view is built on each call. On an instance made with the no-argument constructor and
        // not yet restored, fragments is null and Collections.unmodifiableList throws
        // NullPointerException.
        return Collections.unmodifiableList(fragments);
    }

    public PcrFragmentTable(List<Fragment> fragments) {
        // The list is stored as given, not copied, so later changes by the caller show through
        // fragments().
        this.fragments = fragments;
    }

    public PcrFragmentTable() {

    }

    public void restoreState(Object state) throws ObjectStreamException {
        // Any state that is not a PcrFragmentTableValue fails here with ClassCastException, before
        // any field changes.
        PcrFragmentTableValue value = (PcrFragmentTableValue)state;

        super.restoreStateClcObject(value);
        fragments = value.fragments;
    }

    public Object writeReplace() throws ObjectStreamException {
        PcrFragmentTableValue value = new PcrFragmentTableValue();

        super.writeReplaceClcObject(value);
        value.fragments = fragments;

        return value;
    }
}
