package com.zalvevio.genomics.base.algo.multiplex.populate;

import java.util.List;

/**
 * Source providing subject names and barcodes.
 */
public interface BarcodeSource
{
    /**
     * Get all the subjects' names, in the order they were added
     * @return all names in order and with 1-1 correspondence with the barcodes under the same barcode column index
     */
    List<String> getAllNames();
    /**
     * Get all the subjects' barcodes for the given column index, in the order they were added
     * @param columnIndex column index
     * @return all barcodes for the column in order and with 1-1 correspondence with the names
     */
    List<String> getAllBarcodes(int columnIndex);
}
