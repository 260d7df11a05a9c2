/*
 * Value source with no barcodes; the regex builders never request columns from it, and a request
 * throws.
 */
package com.zalvevio.api.clc.util.multiplexing;

import java.util.List;

public class NullMultiplexingTagValuesConfig implements MultiplexingTagValuesConfig {

	public static final MultiplexingTagValuesConfig NULL_INSTANCE =
			new NullMultiplexingTagValuesConfig();

	@Override
	public boolean hasBarcodeValues() {
		return false;
	}

	@Override
	public List<String> getBarcodes(int barcodesIndex) throws IllegalArgumentException {
		throw new IllegalArgumentException("Did not expect this to be called when there are supposedly no barcode values");
	}

}
