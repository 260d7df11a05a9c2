/*
 * Gives contributions a key-value store for each session, firing of entry and error events, the
 * current and available reference locations, switching between locations, and navigation to an
 * entry.
 */
package com.zalvevio.api.genomics.referencedata;

import java.util.Collection;

import com.zalvevio.referencedata.ReferenceLocation;

public interface ReferenceDataManagerSession {

    void put(final String key, final Object value);
    Object get(final String key);
    void remove(final String key);

    void fireEntryEvent(final ReferenceDataDialogEntryEvent entryEvent);
    void fireErrorEvent(final ReferenceDataDialogErrorEvent entryEvent);

    ReferenceLocation getReferenceLocation();
    Collection<ReferenceLocation> getAvailableReferenceLocations();

    void switchToReferenceLocation(final ReferenceLocation location);

    void navigateTo(final ReferenceDataDialogEntry entry);

}
