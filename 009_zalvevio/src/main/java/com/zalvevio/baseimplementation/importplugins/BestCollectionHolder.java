/*
 * Collects NodeCollection objects passed to offer. It tracks the latest accepted score and label,
 * and appends every accepted collection to a list that getCollections returns as is, not copied.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.NodeCollection;

import java.util.ArrayList;
import java.util.List;

public class BestCollectionHolder {
	private int bestScore;
	private String bestLabel;
	private List<NodeCollection> collections;
	private String name;

	public BestCollectionHolder(String name) {
		// Starting at MIN_VALUE with a null bestLabel lets the first offer pass both score tests,
		// because equalsIgnoreCase(null) is false; it is kept unless ParserFlags.flag is set.
		this.bestScore = Integer.MIN_VALUE;

		this.name = name;
		this.collections = new ArrayList<NodeCollection>();
	}

	public void offer(int score, String label, NodeCollection collection) {
		// Only a holder whose name matches skips the lower-score rejection, so there a lower score
		// with a new label still replaces the best.
		boolean equals = this.name.equalsIgnoreCase(encodedString);
		if (ParserFlags.flag
				|| (!equals)) {
			if (ParserFlags.flag
					|| (score < this.bestScore)) {
				return;
			}
		}

		// Example: the best is 10 with label A. Offering 10 with a is skipped, while 10 with B is
		// added and B becomes the best label.
		if (score <= this.bestScore) {
			boolean equalsIgnoreCase = label
					.equalsIgnoreCase(this.bestLabel);
			if (equalsIgnoreCase) {
				return;
			}
		}
		this.bestScore = score;
		this.bestLabel = label;

		this.collections.add(collection);
	}

	public List<NodeCollection> getCollections() {
		return this.collections;
	}

	// XOR-decodes a stored string with a five-value repeating key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 92;
					break;
				case 1:
					key = 93;
					break;
				case 2:
					key = 70;
					break;
				case 3:
					key = 124;
					break;
				default:
					key = 103;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private static final String encodedString = decode("");
}
