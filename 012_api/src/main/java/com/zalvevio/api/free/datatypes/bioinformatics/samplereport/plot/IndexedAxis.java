package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot;

/**
 * An axis whose positions are long indices, each mapping to an object of getObjectType.
 */
public interface IndexedAxis extends Axis {
    public Class<?> getObjectType();

    /**
     * The bounds are boxed Long values, so callers must allow for null.
     */
    public Long getMinIndex();
    public Long getMaxIndex();

    /** This is the actual object corresponding to the index */
    public Object getObject(long index);
    /** This is the user friendly formatting of the actual object corresponding to the index */
    public String getUserString(long index);
}
