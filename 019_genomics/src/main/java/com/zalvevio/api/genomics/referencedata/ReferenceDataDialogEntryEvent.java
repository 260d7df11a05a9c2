/*
 * Ties the grouped styled list event type to reference data dialog groups and entries.
 */
package com.zalvevio.api.genomics.referencedata;

import com.zalvevio.api.clc.gui.listing.GroupedStyledListEvent;

public interface ReferenceDataDialogEntryEvent
extends GroupedStyledListEvent<ReferenceDataDialogEntryGroup, ReferenceDataDialogEntry>
{}
