/*
 * Builds a flat styled list from a contents provider's groups, showing each group as a header row
 * and only the current group's entries below it. The current group is the single expanded one;
 * rebuildList clears all rows and repopulates them from the provider, so rows are recreated rather
 * than updated. Selection goes through select(String id), which compares the old and new entry
 * models and notifies registered listeners later on the Swing event thread. It also offers
 * keyboard-style navigation and reacts to add, delete and change events from the model.
 */
package com.zalvevio.framework.components.listing;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.gui.components.list.StyledList;
import com.zalvevio.api.clc.gui.components.list.StyledListEntry;
import com.zalvevio.api.clc.gui.listing.GroupedStyledListContentsProvider;
import com.zalvevio.api.clc.gui.listing.GroupedStyledListEvent;
import com.zalvevio.api.clc.gui.listing.StyledListEntryModel;
import com.zalvevio.api.clc.gui.listing.StyledListGroupModel;

import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class GroupedStyledList<G extends StyledListGroupModel, E extends StyledListEntryModel> extends StyledList {

	private static final long		serialVersionUID	= 1L;
	private final GroupedStyledListContentsProvider<G, E>				contentsProvider;
	private final Collection<GroupedStyledListSelectionListener<E>> listeners			= new ArrayList<>();
	/**
	 * The only group whose entries are listed; null means every group is collapsed.
	 */
	private G												currentGroup;
	/**
	 * Counters that number row ids during population; doPopulate resets them on each run.
	 */
	private int												curGroupIndex;
	private int												curEntryIndex;

	public GroupedStyledList(GroupedStyledListContentsProvider<G, E> contentsProvider) {
		this.contentsProvider = contentsProvider;
		Collection<? extends G> groups = contentsProvider.getGroups();
		if (groups.size() > 0) {
			currentGroup = groups.iterator().next();
		}
	}

	public boolean selectEntry(E entry) {
		// Searches every group's entries, not only the expanded one, and on the first match
		// expands that group and selects the row; it returns true once the model is found,
		// whatever selectEntryInGroup reports.
		Collection<? extends G> groups = contentsProvider.getGroups();
		for (G group : groups) {
			Collection<? extends StyledListEntryModel> rdEntries = contentsProvider.getEntries(group);
			for (final StyledListEntryModel curEntry : rdEntries) {
				if (curEntry.isSameAs(entry)) {
					selectEntryInGroup(group, entry);
					return true;
				}
			}
		}
		return false;
	}

	public E getSelectedEntryModel() {
		// Null when nothing, or a group header, is selected.
		return getEntryModel(selectedEntry);
	}

	public void selectGroup(G group) {
		// An already-current group skips the rebuild.
		if (isCurrentGroup(group)) {
			return;
		}
		currentGroup = group;
		rebuildList();
	}

	/**
	 * Changes the expanded group without rebuilding; the header row rebuilds the list itself
	 * afterwards.
	 */
	protected void setCurrentGroup(G group) {
		currentGroup = group;
	}

	public void selectFirstGroup() {
		Collection<? extends G> groups = contentsProvider.getGroups();
		if (groups.size() > 0) {
			G group = groups.iterator().next();
			selectGroup(group);
		}
	}

	private boolean selectEntryInGroup(G group, E rdEntry) {
		// The group needs a header row; it is then made current and the list rebuilt, and only
		// after that do its entry rows exist to be searched.
		boolean selectedGroup = trySelectGroup(group);
		if (!selectedGroup) {
			return false;
		}
		for (StyledListEntry each : entriesList) {
			if (!(each instanceof EntryAsStyledListEntry)) {
				continue;
			}
			EntryAsStyledListEntry entry = (EntryAsStyledListEntry) each;
			if (entry.isForEntry(rdEntry)) {
				select(each);
				return true;
			}
		}
		return false;
	}

	private boolean trySelectGroup(G group) {
		for (StyledListEntry each : entriesList) {
			if (!(each instanceof GroupAsStyledListEntry<?>)) {
				continue;
			}
			GroupAsStyledListEntry<?> entry = (GroupAsStyledListEntry<?>) each;
			if (entry.isForGroup(group)) {
				this.selectGroup(group);
				return true;
			}
		}
		return false;
	}

	protected boolean isCurrentGroup(G group) {
		// A null current group matches nothing.
		return (currentGroup != null) && (currentGroup.isSameAs(group));
	}

	protected GroupAsStyledListEntry<G> createGroupAsStyledListEntry(G group, int groupIndex) {
		// The index is incremented again here, so the first group, passed 1 by doPopulate, gets id
		// group-2.
		return new GroupAsStyledListEntry<>(group, GroupedStyledList.this, ++groupIndex);
	}


	protected EntryAsStyledListEntry createEntryAsStyledListEntry(E entryModel, int groupIndex, int entryIndex) {
		return new EntryAsStyledListEntry(entryModel, GroupedStyledList.this, groupIndex, entryIndex);
	}


	@Override
	protected void doPopulate() {
		// Counters restart so ids come out the same on every rebuild.
		curGroupIndex = 0;
		curEntryIndex = 0;
		Collection<? extends G> groups = contentsProvider.getGroups();
		for (G group : groups) {
			GroupAsStyledListEntry<G> groupEntry = createGroupAsStyledListEntry(group, ++curGroupIndex);
			addEntry(groupEntry);
			// Entry rows are added only under the expanded group.
			if (groupEntry.isExpanded()) {
				addEntries(group);
			}
		}
	}

	private void addEntries(G group) {
		Collection<? extends E> entries = contentsProvider.getEntries(group);
		for (E entryModel : entries) {
			// The shared group counter still holds this group's value, so e.g. the second group's
			// entries get entry-2-1, entry-2-2.
			EntryAsStyledListEntry entry = createEntryAsStyledListEntry(entryModel, curGroupIndex, ++curEntryIndex);
			addEntry(entry);
		}
	}

	@Override
	public void select(final String id) {

		// Both models are read before super.select changes selectedEntry; header rows and unknown
		// ids yield null models.
		final StyledListEntry current = selectedEntry;
		final StyledListEntry entryToSelect = entries.get(id);
		final E curEntryModel = getEntryModel(current);
		final E newEntryModel = getEntryModel(entryToSelect);
		super.select(id);
		// Moving between rows that carry no entry model sends no notification.
		if ((curEntryModel == null) && (newEntryModel == null)) {
			return;
		}
		if (newEntryModel != null) {
			// Reselecting the same model sends nothing; notifications are queued with invokeLater
			// so they run after the current event handling.
			if ((curEntryModel == null) || (!curEntryModel.isSameAs(newEntryModel))) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						GroupedStyledList.this.fireEntrySelected(newEntryModel);
					}
				});
			}
		} else {
			// Leaving an entry for a header or an unknown id reports that no entry is selected.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					GroupedStyledList.this.fireNoEntrySelected();
				}
			});
		}


	}

	public boolean onEntryEvent(GroupedStyledListEvent<G, E> event) {
		// The list is rebuilt only when the change is visible: an addition to the expanded group
		// or a deletion of a shown row. The selected model is read first since the rebuild
		// replaces every row.
		if (isVisibleAddition(event) || isVisibleDeletion(event)) {
			StyledListEntryModel curEntryModel = getSelectedEntryModel();
			rebuildList();
			if (curEntryModel != null) {
				Collection<E> deletedEntries = event.getDeletedEntries();
				for (StyledListEntryModel each : deletedEntries) {
					if (each.isSameAs(curEntryModel)) {
						// If the selected entry was among the deleted, listeners are told nothing
						// is selected.
						fireNoEntrySelected();
						break;
					}
				}
			}
		}
		Collection<Pair<G, E>> addedEntries = event.getAddedEntries();
		// Only the first added pair is selected and its result returned; change refreshes are then
		// skipped for this event.
		if (addedEntries.size() > 0) {
			final Pair<G, E> first = addedEntries.iterator().next();
			G newGroup = first.left();
			E newEntry = first.right();
			return selectEntryInGroup(newGroup, newEntry);
		}
		Collection<E> changedEntries = event.getChangedEntries();
		// Changed entries are refreshed in place without a rebuild.
		for (StyledListEntry element : entriesList) {
			if (!(element instanceof EntryAsStyledListEntry)) {
				continue;
			}
			EntryAsStyledListEntry cast = (EntryAsStyledListEntry) element;
			for (E changedEntry : changedEntries) {
				if (cast.isForEntry(changedEntry)) {
					cast.refresh();
				}
			}
		}
		return false;
	}

	public void requestFocusToReceiveKeyboardPresses() {
		final JRootPane rootPane = getRootPane();
		if (rootPane != null) {
			rootPane.requestFocusInWindow(FocusEvent.Cause.MOUSE_EVENT);
		}
	}

	private boolean isVisibleAddition(GroupedStyledListEvent<G, E> event) {
		Collection<Pair<G, E>> addedEntries = event.getAddedEntries();
		for (StyledListEntry element : entriesList) {
			if (!(element instanceof GroupAsStyledListEntry<?>)) {
				continue;
			}
			@SuppressWarnings({"unchecked"})
			GroupAsStyledListEntry<G> cast = (GroupAsStyledListEntry<G>) element;
			for (Pair<G, E> each : addedEntries) {
				G groupHavingAddition = each.left();
				// Additions to collapsed groups show no rows, so they need no rebuild.
				if (cast.isExpanded() && (cast.isForGroup(groupHavingAddition))) {
					return true;
				}
			}
		}

		return false;
	}


	private boolean isVisibleDeletion(GroupedStyledListEvent<G, E> event) {
		Collection<E> deletedEntries = event.getDeletedEntries();
		for (StyledListEntry element : entriesList) {
			if (!(element instanceof EntryAsStyledListEntry)) {
				continue;
			}
			EntryAsStyledListEntry cast = (EntryAsStyledListEntry) element;
			for (E deletedEntry : deletedEntries) {
				if (cast.isForEntry(deletedEntry)) {
					return true;
				}
			}
		}
		return false;
	}

	private E getEntryModel(StyledListEntry entry) {
		if (entry instanceof EntryAsStyledListEntry) {
			StyledListEntryModel entryModel = ((EntryAsStyledListEntry) entry).getEntry();
			// The cast is unchecked; it holds as long as entry rows are built from models of this
			// list's provider.
			return (E) entryModel;
		}
		return null;
	}

	void select(StyledListEntry entry) {
		select(entry.getId());
	}

	protected void rebuildList() {
		clearList();
		doPopulate();
		// revalidate makes Swing lay out the replaced rows.
		revalidate();
	}

	public void addListener(GroupedStyledListSelectionListener<E> listener) {
		listeners.add(listener);
	}

	public void removeListener(GroupedStyledListSelectionListener<E> listener) {
		listeners.remove(listener);
	}

	private void fireEntrySelected(E entryModel) {
		for (GroupedStyledListSelectionListener<E> listener : listeners) {
			listener.onEntrySelected(entryModel);
		}
	}

	void fireNoEntrySelected() {
		for (GroupedStyledListSelectionListener<?> listener : listeners) {
			listener.onNoEntrySelected();
		}
	}

	public SelectPreviousOutcome selectPrevious() {
		if (selectedEntry != null) {
			int indexOfEntry = entriesList.indexOf(selectedEntry);
			int indexOfPrevious = indexOfEntry - 1;
			// Index 0 has no predecessor, so the first row reports ALREADY_AT_FIRST.
			if (indexOfPrevious >= 0) {
				StyledListEntry previousEntry = entriesList.get(indexOfPrevious);
				select(previousEntry);
				return SelectPreviousOutcome.SELECTED_PREVIOUS;
			}
			return SelectPreviousOutcome.ALREADY_AT_FIRST;
		}
		return SelectPreviousOutcome.NO_SELECTION;
	}

	public SelectNextOutcome selectNext() {
		int indexOfNext;
		if (selectedEntry != null) {
			int indexOfEntry = entriesList.indexOf(selectedEntry);
			indexOfNext = indexOfEntry + 1;
		} else {
			// With nothing selected the walk starts at the first row.
			indexOfNext = 0;
		}
		if (indexOfNext < entriesList.size()) {
			StyledListEntry nextEntry = entriesList.get(indexOfNext);
			select(nextEntry);
			if (selectedEntry != null) {
				return SelectNextOutcome.SELECTED_NEXT;
			} else {
				return SelectNextOutcome.ENTERED_SELECTED_FIRST;
			}
		}
		// Past the last row, a non-empty list reports ALREADY_AT_LAST and an empty one NO_ENTRIES.
		if (entriesList.size() > 0) {
			return SelectNextOutcome.ALREADY_AT_LAST;
		}
		return SelectNextOutcome.NO_ENTRIES;
	}

	public boolean selectFirst() {
		if (entriesList.size() > 0) {
			StyledListEntry firstEntry = entriesList.get(0);
			select(firstEntry);
			return true;
		}
		return false;
	}

	public boolean selectLast() {
		if (entriesList.size() > 0) {
			StyledListEntry lastEntry = entriesList.get(entriesList.size() - 1);
			select(lastEntry);
			return true;
		}
		return false;
	}

	void stepOut() {
		// On a header, stepping out collapses it if expanded; on an entry row it selects the
		// nearest header above, which is the row's own group.
		if (selectedEntry instanceof GroupAsStyledListEntry) {
			GroupAsStyledListEntry<G> groupEntry = (GroupAsStyledListEntry<G>) selectedEntry;
			if (groupEntry.isExpanded()) {
				groupEntry.collapse();
			}
		} else {
			if (selectedEntry != null) {
				int indexOfEntry = entriesList.indexOf(selectedEntry);
				for (int curIndex = indexOfEntry - 1; curIndex >= 0; curIndex--) {
					StyledListEntry entry = entriesList.get(curIndex);
					if (entry instanceof GroupAsStyledListEntry) {
						select(entry);
						break;
					}
				}
			}
		}
	}

	void stepIn() {
		if (selectedEntry instanceof GroupAsStyledListEntry) {
			GroupAsStyledListEntry<G> groupEntry = (GroupAsStyledListEntry<G>) selectedEntry;
			// Only a collapsed header expands; entry rows and open headers are left as they are.
			if (!groupEntry.isExpanded()) {
				groupEntry.expand();
			}
		}
	}

	void selectNextEntrySatisfying(Predicate<StyledListEntry> predicate) {
		int startFrom;
		if (selectedEntry != null) {
			int indexOfEntry = entriesList.indexOf(selectedEntry);
			startFrom = indexOfEntry + 1;
		} else {
			startFrom = 0;
		}

		// The search runs forward only and does not wrap; without a match the selection is
		// unchanged.
		for (int currentIndex = startFrom; currentIndex < entriesList.size(); currentIndex++) {
			StyledListEntry nextEntry = entriesList.get(currentIndex);
			if (predicate.test(nextEntry)) {
				select(nextEntry);
				break;
			}
		}
	}

}
