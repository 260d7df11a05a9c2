package com.zalvevio.framework.components.listing;

/**
 * Result of a select-next request; each constant describes the list state that produces it.
 */
public enum SelectNextOutcome {

    /** if no entry has been selected, selects the first entry and starts at the top of the list */
    ENTERED_SELECTED_FIRST,
    /** if a visible entry is already selected and there is a visible entry in the same group/top_list after it, selects the next entry in the same group/top_list */
    SELECTED_NEXT,
    /** if a visible entry is already selected and it is the last entry in its group/top_list, just returns it */
    ALREADY_AT_LAST,
    /** if no visible entries exist, does nothing */
    NO_ENTRIES;
}
