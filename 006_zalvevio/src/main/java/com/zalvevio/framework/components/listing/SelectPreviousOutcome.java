package com.zalvevio.framework.components.listing;

/**
 * Result of a select-previous request; there is no constant for an empty list.
 */
public enum SelectPreviousOutcome {

    /** if nothing is selected but there are entries there */
    NO_SELECTION,
    /** if a visible entry is already selected and there is a visible entry in the same group/top_list before it, selects the previous entry in the same group or top_list */
    SELECTED_PREVIOUS,
    /** if a visible entry is already selected and it is the first entry in its group/top_list, just returns it */
    ALREADY_AT_FIRST;

}
