/*
 * Carries a list of RestrictionFragment objects together with the name, id and length of the
 * sequence they came from. writeReplace and restoreState move these four fields to and from a
 * SeqAndFragsValue one by one, and they share the same list object rather than copying it.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.SeqAndFragsValue;

import java.io.ObjectStreamException;
import java.util.List;

public class SeqAndFrags implements Replaceable {

    private static final long serialVersionUID = 7347966720800606136L;
    public String sequenceName;
    public String sequenceId;
    public int sequenceLength;
    public List<RestrictionFragment> fragments;

    public SeqAndFrags() {
    }

    public SeqAndFrags(List<RestrictionFragment> l) {
        // With no Sequence supplied, the name and id default to empty strings and the length to
        // -1.
        this.sequenceName = "";
        this.sequenceId = "";
        this.sequenceLength = -1;
        this.fragments = l;
    }

    public SeqAndFrags(Sequence s, List<RestrictionFragment> l) {
        this.sequenceName = s.getName();
        this.sequenceId = s.getId();
        this.sequenceLength = s.getLength();
        this.fragments = l;
    }

    @Override
    public void restoreState(Object replacement) throws ObjectStreamException {
        // Throws ClassCastException unless given a SeqAndFragsValue such as writeReplace produces.
        SeqAndFragsValue csv = (SeqAndFragsValue) replacement;
        sequenceName = csv.sequenceName;
        sequenceId = csv.sequenceId;
        sequenceLength = csv.sequenceLength;
        fragments = csv.fragments;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        SeqAndFragsValue csv = new SeqAndFragsValue();
        csv.sequenceName = sequenceName;
        csv.sequenceId = sequenceId;
        csv.sequenceLength = sequenceLength;
        csv.fragments = fragments;
        return csv;
    }
}
