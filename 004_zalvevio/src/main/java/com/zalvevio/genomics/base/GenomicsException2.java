package com.zalvevio.genomics.base;

/** A generic exception for the genomics_base module */
public class GenomicsException2 extends Exception {
    private static final long serialVersionUID = 1L;

    public GenomicsException2(String message, Throwable cause) {
        super(message, cause);
    }

    public GenomicsException2(String message) {
        super(message);
    }
}
