package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of IntIoArrayTracklet: its writeReplace fills these fields and its restoreState reads them back.
 */
public class IntIoArrayTrackletValue2 extends AbstractLazyTrackletValue {

    private static final long serialVersionUID = 1L;

    public int statsDataId;
    public String statsDataUniqueId;
}
