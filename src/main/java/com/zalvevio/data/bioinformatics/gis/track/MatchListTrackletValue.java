package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ReferenceGetterStrategy;

/**
 * Saved state of OldMatchListTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class MatchListTrackletValue extends AbstractClcObjectTrackletValue {

    private static final long serialVersionUID = 1L;

    public ReferenceGetterStrategy referenceGetterStrategy;
}
