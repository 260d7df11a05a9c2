/*
 * Turns left mouse presses on the Sankey plot into selection changes. A press is hit-tested on the
 * flows node, and the hits are wrapped as selectable elements or flows, depending on what the
 * selection model supports; only the first hit is acted on. Shift-click on an element selects a
 * range within its stack, starting from the last element clicked there. Ctrl or Command toggles an
 * item, and a plain click replaces the selection. A click on empty space clears both the selection
 * and the range anchors.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.selection;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.editors.graphics.sankey.SankeyPlotAccessorSource;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.sankey.AdjacentFlowDefinition;
import com.zalvevio.api.clc.graphics.sankey.ContinuousFlowSegmentDefinition;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotContentNode;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotEntitiesAtPosition;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotFlowsNode;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotStack;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.MouseInputAdapter;

/**
 * MouseListener implementing selection for mouse clicks in the SankeyEditor.
 */
public class SankeyPlotEditorSelectionMouseListener extends MouseInputAdapter {
    private final SankeyPlotFlowsNode flowsNode;
    private final SankeyPlotAccessorSource accessorSource;
    private final SankeyPlotSelectionModel selectionModel;

    /**
     * Range anchors keyed by stack caption. Every element click records itself as the anchor for
     * its stack, so stacks that share a caption also share one anchor.
     */
    private final Map<String, SankeyPlotElement> stackCaptionToLastSelectedElement = new HashMap<>();

    public SankeyPlotEditorSelectionMouseListener(SankeyPlotContentNode plotContentNode, SankeyPlotAccessorSource accessorSource,
        SankeyPlotSelectionModel selectionModel) {
        this.flowsNode = plotContentNode.getFlowsNode();
        this.accessorSource = accessorSource;
        this.selectionModel = selectionModel;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        // A bitwise test on the button number: BUTTON1 is 1, so BUTTON2 (2) and BUTTON3 (3) both
        // leave bit 2 set and return, while NOBUTTON (0) passes through.
        if ((e.getButton() & ~MouseEvent.BUTTON1) != 0) {
            // only interested in mouse left pressed
            return;
        }

        // Only ClcMouseEvent supplies the double-precision coordinates used below, so other events
        // are ignored.
        if (!(e instanceof ClcMouseEvent)) {
            return;
        }

        SankeyPlotAccessor accessor = accessorSource.getAccessor();
        // Without an available accessor, neither flow keys nor stacks can be resolved.
        if (!accessor.isAvailable()) {
            return;
        }

        ClcMouseEvent me = (ClcMouseEvent) e;
        double x = me.getDoubleX();
        double y = me.getDoubleY();

        SankeyPlotEntitiesAtPosition entitiesAtPosition = flowsNode.getAtPosition(x, y);

        // Elements are added before continuous flows, and continuous flows before adjacent flows,
        // so where an element overlaps a flow, the element is the one acted on.
        Collection<? extends SankeyPlotSelectableItem> selectedItems = getSelectedItems(entitiesAtPosition, accessor);
        if (selectedItems.isEmpty()) {
            selectionModel.clearSelections();
            stackCaptionToLastSelectedElement.clear();
            return;
        }
        SankeyPlotSelectableItem selectedItem = selectedItems.iterator().next();

        // shift-clicking an element selects the range from the last selected element in the same stack
        if (selectedItem instanceof ElementSelectableItem) {
            ElementSelectableItem elementItem = (ElementSelectableItem) selectedItem;
            SankeyPlotElement selectedElement = elementItem.getElement();

            // look up the stack containing the element
            SankeyPlotStack stackWithElement = null;
            // A linear search over every stack. If no stack holds the element, the press does
            // nothing at all, not even a single selection.
            List<? extends SankeyPlotStack> stacks = accessor.getStacks();
            for (SankeyPlotStack stack : stacks) {
                List<? extends SankeyPlotElement> elementsInStack = stack.getElements();
                if (elementsInStack.contains(selectedElement)) {
                    stackWithElement = stack;
                    break;
                }
            }
            if (stackWithElement == null) {
                return;
            }

            String caption = stackWithElement.getCaption();
            SankeyPlotElement lastSelectedElement = stackCaptionToLastSelectedElement.get(caption);

            // The anchor is updated before the shift check, so the next shift-click in this stack
            // ranges from the element just clicked.
            stackCaptionToLastSelectedElement.put(caption, selectedElement);

            // With no earlier anchor in this stack, a shift-click falls through to the toggle or
            // plain-click path below.
            if (lastSelectedElement != null && e.isShiftDown()) {
                // The clear and the range selection run between beginSelections and endSelections,
                // and the finally block closes the group even if selecting throws.
                selectionModel.beginSelections();
                try {
                    // do not deselect previous selection if CTRL or CMD is pressed (allow for selecting separate ranges)
                    if (!Platform.isControlOrCommandDown(e)) {
                        selectionModel.clearSelections();
                    }
                    // The range is selected through selectElement, one element at a time, rather
                    // than through select with an item.
                    selectAllBetween(stackWithElement, lastSelectedElement, selectedElement);
                } finally {
                    selectionModel.endSelections();
                }
                return;
            }
        }

        // otherwise toggle the item with CTRL or CMD, or make it the only selection
        if (Platform.isControlOrCommandDown(e)) {
            if (selectionModel.isSelected(selectedItem)) {
                selectionModel.deselect(selectedItem);
            } else {
                selectionModel.select(selectedItem);
            }
        } else {
            // The clear and the single select are bracketed as one group, just like the range
            // case.
            selectionModel.beginSelections();
            try {
                selectionModel.clearSelections();
                selectionModel.select(selectedItem);
            } finally {
                selectionModel.endSelections();
            }
        }

    }

