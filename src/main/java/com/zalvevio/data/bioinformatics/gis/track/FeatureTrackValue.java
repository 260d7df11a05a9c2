package com.zalvevio.data.bioinformatics.gis.track;

import java.util.Set;

/**
 * Saved state of FeatureTrackImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class FeatureTrackValue extends AbstractTrackValue {

    private static final long serialVersionUID = 1L;

    public Set<String> featureTypes;
}
