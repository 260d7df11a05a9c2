/*
 * Builds a side panel that lists series groups as color widgets, with "Indicate groups" and "Show
 * legend" checkboxes underneath, and keeps it in step with a SeriesGroupsSidePanelModel. Checkbox
 * changes are written to the model. Model events and updateUI calls push model values back into
 * the widgets. Group widgets are rebuilt only when the model's items or its empty-list reason
 * differ from what is shown; otherwise only colors and checkbox states are refreshed. The listener
 * added in the constructor is removed again in cleanup.
 */
package com.zalvevio.api.clc.editors.graph.barchart;

import com.zalvevio.api.clc.editors.sidepanel.SidePanelTools;
import com.zalvevio.api.clc.gui.GridBagConstraintsBuilder;
import com.zalvevio.api.clc.gui.color.ColorWidget;
import com.zalvevio.api.clc.gui.palette.MaxHeightWhenDockedPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SeriesGroupsSidePanelView extends SidePanelView {
	
	private static final long serialVersionUID = 1L;
	// The component that we return
	private final JPanel component = new MaxHeightWhenDockedPanel(150);
	/**
	 * Used by both the constructor and rebuildWidgetsIfNecessary, so contents is always added to
	 * component with the same fill-both, weight-1 constraints.
	 */
	private final GridBagConstraints componentConstraints = new GridBagConstraintsBuilder(0, 0).fillBoth().weightx(1).weighty(1).build();
	
	// The components that are added to component.
	private final JPanel contents = new JPanel(new GridBagLayout());
	private final JPanel groupsPart = new JPanel();
	/**
	 * The vertical scroll bar appears only when the groups overflow, and no horizontal scroll bar
	 * is ever shown.
	 */
	private final JScrollPane groupsScrollPane = new JScrollPane(groupsPart, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	
	// The widgets in the 'groups' part.
	private final List<GroupWidget> groupWidgets = new ArrayList<GroupWidget>();
	
	// The reason shown when there are no groups, if any.
	private String previousNoItemsReason = null;
	
	// The "show markers" checkbox.
	private final JCheckBox showMarkersCheckbox = new JCheckBox("Indicate groups");
	
	// The "show legend" checkbox.
	private final JCheckBox showLegendCheckbox = new JCheckBox("Show legend");
	
	/**
	 * Kept in a field because the same instance is added in the constructor and removed in
	 * cleanup; transient, so it is left out when the view is serialized.
	 */
	private final transient ViewSidePanelListener viewSidePanelListener = new ViewSidePanelListener();
	
	public SeriesGroupsSidePanelView(SeriesGroupsSidePanelModel model) {
		super(model);
		
		// Set up component.
		component.setLayout(new BoxLayout(component, BoxLayout.Y_AXIS));
		
		// Set up contents.
		GridBagConstraints constraints = SidePanelTools.newGridBagConstraints();
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.BOTH;
		
		// Set up groups part.
		groupsPart.setLayout(new BoxLayout(groupsPart, BoxLayout.Y_AXIS));
		
		// Add to contents.
		contents.add(groupsScrollPane, constraints);
		// Moves to the next grid row, where fill is horizontal and weighty is 0, so each checkbox
		// keeps its own height and the scroll pane above takes all extra vertical space.
		constraints.gridy++;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weighty = 0;
		
		contents.add(showMarkersCheckbox, constraints);
		// Fires on every selection change, including those caused by updateShowMarkers calling
		// setSelected, and writes the box's state to the model.
		showMarkersCheckbox.addItemListener(e -> model.setShowMarkers(showMarkersCheckbox.isSelected()));
		constraints.gridy++;
		
		contents.add(showLegendCheckbox, constraints);
		showLegendCheckbox.addItemListener(e -> model.setShowLegend(showLegendCheckbox.isSelected()));
		
		// Add contents to component.
		component.add(contents, componentConstraints);
		
		// Add listener to model.
		model.addListener(viewSidePanelListener);
	}
	
	@Override
	public void cleanup() {
		// Remove listener from model.
		final SeriesGroupsSidePanelModel model = getSeriesGroupsSidePanelModel();
		// Without this the model keeps a reference to this view and goes on calling it after
		// cleanup.
		model.removeListener(viewSidePanelListener);
		
		super.cleanup();
	}
	
	@Override
	public JComponent getComponent() {
		return component;
	}
	
	// Convenience.
	private SeriesGroupsSidePanelModel getSeriesGroupsSidePanelModel() {
		return (SeriesGroupsSidePanelModel)getModel();
	}
	
	public void updateUI(@SuppressWarnings("unused") SidePanelModel model) {
		// Rebuilding runs first so that the color refresh below acts on widgets that match the
		// current group items.
		rebuildWidgetsIfNecessary();
		updateGroupWidgets();
		updateShowMarkers();
		updateShowMarkersEnabled();
		updateShowLegend();
		updateShowLegendEnabled();
	}
	
	// If the group widgets have changed, they are rebuilt. Triggers resize if necessary.
	private void rebuildWidgetsIfNecessary() {
		SeriesGroupsSidePanelModel model = getSeriesGroupsSidePanelModel();
		final List<? extends SeriesGroupsSidePanelModel.GroupItem> groupItems = model.getGroupItems();
		
		// Returns early when nothing changed, so the panel is not torn down and resized on every
		// update.
		if (areWidgetsUpToDate(model, groupItems))
			return;
		
		groupsPart.removeAll();
		groupWidgets.clear();
		
		for (SeriesGroupsSidePanelModel.GroupItem	groupItem : groupItems) {
			GroupWidget groupWidget = new GroupWidget(groupItem);
			groupWidgets.add(groupWidget);
			groupsPart.add(groupWidget.getComponent());
		}
		// With no groups, a label showing the model's reason takes the list's place, and that
		// reason is remembered so that a change of the reason alone still forces a rebuild.
		if (groupItems.isEmpty()) {
			String noGroupsReason = model.getNoGroupsReason();
			groupsPart.add(new JLabel(noGroupsReason));
			previousNoItemsReason = noGroupsReason;
		} else
			previousNoItemsReason = null;
		
		component.removeAll();
		component.add(contents, componentConstraints);
		
		triggerResize();
	}
	
	private void triggerResize() {
		SidePanelTools.triggerResize(this);
	}
	
	// Are the widgets up to date?
	private boolean areWidgetsUpToDate(SeriesGroupsSidePanelModel model, final List<? extends SeriesGroupsSidePanelModel.GroupItem> groupItems) {
		// For example, with three widgets and three items, each widget is checked with isSameAs
		// against the item at the same index, and any mismatch returns false. With zero of both,
		// the result depends only on the reason: previousNoItemsReason is null after a non-empty
		// build, so the first empty state rebuilds.
		if (groupWidgets.size() != groupItems.size())
			return false;
		for (int i = 0; i < groupItems.size(); i++)
			if (!groupWidgets.get(i).matches(groupItems.get(i)))
				return false;
		if (groupItems.isEmpty()) {
			String noGroupsReason = model.getNoGroupsReason();
			if (!noGroupsReason.equals(previousNoItemsReason))
				return false;
		}
		return true;
	}
	
	// Just updates the color for each existing widget.
	private void updateGroupWidgets() {
		for (GroupWidget widget: groupWidgets)
			widget.update();
	}
	
	private void updateShowMarkers() {
		SeriesGroupsSidePanelModel model = getSeriesGroupsSidePanelModel();
		showMarkersCheckbox.setSelected(model.isShowMarkers());
	}
	
	private void updateShowMarkersEnabled() {
		SeriesGroupsSidePanelModel model = getSeriesGroupsSidePanelModel();
		final String showMarkersDisabledReason = model.getShowMarkersDisabledReason();
		
		SidePanelTools.setDisabledIfReason(showMarkersCheckbox, showMarkersDisabledReason);
	}
	
	private void updateShowLegend() {
		SeriesGroupsSidePanelModel model = getSeriesGroupsSidePanelModel();
		showLegendCheckbox.setSelected(model.isShowLegend());
	}
	
	private void updateShowLegendEnabled() {
		SeriesGroupsSidePanelModel model = getSeriesGroupsSidePanelModel();
		final String showLegendDisabledReason = model.getShowLegendDisabledReason();
		
		SidePanelTools.setDisabledIfReason(showLegendCheckbox, showLegendDisabledReason);
	}
	
	private class GroupWidget extends ColorWidget<SeriesGroupsSidePanelModel.GroupItem> {
		
		// The group item represented by this widget.
		private final SeriesGroupsSidePanelModel.GroupItem groupItem;
		
		public GroupWidget(SeriesGroupsSidePanelModel.GroupItem groupItem) {
			// Binds the widget to the model's color provider and labels it with the item's
			// caption.
			super(getSeriesGroupsSidePanelModel().getColorProvider(), groupItem, groupItem.getCaption());
			this.groupItem = groupItem;
		}
		
		// Does the group item represented by this widget equal the non-null specified group item?
		public boolean matches(SeriesGroupsSidePanelModel.GroupItem groupItem) {
			return this.groupItem.isSameAs(groupItem);
		}		
	}
	
	private class ViewSidePanelListener implements SeriesGroupsSidePanelModel.Listener {

		@Override
		public void onColorChanged(@SuppressWarnings("unused") SeriesGroupsSidePanelModel.GroupItem groupItem) {
			updateGroupWidgets();
		}

		@Override
		public void onShowMarkersChanged(@SuppressWarnings("unused") boolean showMarkers) {
			updateShowMarkers();
			// A markers change also re-reads the legend's disabled reason, so the legend box's
			// enabled state is recomputed here as well as in updateUI.
			updateShowLegendEnabled();
		}

		@Override
		public void onShowLegendChanged(@SuppressWarnings("unused") boolean showLegend) {
			updateShowLegend();
		}
		
	}
	
}
