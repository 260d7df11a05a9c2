/*
 * Plain holder with package-private fields and no methods. It carries the outcome of a
 * restriction-site update: a permission flag, size-limit markers, per-sequence cut lists and
 * counts.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.List;
import java.util.Map;

public class RestrictionSiteUpdateResult {

    boolean isPermissionViolation;
    int tooLargeSequenceCount;
    Map<Sequence, List<RestrictionHit>[]> sequenceCutMap;
    int[] counts;
    List<RestrictionSite>[] restrictionSiteHits;
    boolean sequenceListTooBig;
}
