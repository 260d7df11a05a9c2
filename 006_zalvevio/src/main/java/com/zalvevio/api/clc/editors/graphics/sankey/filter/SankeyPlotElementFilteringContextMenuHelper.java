/*
 * Provides two context menu actions, "Remove Selected" and "Remove All But Selected", that turn
 * the current plot selection into a filter on the filtering side panel model. The model's
 * selection unit decides how the filter is built. In per-stack mode each stack gets its own list
 * of kept elements. In cross-stack mode one set of equivalence definitions is shared by all
 * stacks. Stacks and elements are read from the accessor source, which the two-argument
 * constructor takes from the model's filtered plot accessor. After the model is updated, selected
 * elements that the accessor no longer lists are deselected, together with all flows, in one
 * batched selection update.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.filter;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.editors.graphics.sankey.SankeyPlotAccessorSource;
import com.zalvevio.api.clc.editors.graphics.sankey.selection.SankeyPlotSelectionModel;
import com.zalvevio.api.clc.graphics.sankey.CrossStackEquivalenceDefinition;
import com.zalvevio.api.clc.graphics.sankey.CrossStackEquivalentElement;
import com.zalvevio.api.clc.graphics.sankey.CrossStackEquivalentTools;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotStack;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;

/**
 * Provides help with creating a separate selection context menu for
 * removing or retaining selected elements.
 */
public class SankeyPlotElementFilteringContextMenuHelper {

    // Injected
    private final SankeyPlotElementFilteringSidePanelModel model;
    /**
     * Read to find which elements are selected, and written to when elements that the filter
     * dropped must be deselected.
     */
    private final SankeyPlotSelectionModel selectionModel;
    /**
     * Source of the stacks each operation walks. getAccessor is called at the start of every pass
     * rather than kept.
     */
    private final SankeyPlotAccessorSource accessorSource;

    public SankeyPlotElementFilteringContextMenuHelper(
        SankeyPlotElementFilteringSidePanelModel model,
        SankeyPlotSelectionModel selectionModel,
        SankeyPlotAccessorSource accessorSource
    ) {
        this.model = model;
        this.selectionModel = selectionModel;
        this.accessorSource = accessorSource;
    }

    /**
     * Convenience constructor that takes the accessor source from the model's filtered plot
     * accessor source.
     */
    public SankeyPlotElementFilteringContextMenuHelper(
        SankeyPlotElementFilteringSidePanelModel model,
        SankeyPlotSelectionModel selectionModel
    ) {
        this(model, selectionModel, model.getFilteredPlotAccessorSource());
    }

    /**
     * Adds remove before retain. Their menu positions come from getPreferredMenuLocation (3 and
     * 4).
     */
    public void addContextMenuSelectionActions(ActionGroup target) {
        target.addAction(new RemoveSelectedAction());
        target.addAction(new RetainSelectedAction());
    }

    /**
     * CANNOT_REMOVE_ALL is returned when removing would leave a stack, or the whole cross-stack
     * set, with nothing kept. It is also returned when the selection unit is NONE.
     */
    public enum RemoveSelectedOutcome {
        REMOVED,
        CANNOT_REMOVE_ALL,
        ;
    }

    /**
     * Turns the selection into "keep everything not selected", using per-stack or cross-stack
     * handling according to the model's selection unit. The NONE case returns early and changes
     * neither the model nor the selection.
     */
    public RemoveSelectedOutcome removeSelected() {
        RemoveSelectedOutcome outcome = null;
        SankeyPlotElementFilteringSidePanelModel.SelectionUnit selectionUnit = this.model.getSelectionUnit();
        switch (selectionUnit) {
            case STACK_ELEMENT -> outcome = removeSelectedElementsPerStack();
            case CROSS_STACK_EQUIVALENT_ELEMENT -> outcome = removeSelectedCrossStackElements();
            case NONE -> {
                return RemoveSelectedOutcome.CANNOT_REMOVE_ALL; // Cannot filter nothing
            }
        }
        // After the model has its new kept elements, this removes from the selection any element
        // that the accessor's stacks no longer contain.
        retainAvailableInSelection();
        return outcome;
    }

    /**
     * For each stack that has a selected element, the kept set starts as a copy of all its
     * elements and the selected ones are taken out. For example, stack [A,B,C] with B selected
     * keeps [A,C]. Stacks with nothing selected get no map entry.
     */
    private RemoveSelectedOutcome removeSelectedElementsPerStack() {
        RemoveSelectedOutcome outcome = RemoveSelectedOutcome.REMOVED;
        List<? extends SankeyPlotStack> stacks = this.accessorSource.getAccessor().getStacks();
        Map<SankeyPlotStack, Collection<SankeyPlotElement>> stackToSelected = new HashMap<>();
        for (SankeyPlotStack stack : stacks) {
            List<? extends SankeyPlotElement> elements = stack.getElements();
            Collection<SankeyPlotElement> selected = null;
            for (SankeyPlotElement element : elements) {
                if (this.selectionModel.isElementSelected(element)) {
                    if (selected == null) {
                        // The copy is made only when the first selected element is found. Stacks
                        // with no selection never copy. LinkedHashSet keeps the stack's element
                        // order.
                        selected = new LinkedHashSet<>(elements);
                    }
                    selected.remove(element);
                }
            }
            if (selected != null) {
                // When every element of a stack was selected, that stack is left out of the map
                // and the outcome becomes CANNOT_REMOVE_ALL. The other stacks still pass their
                // kept sets to the model.
                if (selected.isEmpty()) {
                    outcome = RemoveSelectedOutcome.CANNOT_REMOVE_ALL;
                } else {
                    stackToSelected.put(stack, selected);
                }
            }
        }
        selectElementsPerStack(stackToSelected);
        return outcome;
    }

