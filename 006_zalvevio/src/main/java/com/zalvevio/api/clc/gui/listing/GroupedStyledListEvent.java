package com.zalvevio.api.clc.gui.listing;

import com.zalvevio.api.base.math.misc.Pair;

import java.util.Collection;

public interface GroupedStyledListEvent<G extends StyledListGroupModel, E extends StyledListEntryModel> {

    /**
     * Entries (with groups) that have been added to the model.
     */
    public Collection<Pair<G, E>> getAddedEntries();

    /**
     * Unlike added entries, deleted and changed entries come without their group.
     */
    public Collection<E> getDeletedEntries();

    public Collection<E> getChangedEntries();

}
