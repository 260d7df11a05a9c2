/*
 * Tracks which Sankey plot elements, continuous flow segments and adjacent flows are selected, and
 * tells listeners when the selection changes. Each select or deselect updates the master
 * selectedItems set. By the item's runtime type it also updates one of three typed sets kept in
 * step with it, so queries by element or flow never scan the whole selection. Flow definitions are
 * turned into keys that also carry the accessor current at that moment, so a later lookup builds
 * its key from whatever accessor is current then. Calls wrapped in beginSelections and
 * endSelections are batched, so listeners hear one notification for the whole batch.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.selection;

import com.zalvevio.api.clc.editors.graphics.sankey.SankeyPlotAccessorSource;
import com.zalvevio.api.clc.graphics.sankey.AdjacentFlowDefinition;
import com.zalvevio.api.clc.graphics.sankey.ContinuousFlowSegmentDefinition;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class SankeyPlotSelectionModel {
	private final SankeyPlotAccessorSource accessorSource;
	
	/**
	 * Master set that decides whether a change happened: add and remove on it gate both the
	 * typed-set updates and the notification, so repeating a select or deselect does nothing. The
	 * linked sets keep selection order.
	 */
	private final Set<SankeyPlotSelectableItem> selectedItems = new LinkedHashSet<>();
	private final Set<SankeyPlotElement> selectedElements = new LinkedHashSet<>();
	private final Set<ContinuousFlowSelectionKey> selectedContinuousFlows = new LinkedHashSet<>();
	private final Set<AdjacentFlowSelectionKey> selectedAdjacentFlows = new LinkedHashSet<>();
	/**
	 * Hash set: adding the same listener twice registers it once, and the order of notification is
	 * not defined.
	 */
	private final Collection<SankeyPlotSelectionListener> listeners = new HashSet<>();
	
	/**
	 * Nesting depth of beginSelections calls; above zero, notifications are counted instead of
	 * sent.
	 */
	private int inSelectionsCount = 0;
	private int changeCountWhileInSelections = 0;
	/**
	 * Element from the most recent element selection. It is cleared when that element is
	 * deselected or everything is cleared, and it is not rolled back to an earlier element.
	 */
	private SankeyPlotElement lastSelectedElement;
	
	/**
	 * Only stored here; of the two flags only deselectAllFlows reads one, and select itself
	 * accepts any item whatever they say.
	 */
	private boolean supportsSelectingElements = true;
	private boolean supportsSelectingFlows = false;
	
	public SankeyPlotSelectionModel(SankeyPlotAccessorSource accessorSource) {
		super();
		this.accessorSource = accessorSource;
	}
	
	public void clearSelections() {
		// The empty check keeps a clear of an already empty selection from notifying listeners.
		if (!selectedItems.isEmpty()) {
			selectedItems.clear();
			selectedElements.clear();
			selectedContinuousFlows.clear();
			selectedAdjacentFlows.clear();
			lastSelectedElement = null;
			fireSelectionChanged();
		}
	}
	
	public void select(SankeyPlotSelectableItem selectableItem) {
		// Set.add returns false for an item already present, so a duplicate leaves the typed sets
		// untouched and fires nothing. An item of none of the three types still enters
		// selectedItems and still fires.
		if (selectedItems.add(selectableItem)) {
			if (selectableItem instanceof ElementSelectableItem) {
				ElementSelectableItem elementItem = (ElementSelectableItem) selectableItem;
				SankeyPlotElement element = elementItem.getElement();
				selectedElements.add(element);
				lastSelectedElement = element;
			} else if (selectableItem instanceof ContinuousFlowSelectableItem) {
				ContinuousFlowSelectableItem flowItem = (ContinuousFlowSelectableItem) selectableItem;
				ContinuousFlowSelectionKey flowSelectionKey = flowItem.getKey();
				selectedContinuousFlows.add(flowSelectionKey);
			} else if (selectableItem instanceof AdjacentFlowSelectableItem) {
				AdjacentFlowSelectableItem adjacentFlowItem = (AdjacentFlowSelectableItem) selectableItem;
				AdjacentFlowSelectionKey flowSelectionKey = adjacentFlowItem.getKey();
				selectedAdjacentFlows.add(flowSelectionKey);
			}
			fireSelectionChanged();
		}
	}

	public void deselect(SankeyPlotSelectableItem selectableItem) {
		if (selectedItems.remove(selectableItem)) {
			if (selectableItem instanceof ElementSelectableItem) {
				ElementSelectableItem elementItem = (ElementSelectableItem) selectableItem;
				SankeyPlotElement element = elementItem.getElement();
				selectedElements.remove(element);
				// Only forget the last element if it is the one being removed; otherwise the
				// earlier pick is still reported.
				if (Objects.equals(lastSelectedElement, element)) {
					lastSelectedElement = null;
				}
			} else if (selectableItem instanceof ContinuousFlowSelectableItem) {
				ContinuousFlowSelectableItem flowItem = (ContinuousFlowSelectableItem) selectableItem;
				ContinuousFlowSelectionKey flowSelectionKey = flowItem.getKey();
				selectedContinuousFlows.remove(flowSelectionKey);
			} else if (selectableItem instanceof AdjacentFlowSelectableItem) {
				AdjacentFlowSelectableItem adjacentFlowItem = (AdjacentFlowSelectableItem) selectableItem;
				AdjacentFlowSelectionKey flowSelectionKey = adjacentFlowItem.getKey();
				selectedAdjacentFlows.remove(flowSelectionKey);
			}
			fireSelectionChanged();
		}
	}
	
	public boolean isSelected(SankeyPlotSelectableItem selectableItem) {
		return selectedItems.contains(selectableItem);
	}
	
	/**
	 * Wraps the element in a fresh item, so select, deselect and isSelected depend on that wrapper
	 * comparing equal to one made earlier for the same element.
	 */
	public void selectElement(SankeyPlotElement element) {
		select(toElementSelectableItem(element));
	}

	public void deselectElement(SankeyPlotElement element) {
		deselect(toElementSelectableItem(element));
	}

	private ElementSelectableItem toElementSelectableItem(
			SankeyPlotElement element) {
		return new ElementSelectableItem(element);
	}
	
	public void selectContinuousFlow(ContinuousFlowSegmentDefinition flowDefinition) {
		select(toContinuousFlowSelectableItem(flowDefinition));
	}
	
	public void deselectContinuousFlow(ContinuousFlowSegmentDefinition flowDefinition) {
		deselect(toContinuousFlowSelectableItem(flowDefinition));
	}
	
	private ContinuousFlowSelectableItem toContinuousFlowSelectableItem(ContinuousFlowSegmentDefinition flowDefinition) {
		return new ContinuousFlowSelectableItem(toContinuousFlowSelectionKey(flowDefinition));
	}
	
	/**
	 * The key pairs the definition with the accessor current at this call, so keys built before
	 * and after the accessor changes may differ.
	 */
	private ContinuousFlowSelectionKey toContinuousFlowSelectionKey(ContinuousFlowSegmentDefinition flowDefinition) {
		return new ContinuousFlowSelectionKey(flowDefinition, accessorSource.getAccessor());
	}

	public void selectAdjacentFlow(AdjacentFlowDefinition flowDefinition) {
		select(toAdjacentFlowSelectableItem(flowDefinition));
	}
	
	public void deselectAdjacentFlow(AdjacentFlowDefinition flowDefinition) {
		deselect(toAdjacentFlowSelectableItem(flowDefinition));
	}
	
	private AdjacentFlowSelectableItem toAdjacentFlowSelectableItem(AdjacentFlowDefinition flowDefinition) {
		return new AdjacentFlowSelectableItem(toAdjacentFlowSelectionKey(flowDefinition));
	}
	
	private AdjacentFlowSelectionKey toAdjacentFlowSelectionKey(AdjacentFlowDefinition flowDefinition) {
		return new AdjacentFlowSelectionKey(flowDefinition, accessorSource.getAccessor());
	}
	
	public void deselectAllFlows() {
		if (isSupportsSelectingFlows()) {
			// Matches are gathered first and removed after the loop, because removing from
			// selectedItems while iterating it would throw ConcurrentModificationException.
			Collection<SankeyPlotSelectableItem> deathrow = new ArrayList<>();
			for (SankeyPlotSelectableItem item : selectedItems) {
				if (item instanceof ContinuousFlowSelectableItem ||
						item instanceof AdjacentFlowSelectableItem) {
					deathrow.add(item);
				}
			}
			if (deathrow.size() > 0) {
				selectedItems.removeAll(deathrow);
				// Every flow item has just been removed, so both flow key sets are emptied
				// wholesale. The element set and lastSelectedElement stay as they were, and one
				// notification covers all the removals.
				selectedContinuousFlows.clear();
				selectedAdjacentFlows.clear();
				fireSelectionChanged();
			}
		}
	}
	
	/**
	 * Returns the live internal set, not a copy, so it reflects later changes; the other selection
	 * getters behave the same way.
	 */
	public Set<SankeyPlotElement> getSelectedElements() {
		return selectedElements;
	}
	
	public SankeyPlotElement getLastSelectedElement() {
		return lastSelectedElement;
	}
	
	public Collection<? extends ContinuousFlowSelectionKey> getSelectedContinuousFlows() {
		return selectedContinuousFlows;
	}
	
	public Set<AdjacentFlowSelectionKey> getSelectedAdjacentFlows() {
		return selectedAdjacentFlows;
	}
	
	/**
	 * Starting the outermost batch resets the change counter; inner begins only deepen the
	 * nesting. For example, begin, begin, select A, select B, end leaves depth 1 and sends
	 * nothing. The final end reaches depth 0 with a count of 2 and sends a single notification.
	 */
	public void beginSelections() {
		inSelectionsCount++;
		if (inSelectionsCount == 1) {
			changeCountWhileInSelections = 0;
		}
	}

	public void endSelections() {
		inSelectionsCount--;
		// Fires only when the outermost batch closes and at least one change happened inside it; a
		// batch with no changes stays silent.
		if (inSelectionsCount == 0 && changeCountWhileInSelections > 0) {
			fireSelectionChanged();
		}
	}
	
	public boolean isElementSelected(SankeyPlotElement element) {
		return selectedElements.contains(element);
	}
	
	public boolean isContinuousFlowSelected(ContinuousFlowSegmentDefinition flow) {
		// The empty check skips building a key when no continuous flow is selected.
		if (selectedContinuousFlows.isEmpty()) {
			return false;
		}
		ContinuousFlowSelectionKey flowSelectionKey = toContinuousFlowSelectionKey(flow);
		return selectedContinuousFlows.contains(flowSelectionKey);
	}

	public boolean isAdjacentFlowSelected(AdjacentFlowDefinition flow) {
		if (selectedAdjacentFlows.isEmpty()) {
			return false;
		}
		AdjacentFlowSelectionKey flowSelectionKey = toAdjacentFlowSelectionKey(flow);
		return selectedAdjacentFlows.contains(flowSelectionKey);
	}

	private void fireSelectionChanged() {
		// Inside a begin/endSelections block, listeners are notified once at the outermost end
		if (inSelectionsCount > 0) {
			changeCountWhileInSelections++;
		} else {
			// Listeners run synchronously on the calling thread, after all set updates for the
			// change are complete.
			for (SankeyPlotSelectionListener listener : listeners) {
				listener.onSelectionChanged();
			}
		}
	}
	
	public void addListener(SankeyPlotSelectionListener listener) {
		listeners.add(listener);
	}

	public void removeListener(SankeyPlotSelectionListener listener) {
		listeners.remove(listener);
	}

	public boolean isSupportsSelectingElements() {
		return supportsSelectingElements;
	}

	public void setSupportsSelectingElements(boolean supportsSelectingElements) {
		this.supportsSelectingElements = supportsSelectingElements;
	}

	public boolean isSupportsSelectingFlows() {
		return supportsSelectingFlows;
	}

	public void setSupportsSelectingFlows(boolean supportsSelectingFlows) {
		this.supportsSelectingFlows = supportsSelectingFlows;
	}
}
