/*
 * Carries the outcome of one search step as a value object: the status, the track, chromosome and
 * region of a hit, the matched name, and the fields in which the expression was found. The search
 * side fills the match entries through addMatchEntry, and SearchSidePanelModel reads the public
 * fields to select the hit and build its description.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel.search;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * The search result is returned as a value object.
 * The status field indicates what happened.
 *
 */
public class TrackSearchResult {

    /**
     * Caps matchEntries; for example, after ten entries an eleventh call adds nothing and only
     * sets matchEntryLimitExceeded.
     */
    private static final int MATCH_ENTRY_LIMIT = 10;

    /**
     * toString gives the readable label passed to the constructor instead of the constant name.
     */
    public enum Status {
        FOUND("Found"),
        NO_MORE_FOUND("No more found"),
        NOTHING_FOUND("Nothing found"),
        CANCELLED("Search cancelled");

        private String name;

        private Status(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The constructor is private, so entries are only created through addMatchEntry, which
     * enforces the limit.
     */
    public static class MatchEntry {
        public final String key;
        public final String value;
        /**
         * The value already marked up as HTML; SearchSidePanelModel inserts it directly into its
         * HTML description.
         */
        public final String htmlMarkupValue;

        private MatchEntry(String key, String value, String htmlMarkupValue) {
            this.key = key;
            this.value = value;
            this.htmlMarkupValue = htmlMarkupValue;
        }
    }

    public final Status status;
    public final Track<?> track;
    public final Chromosome chromosome;
    public final Region region;
    public final String matchName;
    /**
     * The reference is final but the list itself stays mutable; addMatchEntry is the intended way
     * to add to it.
     */
    public final List<MatchEntry> matchEntries = new ArrayList<MatchEntry>();
    /**
     * Stays false until an add is attempted after the list holds MATCH_ENTRY_LIMIT entries.
     */
    public boolean matchEntryLimitExceeded = false;

    public TrackSearchResult(Status status, Track<?> track, Chromosome chromosome, Region region, String matchName) {
        this.status = status;
        this.track = track;
        this.chromosome = chromosome;
        this.region = region;
        this.matchName = matchName;
    }

    public void addMatchEntry(String key, String value, String htmlMarkupValue) {
        if (matchEntries.size() < MATCH_ENTRY_LIMIT) {
            matchEntries.add(new MatchEntry(key, value, htmlMarkupValue));
        } else {
            matchEntryLimitExceeded = true;
        }
    }
}
