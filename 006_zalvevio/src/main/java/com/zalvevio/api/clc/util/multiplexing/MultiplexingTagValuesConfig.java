package com.zalvevio.api.clc.util.multiplexing;

import java.util.List;

/**
 * Read side of the barcode values; MultiPlexingTagRegexes uses it to fill in barcode linkers.
 */
public interface MultiplexingTagValuesConfig {

	/** does the model have any barcodes and any values? */
	boolean hasBarcodeValues();

	/**
	 * Get the list of barcode values for this model
	 * @param index  which barcode to get values for
	 * @throws IllegalArgumentException if the index is out of range
	 */
	List<String> getBarcodes(int index) throws IllegalArgumentException;

}
