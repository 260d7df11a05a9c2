package com.zalvevio.algorithms.search;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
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

/**
 * A standard sequence searcher.
 *
 */
public class DefaultSequenceSearcher implements SequenceSearcher {

    private static final Searcher.SymbolMatcher couldBeIdenticalMatcher = COULD_BE_IDENTICAL_MATCHER;
    private Searcher.SymbolMatcher symbolMatcher;
    private boolean includeNegativeStrand;
    private boolean includeTranslation;
    /**
     * The subject sequence that is searched.
     */
    private BasicSequence sequence;                          // Sequence where we search
    private String        lastQuery;                         // the last query searched for, or null
    /**
     * The fields {@code querySymbols}, {@code forwardMatches}, and {@code reverseMatches} form
     * together a cache of information on the query of {@code lastQuery} to search for.
     * These data are used internally to implement the search properly and efficiently but these data aren't the
     * query itself. {@code reverseMatches} is only built when the negative strand is included and the
     * alphabet is complementable.
     */
    byte  [] querySymbols;      // The query symbols of lastQuery
    boolean[][] forwardMatches;
    boolean[][] reverseMatches;
    private int lastMatchStart; // start of the last match, or -1 to restart from the given base or the selection start
    private Iterator<Feature> featureIterator;

    public DefaultSequenceSearcher() {
        symbolMatcher      = couldBeIdenticalMatcher;
        includeNegativeStrand = false;
        includeTranslation = false;
        sequence           = null;
        lastQuery          = null;
        lastMatchStart     = -1;
        featureIterator    = null;
    }

    @Override
    public void setSequence(BasicSequence sequence) {
        this.sequence = sequence;
        lastMatchStart  = -1;
        featureIterator = null;
    }

    @Override
    public int getLength() {
        return sequence.getLength();
    }

    @Override
    public void clear() {
        lastQuery       = null;
        lastMatchStart  = -1;
        featureIterator = null;
    }

    //------------------------------------------------------------
    //          search for a matching Region

    @Override
    public Region searchSequenceFor(String lookfor) {
        return searchSequenceFor(lookfor, -1);
    }

    @Override
    public Region searchSequenceFor(String lookfor, int fromBase) {

        featureIterator = null;
        // A new query, or a previous search that found nothing, restarts from fromBase or the
        // selection start. Subtracting one is needed because findMatchRegion tests positions from
        // startFrom + 1, so fromBase 10 gives 9 and the first candidate is 10. When the same query
        // continues, the next search starts one past the last match's start, so overlapping hits
        // are found, such as "AA" at 0 and then 1 in "AAA".
        if (!lookfor.equals(lastQuery)  || lastMatchStart == -1) {
            lastMatchStart = fromBase != -1 ? fromBase - 1 : getSelectionStart() - 1;
        }

        // The match matrices are rebuilt when the query changes or when a setter has nulled
        // querySymbols to mark them out of date.
        if (!lookfor.equals(lastQuery) || querySymbols == null) {
            lastQuery    = lookfor;
            querySymbols = null;
            forwardMatches = null;
            reverseMatches = null;

            // the lastQuery cannot be bigger than the searched sequence
            if (lookfor.length() > sequence.getLength()) {
                lastMatchStart = -1;
                return null;
            }

            // create a lastQuery symbols needed by the matching
            Alphabet alphabet = sequence.getAlphabet();
            byte[] tempSymbols = new byte[lookfor.length()];
            for (int i = 0; i < lookfor.length(); i++) {
                // A query character outside the alphabet gives no match. querySymbols stays null,
                // so the next call tries the build again.
                if (alphabet.getSymbolIndex(lookfor.charAt(i)) < 0) return null;
                tempSymbols[i] = alphabet.getSymbolIndex(lookfor.charAt(i));
            }

            // create a match matrix for the lastQuery. Allocates information for each base and account for
            // ambiguity codes
            byte sizeFull = alphabet.sizeFull();
            // Rows are query positions and columns are subject symbol indices up to sizeFull, so
            // ambiguity codes are covered. Matching then needs one table lookup per symbol.
            boolean[][] mtchts = new boolean[tempSymbols.length][sizeFull];

            for (int i = 0; i < tempSymbols.length; i++) {
                for (byte symb = 0; symb < sizeFull; symb++) {
                    mtchts[i][symb] = symbolMatcher.isMatch(alphabet, tempSymbols[i], symb);
                }
            }

            // same for the negative strand reverse complement if needed
            boolean[][] complementaryMatches = null;
            if (alphabet.isComplementable() && includeNegativeStrand) {
                complementaryMatches = new boolean[tempSymbols.length][sizeFull];
                for (int i = 0; i < tempSymbols.length; i++) {
                    for (byte symb = 0; symb < sizeFull; symb++) {
                        // Row i holds the complement of query symbol length - i - 1, so reading
                        // the subject forward finds the query on the minus strand. For "AC" the
                        // rows match "GT".
                        complementaryMatches[i][symb] =
                            symbolMatcher.isMatch(alphabet, alphabet.getComplement(tempSymbols[tempSymbols.length - i - 1]), symb);
                    }
                }
            }
            querySymbols   = tempSymbols;
            forwardMatches = mtchts;
            reverseMatches = complementaryMatches;
        }

        Region match = findMatchRegion(sequence, lastMatchStart, lookfor, forwardMatches, reverseMatches);
        if (match == null) {
            lastMatchStart = -1;
            return null;
        } else {
            // The start is kept so a repeated call with the same query continues after this hit.
            lastMatchStart = match.getIntervalAt(0).getFirstPos().getMin();
            return match;
        }
    }

