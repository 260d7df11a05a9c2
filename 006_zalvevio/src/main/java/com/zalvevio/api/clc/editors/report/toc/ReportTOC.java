package com.zalvevio.api.clc.editors.report.toc;

import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReportTOC {

    /**
     * Insertion order is kept, so getEntries lists entries in the order their bullets were first
     * added, and the side panel nests them by that order.
     */
    private final Map<String, ReportTOCEntry> bulletToEntry = new LinkedHashMap<String, ReportTOCEntry>();

    private final Map<ReportElementIdentifier, Double> elementIdentifierToPosition =
            new HashMap<ReportElementIdentifier, Double>();

    /**
     * Adds an entry to the TOC unless an entry with the same bullet already exists
     */
    public void addEntry(String bullet, String text, double position, int level) {
        addEntry(bullet, text, position, level, false);
    }

    /**
     * Adds an entry to the TOC unless an entry with the same bullet already exists
     */
    public void addEntry(String bullet, String text, double position, int level, boolean startClosed) {
        // The bullet is the identity of an entry. Re-adding an existing bullet only moves it; the
        // new text, level and startClosed are ignored.
        ReportTOCEntry existingEntry = bulletToEntry.get(bullet);
        if (existingEntry != null) {
            if (position != existingEntry.getPosition()) {
                existingEntry.setPosition(position);
            }
            return;
        }
        ReportTOCEntry newEntry = new ReportTOCEntry(bullet, level, text, position, startClosed);
        bulletToEntry.put(bullet, newEntry);
    }

    /**
     * Records the position of {@code elementIdentifier}.
     */
    public void recordPosition(ReportElementIdentifier elementIdentifier, double position) {
        elementIdentifierToPosition.put(elementIdentifier, position);
    }

    /**
     * Gets the position associated with {@code elementIdentifier}.
     * @return the position associated with {@code elementIdentifier}, or null if none is found.
     */
    public Double getPosition(ReportElementIdentifier elementIdentifier) {
        return elementIdentifierToPosition.get(elementIdentifier);
    }

    /**
     * Gets all the TOC entries.
     */
    public Collection<? extends ReportTOCEntry> getEntries() {
        // This is the map's live values view, not a copy, so later additions show up in it.
        return bulletToEntry.values();
    }

    /**
     * Gets the entry closest to {@code position}.
     * @return the entry closest to {@code position}, or {@code null} if no entries are available.
     */
    public ReportTOCEntry getEntryClosestToPosition(double position) {
        ReportTOCEntry closest = null;
        double closestDistance = Double.POSITIVE_INFINITY;
        for (ReportTOCEntry each : bulletToEntry.values()) {
            double curPosition = each.getPosition();
            double distance = Math.abs(position - curPosition);
            // The strict comparison means ties go to the earlier entry. For example, with entries
            // at 10 and 20, position 15 returns the one at 10.
            if (distance < closestDistance) {
                closest = each;
                closestDistance = distance;
            }
        }
        return closest;
    }
}
