/*
 * Orders restriction fragments by ascending minimum cut position, returning the difference, so a
 * fragment cut at 40 sorts before one cut at 75.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionFragment;

import java.util.Comparator;

final class RestrictionFragmentCutComparator implements Comparator<RestrictionFragment> {

    @Override
    public int compare(RestrictionFragment fragment, RestrictionFragment fragment1) {
        return fragment.getMinCutPos()-fragment1.getMinCutPos();
    }
}
