package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of a persisted object; it adds no fields to AbstractTrackValue.
 */
public class GraphTrackValue extends AbstractTrackValue {

    private static final long serialVersionUID = 1L;
}