    /**
     * a CENTRAL algorithm to find the next match of a pattern of symbols (but no gaps allowed!) in a complex sequence.
     * allows searching for ambiguous symbol matches.
     * allows searching on circular as well as linear sequences.
     * if reverse complement symbols are supplied the reverse complement is searched too - if a match is found
     * there then the MINUS strand is indicated in the returned match.
     *
     * @param sequence Matching region find in this sequence
     * @param startFrom position after which the search starts
     * @param lookFor the query string
     * @param symbols match matrix of the query
     * @param complementarySymbols match matrix of the reverse complement of the query, or null
     * @return a region if found and null if not found.
     */
    private Region findMatchRegion(
            final BasicSequence sequence,
            int startFrom,               // where in sequence to start from
            final String lookFor,
            final boolean[][] symbols,
            final boolean[][] complementarySymbols
    )
    {
        final int length = sequence.getLength();
        final int symbolCount = lookFor.length();

        // One iterator is shared by all positions, and matchesAt repositions it with moveTo on
        // every call.
        final BulkByteIterator symbolIterator = sequence.getSymbolIterator();

        if (sequence.isLinear()) {  // linear - search only once...
            // The last start tested is length - symbolCount, so a hit always fits. With length 10
            // and query 3 the last candidate is 7, giving region 7..10.
            for (int pos = startFrom + 1; pos <= length - symbolCount; pos++) {
                // the "normal" strand match
                if (matchesAt(sequence, pos, symbols, length, symbolIterator))
                    return new Region(pos, pos + symbolCount);

                // if reverse complement symbols are supplied then also search on the minus strand
                if (complementarySymbols != null && matchesAt(sequence, pos, complementarySymbols, length, symbolIterator))
                    return new Region(pos, pos + symbolCount, Region.STRAND_MINUS);
            }
        }
        else { // we are on a circular sequence

            // special case: on a circular sequence it is possible to do matches even if "the whole sequence" is
            // searched once starting at any point in the sequence. This means that a match can overlap the end/
            // start
            for (int pos = startFrom + 1; pos < length; pos++) {

                // normal strand
                if (matchesAt(sequence, pos, symbols, length, symbolIterator))
                    return RegionTools.getCircularized(new Region(pos, pos + symbolCount), length);

                // reverse complement
                if (complementarySymbols != null && matchesAt(sequence, pos, complementarySymbols, length, symbolIterator))
                    return RegionTools.getCircularized(new Region(pos, pos + symbolCount, Region.STRAND_MINUS), length);
            }
        }

        return null;
    }


    /**
     * A private method that actually matches the symbols and is able to "wrap around" if needed (only for circular
     * sequences)
     *
     * @param pos       where in the target sequence to start from
     * @param symbols   match matrix of the query
     * @param length    length of the target sequence
     * @param iterator  symbol iterator of the target sequence
     * @return true if a match of the symbols were found at this position and false if not
     */
    private boolean matchesAt(
            BasicSequence sequence,
            int pos,
            boolean[][] symbols,
            int length,
            MovableByteIterator iterator
    )
    {
        iterator.moveTo(pos);
        int i; // i is used after for

        // fast match up to the end of the sequence
        for (i = 0; i < symbols.length; i++) {
            // On a linear sequence this never triggers because of the loop bound in
            // findMatchRegion.
            if (pos + i >= length) break;
            if (!symbols[i][iterator.next()])
                return false;
        }

        // slow match where a match need to wrap around to the start of the sequence
        iterator.moveTo(0);
        while (i < symbols.length) {
            if (!symbols[i++][iterator.next()])
                return false;
        }

        return true;
    }

    //------------------------------------------------------------
    //          search for a matching feature

    @Override
    public Feature searchAnnotationsFor(String lookfor) {
        return searchAnnotationsFor(lookfor, -1);
    }

