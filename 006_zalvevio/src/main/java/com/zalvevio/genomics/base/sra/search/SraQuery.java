/*
 * Holds the SRA database choice and builds Entrez search terms from field/value pairs.
 */
package com.zalvevio.genomics.base.sra.search;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.search.DatabaseChoice;

import java.util.List;

public final class SraQuery {

	private SraQuery() {
	}

	public final static DatabaseChoice SRA = new DatabaseChoice("SRA", "sra");

	/**
	 * Each pair becomes "value[field] " with a trailing space and no operator between terms. For
	 * example, value "human" with field "ORGN" gives "human[ORGN] ".
	 */
	public static final String getSraQuery(List<Pair<SraEntrezSearchFieldType, String>> parameters) {
		StringBuilder queryBuilder = new StringBuilder();
		for (Pair<SraEntrezSearchFieldType, String> pair : parameters) {
			queryBuilder.append(pair.right() + "[" + pair.left().getValue() + "] ");
		}
		return queryBuilder.toString();
	}
}
