/*
 * Filters a collection by match rank: items rated STARTS_WITH come first, then those rated
 * CONTAINS or CONTAINS_TERMS, each group kept in input order, while NO_MATCH items are dropped.
 */
package com.zalvevio.api.clc.gui.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;

public class SearcherUtils {

	public static Collection<? extends String> search(Collection<? extends String> among, Searcher searcher) {
		return search(among, searcher::search);
	}

	/**
	 * When one group is empty, the other group's list is returned directly; for example, ranks
	 * [CONTAINS, STARTS_WITH, NO_MATCH] for [a, b, c] give [b, a].
	 */
	public static <T> Collection<? extends T> search(Collection<? extends T> among, Function<T, Searcher.SearchMatch> matchFunction) {
		Collection<T> startsWithMatches = new ArrayList<>();
		Collection<T> containsMatches = new ArrayList<>();
		for (T item : among) {
			Searcher.SearchMatch searchResult = matchFunction.apply(item);
			switch (searchResult) {
			case STARTS_WITH:
				startsWithMatches.add(item);
				break;
			case CONTAINS:
			case CONTAINS_TERMS:
				containsMatches.add(item);
				break;
			}
		}
		if (startsWithMatches.isEmpty()) {
			return containsMatches;
		}
		if (containsMatches.isEmpty()) {
			return startsWithMatches;
		}
		Collection<T> concat = new ArrayList<>(startsWithMatches.size() + containsMatches.size());
		concat.addAll(startsWithMatches);
		concat.addAll(containsMatches);
		return concat;
	}
}
