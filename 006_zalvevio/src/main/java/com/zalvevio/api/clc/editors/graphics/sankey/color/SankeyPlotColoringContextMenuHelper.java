/*
 * Adds two context menu actions that choose which colorables contribute color, based on the
 * current selection. Selected elements are first turned into colorables: cross-stack equivalent
 * elements map to their equivalence definitions, and others are used as they are. The chosen
 * visibility is then applied to every colorable of the coloring model inside one begin/end batch.
 * Both actions are enabled only when the selection is non-empty and every selected colorable is
 * one the model holds.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.color;

import com.zalvevio.api.clc.editors.graphics.sankey.SankeyPlotEditorPreferredContextMenuLocations;
import com.zalvevio.api.clc.editors.graphics.sankey.selection.SankeyPlotSelectionModel;
import com.zalvevio.api.clc.graphics.sankey.CrossStackEquivalenceDefinition;
import com.zalvevio.api.clc.graphics.sankey.CrossStackEquivalentElement;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotColorable;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

public class SankeyPlotColoringContextMenuHelper {
    
    private final SankeyPlotColoringSidePanelModel model;
    private final SankeyPlotSelectionModel selectionModel;

    public SankeyPlotColoringContextMenuHelper(SankeyPlotColoringSidePanelModel model, SankeyPlotSelectionModel selectionModel) {
        this.model = model;
        this.selectionModel = selectionModel;
    }
    
    public void addContextMenuSelectionActions(ActionGroup target) {
        target.addAction(new ShowSelectedAction());
        target.addAction(new HideSelectedAction());
    }

    public void showOnlySelected() {
        Set<? extends SankeyPlotColorable> selectedColorables = getSelectedColorables();
        // Suppose the colorables are A, B, C and B is selected. Here only B stays visible, while
        // showAllButSelected would hide B and show A and C.
        setColorablesVisible(element -> selectedColorables.contains(element));
    }

    public void showAllButSelected() {
        Set<? extends SankeyPlotColorable> selectedColorables = getSelectedColorables();
        setColorablesVisible(element -> !selectedColorables.contains(element));
    }

    /**
     * Every colorable is set, not only the selected ones, so the result depends on the predicate
     * alone. endMultipleChanges runs in finally, so the batch is closed even if a setter throws.
     */
    private void setColorablesVisible(Predicate<SankeyPlotColorable> predicate) {
        model.beginMultipleChanges();
        try {
            model.forEachColorable(colorable -> {
                boolean visible = predicate.test(colorable);
                model.setColorableVisible(colorable, visible);
            });
        } finally {
            model.endMultipleChanges();
        }
    }
    
    private Set<? extends SankeyPlotColorable> getSelectedColorables() {
        Set<SankeyPlotElement> selectedElements = selectionModel.getSelectedElements();

        if (!selectedElements.isEmpty()) {
            // Only the element the iterator yields first decides the branch. If it is cross-stack
            // equivalent, every other selected element must be too, or
            // UnsupportedOperationException is thrown.
            SankeyPlotElement any = selectedElements.iterator().next();
            if (any instanceof CrossStackEquivalentElement) {
                // Several selected elements that share one definition collapse to a single entry
                // here.
                Set<CrossStackEquivalenceDefinition> definitions = new HashSet<>();
                for (SankeyPlotElement element : selectedElements) {
                    if (element instanceof CrossStackEquivalentElement) {
                        CrossStackEquivalentElement crossStackEquivalent = (CrossStackEquivalentElement) element;
                        definitions.add(crossStackEquivalent.getEquivalenceDefinition());
                    } else {
                        throw new UnsupportedOperationException("Invalid mixture of elements that are equivalent across stacks and not");
                    }
                }
                return definitions;
            }
        }
        // Reached for an empty selection, or when the first element is not cross-stack equivalent;
        // the selected elements are returned as they are.
        return selectedElements;
    }

    /**
     * An empty selection gives false. Otherwise every selected colorable must be among the model's
     * colorables: with colorables {A, B}, selecting A and C gives false.
     */
    public boolean areOnlyColorableElementsSelected() {
        Set<? extends SankeyPlotColorable> selectedColorables = getSelectedColorables();
        if (selectedColorables.isEmpty()) {
            return false;
        }

        Set<SankeyPlotColorable> relevantColorables = new HashSet<>();
        model.forEachColorable(colorable -> {
            relevantColorables.add(colorable);
        });

        return relevantColorables.containsAll(selectedColorables);
    }

    private abstract class AbstractColorAction extends DefaultClcAction {

        private static final long serialVersionUID = 1L;

        /**
         * Both actions share this, so their enabled state is recomputed from the current selection
         * each time it is queried.
         */
        @Override
        public boolean isEnabled() {
            return areOnlyColorableElementsSelected();
        }
    }

    private class ShowSelectedAction extends AbstractColorAction {

        private static final long serialVersionUID = 1L;

        @Override
        public String getName() {
            return "Color Only From Selected";
        }

        @Override
        protected void execute(ActionEvent e) throws Exception {
            showOnlySelected();
        }

        @Override
        public int getPreferredMenuLocation() {
            return SankeyPlotEditorPreferredContextMenuLocations.COLOR_BY_SELECTED;
        }
    }

    private class HideSelectedAction extends AbstractColorAction {

        private static final long serialVersionUID = 1L;

        @Override
        public String getName() {
            return "Color From All But Selected";
        }

        @Override
        protected void execute(ActionEvent e) throws Exception {
            showAllButSelected();
        }

        @Override
        public int getPreferredMenuLocation() {
            return SankeyPlotEditorPreferredContextMenuLocations.COLOR_BY_ALL_BUT_SELECTED;
        }
    }
}