    /**
     * Works in two passes. The first gathers every equivalence definition found in any stack. The
     * second removes the definitions of selected elements. For example, with definitions X, Y and
     * Z, and an element of Y selected in any stack, {X,Z} is kept.
     */
    private RemoveSelectedOutcome removeSelectedCrossStackElements() {
        List<? extends SankeyPlotStack> stacks = this.accessorSource.getAccessor().getStacks();
        Set<CrossStackEquivalenceDefinition> selected = new LinkedHashSet<>();
        // Initially collect all
        for (SankeyPlotStack stack : stacks) {
            List<? extends SankeyPlotElement> elements = stack.getElements();
            for (SankeyPlotElement element : elements) {
                if (element instanceof CrossStackEquivalentElement crossStackElement) {
                    CrossStackEquivalenceDefinition definition = crossStackElement.getEquivalenceDefinition();
                    selected.add(definition);
                } else {
                    // An element that is not cross-stack is a state this selection unit cannot
                    // handle. The assertion call runs first, and the exception is thrown if it
                    // returns.
                    CrossStackEquivalentTools.assertNoMixOfCrossStackAndNot();
                    throw new IllegalStateException("Expected cross-stack element");
                }
            }
        }
        // Subtract selected
        for (SankeyPlotStack stack : stacks) {
            List<? extends SankeyPlotElement> elements = stack.getElements();
            for (SankeyPlotElement element : elements) {
                if (this.selectionModel.isElementSelected(element)) {
                    if (element instanceof CrossStackEquivalentElement crossStackElement) {
                        CrossStackEquivalenceDefinition definition = crossStackElement.getEquivalenceDefinition();
                        selected.remove(definition);
                    } else {
                        CrossStackEquivalentTools.assertNoMixOfCrossStackAndNot();
                        throw new IllegalStateException("Expected cross-stack element");
                    }
                }
            }
        }
        RemoveSelectedOutcome outcome;
        // The set is passed to the model below even when it is empty; only the returned outcome
        // differs.
        if (selected.isEmpty()) {
            outcome = RemoveSelectedOutcome.CANNOT_REMOVE_ALL;
        } else {
            outcome = RemoveSelectedOutcome.REMOVED;
        }
        selectCrossStackElements(selected);
        return outcome;
    }

    /**
     * Keeps only the selected elements. For NONE no case matches and the model is left as it was,
     * but the selection is still trimmed below.
     */
    public void retainSelected() {
        SankeyPlotElementFilteringSidePanelModel.SelectionUnit selectionUnit = this.model.getSelectionUnit();
        switch (selectionUnit) {
            case STACK_ELEMENT -> retainSelectedElementsPerStack();
            case CROSS_STACK_EQUIVALENT_ELEMENT -> retainSelectedCrossStackElements();
        }
        retainAvailableInSelection();
    }

    /**
     * Collects the selected elements of each stack in stack order. Stacks with nothing selected
     * get no entry.
     */
    private void retainSelectedElementsPerStack() {
        List<? extends SankeyPlotStack> stacks = this.accessorSource.getAccessor().getStacks();
        Map<SankeyPlotStack, Collection<SankeyPlotElement>> stackToSelected = new HashMap<>();
        for (SankeyPlotStack stack : stacks) {
            List<? extends SankeyPlotElement> elements = stack.getElements();
            Collection<SankeyPlotElement> selected = null;
            for (SankeyPlotElement element : elements) {
                if (this.selectionModel.isElementSelected(element)) {
                    if (selected == null) {
                        selected = new ArrayList<>();
                        stackToSelected.put(stack, selected);
                    }
                    selected.add(element);
                }
            }
            if (selected != null) {
                stackToSelected.put(stack, selected);
            }
        }
        selectElementsPerStack(stackToSelected);
        retainAvailableInSelection();
    }

