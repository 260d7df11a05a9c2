package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Base of the saved states of several object types: their writeReplace fills these fields and their restoreState reads them back.
 */
public class AbstractLazyTrackletValue extends AbstractTrackletValue {

    private static final long serialVersionUID = 1L;

    public int dataId;
    public String dataUniqueId;
    public Object eagerData;
    public boolean isEager;
}
