package com.zalvevio.api.clc.util.multiplexing;

/**
 * The annotations written on the resulting SequenceList's
 */
public class MultiPlexingByTagAnnotations {
    /**
     * The name (presumably copied from a barcode table).
     */
    public static final String NAME_KEY = "Demultiplexed Name";

    /**
     * The barcodes in the demultiplexed sequence, joined with '-'
     */
    public static final String BARCODES_KEY = "Demultiplexed Barcode";

    /**
     * Used to join multiple barcodes into the BARCODES_KEY value, for example "ACGT-TTAG".
     */
    public static final String BARCODE_SEPARATOR = "-";
}
