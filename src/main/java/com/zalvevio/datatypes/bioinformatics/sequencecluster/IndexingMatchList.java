package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/**
 * A read-only view of the matches of a cluster. Each match read through it remembers its index,
 * so a later lookup of the match number needs no scan.
 */
final class IndexingMatchList extends AbstractList<ScatteredLocalAlignment> implements RandomAccess {

    private final List<MutableScatteredLocalAlignment> matches;

    IndexingMatchList(List<MutableScatteredLocalAlignment> matches) {
        this.matches = matches;
    }

    @Override
    public ScatteredLocalAlignment get(int index) {
        final MutableScatteredLocalAlignment match = matches.get(index);
        match.setIndex(index);
        return match;
    }

    @Override
    public int size() {
        return matches.size();
    }
}
