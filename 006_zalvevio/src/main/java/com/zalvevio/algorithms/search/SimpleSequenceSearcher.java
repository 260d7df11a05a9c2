/*
 * Searches one BasicSequence for a symbol pattern, for matching features, for a typed location, or
 * by name, and resumes a repeated search just after the previous hit. Pattern search turns the
 * term into alphabet symbol indices, builds per-position match tables (plus a reverse-complement
 * table when the negative strand is included) and caches them while term and settings stay the
 * same. lastPosition and lastFeature carry the resume points between calls; setSequence and clear
 * reset them, and changing matcher or strand drops the cached tables.
 */
package com.zalvevio.algorithms.search;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.clc.algorithms.search.SequenceSearcher;
import com.zalvevio.api.clc.io.parser.GBFeatureLocationParser;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;

public class SimpleSequenceSearcher implements SequenceSearcher {
	private static final Searcher.SymbolMatcher DEFAULT_MATCHER = COULD_BE_IDENTICAL_MATCHER;
	private Searcher.SymbolMatcher symbolMatcher = DEFAULT_MATCHER;
	private boolean includeNegativeStrand = false;
	private boolean includeTranslation = false;
	private BasicSequence sequence = null;
	private String lastTerm = null;
	/**
	 * Cache for the last pattern: symbol indices and tables indexed by term position and alphabet
	 * symbol; lastSymbols being null marks it stale, which is all the setters clear.
	 */
	byte[] lastSymbols;
	boolean[][] lastPosMatch;
	boolean[][] lastNegMatch;
	/**
	 * Start of the last pattern hit, or -1 meaning the next pattern search recomputes its start.
	 */
	private int lastPosition = -1;
	/**
	 * Kept between annotation searches so a repeat continues after the last returned feature; null
	 * means start from the first feature.
	 */
	private Iterator<Feature> lastFeature = null;

	public void setSequence(BasicSequence sequence) {
		this.sequence = sequence;
		lastPosition = -1;
		// Only resume points are reset; the term tables stay cached, so a multi-sequence search
		// can reuse them on the next sequence.
		lastFeature = null;
	}

	public int getLength() {
		return sequence.getLength();
	}

	public void clear() {
		// Forgetting the term forces the next search to compute its start afresh, while matcher
		// and strand settings remain.
		lastTerm = null;
		lastPosition = -1;
		lastFeature = null;
	}

	public Region searchSequenceFor(String term) {
		return searchSequenceFor(term, -1);
	}

	public Region searchSequenceFor(String term, int seqPos) {
		lastFeature = null;
		// The start is recomputed only for a new term or after a miss; repeating the same term
		// continues from the last hit and ignores seqPos.
		if (!term.equals(lastTerm) || lastPosition == -1) {
			if (seqPos == -1) {                 // Not specified. Ask for selection.
				// One less than the first position to try, since scanning begins at lastPosition +
				// 1: a selection starting at 12 stores 11 and tests 12 first.
				lastPosition = getPositionFromSelection() - 1;
			} else {
				lastPosition = seqPos - 1;
			}
		}
		byte[] symbols;
		boolean[][] posMatch, negMatch;
		// Tables are reused only for the same term and when no setter has cleared the cache.
		if (term.equals(lastTerm) && lastSymbols != null) {
			symbols = lastSymbols;
			posMatch = lastPosMatch;
			negMatch = lastNegMatch;
		} else {
			lastTerm = term;
			lastSymbols = null;
			lastPosMatch = null;
			lastNegMatch = null;
			// A term longer than the sequence cannot match, even when wrapping round a circular
			// sequence, so it fails before any table is built.
			if (term.length() > sequence.getLength()) {
				lastPosition = -1;
				return null;
			}
			Alphabet alphabet = sequence.getAlphabet();
			symbols = new byte[term.length()];
			for (int i = 0; i < term.length(); i++) {
				// A character outside the alphabet fails the search; lastSymbols stays null, so
				// the next call with this term rebuilds and fails again.
				if (alphabet.getSymbolIndex(term.charAt(i)) < 0) {
					return null;
				}
				symbols[i] = alphabet.getSymbolIndex(term.charAt(i));
			}
			int alphaSize = alphabet.sizeFull();
			posMatch = new boolean[symbols.length][alphaSize];
			for (int i = 0; i < symbols.length; i++) {
				for (byte j = 0; j < alphaSize; j++) {
					// posMatch[i][j] is true when sequence symbol j is accepted at term position i
					// under the current matcher.
					posMatch[i][j] = symbolMatcher.isMatch(alphabet, symbols[i], j);
				}
			}
			negMatch = null;
			// Built only for complementable alphabets with the negative strand enabled; row i uses
			// the complement of term symbol length-1-i, so for term ACG the rows test C, G, T
			// reading the plus strand left to right.
			if (alphabet.isComplementable() && includeNegativeStrand) {
				negMatch = new boolean[symbols.length][alphaSize];
				for (int i = 0; i < symbols.length; i++) {
					for (byte j = 0; j < alphaSize; j++) {
						negMatch[i][j] = symbolMatcher.isMatch(alphabet, alphabet.getComplement(symbols[symbols.length - i - 1]), j);
					}
				}
			}
			// Ready. Save in lasts:
			lastSymbols = symbols;
			lastPosMatch = posMatch;
			lastNegMatch = negMatch;
		}
		// Now, run over the sequence until next match (including the one just now)
		Region region = getNextMatchingRegion(sequence, lastPosition, term, posMatch, negMatch);
		// A miss resets to -1 so the next call restarts from its given position; a hit stores its
		// start, so the next call tries start + 1 and overlapping hits are found, e.g. AA in AAA
		// gives 0..2, then 1..3.
		if (region == null) {
			lastPosition = -1;
		} else {
			lastPosition = region.getIntervalAt(0).getFirstPos().getMin();
		}
		return region;
	}

