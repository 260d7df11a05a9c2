/*
 * Plain package-private holder for computed cut-site data; it has no methods, so the code that
 * fills and reads these fields must keep them consistent, including the computed flag.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.List;
import java.util.Map;

public class CutSiteCache
{
    boolean cutsComputed;

    int cutCount;
    Map<Sequence, List<RestrictionHit>[]> hitsBySequence;
    int[] cutPositions;
    List<RestrictionSite>[] siteLists;
    boolean circular;
}
