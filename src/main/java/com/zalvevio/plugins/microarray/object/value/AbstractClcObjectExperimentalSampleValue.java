package com.zalvevio.plugins.microarray.object.value;

/**
 * Saved state of an experimental sample with a list of row objects: AbstractClcObjectExperimentalSample fills these fields and reads them back.
 */
public class AbstractClcObjectExperimentalSampleValue extends AbstractExperimentalSampleValue2 {

    private static final long serialVersionUID = 1L;

    public int rowObjectsId;
    public String rowObjectsUniqueId;
    public Object statistics;
}
