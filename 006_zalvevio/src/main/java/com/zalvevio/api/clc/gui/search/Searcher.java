/*
 * Ranks candidate strings against a typed search term. The factory method of() reads the term's
 * form and picks one of four strategies: whitespace-only text matches everything, text in single
 * quotes is a case-insensitive substring search, text in double quotes is a case-insensitive
 * equality test, and any other text is a trimmed substring search that also accepts all of its
 * whitespace-separated words appearing anywhere. Each strategy returns a SearchMatch whose
 * declaration order is its rank, and searchMultiple combines ranks across several strings of one
 * item.
 */
package com.zalvevio.api.clc.gui.search;

import com.zalvevio.api.base.math.misc.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class Searcher {

	public static final char CONTAINS_EXACT_QUOTE = '\'';
	public static final char EQUALS_EXACT_QUOTE = '"';

	public abstract Searcher.SearchMatch search(String candidate);

	/**
	 * Scores every string, keeps the best rank and returns the strings that reached it; searching
	 * 'bar' in ['Foo Bar', 'bar'] gives CONTAINS and STARTS_WITH, so the result is STARTS_WITH
	 * with ['bar']. An empty collection yields MultiSearchMatch.NO_MATCH.
	 */
	public MultiSearchMatch searchMultiple(Collection<? extends String> strings) {
		SearchMatch bestMatch = SearchMatch.NO_MATCH;
		Collection<Pair<SearchMatch, String>> matches = new ArrayList<>(strings.size());
		for (String s : strings) {
			SearchMatch forString = search(s);
			matches.add(Pair.of(forString, s));
			if (forString.isBetterThan(bestMatch)) {
				bestMatch = forString;
			}
		}
		if (SearchMatch.NO_MATCH == bestMatch) {
			return MultiSearchMatch.NO_MATCH;
		}
		Collection<String> matchingTerms = new ArrayList<>();
		for (Pair<SearchMatch, String> match : matches) {
			// Identity comparison suffices because enum constants are singletons.
			if (bestMatch == match.left()) {
				matchingTerms.add(match.right());
			}
		}
		return new MultiSearchMatch(bestMatch, matchingTerms);
	}


	/**
	 * Declared best first: isBetterThan compares ordinals, so the smaller ordinal wins and
	 * NO_MATCH ranks last.
	 */
	public enum SearchMatch {

		STARTS_WITH,
		CONTAINS,
		CONTAINS_TERMS,
		NO_MATCH;

		public boolean isBetterThan(Searcher.SearchMatch that) {
			return this.compareTo(that) < 0;
		}
	}

	public static class MultiSearchMatch {

		public static final MultiSearchMatch NO_MATCH = new MultiSearchMatch(SearchMatch.NO_MATCH, Collections.emptyList());
		private final Searcher.SearchMatch searchMatch;
		private final Collection<String> matchingTerms;

		public MultiSearchMatch(SearchMatch searchMatch, Collection<String> matchingTerms) {
			this.searchMatch = searchMatch;
			this.matchingTerms = matchingTerms;
		}

		public Searcher.SearchMatch getSearchMatch() {
			return searchMatch;
		}

		public Collection<String> getMatchingTerms() {
			return matchingTerms;
		}
	}

	private static class ContainsSearcher extends Searcher {

		private final String searchString;
		private final String[] searchTerms;

		/**
		 * Splits on whitespace; a single word leaves searchTerms null, so only whole-string
		 * matching applies.
		 */
		public ContainsSearcher(String searchString) {
			this.searchString = searchString;
			String[] terms = StringUtils.split(searchString);
			if (terms.length > 1) {
				this.searchTerms = terms;
			} else {
				this.searchTerms = null;
			}
		}

		@Override
		public SearchMatch search(String candidate) {
			if (startsWith(candidate)) {
				return SearchMatch.STARTS_WITH;
			}
			if (contains(candidate)) {
				return SearchMatch.CONTAINS;
			}
			if (containsTerm(candidate)) {
				return SearchMatch.CONTAINS_TERMS;
			}
			return SearchMatch.NO_MATCH;
		}

		@Override
		public MultiSearchMatch searchMultiple(Collection<? extends String> strings) {
			if (searchTerms == null) {
				return super.searchMultiple(strings);
			}
			boolean[] matches = new boolean[searchTerms.length];
			Collection<String> matching = new ArrayList<>();
			for (int i = 0; i < searchTerms.length; i++) {
				String searchTerm = searchTerms[i];
				for (String s : strings) {
					if (StringUtils.containsIgnoreCase(s, searchTerm)) {
						matching.add(s);
						matches[i] = true;
						break;
					}
				}
			}
			boolean allMatch = true;
			for (boolean b : matches) {
				allMatch &= b;
			}
			if (allMatch) {
				Set<String> distinct = new LinkedHashSet<>(matching);
				return new MultiSearchMatch(SearchMatch.CONTAINS_TERMS, distinct);
			} else {
				return MultiSearchMatch.NO_MATCH;
			}
		}

		private boolean startsWith(String s) {
			return StringUtils.startsWithIgnoreCase(s, searchString);
		}

		private boolean contains(String s) {
			return StringUtils.containsIgnoreCase(s, searchString);
		}

		private boolean containsTerm(String s) {
			if (searchTerms == null) {
				return false;
			}
			for (String searchTerm : searchTerms) {
				if (!StringUtils.containsIgnoreCase(s, searchTerm)) {
					return false;
				}
			}
			return true;
		}
	}

	private static class ContainsExactSearcher extends Searcher {

		private final String searchString;

		public ContainsExactSearcher(String searchString) {
			this.searchString = searchString;
		}

		@Override
		public SearchMatch search(String candidate) {
			if (StringUtils.startsWithIgnoreCase(candidate, searchString)) {
				return SearchMatch.STARTS_WITH;
			}
			if (StringUtils.containsIgnoreCase(candidate, searchString)) {
				return SearchMatch.CONTAINS;
			}
			return SearchMatch.NO_MATCH;
		}
	}

	private static class ExactMatchSearcher extends Searcher {

		private final String searchString;

		public ExactMatchSearcher(String searchString) {
			this.searchString = searchString;
		}

		@Override
		public SearchMatch search(String candidate) {
			// Case-insensitive equality is reported as STARTS_WITH, the top rank, so exact hits
			// sort first.
			if (StringUtils.equalsIgnoreCase(candidate, searchString)) {
				return SearchMatch.STARTS_WITH;
			}
			return SearchMatch.NO_MATCH;
		}
	}

	private static class AllMatchSearcher extends Searcher {

		/**
		 * One shared instance, since the class holds no state.
		 */
		private static final AllMatchSearcher ALL_INSTANCE = new AllMatchSearcher();

		@Override
		public SearchMatch search(String candidate) {
			return SearchMatch.CONTAINS;
		}
	}

	public static Searcher of(String searchString) {
		// Whitespace-only text is checked first, so '   ' matches everything; quotes are stripped
		// but the inner text is not trimmed.
		if (isSearchAll(searchString)) {
			return AllMatchSearcher.ALL_INSTANCE;
		}
		if (isQuoted(searchString, CONTAINS_EXACT_QUOTE)) {
			String term = removeQuotes(searchString);
			return new ContainsExactSearcher(term);
		} else if (isQuoted(searchString, EQUALS_EXACT_QUOTE)) {
			String term = removeQuotes(searchString);
			return new ExactMatchSearcher(term);
		} else {
			String withoutTrailing = searchString.trim();
			return new ContainsSearcher(withoutTrailing);
		}
	}

	private static boolean isQuoted(String searchString, char quote) {
		// Needs at least two characters, so a lone quote character is searched as plain text.
		return searchString.length() > 1 && searchString.charAt(0) == quote && searchString.charAt(searchString.length() - 1) == quote;
	}

	private static String removeQuotes(String searchString) {
		return searchString.substring(1, searchString.length() - 1);
	}

	/**
	 * True only for non-empty whitespace-only text; the empty string is neither search-all nor
	 * specific.
	 */
	public static boolean isSearchAll(String searchString) {
		return !StringUtils.isEmpty(searchString) && StringUtils.isBlank(searchString);
	}

	public static boolean isSearchSpecific(String searchString) {
		return StringUtils.isNotBlank(searchString);
	}

	public static Searcher ofIfNotBlank(String searchString) {
		// Returns null for all blank text, whitespace-only included, so this path never yields the
		// match-everything searcher.
		if (StringUtils.isNotBlank(searchString)) {
			return of(searchString);
		}
		return null;
	}
}