    /**
     * Converts the map into stack and element-list pairs for the model. The pairs follow HashMap
     * iteration order, not stack order.
     */
    private void selectElementsPerStack(Map<SankeyPlotStack, Collection<SankeyPlotElement>> stackToSelected) {
        Collection<Pair<SankeyPlotStack, List<SankeyPlotElement>>> stackAndElements = new ArrayList<>(stackToSelected.size());
        for (Map.Entry<SankeyPlotStack, Collection<SankeyPlotElement>> entry : stackToSelected.entrySet()) {
            SankeyPlotStack stack = entry.getKey();
            // Copying into an ArrayList gives every pair a List, whether the source collection was
            // a LinkedHashSet or an ArrayList.
            List<SankeyPlotElement> elements = new ArrayList<>(entry.getValue());
            stackAndElements.add(Pair.of(stack, elements));
        }
        this.model.setSelectedElementsPerStack(stackAndElements);
    }

    /**
     * Gathers the equivalence definitions of all selected elements across every stack. A
     * definition selected in several stacks is stored once because the target is a set.
     */
    private void retainSelectedCrossStackElements() {
        Set<CrossStackEquivalenceDefinition> selected = new LinkedHashSet<>();
        List<? extends SankeyPlotStack> stacks = this.accessorSource.getAccessor().getStacks();
        for (SankeyPlotStack stack : stacks) {
            List<? extends SankeyPlotElement> elements = stack.getElements();
            for (SankeyPlotElement element : elements) {
                if (this.selectionModel.isElementSelected(element)) {
                    if (element instanceof CrossStackEquivalentElement crossStackElement) {
                        CrossStackEquivalenceDefinition definition = crossStackElement.getEquivalenceDefinition();
                        selected.add(definition);
                    } else {
                        CrossStackEquivalentTools.assertNoMixOfCrossStackAndNot();
                        throw new IllegalStateException("Expected cross-stack element");
                    }
                }
            }
        }
        selectCrossStackElements(selected);
    }

    private void selectCrossStackElements(Set<? extends CrossStackEquivalenceDefinition> selected) {
        this.model.setSelectedCrossStackEquivalentElements(selected);
    }

    /**
     * Builds the set of every element the accessor now shows, then deselects each selected element
     * that is missing from it. Deselections are gathered first, so the selection is not changed
     * while its set is being iterated.
     */
    private void retainAvailableInSelection() {
        Collection<SankeyPlotElement> allElements = new HashSet<>();
        List<? extends SankeyPlotStack> stacks = this.accessorSource.getAccessor().getStacks();
        for (SankeyPlotStack stack : stacks) {
            allElements.addAll(stack.getElements());
        }
        Set<SankeyPlotElement> selectedElements = this.selectionModel.getSelectedElements();
        Collection<SankeyPlotElement> deathrow = new ArrayList<>();
        for (SankeyPlotElement selectedElement : selectedElements) {
            if (!allElements.contains(selectedElement)) {
                deathrow.add(selectedElement);
            }
        }
        if (deathrow.size() > 0) {
            // Deselecting and clearing flows are grouped between beginSelections and
            // endSelections. endSelections sits in finally, so the batch is closed even if a
            // deselect throws. Flows are cleared only when at least one element was deselected.
            this.selectionModel.beginSelections();
            try {
                for (SankeyPlotElement toDeselect : deathrow) {
                    this.selectionModel.deselectElement(toDeselect);
                }
                this.selectionModel.deselectAllFlows();
            } finally {
                this.selectionModel.endSelections();
            }
        }
    }

    /**
     * Both actions are enabled only while at least one element is selected.
     */
    private abstract class AbstractFilterAction extends DefaultClcAction {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean isEnabled() {
            return SankeyPlotElementFilteringContextMenuHelper.this.selectionModel.getSelectedElements().size() > 0;
        }

    }
    private class RemoveSelectedAction extends AbstractFilterAction {

        private static final long serialVersionUID = 1L;

        @Override
        public String getName() {
            return "Remove Selected";
        }

        /**
         * Shows an information message over the current main frame when the outcome is
         * CANNOT_REMOVE_ALL, which also covers the NONE selection unit. REMOVED shows nothing.
         */
        protected void execute(ActionEvent e) throws Exception {
            RemoveSelectedOutcome outcome = SankeyPlotElementFilteringContextMenuHelper.this.removeSelected();
            if (RemoveSelectedOutcome.CANNOT_REMOVE_ALL == outcome) {
                WorkbenchManager wbm = WorkbenchManager.getSharedInstance();
                JFrame frame = wbm.getCurrentMainFrame();
                ClcMessages.showInformation(frame, "Cannot remove all elements in a stack", "Cannot remove");
            }
        }

        @Override
        public int getPreferredMenuLocation() {
            return 3;
        }

    }
    private class RetainSelectedAction extends AbstractFilterAction {

        private static final long serialVersionUID = 1L;

        @Override
        public String getName() {
            return "Remove All But Selected";
        }

        protected void execute(ActionEvent e) throws Exception {
            // Retaining returns no outcome, so nothing is shown to the user.
            SankeyPlotElementFilteringContextMenuHelper.this.retainSelected();
        }

        @Override
        public int getPreferredMenuLocation() {
            return 4;
        }

    }

}
