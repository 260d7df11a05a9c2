/*
 * Orders Double values from largest to smallest by reversing their natural compareTo order.
 */
package com.zalvevio.plugins.rnaseq.algo;

import java.util.Comparator;

class DescendingDoubleComparator implements Comparator<Double> {

	DescendingDoubleComparator(BondRule outer) {

	}

	@Override
	public int compare(Double d1, Double d2) {
		return d2.compareTo(d1);
	}
}