    /**
     * To search for a feature containing search string
     *
     * @param lookfor to look for
     * @param fromBase  Where to start search, -1 to use the selection start
     * @return the first feature matching the search or null
     */
    @Override
    public Feature searchAnnotationsFor(String lookfor, int fromBase) {
        // Reset so that a later sequence search starts again from fromBase or the selection
        // instead of from an old match.
        lastMatchStart  = -1;
        // when continuing the previous search all remaining features are candidates
        int startAfter = -1;

        // Only a fresh search filters on feature start. When the same query continues, every
        // feature left in the iterator is a candidate.
        if (!lookfor.equals(lastQuery) || featureIterator == null) {
            startAfter = fromBase != -1 ? fromBase - 1 : getSelectionStart() -1;
        }

        lastQuery = lookfor;
        // The query is split on runs of whitespace, and a feature must contain every term. An
        // all-whitespace query leaves one empty term, which every feature contains.
        String[] lookfors = lookfor.toLowerCase().trim().split("[\t\n ][\t\n ]*");

        if (featureIterator == null) {
            featureIterator = sequence.getFeatureIterator();
        }

        while (featureIterator.hasNext()) {
            Feature feature = featureIterator.next();

            if (feature.getRegion().getFirstPos().getMin() > startAfter) {
                boolean match = true;
                for (int i = 0; i < lookfors.length && match; i++) {
                    match = featureMatchesTerm(sequence, feature, lookfors[i]);
                }
                if (match) return feature;
            }
        }
        // An exhausted iterator is dropped so the next call starts again from the first feature.
        featureIterator = null;
        return null;
    }

    private boolean featureMatchesTerm(BasicSequence sequence, Feature feature, String term) {

        // match on type or name
        if (feature.getType().toLowerCase().indexOf(term) >= 0) return true;
        if (feature.getName().toLowerCase().indexOf(term) >= 0) return true;
        if (feature.getType().toLowerCase().indexOf(term) >= 0) return true;

        // match all string-tags
        for (Iterator ii =  feature.getAnnotationIterator(); ii.hasNext();) {
            ClcKeyValue info = (ClcKeyValue) ii.next();
            // On non-protein sequences, "translation" annotations are skipped unless
            // includeTranslation is set. This keeps nucleotide searches from hitting protein text.
            if (!sequence.getAlphabet().toString().equals(AlphabetTools.PROTEINTYPE)
            && !includeTranslation
            && (info.getKey() instanceof String && info.getKey().equals("translation"))
            ) continue;
            if (info.getValue() instanceof String) {
                String value = ((String)info.getValue()).toLowerCase();
                if (value.indexOf(term) >= 0) return true;
            }
        }
        return false;
    }


    /**
     * Returns 0 when there is no selection or when the sequence is not a Sequence.
     */
    private int getSelectionStart() {
        Region sel = null;
        if (sequence instanceof Sequence) {
            sel = ((Sequence)sequence).getSelection().getRegion();
        }
        return sel != null ? sel.getFirstPos().getMin() : 0;
    }

    @Override
    public Region searchPositionFor(String lookfor) {
        clear();
        lookfor = lookfor.trim();
        try {
            // GenBank location syntax is tried first. Parse failures fall through to the
            // plain-number form.
            Region r = GBFeatureLocationParser.parse(lookfor, -1, true);
            if (r != null) return r;
        } catch (ParseException ignored) {
        } catch (IOException ignored) {
        }
        try {
            // A 1-based position becomes a one-symbol region. "1,234" gives Region(1233, 1234).
            int i = StringTools.parseIntegerWith1000Separators(lookfor);
            return new Region(i-1, i);
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    @Override
    public Region searchNameFor(String lookfor) {
        if (sequence == null) return null;
        String name = sequence.getName();
        if (name.toLowerCase().contains(lookfor.toLowerCase())) {
            // A case-insensitive substring hit on the name selects the whole sequence.
            return new Region(0, sequence.getLength());
        } else return null;
    }


    @Override
    public void setSymbolMatcher(Searcher.SymbolMatcher matcher) {
        if (symbolMatcher != matcher) {
            symbolMatcher = matcher;
            // Nulling querySymbols makes the next sequence search rebuild the matrices with the
            // new matcher.
            querySymbols  = null;
        }
    }

    @Override
    public void setIncludeNegativeStrand(boolean includeMinusStrand) {
        if (this.includeNegativeStrand != includeMinusStrand) {
            includeNegativeStrand = includeMinusStrand;
            // Strand changes invalidate the cache, because reverseMatches depends on this flag.
            querySymbols          = null;
        }
    }

    @Override
    public void setIncludeTranslation(boolean includeTranslation) {
        // No cache reset is needed, because this flag is read only by the annotation search.
        this.includeTranslation = includeTranslation;
    }
}
