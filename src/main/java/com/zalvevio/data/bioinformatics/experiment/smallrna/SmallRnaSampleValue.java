package com.zalvevio.data.bioinformatics.experiment.smallrna;

import com.zalvevio.plugins.microarray.object.value.AbstractExperimentalSampleValue2;

/**
 * Saved state of SmallRnaSampleImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class SmallRnaSampleValue extends AbstractExperimentalSampleValue2 {

    private static final long serialVersionUID = 1L;

    public int readTrimmingId;
    public String readTrimmingUniqueId;
    public int readsId;
    public String readsUniqueId;
    public int rowToReadsMappingId;
    public String rowToReadsMappingUniqueId;
}
