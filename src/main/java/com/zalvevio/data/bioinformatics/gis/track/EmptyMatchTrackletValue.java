package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

/**
 * Saved state of EmptyMatchTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class EmptyMatchTrackletValue extends AbstractClcObjectTrackletValue {

    private static final long serialVersionUID = 1L;

    public MatchList matchList;
}
