package com.zalvevio.data.bioinformatics.gis.track;

import java.util.Set;

/**
 * Saved state of FeatureTrackType: its writeReplace fills these fields and its restoreState reads them back.
 */
public class FeatureTrackTypeValue extends AbstractTrackTypeValue {

    private static final long serialVersionUID = 1L;

    public Set<String> featureTypes;
}
