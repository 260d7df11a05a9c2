/*
 * Holds one run accession with the import settings a user may change: pairing, read orientation,
 * distance range and the main and mate read structures. Only the accession is fixed; each other
 * field has a setter. Entries come from search results, through fromSearchResult, or from a parsed
 * run-settings string. copy makes a new entry with the same values, but the two read-structure
 * lists are shared rather than duplicated.
 */
package com.zalvevio.genomics.base.sra.download;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools.ReadOrientation;
import com.zalvevio.genomics.base.sra.search.SraSearchResultObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SraDownloadUserCustomizableEntry {

    /**
     * Key that links this entry to its search result and to the user's run-settings text.
     */
    private final String runAccession;

    // User settings:

    private boolean paired;
    private ReadOrientation readOrientation;
    private int minDistance;
    private int maxDistance;
    /**
     * Null means no structure is known; an empty list is a different value, kept apart by the
     * formatter.
     */
    private List<String> mainReadStructure;
    /**
     * Null when there is no mate read, which makes isPairedOnImport return false whenever a main
     * structure exists.
     */
    private List<String> mateReadStructure;

    public SraDownloadUserCustomizableEntry(String runAccession, boolean paired, ReadOrientation readOrientation, int minDistance, int maxDistance, List<String> mainReadStructure, List<String> mateReadStructure) {
        this.runAccession = runAccession;
        this.paired = paired;
        this.readOrientation = readOrientation;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.mainReadStructure = mainReadStructure;
        this.mateReadStructure = mateReadStructure;
    }

    public String getRunAccession() {
        return runAccession;
    }

    public boolean isPaired() {
        return paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    // A known main read structure decides pairing by whether a mate read structure exists.
    public boolean isPairedOnImport() {
        // Example: main [R1] with mate null gives false, even after setPaired(true).
        if (mainReadStructure != null) {
            return mateReadStructure != null;
        }
        // Only when there is no main structure does the stored flag, possibly changed through
        // setPaired, decide.
        return isPaired();
    }

    public ReadOrientation getReadOrientation() {
        return readOrientation;
    }

    public void setReadOrientation(ReadOrientation readOrientation) {
        this.readOrientation = readOrientation;
    }

    public int getMinDistance() {
        return minDistance;
    }

    public void setMinDistance(int minDistance) {
        this.minDistance = minDistance;
    }

    public int getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(int maxDistance) {
        this.maxDistance = maxDistance;
    }

    public List<String> getMainReadStructure() {
        return mainReadStructure;
    }

    public void setMainReadStructure(List<String> mainReadStructure) {
        this.mainReadStructure = mainReadStructure;
    }

    public List<String> getMateReadStructure() {
        return mateReadStructure;
    }

    public void setMateReadStructure(List<String> mateReadStructure) {
        this.mateReadStructure = mateReadStructure;
    }

    /**
     * Read-structure lists are passed by reference, so changing the contents of a list affects
     * both entries; replacing one through a setter does not.
     */
    public SraDownloadUserCustomizableEntry copy() {
        return new SraDownloadUserCustomizableEntry(
                runAccession,
                paired,
                readOrientation,
                minDistance,
                maxDistance,
                mainReadStructure,
                mateReadStructure
        );
    }

    public static SraDownloadUserCustomizableEntry fromSearchResult(SraSearchResultObject searchResult) {
        boolean pairedAccordingToSra = searchResult.isPaired();
        List<String> mainReadStructure = searchResult.getMainReadStructure();
        List<String> mateReadStructure = searchResult.getMateReadStructure();
        // Same rule as isPairedOnImport, so a fresh entry's paired flag agrees with it. Example:
        // SRA says paired, but the structures are main [R1] and mate null, which gives single.
        boolean paired = mainReadStructure != null
                ? mateReadStructure != null
                : pairedAccordingToSra;
        return new SraDownloadUserCustomizableEntry(
                searchResult.getRunAccession(),
                paired,
                searchResult.getReadOrientation(),
                searchResult.getMinDistance(),
                searchResult.getMaxDistance(),
                mainReadStructure,
                mateReadStructure
        );
    }

    /**
     * Returns one entry per result in iteration order; an empty collection gives an empty list.
     */
    public static List<SraDownloadUserCustomizableEntry> fromSearchResults(Collection<? extends SraSearchResultObject> searchResults) {
        List<SraDownloadUserCustomizableEntry> result = new ArrayList<SraDownloadUserCustomizableEntry>(searchResults.size());
        for (final SraSearchResultObject searchResult : searchResults) {
            result.add(fromSearchResult(searchResult));
        }
        return result;
    }
}
