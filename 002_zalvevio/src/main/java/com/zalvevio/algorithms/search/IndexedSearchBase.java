package com.zalvevio.algorithms.search;

import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.clc.algorithms.search.SequenceSearcher;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Iterator;

/*
 * The point of this class is to hold basic implementation details for indexed search classes (e.g. {@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer}).
 * These classes have in common that they hold several sequences that each have its own index entry. They differ, however, in the way they handle the starting point of a search.
 * This class also __ASSUMES__ that only one instance of the search method is active at a time. If a position have been fetched it will not be resubmitted. The user of this class can resubmit the same call to search methods repeatedly and will always get the next occurrence.
 * All access to the contained sequence searcher must thus go through this class. In contrast the classes deriving from this should only call setIndexer() and implement the abstract methods.
 */

public abstract class IndexedSearchBase {

    /**
     * Holds one sequence at a time; syncSequence swaps it in as the search moves between
     * sequences.
     */
    private SequenceSearcher sequenceSearcher = new DefaultSequenceSearcher();
    private MultiIndexer indexer;
    private Iterator<SequenceLocator> locatorIterator;
    private SequenceLocator currentLocator;
    /**
     * The locator last loaded into sequenceSearcher, so a repeated search in the same sequence
     * does not reload it.
     */
    private SequenceLocator lastLocator;
    /**
     * First hit in the loaded sequence, reset whenever a different sequence is loaded.
     */
    private Region firstMatch;

    public void setSymbolMatcher(Searcher.SymbolMatcher sm) {
        sequenceSearcher.setSymbolMatcher(sm);
    }

    /**
     * Restarts iteration at the first sequence. currentLocator is null here, so the sync loads
     * nothing and the next search asks findStartLocator again.
     */
    public void setIndexer(MultiIndexer indexer) {
        this.indexer = indexer;
        locatorIterator = indexer.getSequenceLocators(true, true);
        currentLocator = null;
        syncSequence();
    }

    /**
     * The next search starts over from findStartLocator.
     */
    public void clear() {
        sequenceSearcher.clear();
        currentLocator = null;
    }

    public int getLength() {
        return indexer.getLength();
    }

    public SequenceLocator getSequenceLocator() {
        return currentLocator;
    }

    /**
     * Reloads the searcher only when the locator differs from the one last loaded. firstMatch is
     * cleared with it because it belonged to the previous sequence.
     */
    private void syncSequence() {
        if (currentLocator != null && !currentLocator.equals(lastLocator)) {
            sequenceSearcher.setSequence(indexer.getBasicSequence(currentLocator));
            lastLocator = currentLocator;
            firstMatch = null;
        }
    }

    /**
     * Builds a fresh iterator so the pass starts again from the first sequence. Returns null when
     * the indexer holds no sequences.
     */
    private SequenceLocator getFirstLocator() {
        locatorIterator = indexer.getSequenceLocators(true, true);
        if (locatorIterator.hasNext()) {
            return locatorIterator.next();
        }
        return null;
    }

    // Locator of the sequence where the search starts, or null to start at the first sequence
    protected abstract SequenceLocator findStartLocator(MultiIndexer indexer);

    // Position in the given sequence where the search starts
    protected abstract int findStartPosition(MultiIndexer indexer, SequenceLocator loc);

    /**
     * The first call picks the start sequence, and the iterator is left just past it. Only that
     * sequence uses findStartPosition, which may be -1. Later sequences are searched from 0. When
     * all are exhausted, null is returned and the locator wraps to the first sequence, so the next
     * call starts a new pass.
     */
    public Region searchSequenceFor(String query) {
        if (currentLocator == null) {
            currentLocator = findStartLocator(indexer);
            if (currentLocator == null) {
                currentLocator = getFirstLocator();
            } else {
                // The iterator starts at the start locator itself, which is already current.
                locatorIterator = indexer.getSequenceLocators(currentLocator, null);
                locatorIterator.next();  // skip the start locator itself
            }
        }
        int startPos = findStartPosition(indexer, currentLocator);
        while (true) { // note that we check for empty afterwards
            syncSequence();
            Region region = sequenceSearcher.searchSequenceFor(query, startPos);
            if (region != null) {
                // Only the first hit since the sequence was loaded is recorded.
                if (!region.equals(firstMatch) && firstMatch == null) {
                    firstMatch = region;
                }
                return region;
            }
            startPos = 0;
            if (!locatorIterator.hasNext()) {
                // Wraps around so that a call after this null begins again at the first sequence.
                currentLocator = getFirstLocator();
                return null;
            }
            currentLocator = locatorIterator.next();
        }
    }

    public Feature searchAnnotationsFor(String query) {
        if (currentLocator == null) {
            currentLocator = findStartLocator(indexer);
            if (currentLocator == null) {
                currentLocator = getFirstLocator();
            } else {
                locatorIterator = indexer.getSequenceLocators(currentLocator, null);
                locatorIterator.next();  // skip the start locator itself
            }
        }
        int startPos = findStartPosition(indexer, currentLocator);
        while (true) { // note that we check for empty afterwards
            syncSequence();
            Feature feature = sequenceSearcher.searchAnnotationsFor(query, startPos);
            if (feature != null) {
                return feature;
            }
            startPos = 0;
            if (!locatorIterator.hasNext()) {
                currentLocator = getFirstLocator();
                return null;
            }
            currentLocator = locatorIterator.next();
        }
    }

    /**
     * This search does not step through locators. Clearing currentLocator makes the next sequence,
     * annotation or name search start over. The hit is clipped to the indexer's total length.
     */
    public Region searchPositionFor(String query) {
        currentLocator = null;
        Region region = sequenceSearcher.searchPositionFor(query);
        if (region == null) {
            return null;
        }
        region = region.getIntersection(new Region(0, indexer.getLength()));
        return region;
    }

    /**
     * A hit equal to firstMatch counts as already reported, so the search moves on to the next
     * sequence. Repeated calls therefore step through sequences instead of returning the same name
     * hit.
     */
    public Region searchNameFor(String query) {
        if (currentLocator == null) {
            currentLocator = findStartLocator(indexer);
            if (currentLocator == null) {
                currentLocator = getFirstLocator();
            } else {
                locatorIterator = indexer.getSequenceLocators(currentLocator, null);
                locatorIterator.next();  // skip the start locator itself
            }
        }
        Region region = null;
        while (true) { // note that we check for empty afterwards
            syncSequence();
            region = sequenceSearcher.searchNameFor(query);
            if (region != null && !region.equals(firstMatch)) {
                if (firstMatch == null) {
                    firstMatch = region;
                }
                break;
            }
            if (!locatorIterator.hasNext()) {
                currentLocator = getFirstLocator();
                // region may still hold a skipped duplicate, so it is dropped.
                region = null;
                break;
            }
            currentLocator = locatorIterator.next();
        }

        return region;
    }

    public void setIncludeNegativeStrand(boolean includeNegativeStrand) {
        sequenceSearcher.setIncludeNegativeStrand(includeNegativeStrand);
    }

    public void setIncludeTranslation(boolean includeTranslation) {
        sequenceSearcher.setIncludeTranslation(includeTranslation);
    }


}
