package com.zalvevio.data.bioinformatics.gis.track;

/**
 * Saved state of AlphabetTrackType: its writeReplace fills these fields and its restoreState reads them back.
 */
public class AlphabetTrackTypeValue extends AbstractTrackTypeValue {

    private static final long serialVersionUID = 1L;

    public String alphabet;
}
