/*
 * Supplies grouped list contents: the groups, then the entries of each given group.
 */
package com.zalvevio.api.clc.gui.listing;

import java.util.List;

public interface GroupedStyledListContentsProvider<G extends StyledListGroupModel, E extends StyledListEntryModel> {

    List<? extends G> getGroups();

    List<? extends E> getEntries(G group);

}
