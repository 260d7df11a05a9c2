/*
 * Models a captioned group in the reference data dialog; its entries are fetched per session, and
 * it can check whether it matches another group.
 */
package com.zalvevio.api.genomics.referencedata;

import com.zalvevio.api.clc.gui.listing.StyledListGroupModel;

import java.util.List;

public interface ReferenceDataDialogEntryGroup extends StyledListGroupModel
{
    String getCaption();

    List<? extends ReferenceDataDialogEntry> getEntries(ReferenceDataManagerSession session);

    boolean isSameAs(ReferenceDataDialogEntryGroup other);

    default boolean isSameAs(final StyledListGroupModel otherGroup)
    {
        if (otherGroup instanceof ReferenceDataDialogEntryGroup)
        {
            return isSameAs((ReferenceDataDialogEntryGroup) otherGroup);
        }
        else
        {
            // A group of any other type counts as a different group, so the result is false rather
            // than an exception.
            return false;
        }
    }
}
