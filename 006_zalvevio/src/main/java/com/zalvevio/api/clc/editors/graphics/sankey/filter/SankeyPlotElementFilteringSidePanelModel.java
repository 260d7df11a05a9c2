/*
 * Keeps per-group item selections for filtering a Sankey plot and exposes a filtered view of the
 * plot through its own accessor source. getGroups derives the groups from the unfiltered accessor,
 * either one group per stack or a single group of elements equivalent across stacks, and caches
 * them until the accessor reports a new up-to-date state. Every selection change made through the
 * public setters passes setSelectedItems, which updates the group, a key-based map used for saving
 * and for re-applying selections to rebuilt groups, a modification counter and the filtering flag,
 * then notifies listeners. The filtered accessor reads the selections per stack index, and the
 * accessor source hands it out only while some group has a selection.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.filter;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;
import com.zalvevio.api.clc.editors.graphics.sankey.SankeyPlotAccessorSource;
import com.zalvevio.api.clc.graphics.sankey.CrossStackEquivalenceDefinition;
import com.zalvevio.api.clc.graphics.sankey.CrossStackEquivalentElement;
import com.zalvevio.api.clc.graphics.sankey.CrossStackEquivalentTools;
import com.zalvevio.api.clc.graphics.sankey.FilteredSankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotStack;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotUpToDateState;
import com.zalvevio.api.clc.util.listener.AnyMultiChangeListenerBase;
import com.zalvevio.api.clc.util.listener.ListenerSupportingMultipleChanges;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SankeyPlotElementFilteringSidePanelModel extends SidePanelModel {
	
	// Some states we don't support:
	// 1. Selecting a group but no items.
	
	public static final String TITLE = "Filtering";

	public static final String ID = SankeyPlotElementFilteringSidePanelModel.class.getSimpleName();

	/**
	 * Child key under the editor state that loadFrom reads and saveTo writes.
	 */
	private static final String UKEY = SankeyPlotElementFilteringSidePanelModel.class.getSimpleName();
	
	/**
	 * Key in the saved model under which the group-key to item-keys map is stored.
	 */
	private static final String PER_FILTERABLE_GROUP_FILTERABLE_ITEMS_UKEY = "perFilterableGroupFilterableItems";


	/**
	 * Plot before filtering; groups, items and the filtered accessor's delegate all read from this
	 * source.
	 */
	private final SankeyPlotAccessorSource unfilteredPlotAccessorSource;
	
	/**
	 * Returned by getFilteredPlotAccessorSource; it switches between the unfiltered accessor and
	 * filteredAccessor on anyFiltering.
	 */
	private final SankeyPlotAccessorSource filteredPlotAccessorSource = new FilteredSankeyPlotAccessorSource();
	
	/**
	 * Up-to-date state of the unfiltered accessor when groups was built; null until the first
	 * build, which makes the first getGroups call build.
	 */
	private SankeyPlotUpToDateState cachedGroupsForToDateState;
	
	/**
	 * Groups from the last build; replaced as a whole when the plot changes, so per-group item
	 * caches and selections belong to one build.
	 */
	private List<? extends FilterableGroup> groups;
	
	private final SidePanelFilteredSankeyPlotAccessor filteredAccessor = new SidePanelFilteredSankeyPlotAccessor();
	
	
	private final Collection<Listener> listeners = new ArrayList<>();
	
	/**
	 * Selection per group as keys: group key to item keys in selection order. It outlives rebuilt
	 * groups and is what saveModel writes; a group with an empty selection has no entry.
	 */
	private final Map<String,List<String>> filterableGroupKeyToSelectedFilterableItemKeys = new HashMap<>();
	
	
	/**
	 * True while at least one group has a non-empty selection, as last recorded by recordFiltering
	 * or recordNoFiltering; it decides which accessor the filtered source returns.
	 */
	private boolean anyFiltering = false;
	
	/**
	 * Used to recompute <code>filteredAccessor</code>, if its useful to identify filtering changes.
	 * Changes for all changes to selection
	 */
	private int filteringModCount = 0;


	public SankeyPlotElementFilteringSidePanelModel(SankeyPlotAccessorSource plotAccessorSource) {
		super(TITLE);
		unfilteredPlotAccessorSource = plotAccessorSource;
	}

	
	/**
	 * Returns no groups while the unfiltered plot is unavailable. Otherwise reuses the cached list
	 * if the accessor is still up to date with the state saved at the last build, else builds new
	 * groups and gives each group whose key has stored item keys the matching items.
	 */
	public List<? extends FilterableGroup> getGroups() {
		SankeyPlotAccessor accessor = unfilteredPlotAccessorSource.getAccessor();
		if (!accessor.isAvailable()) {
			return Collections.emptyList(); 
		}
		if (cachedGroupsForToDateState != null && accessor.isUpToDate(cachedGroupsForToDateState)) {
			return groups;
		}
		
		// Captured before the groups are built and stored as the cache key once they are.
		SankeyPlotUpToDateState upToDateState = accessor.getUpToDateState();
		List<FilterableGroupInternal<?>> newGroups;
		// Cross-stack equivalent elements give one group spanning all stacks; otherwise each stack
		// becomes its own group, indexed by its position in getStacks.
		if (CrossStackEquivalentTools.hasCrossStackEquivalentElements(accessor)) {
			FilterableGroupInternal<?> group = new CrossStackEquivalentFilterableGroup();
			newGroups = Collections.singletonList(group);
		} else {
			List<? extends SankeyPlotStack> stacks = accessor.getStacks();
			newGroups = new ArrayList<>(stacks.size());
			for (int stackIndex = 0; stackIndex < stacks.size(); stackIndex++) {
				SankeyPlotStack stack = stacks.get(stackIndex);
				FilterableGroupInternal<?> group = new StackFilterableGroup(stackIndex, stack);
				newGroups.add(group);
			}			
		}
		// Stored selections are put directly on the new groups, not through setSelectedItems, so
		// here no listener is notified and filteringModCount is not bumped.
		for (FilterableGroupInternal<?> group : newGroups) {
			List<String> filterableItemKeys = filterableGroupKeyToSelectedFilterableItemKeys.get(group.getKey());
			if (filterableItemKeys != null) {
				// Raw list; the group's item type is not known here
				@SuppressWarnings({"rawtypes", "unchecked"})
				List itemsToSelect = tryGetItems(group, filterableItemKeys);
				// Null means some stored item key has no available item, e.g. stored keys [a, b]
				// with available keys [a, c]; the group then keeps its empty selection.
				if (itemsToSelect != null) {
					group.setSelectedItems(itemsToSelect);
				}
			}
		}
		cachedGroupsForToDateState = upToDateState;
		this.groups = newGroups;
		
		return groups;
	}
	
	/**
	 * Only groups created by this model are supported; any other group throws
	 * UnsupportedOperationException.
	 */
	public List<? extends FilterableItem> getAvailableItems(FilterableGroup group) { 
		if (group instanceof FilterableGroupInternal<?> castGroup) {
			return castGroup.getAvailableItems();
		} else {
			throw new UnsupportedOperationException("Implement support for " + group);
		}
	}
	
	public List<? extends FilterableItem> getSelectedItems(FilterableGroup group) { 
		if (group instanceof FilterableGroupInternal<?> castGroup) {
			return castGroup.getSelectedItems();
		} else {
			throw new UnsupportedOperationException("Implement support for " + group);
		}
	}
	
	public void clearSelection(FilterableGroup group) {
		setSelectedItems(group, Collections.<FilterableItemInternal>emptyList());
	}
	
	/**
	 * Central path for selection changes; clearSelection, the per-stack and cross-stack setters
	 * and loadModel all end here.
	 */
	public void setSelectedItems(FilterableGroup group, List<? extends FilterableItem> items) {
		if (group instanceof FilterableGroupInternal<?> castGroup) {
			// Raw list; the group's item type is not known here
			@SuppressWarnings("rawtypes")
			List uncheckedItems = items;
			List<?> oldSelectedItems = castGroup.getSelectedItems();
			// List.equals compares items in order using their equals, which compares the
			// underlying element or definition, so [a, b] against [b, a] counts as a change while
			// an equal list does nothing at all.
			if (!oldSelectedItems.equals(items)) {
				castGroup.setSelectedItems(uncheckedItems);
				// The key map mirrors the selection: a non-empty selection stores its item keys in
				// order and an empty one removes the group's entry, so saveModel writes only
				// groups that filter.
				String key = castGroup.getKey();
				if (items.size() > 0) {
					List<String> selectedFilterableItemKeys = new ArrayList<>(items.size());
					for (FilterableItem item : items) {
						// Items must come from this model's groups; any other FilterableItem fails
						// this cast.
						selectedFilterableItemKeys.add(((FilterableItemInternal)item).getKey());
					}
					filterableGroupKeyToSelectedFilterableItemKeys.put(key, selectedFilterableItemKeys);
				} else {
					filterableGroupKeyToSelectedFilterableItemKeys.remove(key);
				}
				// Bumping the counter puts the filtered accessor's earlier up-to-date states and
				// its filtered result out of date.
				filteringChanged();
				// A non-empty selection proves filtering is on; an empty one may still leave other
				// groups filtering, so all groups are checked.
				if (items.size() > 0) {
					recordFiltering();
				} else {
					checkHasAnyFiltering();
				}
				// Listeners get the list as passed in, after the group, key map, counter and
				// filtering flag are updated.
				for (Listener listener:listeners) {
					listener.onSelectedItems(group,items);
				}			
			}		
		} else {
			throw new UnsupportedOperationException("Implement support for " + group);
		}
	}
	
	
	/**
	 * Decided by the type of the first group alone, since getGroups builds either stack groups
	 * only or one cross-stack group; no groups gives NONE.
	 */
	public SelectionUnit getSelectionUnit() {
		List<? extends FilterableGroup> grps = getGroups();
		if (grps.isEmpty()) {
			return SelectionUnit.NONE;
		}
		FilterableGroup anyGroup = grps.iterator().next();
		if (anyGroup instanceof StackFilterableGroup) {
			return SelectionUnit.STACK_ELEMENT;
		}
		if (anyGroup instanceof CrossStackEquivalentFilterableGroup) {
			return SelectionUnit.CROSS_STACK_EQUIVALENT_ELEMENT;
		}
		throw new UnsupportedOperationException("Don't know how to set selections for groups " + anyGroup);
	}
	
	/**
	 * All stack selections are applied between one begin and end of multiple changes, and end is
	 * fired even if a stack or element is not found.
	 */
	public void setSelectedElementsPerStack(Collection<Pair<SankeyPlotStack,List<SankeyPlotElement>>> stackAndElements) {
		beginMultipleChanges();
		try {
			for (Pair<SankeyPlotStack, List<SankeyPlotElement>> pair : stackAndElements) {
				SankeyPlotStack stack = pair.left();
				List<SankeyPlotElement> elements = pair.right();
				setSelectedElementsForStack(stack, elements);
			}
		} finally {
			endMultipleChanges();
		}
	}
	
	/**
	 * Finds the stack group whose stack isSameAs the given one and selects the items wrapping the
	 * given elements, in the given order. Elements are matched with their own equals and hashCode;
	 * an element with no item, or a stack with no group, as when the plot uses the cross-stack
	 * group, throws IllegalArgumentException.
	 */
	private void setSelectedElementsForStack(SankeyPlotStack stack, List<? extends SankeyPlotElement> elements) {
		List<? extends FilterableGroup> grps = getGroups();
		for (FilterableGroup grp : grps) {
			if (grp instanceof StackFilterableGroup stackGroup) {
				if (stackGroup.getStack().isSameAs(stack)) {
					List<? extends ElementFilterableItem> availableItems = stackGroup.getAvailableItems();
					Map<SankeyPlotElement, ElementFilterableItem> elementToItem = new HashMap<>();
					for (ElementFilterableItem item : availableItems) {
						elementToItem.put(item.getElement(), item);
					}
					List<ElementFilterableItem> itemsToSelect = new ArrayList<>();
					for (SankeyPlotElement element : elements) {
						ElementFilterableItem item = elementToItem.get(element);
						if (item == null) {
							throw new IllegalArgumentException("No item corresponding to " + element);
						}
						itemsToSelect.add(item);
					}
					setSelectedItems(stackGroup, itemsToSelect);
					// Stops at the first matching group; leaving the loop means no group matched.
					return;
				}
			}
		}
		throw new IllegalArgumentException("Failed to find group corresponding to " + stack);
	}
	
	/**
	 * Selects, in the order of the available items, each item whose definition is in the set;
	 * definitions with no item are ignored. For example available [x, y, z] and set {z, x} select
	 * [x, z].
	 */
	public void setSelectedCrossStackEquivalentElements(Set<? extends CrossStackEquivalenceDefinition> selectedDefinitions) {
		CrossStackEquivalentFilterableGroup group = getCrossStackFilterableGroup();
		List<? extends CrossStackEquivalentFilterableItem> availableItems = group.getAvailableItems();
		List<CrossStackEquivalentFilterableItem> toSelect = new ArrayList<>(selectedDefinitions.size());
		for (CrossStackEquivalentFilterableItem item : availableItems) {
			if (selectedDefinitions.contains(item.getDefinition())) {
				toSelect.add(item);
			}
		}
		setSelectedItems(group, toSelect);
	}
	
	/**
	 * Valid only when getGroups returns exactly one group and it is the cross-stack group;
	 * otherwise throws IllegalStateException.
	 */
	private CrossStackEquivalentFilterableGroup getCrossStackFilterableGroup() {
		List<? extends FilterableGroup> grps = getGroups();
		if (grps.size() != 1) {
			throw new IllegalStateException("Expected exactly one group, got " + grps.size());
		}
		FilterableGroup group = grps.iterator().next();
		if (group instanceof CrossStackEquivalentFilterableGroup crossStackGroup) {
			return crossStackGroup;
		}
		throw new IllegalStateException("Unexpected group " + group);
	}
	
	/**
	 * Sets the filtering flag from the selections of all current groups; called after a selection
	 * was emptied.
	 */
	private void checkHasAnyFiltering() {
		boolean any = hasAnyFiltering();
		if (any) {
			recordFiltering();
		} else {
			recordNoFiltering();
		}
	}
	
	private boolean hasAnyFiltering() {
		List<? extends FilterableGroup> grps = getGroups();
		for (FilterableGroup group : grps) {
			List<? extends FilterableItem> selectedItems = getSelectedItems(group);
			if (selectedItems.size() > 0) {
				return true;
			}
		}	
		return false;
	}
	
	/**
	 * Listeners are told only when the flag flips from filtering to not filtering, so repeated
	 * calls fire at most once.
	 */
	private void recordNoFiltering() {
		if (anyFiltering) {
			anyFiltering = false;
			for (Listener listener : listeners) {
				listener.onNotFiltering();
			}
		}
	}
	
	/**
	 * Fires onFiltering only on a flip from not filtering to filtering.
	 */
	private void recordFiltering() {
		if (!anyFiltering) {
			anyFiltering = true;
			for (Listener listener : listeners) {
				listener.onFiltering();
			}
		}
	}
	
	/**
	 * Called once per effective selection change; the filtered accessor compares its stored counts
	 * against this one.
	 */
	private void filteringChanged() {
		this.filteringModCount++;
	}
	

	@Override
	public String getId() {
		return ID;
	}

	
	/** Override this to change the caption. */
	public String getCrossStackEquivalentFilterableGroupCaption() {
		return "Elements";
	}
	
	
	/**
	 * Replaces the stored key map with the one in state and makes each current group match it,
	 * inside one multiple-change bracket; if state has no map, nothing changes. Groups whose
	 * stored keys all resolve get that selection; groups with no entry or an unresolved key are
	 * cleared, which only has an effect if they had a selection.
	 */
	protected void loadModel(State state) {
		beginMultipleChanges();
		try {
			@SuppressWarnings("unchecked")
			Map<String,List<String>> filterableGroupKeyToSelectedFilterableItemKeysByState = (Map<String,List<String>>)state.get(PER_FILTERABLE_GROUP_FILTERABLE_ITEMS_UKEY, Map.class);
			if (filterableGroupKeyToSelectedFilterableItemKeysByState != null) {
				filterableGroupKeyToSelectedFilterableItemKeys.clear();
				filterableGroupKeyToSelectedFilterableItemKeys.putAll(filterableGroupKeyToSelectedFilterableItemKeysByState);
				// getGroups may return cached groups holding older selections, so each group is
				// set explicitly below.
				List<? extends FilterableGroup> grps = getGroups();
				for (FilterableGroup group : grps) {
					FilterableGroupInternal<?> groupInternal = (FilterableGroupInternal<?>) group;
					String key = groupInternal.getKey();
					List<String> filterableItemKeys = filterableGroupKeyToSelectedFilterableItemKeys.get(key);
					if (filterableItemKeys != null && filterableItemKeys.size() > 0) {
						List<? extends FilterableItemInternal> toSelect = tryGetItems(groupInternal, filterableItemKeys);
						if (toSelect != null) {
							setSelectedItems(groupInternal, toSelect);
						} else {
							clearSelection(group);// The state isn't matching
						}
					} else {
						clearSelection(group);// Resets any selection
					}
				}				
			}
		} finally {
			endMultipleChanges();
		}
	}


	/**
	 * Resolves item keys to the group's available items, keeping the order of the keys, and
	 * returns null if any key is missing, so a partial match selects nothing. Duplicate keys among
	 * available items resolve to the last such item. Example: keys [b, a] over items keyed a, b, c
	 * give [item b, item a]; keys [a, d] give null.
	 */
	private static <I extends FilterableItemInternal> List<I> tryGetItems(FilterableGroupInternal<I> group, List<String> filterableItemKeys) {
		List<? extends I> availableItems = group.getAvailableItems();
		Map<String,I> keyToItem = new HashMap<>();
		for (I item : availableItems) {
			keyToItem.put(item.getKey(), item);
		}
		List<I> result = new ArrayList<>(filterableItemKeys.size());
		for (String key : filterableItemKeys) {
			I item = keyToItem.get(key);
			if (item != null) {
				result.add(item);
			} else {
				return null;
			}
		}
		return result;
	}
	
	/**
	 * Stores a copy of the key map, and only when some group has an entry, so a model without
	 * selections saves an empty state.
	 */
	protected State saveModel() {
		State state = new State();
		if (filterableGroupKeyToSelectedFilterableItemKeys.size() > 0) {
			Map<String,List<String>> copyOfMap = new HashMap<>(filterableGroupKeyToSelectedFilterableItemKeys);
			state.put(PER_FILTERABLE_GROUP_FILTERABLE_ITEMS_UKEY, copyOfMap);
		}
		return state;
	}

	/**
	 * Clears each current group through clearSelection, so listeners and the filtering flag
	 * follow, then empties the key map to also drop entries for groups not present now.
	 */
	public void setToFactory() {
		beginMultipleChanges();
		try {
			List<? extends FilterableGroup> allGroups = getGroups();
			for (FilterableGroup group : allGroups) {
				clearSelection(group);
			}
			filterableGroupKeyToSelectedFilterableItemKeys.clear();
		} finally {
			endMultipleChanges();
		}
	}


	public void loadFrom(State editorState) {
		load(editorState.getChild(UKEY));
	}


	public void saveTo(State editorState) {
		editorState.putChild(UKEY, save());
	}

	
	/**
	 * Forwarded to every listener through ListenerSupportingMultipleChanges; callers in this class
	 * pair begin and end in try/finally.
	 */
	public void beginMultipleChanges() {
		ListenerSupportingMultipleChanges.fireBeginMultipleChanges(listeners);
	}
	
	
	public void endMultipleChanges() {
		ListenerSupportingMultipleChanges.fireEndMultipleChanges(listeners);
	}
	
	public SankeyPlotAccessorSource getFilteredPlotAccessorSource() {
		return filteredPlotAccessorSource;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Brings the filtered accessor up to date with the given activity; does nothing while no group
	 * filters.
	 */
	public void onRecomputedInExecutor(Activity activity) {
		ensureFilteredAccessorUpToDate(activity);	
	}
	
	/**
	 * Calls fireModelChanged; the groups themselves are rebuilt only by the next getGroups, when
	 * the accessor's state no longer matches the cached one.
	 */
	public void onRecomputed() {
		ensureGroupsAndItemsUpToDate();
	}


	public void ensureGroupsAndItemsUpToDate() {
		fireModelChanged();
	}


	/**
	 * Skipped while anyFiltering is false, because the filtered accessor source then returns the
	 * unfiltered accessor.
	 */
	public void ensureFilteredAccessorUpToDate(Activity activity) {
		if (anyFiltering) {
			filteredAccessor.ensureUpToDate(activity);
		}
	}
	
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}


	/** Override in sub-classes to implement a custom key for a filterable group defined by a stack.  Key should be unique amongst all filterable groups. */
	protected String getStackFilterableKey(SankeyPlotStack stack) {
		// Default key is the stack caption, so two stacks with equal captions share one stored
		// selection entry.
		return stack.getCaption();
	}
	
	/** Override in sub-classes to implement a custom key for a filterable item defined by an element.  Should be unique amongst all filterable items for the element's parent <code>stack</code> */
	protected String getElementFilterableKey(SankeyPlotElement element) {
		// Default key is the element caption; tryGetItems matches stored keys against these.
		return element.getCaption();
	}
	
	
	/** Override in sub-classes to implement a custom key for a filterable group related to elements that are equivalent across stacks.  Key should be unique amongst all filterable groups. */
	protected String getCrossStackEquivalentFilterableGroupKey() { 
		// Default key is the simple name of the cross-stack group class, so it is the same for
		// every rebuilt cross-stack group.
		return CrossStackEquivalentFilterableGroup.class.getSimpleName();
	}
	
	
	/**
	 * Override in sub-classes to implement a custom key for a filterable item defined by {@link CrossStackEquivalenceDefinition}, which represents one equivalence class. 
	 * Should be unique amongst all filterable items for the respective filtrable group for elements that are equivalent across stacks. */
	protected String getCrossStackEquivalentFilterableMemberKey(CrossStackEquivalenceDefinition definition) { 
		// Default key is the definition caption.
		return definition.getCaption();
	}
	
	
	/** Represents a set of items related by a definition that can be used with the class. */
	public interface FilterableGroup {
		
		/** Caption to show to the user */
		public String getCaption();
		
		/** @return <code>true</code> if the two groups represent the same concept */
		public boolean isSameAs(FilterableGroup group);
		
		/**
		 * Identity check, unlike isSameAs, which compares what the groups stand for.
		 */
		public default boolean isSameInstanceAs(FilterableGroup group) {
			return this == group;
		}
	}
	
	
	
	
	/**
	 * Adds the key and item access the model needs; every group built by getGroups implements it,
	 * and the public methods cast to it.
	 */
	private interface FilterableGroupInternal<I extends FilterableItemInternal> extends FilterableGroup {

		/** Key that must be unique amongst all <code>FilterableGroup</code>-s for this class */
		public String getKey();
		
		public List<? extends I> getAvailableItems();
		
		public List<? extends I> getSelectedItems();
		
		public void setSelectedItems(List<? extends I> items);
		
	}
	
	
	/** Represents a determinate of what is filtered by the class. */ 
	public interface FilterableItem {
		
		/** Caption to show to the user */
		public String getCaption(); 
		
		@Override
		public int hashCode();// These must be implemented explicitly
		
		@Override
		public boolean equals(Object other);
	
	}
	
	/**
	 * Items of this model also carry a key, used to persist selections and re-apply them to
	 * rebuilt groups.
	 */
	private interface FilterableItemInternal extends FilterableItem {
		
		/** 
		 * Key that must be unique amongst all <code>FilterableItem</code>-s of their respective <code>FilterableGroup</code> for a filterable group.
		 * The assumption is then that the set of available items in a group is constant and does not change if re-computed. */
		public String getKey();
				
	}
	
	
	
	/**
	 * Callbacks fired by the model: onSelectedItems after each effective selection change, and
	 * onFiltering or onNotFiltering when the filtering flag flips.
	 */
	public static interface Listener extends ListenerSupportingMultipleChanges {
		
		public void onSelectedItems(FilterableGroup group,List<? extends FilterableItem> selectedItems);
		
		public void onFiltering();
		
		public void onNotFiltering();
		
		public void onFilteringRecomputed();
		
	}
	
	public interface RecreateFilteringCallback {
		
		public void doRecreate();
		
		public void recreated();
		
	}
	
	/**
	 * All four callbacks here do nothing, so a subclass overrides only those it needs.
	 */
	public static class EmptyChangeListener implements Listener {

		@Override
		public void onSelectedItems(FilterableGroup group, List<? extends FilterableItem> selectedItems) {
		}

		@Override
		public void onFiltering() {
		}

		@Override
		public void onNotFiltering() {
		}

		@Override
		public void onFilteringRecomputed() {
		}
		
	}
	
	
	/** Listener that simply calls abstract method onAnyChange on selection-changes and re-computation. */
	public static abstract class AnyChangeListener extends AnyMultiChangeListenerBase implements Listener {

		/** Called on selection-changes, re-computation and at end of multiple changes.  Should be considered carefully if handles multiple changes. */
		@Override
		public abstract void onAnyChange();
		
		/**
		 * Each of the four callbacks forwards to onAnyChangeOrRecord from
		 * AnyMultiChangeListenerBase.
		 */
		@Override
		public void onSelectedItems(FilterableGroup group, List<? extends FilterableItem> selectedItems) {
			onAnyChangeOrRecord();
		}

		@Override
		public void onFiltering() {
			onAnyChangeOrRecord();
		}

		@Override
		public void onNotFiltering() {
			onAnyChangeOrRecord();
		}

		@Override
		public void onFilteringRecomputed() {
			onAnyChangeOrRecord();
		}
	
	}
	
	
	
	/**
	 * One group per stack, identified by the stack's index in getStacks at build time; its items
	 * carry element indices that the filtered accessor uses to pick elements.
	 */
	private class StackFilterableGroup implements FilterableGroup, FilterableGroupInternal<ElementFilterableItem> {
		
		private final int stackIndex;
		
		private final SankeyPlotStack stack;

		/**
		 * Built on first use from the stack's elements and kept for the life of this group.
		 */
		private List<? extends ElementFilterableItem> availableItems;
		
		/**
		 * Empty until set; holds the very list setSelectedItems was given.
		 */
		private List<? extends ElementFilterableItem> selectedItems = Collections.emptyList();

		public StackFilterableGroup(int stackIndex, SankeyPlotStack stack) {
			super();
			this.stackIndex = stackIndex;
			this.stack = stack;
		}
		
		public int getStackIndex() {
			return stackIndex;
		}
		
		public SankeyPlotStack getStack() {
			return stack;
		}

		@Override
		public List<? extends ElementFilterableItem> getAvailableItems() {
			if (availableItems == null) {
				List<? extends SankeyPlotElement> elements = stack.getElements();
				List<ElementFilterableItem> result = new ArrayList<>(elements.size());
				for (int elementIndex = 0; elementIndex < elements.size(); elementIndex++) {
					SankeyPlotElement element = elements.get(elementIndex);
					result.add(new ElementFilterableItem(elementIndex, element));
				}
				availableItems = result;
			}
			return availableItems;
		}

		@Override
		public List<? extends ElementFilterableItem> getSelectedItems() {
			return selectedItems;
		}
		
		@Override
		public void setSelectedItems(List<? extends ElementFilterableItem> selectedItems) {
			this.selectedItems = selectedItems;
		}
		

		@Override
		public String getCaption() {
			return stack.getCaption();
		}
		
		@Override
		public String getKey() {
			return getStackFilterableKey(stack);
		}
		
		@Override
		public boolean isSameAs(FilterableGroup group) {
			// Groups match when their stacks are the same per SankeyPlotStack.isSameAs; the stack
			// index is not compared.
			if (group instanceof StackFilterableGroup cast) {
				return stack.isSameAs(cast.stack);
			}
			return false;
		}

		
		@Override
		public String toString() {			
			return "Group " + getCaption();
		}


	}
	
	
	/**
	 * Wraps one element of a stack with its index in that stack; equality and hash follow the
	 * element only, so items from different builds for the same element compare equal.
	 */
	private class ElementFilterableItem implements FilterableItem, FilterableItemInternal {
		
		private final int elementIndex;
		
		private final SankeyPlotElement element;
		
		


		public ElementFilterableItem(int elementIndex, SankeyPlotElement element) {
			super();
			this.elementIndex = elementIndex;
			this.element = element;
		}

		public int getElementIndex() {
			return elementIndex;
		}

		public SankeyPlotElement getElement() {
			return element;
		}

		@Override
		public String getCaption() {
			return element.getCaption();
		}
		
		@Override
		public String getKey() {
			return getElementFilterableKey(element);
		}
		
		@Override
		public int hashCode() {
			return element.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ElementFilterableItem elementItem) {
				return element.equals(elementItem.element);
			}
			return false;
		}
		
		@Override
		public String toString() {			
			return "Item " + getCaption();
		}
	
	}
	
	
	/**
	 * The single group used when elements are equivalent across stacks; each item is one
	 * equivalence definition, and selecting it keeps the element holding that definition in each
	 * stack that has one.
	 */
	private class CrossStackEquivalentFilterableGroup implements FilterableGroup, FilterableGroupInternal<CrossStackEquivalentFilterableItem> {

		
		private List<? extends CrossStackEquivalentFilterableItem> availableItems;
		
		private List<? extends CrossStackEquivalentFilterableItem> selectedItems = Collections.emptyList();
		
		/**
		 * Marks that a stack has no element for a definition.
		 */
		private static final int NO_ELEMENT_INDEX = -1;
		
		/**
		 * For each stack index, an array from definition index to that stack's element index, or
		 * NO_ELEMENT_INDEX.
		 */
		private List<int[]> perStackEquivalenceDefinitionIndexToElementIndex;
		
		
		
		
		@Override
		public List<? extends CrossStackEquivalentFilterableItem> getAvailableItems() {
			ensureInitialized();
			return availableItems;
		}
		
		/**
		 * Builds items and lookup arrays once. The first pass numbers each distinct definition in
		 * order of first appearance, stack by stack, recording each element's definition index;
		 * the second pass inverts that per stack. For stacks A = [x, y] and B = [y, z]: x=0, y=1,
		 * z=2, A maps to [0, 1] and B to [1, 2], inverted to A [0, 1, -1] and B [-1, 0, 1].
		 */
		private void ensureInitialized() {
			if (availableItems != null) {
				return;// Already initialized
			}
			
			SankeyPlotAccessor accessor = unfilteredPlotAccessorSource.getAccessor();
			Map<CrossStackEquivalenceDefinition,Integer> definitionToIndex = new LinkedHashMap<>();
			List<? extends SankeyPlotStack> stacks = accessor.getStacks();
			List<int[]> perStackElementIndexToEquivalenceDefinitionIndex = new ArrayList<>(stacks.size());
			for (int stackIndex = 0; stackIndex < stacks.size(); stackIndex++) {
				SankeyPlotStack stack = stacks.get(stackIndex);
				List<? extends SankeyPlotElement> elements = stack.getElements();
				int[] elementIndexToEquivalenceDefinitionIndex = new int[elements.size()];
				for (int elementIndex = 0; elementIndex < elements.size(); elementIndex++) {
					SankeyPlotElement element = elements.get(elementIndex);					
					// Any element that is not cross-stack equivalent ends the build with an
					// exception.
					if (!(element instanceof CrossStackEquivalentElement crossStack)) {
						CrossStackEquivalentTools.assertNoMixOfCrossStackAndNot();// Check for correct implementation; if all elements are cross-stack, then this should hold
						throw new UnsupportedOperationException("It is not allowed to have elements that are equivalent across stacks and elements that are not");
					}
					CrossStackEquivalenceDefinition equivalenceDefinition = crossStack.getEquivalenceDefinition();
					int definitionIndex;
					// The LinkedHashMap keeps first-appearance order, which becomes the order of
					// the available items.
					Integer existingDefinitionIndex = definitionToIndex.get(equivalenceDefinition);
					if (existingDefinitionIndex != null) {
						definitionIndex = existingDefinitionIndex.intValue();
					} else {
						definitionIndex = definitionToIndex.size();
						definitionToIndex.put(equivalenceDefinition, definitionIndex);
					}
					elementIndexToEquivalenceDefinitionIndex[elementIndex] = definitionIndex;
				}
				perStackElementIndexToEquivalenceDefinitionIndex.add(elementIndexToEquivalenceDefinitionIndex);
			}
			
			
			List<int[]> newPerStackEquivalenceDefinitionIndexToElementIndex = new ArrayList<>(stacks.size());
			for (int stackIndex = 0; stackIndex < stacks.size(); stackIndex++) {
				int[] elementIndexToEquivalenceDefinitionIndex = perStackElementIndexToEquivalenceDefinitionIndex.get(stackIndex);
				int[] equivalenceDefinitionIndexToElementIndex = new int[definitionToIndex.size()];
				Arrays.fill(equivalenceDefinitionIndexToElementIndex, NO_ELEMENT_INDEX);
				for (int elementIndex = 0; elementIndex < elementIndexToEquivalenceDefinitionIndex.length; elementIndex++) {
					int definitionIndex = elementIndexToEquivalenceDefinitionIndex[elementIndex];
					// If two elements of one stack share a definition, the later element's index
					// is kept.
					equivalenceDefinitionIndexToElementIndex[definitionIndex] = elementIndex;
				}
				newPerStackEquivalenceDefinitionIndexToElementIndex.add(equivalenceDefinitionIndexToElementIndex);
			}
						
			List<CrossStackEquivalentFilterableItem> newAvailableItems = new ArrayList<>(definitionToIndex.size());
			for (Map.Entry<CrossStackEquivalenceDefinition,Integer> entry : definitionToIndex.entrySet()) {
				CrossStackEquivalenceDefinition definition = entry.getKey();
				int definitionIndex = entry.getValue().intValue();
				newAvailableItems.add(new CrossStackEquivalentFilterableItem(definitionIndex, definition));
			}

			availableItems = newAvailableItems;
			perStackEquivalenceDefinitionIndexToElementIndex = newPerStackEquivalenceDefinitionIndexToElementIndex;
		}
		

		@Override
		public List<? extends CrossStackEquivalentFilterableItem> getSelectedItems() {
			return selectedItems;
		}

		@Override
		public void setSelectedItems(List<? extends CrossStackEquivalentFilterableItem> items) {
			this.selectedItems = items;
		}
		
		
		
		@Override
		public String getCaption() {
			return getCrossStackEquivalentFilterableGroupCaption();
		}
		
		
		@Override
		public String getKey() {
			return getCrossStackEquivalentFilterableGroupKey();
		}

		@Override
		public boolean isSameAs(FilterableGroup group) {
			return group instanceof SankeyPlotElementFilteringSidePanelModel.CrossStackEquivalentFilterableGroup;
		}
		
		
		/**
		 * Returns the element indices in the given stack for the selected definitions, in
		 * selection order, skipping definitions absent from that stack. With the arrays above and
		 * y selected, stack A gives [1] and stack B gives [0].
		 */
		public int[] getElementIndicesForSelectedEquivalenceDefinitions(int stackIndex) {
			ensureInitialized();
			IntegerList elementIndices = IntegerCollections.mutableListOf();
			int[] definitionIndexToElementIndex = perStackEquivalenceDefinitionIndexToElementIndex.get(stackIndex);
			for (CrossStackEquivalentFilterableItem selectedItem : selectedItems) {
				int definitionIndex = selectedItem.getDefinitionIndex();
				int elementIndex = definitionIndexToElementIndex[definitionIndex]; 
				if (elementIndex != NO_ELEMENT_INDEX) {
					elementIndices.add(elementIndex);
				}
			}
			@SuppressWarnings("deprecation")
			int[] elementIndicesArray = (int[]) elementIndices.toArray();
			return elementIndicesArray;
		}
		

	}
	
	
	/**
	 * One equivalence class; equality and hash follow the definition, and definitionIndex points
	 * into the per-stack lookup arrays of the group that built it.
	 */
	private class CrossStackEquivalentFilterableItem implements FilterableItem, FilterableItemInternal {

		private final int definitionIndex;
		
		private final CrossStackEquivalenceDefinition definition;

		public CrossStackEquivalentFilterableItem(int definitionIndex, CrossStackEquivalenceDefinition definition) {
			super();
			this.definitionIndex = definitionIndex;
			this.definition = definition;
		}

		public CrossStackEquivalenceDefinition getDefinition() {
			return definition;
		}

		public int getDefinitionIndex() {
			return definitionIndex;
		}

		@Override
		public String getCaption() {
			return definition.getCaption();
		}
		
		@Override
		public String getKey() {
			return getCrossStackEquivalentFilterableMemberKey(definition);
		}

		@Override
		public int hashCode() {
			return definition.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof CrossStackEquivalentFilterableItem crossStackEquivalentItem) {
				return definition.equals(crossStackEquivalentItem.definition);
			}
			return false;
		}
		
		@Override
		public String toString() {			
			return "Item " + getCaption();
		}

	}
	
	
	
	/**
	 * Kind of item the current groups select, as reported by getSelectionUnit.
	 */
	public enum SelectionUnit {
		NONE,
		STACK_ELEMENT,
		CROSS_STACK_EQUIVALENT_ELEMENT	
	}
	
	
	/**
	 * Filtered view over the unfiltered accessor whose up-to-date checks also depend on
	 * filteringModCount, so any selection change invalidates it.
	 */
	private class SidePanelFilteredSankeyPlotAccessor extends FilteredSankeyPlotAccessor {
		
		/**
		 * filteringModCount at the last update of the filtered result.
		 */
		private int lastComputedOnModCount;

		// Equivalent elements are filtered by equivalent element, not by same index.

		@Override
		protected SankeyPlotAccessor getDelegate() {
			return unfilteredPlotAccessorSource.getAccessor();
		}

		
		/**
		 * Gives the element indices to keep in one stack, or null to keep all. A stack group with
		 * the matching index returns its selected items' element indices in selection order, e.g.
		 * selecting items 2 and 0 gives [2, 0]; the cross-stack group maps its selection through
		 * its per-stack arrays. A group without a selection leaves the stack unfiltered.
		 */
		@Override
		protected int[] getElementIndicesToIncludeOrNullForAll(int stackIndex) {
			List<? extends FilterableGroup> grps = getGroups();
			for (FilterableGroup group : grps) {
				if (group instanceof StackFilterableGroup stackGroup) {
					if (stackIndex == stackGroup.getStackIndex()) {
						List<? extends ElementFilterableItem> selectedItems = stackGroup.getSelectedItems();
						if (selectedItems.size() > 0) {
							int[] elementIndices = new int[selectedItems.size()];
							for (int i = 0 ; i < selectedItems.size(); i++) {
								ElementFilterableItem item = selectedItems.get(i);
								elementIndices[i] = item.getElementIndex();
							}
							return elementIndices;
						}
					}	
				} else if (group instanceof CrossStackEquivalentFilterableGroup crossStackEquivalentGroup) {
					List<? extends CrossStackEquivalentFilterableItem> selectedItems = crossStackEquivalentGroup.getSelectedItems();
					if (selectedItems.size() > 0) {
						return crossStackEquivalentGroup.getElementIndicesForSelectedEquivalenceDefinitions(stackIndex);
					}
				}
				
			}
			return null;// All
		}



		/**
		 * Stack-element selections report true and cross-stack selections false; NONE throws,
		 * since there are then no groups to filter by.
		 */
		@Override
		protected boolean isRemoveNotReachableByFlow() {
			SelectionUnit selectionUnit = getSelectionUnit();
			switch (selectionUnit) {
			case NONE :
				throw new UnsupportedOperationException("Did not expect this to be called when there are no filterable groups");
			case STACK_ELEMENT :
				return true;
			case CROSS_STACK_EQUIVALENT_ELEMENT :
				return false;
			}
			throw new IllegalArgumentException("Unexpected selection-unit " + selectionUnit);
		}


		/**
		 * Pairs the delegate's state with the current filteringModCount.
		 */
		@Override
		public SankeyPlotUpToDateState getUpToDateState() {
			SankeyPlotUpToDateState forDelegate = super.getUpToDateState();
			return new SidePanelFilteringUpToDateState(forDelegate);
		}
		
		
		/**
		 * Up to date only for states made by this accessor, with an unchanged mod count and a
		 * delegate state the superclass still accepts.
		 */
		@Override
		public boolean isUpToDate(SankeyPlotUpToDateState upToDateState) {
			if (upToDateState instanceof SidePanelFilteringUpToDateState filteringUpToDateState) {
				if (filteringUpToDateState.forModCount != filteringModCount) {
					return false;
				}
				SankeyPlotUpToDateState forDelegate = filteringUpToDateState.forDelegate;
				return super.isUpToDate(forDelegate);
			}
			return false;
		}
		
		/**
		 * The superclass check must pass and no selection change may have happened since
		 * onUpdatingFiltered last ran.
		 */
		@Override
		protected boolean isFilteredUpToDate() {
			if (!super.isFilteredUpToDate()) {
				return false;
			}
			return lastComputedOnModCount == filteringModCount;
		}
		
		/**
		 * Records the count at which the filtered result was updated, read by isFilteredUpToDate.
		 */
		@Override
		protected void onUpdatingFiltered() {
			super.onUpdatingFiltered();
			lastComputedOnModCount = filteringModCount;
		}
	}
	
	
	/**
	 * Snapshot of filteringModCount taken at construction, plus the delegate's state.
	 */
	private class SidePanelFilteringUpToDateState implements SankeyPlotUpToDateState {
		
		private final int forModCount;
		
		private final SankeyPlotUpToDateState forDelegate;
	
		public SidePanelFilteringUpToDateState(SankeyPlotUpToDateState forDelegate) {
			super();
			this.forModCount = filteringModCount;
			this.forDelegate = forDelegate;
		}
	
		
		
		
	}
	
	
	
	/**
	 * Returns the unfiltered accessor while nothing filters and the filtered one otherwise, so the
	 * result can differ between calls once the filtering flag flips.
	 */
	private class FilteredSankeyPlotAccessorSource implements SankeyPlotAccessorSource {
		

		@Override
		public SankeyPlotAccessor getAccessor() {
			if (!anyFiltering) {
				return unfilteredPlotAccessorSource.getAccessor();
			} else {
				return filteredAccessor;
			}
		}
		
	}
}
