/*
 * Swing side panel that shows one labelled list selector per filterable group of the filtering
 * model, stacked vertically in a GridBagLayout. On each updateUI, the widgets are rebuilt only
 * when the model's groups no longer line up with them, and then every widget refreshes. Each
 * widget reads its group's available and selected items from the model and writes the user's
 * choices back through setSelectedItems. A model listener, added in the constructor and removed in
 * cleanup, refreshes only the widgets whose group matches a selection change.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.filter;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.editors.sidepanel.SidePanelTools;
import com.zalvevio.api.clc.gui.components.listselector.ListSelectorWidget;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * View the {@link SankeyPlotElementFilteringSidePanelModel}
 */
public class SankeyPlotElementFilteringSidePanelView extends SidePanelView {

    private static final long serialVersionUID = 1L;

    private final JPanel component;
    private final List<FilterableGroupWidget> widgets;
    private final SankeyPlotElementFilteringSidePanelViewModelListener modelListener;

    /**
     * Starts from ListSelectorWidget's slow-case setting. Widgets read this field each time
     * through isSuspendUpdateToModelDuringDialog, so setting it also affects widgets that already
     * exist.
     */
    private boolean suspendUpdateToModelDuringDialog = ListSelectorWidget.isSuspendUpdateToModelDuringDialogWhenSlow();


    public SankeyPlotElementFilteringSidePanelView(SankeyPlotElementFilteringSidePanelModel model) {
        super(model);
        this.widgets = new ArrayList<>();
        this.component = new JPanel(new GridBagLayout());
        this.modelListener = new SankeyPlotElementFilteringSidePanelViewModelListener();
        model.addListener(this.modelListener);
    }

    @Override
    public void cleanup() {
        // The listener is removed before super.cleanup, so the model no longer calls back into
        // this view.
        getFilteringModel().removeListener(this.modelListener);
        super.cleanup();
    }

    public void setSuspendUpdateToModelDuringDialog(boolean suspendUpdateToModelDuringDialog) {
        this.suspendUpdateToModelDuringDialog = suspendUpdateToModelDuringDialog;
    }

    private SankeyPlotElementFilteringSidePanelModel getFilteringModel() {
        return (SankeyPlotElementFilteringSidePanelModel)getModel();

    }

    @Override
    public JComponent getComponent() {
        return this.component;
    }

    /**
     * The model argument is not used, because groups come from getFilteringModel. Rebuilding first
     * means the refresh runs over widgets that match the current groups.
     */
    public void updateUI(SidePanelModel model) {
        rebuildIfNeeded();
        updateSelectionWidgets();
    }

    private void updateSelectionWidgets() {
        for (FilterableGroupWidget widget : this.widgets) {
            widget.update();
        }
    }

    private void rebuildIfNeeded() {
        SankeyPlotElementFilteringSidePanelModel model = getFilteringModel();
        List<? extends SankeyPlotElementFilteringSidePanelModel.FilterableGroup> groups = model.getGroups();
        // Any mismatch replaces every widget and every component, even if only one group changed.
        if (areWidgetsUpToDate(groups) == false) {
            this.widgets.clear();
            this.component.removeAll();
            // Each group takes two rows, label above list, because gridy is advanced after each.
            // Counting from the row newGridBagConstraints sets, group i uses offsets 2i and 2i+1;
            // for example, the third group uses offsets 4 and 5.
            GridBagConstraints constraints = SidePanelTools.newGridBagConstraints();
            constraints.weightx = 1.0;
            for (SankeyPlotElementFilteringSidePanelModel.FilterableGroup group : groups) {
                FilterableGroupWidget widget = new FilterableGroupWidget(group);
                this.widgets.add(widget);
                this.component.add(widget.getLabel(), constraints);
                constraints.gridy++;
                this.component.add(widget.getComponent(), constraints);
                constraints.gridy++;
            }
        }
    }

    /**
     * Widgets are compared with groups by position. The same groups in a different order, or a
     * different count, count as out of date.
     */
    private boolean areWidgetsUpToDate(List<? extends SankeyPlotElementFilteringSidePanelModel.FilterableGroup> groups) {
        if (groups.size() != this.widgets.size()) {
            return false;
        }
        for (int i = 0; i < groups.size(); i++) {
            SankeyPlotElementFilteringSidePanelModel.FilterableGroup group = groups.get(i);
            FilterableGroupWidget widget = this.widgets.get(i);
            if (widget.matches(group) == false) {
                return false; // Quick-fail when not aligned
            }
        }
        return true;
    }

    /**
     * A list selector bound to one group. It keeps no item state of its own and asks the model on
     * every call.
     */
    private class FilterableGroupWidget extends ListSelectorWidget<SankeyPlotElementFilteringSidePanelModel.FilterableItem> {

        private final SankeyPlotElementFilteringSidePanelModel.FilterableGroup group;
        private final JLabel label;

        public FilterableGroupWidget(SankeyPlotElementFilteringSidePanelModel.FilterableGroup group) {
            super();
            this.group = group;
            this.label = new JLabel(group.getCaption());
        }

        public JLabel getLabel() {
            return this.label;
        }

        public boolean matches(SankeyPlotElementFilteringSidePanelModel.FilterableGroup group) {
            // Decides rebuilds by isSameInstanceAs. The listener below picks widgets to refresh
            // with isSameAs instead.
            return this.group.isSameInstanceAs(group);
        }

        public SankeyPlotElementFilteringSidePanelModel.FilterableGroup getGroup() {
            return this.group;
        }

        @Override
        protected Mapper<SankeyPlotElementFilteringSidePanelModel.FilterableItem, String> getDisplayMapper() {
            return item -> item.getCaption();
        }

        @Override
        protected List<? extends SankeyPlotElementFilteringSidePanelModel.FilterableItem> getAvailableItems() {
            SankeyPlotElementFilteringSidePanelModel model = getFilteringModel();
            return model.getAvailableItems(this.group);
        }

        @Override
        protected List<? extends SankeyPlotElementFilteringSidePanelModel.FilterableItem> getSelectedItems() {
            SankeyPlotElementFilteringSidePanelModel model = getFilteringModel();
            return model.getSelectedItems(this.group);
        }

        @Override
        protected void setSelectedItems(List<? extends SankeyPlotElementFilteringSidePanelModel.FilterableItem> selectedItems) {
            SankeyPlotElementFilteringSidePanelModel model = getFilteringModel();
            model.setSelectedItems(this.group, selectedItems);
        }

        @Override
        protected boolean isSuspendUpdateToModelDuringDialog() {
            // The outer field is read at call time, so setSuspendUpdateToModelDuringDialog takes
            // effect without a rebuild.
            return SankeyPlotElementFilteringSidePanelView.this.suspendUpdateToModelDuringDialog;
        }

    }
    /**
     * Overrides only onSelectedItems. Other model events do nothing here, so changes to the group
     * structure wait for the next updateUI.
     */
    private class SankeyPlotElementFilteringSidePanelViewModelListener extends SankeyPlotElementFilteringSidePanelModel.EmptyChangeListener {

        @Override
        public void onSelectedItems(
                SankeyPlotElementFilteringSidePanelModel.FilterableGroup group,
                List<? extends SankeyPlotElementFilteringSidePanelModel.FilterableItem> items
        ) {
            for (FilterableGroupWidget widget : SankeyPlotElementFilteringSidePanelView.this.widgets) {
                // Every widget whose group matches is refreshed, not only the first one.
                if (group.isSameAs(widget.getGroup())) {
                    widget.update();
                }
            }
        }

    }

}
