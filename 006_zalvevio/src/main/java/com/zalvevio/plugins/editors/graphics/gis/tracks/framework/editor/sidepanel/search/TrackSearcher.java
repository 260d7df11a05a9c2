/*
 * Finds features on a genome's feature tracks whose name or annotation words match a search text,
 * and reports the match with the matching part wrapped in bold tags. init keeps only the feature
 * tracks and marks the session stale, so the next searchAsync or searchSync builds a
 * TrackSearchSession from the text and region. That session is reused until invalidateSession is
 * called again. Async searches run on a static executor shared by every TrackSearcher, which
 * interrupts and waits for the previous search before starting the next. Each run hands the result
 * handler one FOUND, NO_MORE_FOUND, NOTHING_FOUND or CANCELLED result.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.search;

import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackSearcher {

    private Genome genome;
    private List<FeatureTrack> featureTracks;

    private TrackSearchSession searchSession;
    /**
     * Starts false, but a null session also forces a new one, so the first search always builds a
     * session.
     */
    private boolean sessionInvalidated = false;

    @SuppressWarnings("SameParameterValue")
    public void init(Genome genome, List<Track<?>> tracks) {
        this.genome = genome;
        this.featureTracks = new ArrayList<>();
        for(Track<?> track :tracks) {
            // Only tracks whose type is a FeatureTrackType are kept, and the cast relies on those
            // tracks being FeatureTracks.
            if(track.getTrackType() instanceof FeatureTrackType) {
                FeatureTrack featureTrack = (FeatureTrack) track;
                this.featureTracks.add(featureTrack);
            }
        }
        // Any earlier session was built from the old genome and tracks, so the next search must
        // build a fresh one.
        invalidateSession();
    }

    public TrackSearchProgress searchAsync(Chromosome region, String searchText, TrackSearchResultHandler resultHandler) {
        // While the session is valid, searchText and region are not read and the existing session
        // is handed on, so a new text or region only takes effect after invalidateSession.
        if(searchSession == null || sessionInvalidated) {
            searchSession = new TrackSearchSession(searchText, genome, region, featureTracks);
            sessionInvalidated = false;
        }
        TRACK_SEARCH_EXECUTOR.execute(new TrackSearchRunnable(searchSession, resultHandler));
        // Returns at once while the search runs on another thread; the progress object belongs to
        // the session, so every run on that session shares it.
        return searchSession.getTrackSearchProgress();
    }

    @SuppressWarnings("SameParameterValue")
    void searchSync(Chromosome region, String searchText, TrackSearchResultHandler resultHandler) {
        if(searchSession == null || sessionInvalidated) {
            searchSession = new TrackSearchSession(searchText, genome, region, featureTracks);
            sessionInvalidated = false;
        }
        // Runs on the calling thread and bypasses the shared executor, so it does not interrupt an
        // async search in progress.
        new TrackSearchRunnable(searchSession, resultHandler).run();
    }

    public void invalidateSession() {
        sessionInvalidated = true;
    }

    /**
     * Matches runs of letters, digits and underscores, so "abc-def 12" yields the words abc, def
     * and 12, and annotation values are compared word by word.
     */
    private static final Pattern WHITESPACE_WORD_SPLIT_PATTERN = Pattern.compile("\\w+");

    private static final FeatureStringComparator CONTAINS_COMPARATOR = new FeatureStringComparator() {
        @Override
        public String compare(String candidate, String upperCasePattern) {
            // Finds the first case-insensitive occurrence and bolds it in the candidate's own
            // casing: "geneX" with "NEX" gives index 2 and returns ge followed by neX in bold
            // tags. An empty pattern matches at index 0.
            int index = candidate.toUpperCase().indexOf(upperCasePattern);
            if(index >= 0) {
                StringBuilder result = new StringBuilder();
                result.append(candidate.substring(0, index));
                result.append( "<b>" + candidate.substring(index, index+upperCasePattern.length()) + "</b>");
                result.append(candidate.substring(index+upperCasePattern.length()));
                return result.toString();
            } else {
                return null;
            }
        }
    };

    private static final FeatureStringComparator STARTS_WITH_COMPARATOR = new FeatureStringComparator() {
        @Override
        public String compare(String candidate, String upperCasePattern) {
            // For example, "abc" with "AB" returns ab in bold tags followed by c.
            if(candidate.toUpperCase().startsWith(upperCasePattern)) {
                StringBuilder result = new StringBuilder();
                result.append( "<b>" + candidate.substring(0, upperCasePattern.length()) + "</b>");
                result.append(candidate.substring(upperCasePattern.length()));
                return result.toString();
            } else {
                return null;
            }
        }
    };

    private static final FeatureStringComparator ENDS_WITH_COMPARATOR = new FeatureStringComparator() {
        @Override
        public String compare(String candidate, String upperCasePattern) {
            if(candidate.toUpperCase().endsWith(upperCasePattern)) {
                // For example, "abc" with "BC" gives index 3 - 2 = 1 and returns a followed by bc
                // in bold tags.
                int index = candidate.length()-upperCasePattern.length();
                StringBuilder result = new StringBuilder();
                result.append(candidate.substring(0, index));
                result.append( "<b>" + candidate.substring(index) + "</b>");
                return result.toString();
            } else {
                return null;
            }
        }
    };

    private static final FeatureStringComparator EQUALS_COMPARATOR = new FeatureStringComparator() {
        @Override
        public String compare(String candidate, String upperCasePattern) {
            String upperCaseCandidate = candidate.toUpperCase();
            // Matches only when the whole uppercased candidate equals the pattern, and then the
            // entire candidate is bolded.
            if(upperCaseCandidate.equals(upperCasePattern)) {
                return "<b>" + candidate + "</b>";
            } else {
                return null;
            }
        }
    };

    private interface FeatureStringComparator {
        /**
         * Checks if the source string matches the pattern and returns a modified string in case of match. The modified string will
         * typically contain something like this <code>x<b>match</b>y</code> where "x" and "y" are the parts of the source string embracing
         * the match and the "<b>" and "</b>" indicate where the boldfaced part of the string starts and ends respectively.
         *
         * @param candidate      The string to match against the pattern.
         * @param upperCasePattern The pattern to check for matches. The pattern is expected to be uppercase.
         * @return The modified source string in case of a match, otherwise null.
         */
        public String compare(String candidate, String upperCasePattern);
    }

    /**
     * Static, so searches from every TrackSearcher instance share this one thread slot and cancel
     * each other.
     */
    private static final TrackSearchExecutor TRACK_SEARCH_EXECUTOR = new TrackSearchExecutor();

    private static class TrackSearchExecutor {
        private Thread searchThread;
        private TrackSearchRunnable currentRunnable;

        public void execute(TrackSearchRunnable searchRunnable ) {
            if(searchThread != null) {
                // The interrupt makes the running doFeatureSearch throw at its next interrupt
                // check, which ends that run as CANCELLED.
                searchThread.interrupt();
            }
            if(currentRunnable != null) {
                try {
                    // Waits up to 5 seconds for the previous run to report; if the wait times out,
                    // the new thread starts anyway.
                    currentRunnable.completedLatch.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Continue to start new search
                }
            }
            currentRunnable = searchRunnable;
            searchThread = new Thread(searchRunnable, "TrackSearcher");
            searchThread.start();
        }
    }

    /**
     * An inner, non-static class, because doFeatureSearch is an instance method of the enclosing
     * searcher.
     */
    private class TrackSearchRunnable implements Runnable {

        private final TrackSearchSession searchSession;
        private final TrackSearchResultHandler resultHandler;
        /**
         * Counted down once the handler has taken the result, which lets the executor's wait for
         * this run end early.
         */
        public final CountDownLatch completedLatch = new CountDownLatch(1);

        public TrackSearchRunnable(TrackSearchSession searchSession, TrackSearchResultHandler resultHandler) {
            this.searchSession = searchSession;
            this.resultHandler = resultHandler;
        }

        @Override
        public void run() {
            try {
                resultHandler.handleResult(doFeatureSearch(searchSession));
            } catch(InterruptedException e) {
                // A cancelled search reports no track, chromosome, region or name.
                resultHandler.handleResult(new TrackSearchResult(TrackSearchResult.Status.CANCELLED, null, null, null, null));
            }
            completedLatch.countDown();
        }

    }
    /**
     * Returns at the first item that matches, after counting it on the session. That count later
     * decides whether running out of items means NO_MORE_FOUND or NOTHING_FOUND.
     */
    private TrackSearchResult doFeatureSearch(TrackSearchSession searchSession) throws InterruptedException {

        FeatureStringComparator comparator = null;
        // Allowing a prefix means any text may come before the search text, so only the end must
        // match (ENDS_WITH). Allowing a postfix means text may follow, so STARTS_WITH is used.
        // Both give CONTAINS, and neither gives EQUALS.
        if(searchSession.isAllowPrefix() && searchSession.isAllowPostfix()) {
            comparator = CONTAINS_COMPARATOR;
        } else if (searchSession.isAllowPrefix() ) {
            comparator = ENDS_WITH_COMPARATOR;
        } else if (searchSession.isAllowPostfix()) {
            comparator = STARTS_WITH_COMPARATOR;
        } else {
            comparator = EQUALS_COMPARATOR;
        }

        TrackItem<Feature> trackItem = searchSession.nextItem();
        while(trackItem != null) {

            TrackSearchResult result = searchFeatureItem(searchSession, trackItem, comparator);

            if (result != null) {
                searchSession.addMatch();
                return result;
            }

            // Advance to the next item and check whether the search should stop
            trackItem = searchSession.nextItem();

            // Gives the session's progress a chance to stop the search after each item that did
            // not match.
            searchSession.getTrackSearchProgress().checkStop();

            // Check if we have been interrupted (most likely because the search has been canceled)
            if (Thread.interrupted()) {
                throw new InterruptedException ();
            }
        }

        // For example, a session that already returned two hits ends with NO_MORE_FOUND, while one
        // that never matched ends with NOTHING_FOUND.
        if(searchSession.getMatchCount() > 0) {
            return new TrackSearchResult(TrackSearchResult.Status.NO_MORE_FOUND, null, null, null, null);
        } else {
            return new TrackSearchResult(TrackSearchResult.Status.NOTHING_FOUND, null, null, null, null);
        }
    }

    /**
     * Returns null when nothing matches. Otherwise it returns one FOUND result that carries every
     * match entry for the feature: the name plus each matching annotation word.
     */
    private static TrackSearchResult searchFeatureItem(TrackSearchSession searchSession, TrackItem<Feature> item, FeatureStringComparator comparator) {
        TrackSearchResult result = null;
        Feature feature = item.get();
        Track<?> track = item.getTracklet().getTrack();
        String searchTextUpperCase = searchSession.getSearchText().toUpperCase();
        // First match on the feature name
        if(feature.getName() != null) {
            // The name is compared whole rather than split into words, so with EQUALS the name
            // "BRCA1 gene" does not match the text "BRCA1".
            String matchResult = comparator.compare(feature.getName(), searchTextUpperCase);
            if(matchResult != null) {
                result = new TrackSearchResult(TrackSearchResult.Status.FOUND, track, searchSession.getChromosome(), feature.getRegion(), feature.getName());
                result.addMatchEntry("name", feature.getName(), matchResult);
            }
        }

        // Search through all annotations
        NoRemovalIterator<ClcKeyValue> iter = feature.getAnnotationIterator();
        while(iter.hasNext()) {
            ClcKeyValue keyValue = iter.next();
            Object value = keyValue.getValue();
            // Only String and Number values are searched, and a Number goes through its toString
            // form, so 42 is compared as the word "42". Values of other types are skipped.
            if(value instanceof String || value instanceof  Number) {
                String valueString = value.toString();
                Matcher matcher = WHITESPACE_WORD_SPLIT_PATTERN.matcher(valueString);
                while(matcher.find()) {
                    String wordMatch = matcher.group();
                    String matchResult = comparator.compare(wordMatch, searchTextUpperCase);
                    if(matchResult != null) {
                        // The result is created at the first match, from either the name or an
                        // annotation, and later matches add entries to that same result.
                        if(result == null) {
                            result = new TrackSearchResult(TrackSearchResult.Status.FOUND, track, searchSession.getChromosome(), feature.getRegion(), feature.getName());
                        }
                        result.addMatchEntry(keyValue.getKey().toString(), wordMatch, matchResult);
                    }
                }
            }
        }
        return result;
    }
}
