/*
 * Models one entry in the grouped styled list of the reference data dialog; each entry builds and
 * disposes its own Swing component within a session and decides whether it matches another entry.
 */
package com.zalvevio.api.genomics.referencedata;

import com.zalvevio.api.clc.gui.listing.StyledListEntryModel;

import javax.swing.JComponent;

public interface ReferenceDataDialogEntry extends StyledListEntryModel {

    JComponent createComponent(ReferenceDataManagerSession session);

    void disposeComponent(ReferenceDataManagerSession session, JComponent component);

    boolean isSameAs(ReferenceDataDialogEntry other);

    default boolean isSameAs(StyledListEntryModel entry) {
        if (entry instanceof ReferenceDataDialogEntry) {
            return isSameAs((ReferenceDataDialogEntry) entry);
        } else {
            // An entry that is not a ReferenceDataDialogEntry throws IllegalArgumentException
            // instead of returning false.
            throw new IllegalArgumentException(entry + " is not supported");
        }
    }

}