	private Region getNextMatchingRegion(BasicSequence sequence, int index, String term, boolean[][] posMatch, boolean[][] negMatch) {
		int sequenceLength = sequence.getLength();
		int termLength = term.length();
		MovableByteIterator sequenceSymbolsIterator = sequence.getSymbolIterator();
		// On a linear sequence the window must fit, so starts run up to length minus term length:
		// length 10 with a term of 3 tries starts 0 to 7. At each start the plus strand is tested
		// before the minus strand.
		if (sequence.isLinear()) {
			int n = sequenceLength - termLength;
			for (int i = index + 1; i <= n; i++) {
				if (isWrappedMatchHere(sequence, i, posMatch, sequenceLength, sequenceSymbolsIterator)) {
					return new Region(i, i + termLength);
				}
				if (negMatch != null && isWrappedMatchHere(sequence, i, negMatch, sequenceLength, sequenceSymbolsIterator)) {
					return new Region(i, i + termLength, Region.STRAND_MINUS);
				}
			}
		} else {
			// On a circular sequence every start below the length is tried and the window may run
			// past the end; the match test wraps it to the origin and the region is passed to
			// getCircularized with the sequence length.
			int n = sequenceLength;
			for (int i = index + 1; i < n; i++) {
				if (isWrappedMatchHere(sequence, i, posMatch, sequenceLength, sequenceSymbolsIterator)) {
					return RegionTools.getCircularized(new Region(i, i + termLength), sequenceLength);
				}
				if (negMatch != null && isWrappedMatchHere(sequence, i, negMatch, sequenceLength, sequenceSymbolsIterator)) {
					return RegionTools.getCircularized(new Region(i, i + termLength, Region.STRAND_MINUS), sequenceLength);
				}
			}
		}
		return null;
	}

	/**
	 * Compares symbols against table rows up to the sequence end, then continues from position 0
	 * for the rest; for linear sequences the caller keeps the window inside, so the second loop
	 * never runs.
	 */
	private boolean isWrappedMatchHere(BasicSequence sequence, int index, boolean[][] match, int sequenceLength, MovableByteIterator symbolsIterator) {
		symbolsIterator.moveTo(index);
		int i;
		for (i = 0; i < match.length && index + i < sequenceLength; i++) {
			byte seqSym = symbolsIterator.next();
			if (!match[i][seqSym]) {
				return false;
			}
		}
		symbolsIterator.moveTo(0);
		for (; i < match.length; i++) {
			byte seqSym = symbolsIterator.next();
			if (!match[i][seqSym]) {
				return false;
			}
		}
		return true;
	}

	public Feature searchAnnotationsFor(String term) {
		return searchAnnotationsFor(term, -1);
	}

