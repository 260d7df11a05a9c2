/*
 * Builds a Swing side panel where the user picks and orders groupers and, when the model allows
 * it, toggles continuous flows. A GridBag panel stacks a label, a list selector widget and an
 * optional checkbox, and each row advances gridy. The inner widget reads the available and
 * selected groupers from the grouping model and writes the user's choice back through
 * setSelectedGroupers. The checkbox pushes its state to the model through an item listener, while
 * updateUI pulls model state back into both controls.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.grouping;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.editors.sidepanel.SidePanelTools;
import com.zalvevio.api.clc.gui.components.listselector.ListSelectorWidget;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SankeyGroupingSidePanelView<G> extends SidePanelView {
    public static final String GROUP_BY_LABEL_CAPTION = "Group by:";
    public static final String ORDER_BY_LABEL_CAPTION = "Order:";

    private static final long serialVersionUID = 1L;

    protected final JPanel component = new JPanel(new GridBagLayout());
    /**
     * Created in the constructor before initComponent runs, because initComponent adds this
     * widget's component to the panel.
     */
    protected final transient ListSelectorWidget<G> grouperSelectionWidget;

    protected final JCheckBox continuousFlowCheckBox = new JCheckBox("Show continuous flows");

    /**
     * Starts from the widget class's global default; a later call to the setter changes it for
     * this view only, and the inner widget reads it each time it asks.
     */
    private boolean suspendWhileSelectingGroupersInDialog = ListSelectorWidget.isSuspendUpdateToModelDuringDialogWhenSlow();

    public SankeyGroupingSidePanelView(SankeyGroupingSidePanelModel<G> model) {
        super(model);
        // Must be assigned before initComponent, which calls
        // grouperSelectionWidget.getComponent().
        grouperSelectionWidget = new GrouperSelectionWidget();

        GridBagConstraints constraints = SidePanelTools.newGridBagConstraints();
        // weightx 1.0 lets every row stretch across the panel's full width.
        constraints.weightx = 1.0;
        initComponent(constraints);
    }

    protected void initComponent(GridBagConstraints constraints) {
        component.add(new JLabel(GROUP_BY_LABEL_CAPTION), constraints);
        constraints.gridy++;
        component.add(grouperSelectionWidget.getComponent(), constraints);
        constraints.gridy++;

        SankeyGroupingSidePanelModel<G> model = getGroupingModel();
        // When the toggle is unavailable, the checkbox is neither added nor wired, and updateUI
        // skips it too; the base model's isContinuousFlow and setContinuousFlow throw unless a
        // subclass overrides them.
        if (model.isContinuousFlowToggleAvailable()) {
            // An item event fires whenever the selected state changes, including through
            // setSelected in updateContinuousFlowsCheckbox, so that refresh writes the model's own
            // value back to it.
            continuousFlowCheckBox.addItemListener(e -> {
                model.setContinuousFlow(continuousFlowCheckBox.isSelected());
            });
            component.add(continuousFlowCheckBox, constraints);
            constraints.gridy++;
        }
    }

    /**
     * The model this Panel changes the state of
     *
     * @return the Grouping model
     */
    protected SankeyGroupingSidePanelModel<G> getGroupingModel() {
        // The cast is unchecked and relies on getModel returning the grouping model given to the
        // constructor.
        return (SankeyGroupingSidePanelModel<G>) getModel();
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public void updateUI(SidePanelModel model) {
        // The model argument is ignored, and both refreshes read from getGroupingModel instead.
        updateGrouperSelection();

        SankeyGroupingSidePanelModel<?> groupingModel = getGroupingModel();
        if (groupingModel.isContinuousFlowToggleAvailable()) {
            updateContinuousFlowsCheckbox();
        }
    }

    protected void updateGrouperSelection() {
        grouperSelectionWidget.update();
    }

    protected void updateContinuousFlowsCheckbox() {
        SankeyGroupingSidePanelModel<?> groupingModel = getGroupingModel();
        continuousFlowCheckBox.setSelected(groupingModel.isContinuousFlow());

        String disabledReason = groupingModel.getContinuousFlowDisabledReason();
        // A non-null reason disables the checkbox and shows the reason as its tooltip; null
        // re-enables it and clears the tooltip, so an earlier reason does not linger.
        if (disabledReason != null) {
            continuousFlowCheckBox.setEnabled(false);
            continuousFlowCheckBox.setToolTipText(disabledReason);
        } else {
            continuousFlowCheckBox.setEnabled(true);
            continuousFlowCheckBox.setToolTipText(null);
        }
    }

    /**
     * Set whether updates to the model of this view should be suspended while selecting Groupers in a dialog.
     *
     * @param suspendWhileSelectingGroupersInDialog true if updates to the model should be suspended while selecting Groupers in a dialog
     */
    public void setSuspendWhileSelectingGroupersInDialog(boolean suspendWhileSelectingGroupersInDialog) {
        // Not pushed to the widget; the widget reads it through isSuspendUpdateToModelDuringDialog
        // the next time it asks.
        this.suspendWhileSelectingGroupersInDialog = suspendWhileSelectingGroupersInDialog;
    }

    /**
     * @return whether updates to the model of this view should be suspended while selecting Groupers in a dialog
     */
    public boolean isSuspendWhileSelectingGroupersInDialog() {
        return suspendWhileSelectingGroupersInDialog;
    }

    /**
     * Adapts the list selector to the grouping model. Each method reads the model fresh through
     * getGroupingModel, so nothing is cached here.
     */
    private class GrouperSelectionWidget extends ListSelectorWidget<G> {
        public GrouperSelectionWidget() {
        }

        @Override
        protected List<? extends G> getAvailableItems() {
            return getGroupingModel().getAvailableGroupers();
        }

        @Override
        protected List<? extends G> getSelectedItems() {
            return getGroupingModel().getSelectedGroupers();
        }

        @Override
        protected void setSelectedItems(List<? extends G> selectedItems) {
            getGroupingModel().setSelectedGroupers(selectedItems);
        }

        @Override
        protected Mapper<G, String> getDisplayMapper() {
            // Groupers are shown by caption, the same string that saveModel stores and
            // trySelectByCaptions matches against.
            return grouper -> getGroupingModel().getCaption(grouper);
        }

        @Override
        protected boolean isSuspendUpdateToModelDuringDialog() {
            return suspendWhileSelectingGroupersInDialog;
        }
    }
}