    private Collection<? extends SankeyPlotSelectableItem> getSelectedItems(SankeyPlotEntitiesAtPosition entitiesAtPosition, SankeyPlotAccessor accessor) {
        Collection<SankeyPlotSelectableItem> selectableItems = new ArrayList<>();

        if (selectionModel.isSupportsSelectingElements()) {
            Collection<? extends SankeyPlotElement> elements = entitiesAtPosition.getElements();
            for (SankeyPlotElement element : elements) {
                selectableItems.add(new ElementSelectableItem(element));
            }
        }

        if (selectionModel.isSupportsSelectingFlows()) {

            Collection<? extends ContinuousFlowSegmentDefinition> continuousFlows = entitiesAtPosition.getContinuousFlows();
            // The size checks only skip empty loops and do not change the result.
            if (continuousFlows.size() > 0) {
                for (ContinuousFlowSegmentDefinition flow : continuousFlows) {
                    ContinuousFlowSelectionKey flowSelectionKey = new ContinuousFlowSelectionKey(flow, accessor);
                    selectableItems.add(new ContinuousFlowSelectableItem(flowSelectionKey));
                }
            }

            Collection<? extends AdjacentFlowDefinition> adjacentFlows = entitiesAtPosition.getAdjacentFlows();
            if (adjacentFlows.size() > 0) {
                for (AdjacentFlowDefinition flow : adjacentFlows) {
                    AdjacentFlowSelectionKey flowSelectionKey = new AdjacentFlowSelectionKey(flow, accessor);
                    selectableItems.add(new AdjacentFlowSelectableItem(flowSelectionKey));
                }
            }
        }

        return selectableItems;
    }

    private void selectAllBetween(SankeyPlotStack stack, SankeyPlotElement lastSelected, SankeyPlotElement selected) {
        List<? extends SankeyPlotElement> elements = stack.getElements();

        // If the anchor is no longer in the stack, nothing is selected; the clicked element is
        // already known to be in this stack from the lookup.
        int lastIndex = elements.indexOf(lastSelected);
        if (lastIndex < 0) {
            return;
        }

        int index = elements.indexOf(selected);

        // The bounds are ordered so the range works in either direction: anchor at 5 and click at
        // 2 selects indices 2, 3, 4 and 5.
        for (int i = Math.min(lastIndex, index); i <= Math.max(lastIndex, index); i++) {
            SankeyPlotElement element = elements.get(i);
            selectionModel.selectElement(element);
        }
    }
}