	public Feature searchAnnotationsFor(String term, int seqPos) {
		int position;
		// Annotation search drops the pattern resume point. A start is taken only for a new term
		// or when no iterator is kept; otherwise position stays -1 and the kept iterator alone
		// decides where to continue.
		lastPosition = -1;
		position = -1;
		if (!term.equals(lastTerm) || lastFeature == null) {
			if (seqPos == -1) { // Not specified. Ask for selection.
				position = getPositionFromSelection() - 1;
			} else {
				position = seqPos - 1;
			}
		}
		// The raw term is stored, before lowercasing, so the comparison above matches what the
		// caller passes next time.
		lastTerm = term;
		term = term.toLowerCase().trim();
		// Each whitespace-separated word must match somewhere in the feature: "gene kinase" finds
		// a feature of type gene whose note mentions kinase. An empty term leaves one empty word,
		// which matches every feature.
		String[] terms = term.split("[\t\n ][\t\n ]*");
		if (lastFeature == null) {
			lastFeature = sequence.getFeatureIterator();
		}
		while (lastFeature.hasNext()) {
			Feature feature = lastFeature.next();
			// Features starting at or before position are skipped; with seqPos 100 the first
			// candidate begins at 100 or later.
			if (feature.getRegion().getFirstPos().getMin() <= position) {
				continue;
			}
			boolean found = true;
			for (int j = 0; j < terms.length; j++) {
				if (!isMatch(sequence, feature, terms[j])) {
					found = false;
					break;
				}
			}
			if (found) {
				return feature;
			}
		}
		// Running out of features drops the iterator, so the next call starts again from the first
		// feature.
		lastFeature = null;
		return null;
	}

	/**
	 * Case-insensitive substring test on type, name and String annotation values; the caller has
	 * already lowercased the term.
	 */
	private boolean isMatch(BasicSequence sequence, Feature feature, String term) {
		if (feature.getType().toLowerCase().indexOf(term) >= 0) {
			return true;
		}
		if (feature.getName().toLowerCase().indexOf(term) >= 0) {
			return true;
		}
		if (feature.getType().toLowerCase().indexOf(term) >= 0) {
			return true;
		}

		for (Iterator<ClcKeyValue> it = feature.getAnnotationIterator(); it.hasNext(); ) {
			ClcKeyValue elm = it.next();

			// For non-protein sequences the translation annotation is searched only when
			// includeTranslation is set.
			if (!sequence.getAlphabet().toString().equals(AlphabetTools.PROTEINTYPE) && !includeTranslation) {
				Object key = elm.getKey();
				if (key instanceof String) {
					String s = (String)key;
					if (s.equals("translation")) {
						continue;
					}
				}
			}

			if (elm.getValue() instanceof String) {
				String s = ((String)elm.getValue()).toLowerCase();
				if (s.indexOf(term) >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get the position of the start of the selection of the internal sequence.
	 * @return the position of the start of the selection of the internal sequence, starting at 0.
	 */
	private int getPositionFromSelection() {
		// Only a full Sequence carries a selection; a plain BasicSequence starts from 0.
		Region region = sequence instanceof Sequence
						   ? ((Sequence)sequence).getSelection().getRegion()
						   : null;
		if (region != null) {
			return region.getFirstPos().getMin();
		}
		return 0;
	}

	public Region searchPositionFor(String term) {
		// Resets resume state, then tries a location expression and, failing that, a plain number;
		// parse errors fall through silently.
		clear();
		term = term.trim();
		try {
			Region r = GBFeatureLocationParser.parse(term, -1, true);
			if (r != null) {
				return r;
			}
		} catch (ParseException e) {
		} catch (IOException e) {
		}
		try {
			int pos = StringTools.parseIntegerWith1000Separators(term);
			// The number is taken as 1-based: 250 gives the single-symbol region 249..250.
			return new Region(pos - 1, pos);
		} catch (NumberFormatException e) { }

		return null;
	}

	public Region searchNameFor(String term) {
		if (sequence == null) {
			return null;
		}
		String s = sequence.getName();
		// Matches the whole sequence when its name contains the term, ignoring case; nothing is
		// remembered, so repeated calls return the same region.
		return s.toLowerCase().contains(term.toLowerCase())
		       ? new Region(0, sequence.getLength())
		       : null;
	}

	public void setSymbolMatcher(Searcher.SymbolMatcher symbolMatcher) {
		// Changing the matcher drops the cached tables so the next pattern search rebuilds them;
		// passing the same instance keeps the cache.
		if (this.symbolMatcher != symbolMatcher) {
			this.symbolMatcher = symbolMatcher;
			lastSymbols = null;
		}
	}

	public void setIncludeNegativeStrand(boolean includeNegativeStrand) {
		// The strand setting decides whether a minus-strand table is built, so a change drops the
		// cache.
		if (this.includeNegativeStrand != includeNegativeStrand) {
			this.includeNegativeStrand = includeNegativeStrand;
			lastSymbols = null;
		}
	}

	public void setIncludeTranslation(boolean includeTranslation) {
		// No cache depends on this flag; annotation matching reads it on every call.
		this.includeTranslation = includeTranslation;
	}

}
