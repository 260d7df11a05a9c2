package com.zalvevio.api.clc.algo.peakshape.dsp;

/**
 * A datatype used by the DSP chunk to specify internal data group. Currently, we define four data types,
 * even though some are similar. The name (suffix) is mainly there for indicating data content. The prefix
 * indicates the format of the vector itself (complex or real).
 */
public enum DSPDataType {
    /**
     * Each type fixes its domain: the vector types are time domain, and the FFT types are
     * frequency domain.
     */
    REAL_VECTOR(DSPDomain.TIME),
    COMPRESSED_FFT(DSPDomain.FREQUENCY),
    COMPLEX_FFT(DSPDomain.FREQUENCY),
    COMPLEX_VECTOR(DSPDomain.TIME);

    DSPDataType(DSPDomain domain) {
        this.domain = domain;
    }

    public DSPDomain getDomain() {
        return domain;
    }

    DSPDomain domain;
}
