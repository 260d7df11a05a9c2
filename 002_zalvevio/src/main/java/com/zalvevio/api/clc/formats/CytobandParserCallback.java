/*
 * Line-reader callback that receives each cytoband with its chromosome name and may throw
 * ChromosomeRangeViolationException.
 */
package com.zalvevio.api.clc.formats;

import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;

public interface CytobandParserCallback extends LineBasedReaderCallback {

    public void handleCytoband(String chromosome, Cytoband clcCytoband) throws ChromosomeRangeViolationException;

}
