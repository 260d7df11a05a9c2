/*
 * Builds and maintains a Swing side panel for the Sankey coloring model: an optional flow-start
 * combo box, a scrollable list of rows (checkbox, color picker, caption), a color for deselected
 * elements, select/deselect-all buttons, and optional opacity and thickness sliders. Widget
 * listeners write user actions straight into the model. The model reports each change through
 * ViewListener, which calls updateUI to push the model state back into every widget. Item rows are
 * rebuilt only when the model's item list no longer matches the existing widgets. The listener
 * registered in the constructor is removed again by cleanup.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.color;

import com.zalvevio.api.clc.editors.sidepanel.SidePanelTools;
import com.zalvevio.api.clc.gui.GridBagConstraintsBuilder;
import com.zalvevio.api.clc.gui.palette.MaxHeightWhenDockedPanel;
import com.zalvevio.api.clc.util.model.AbstractComboBoxModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.gui.components.ScrollPaneTools;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ScrollPaneConstants;

/**
 * Side panel view for selection of what elements of a Sankey plot to visualize.
 * 
 */
public class SankeyPlotColoringSidePanelView extends SidePanelView {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Placeholder color for the pickers until an update loads the model's colors.
	 */
	private static final Color ANY_COLOR = Color.WHITE;
	
	// The number of ticks on the sliders.
	private static final int SLIDER_TICK_COUNT = 32;
	private static final int SLIDER_MIN = 0;
	/**
	 * Sliders run from 0 to 32, so one tick equals 1/32 of a fraction.
	 */
	private static final int SLIDER_MAX = SLIDER_MIN + SLIDER_TICK_COUNT;
	
	private final JPanel component = new MaxHeightWhenDockedPanel(new GridBagLayout(), 300);
	
	/**
	 * Reused by rebuildItemsIfNecessary when it re-adds contents, so contents always fills the
	 * outer panel.
	 */
	private final GridBagConstraints componentConstraints = new GridBagConstraintsBuilder(0, 0).fillBoth().weightx(1).weighty(1).build();
	
	private final JPanel contents = new JPanel(new GridBagLayout());
	
	/**
	 * Combo box with all options for the user to choose from.
	 */
	private final JLabel flowStartLabel = new JLabel("Flows start at:");
	/**
	 * Its combo model reads the flow-start items live from the coloring model on every query.
	 */
	private final JComboBox<SankeyPlotColoringSidePanelModel.FlowStartItem> flowStartComboBox;
	
	private final JPanel itemsPart;
	private final JScrollPane itemsScrollPane;
	/**
	 * Kept in the same order as model.getItems(), because areItemsUpToDate compares the two lists
	 * index by index.
	 */
	private final List<ItemWidget> itemWidgets = new ArrayList<SankeyPlotColoringSidePanelView.ItemWidget>();
	
	private final JButton selectAllButton = new JButton("Select All");
	private final JButton deselectAllButton = new JButton("Deselect All");
	
	private static final boolean HIDE_COLOR_WIDE = true;
	private final ColorPickerLabel hideColorPicker = ColorPickerLabel.create(ANY_COLOR, "Choose color for deselected elements", null, HIDE_COLOR_WIDE);
	
	// As slider
	private final JLabel alphaLabel = new JLabel("Opacity");
	private final JSlider alphaSlider = createSlider();
	
	// As slider
	private final JLabel fillFractionLabel = new JLabel("Thickness");
	private final JSlider fillFractionSlider = createSlider();
	
	/**
	 * The same instance is added in the constructor and removed in cleanup, so it must not be
	 * replaced.
	 */
	private final transient ViewListener listener = new ViewListener();
	
	public SankeyPlotColoringSidePanelView(SankeyPlotColoringSidePanelModel model) {
		super(model);
		
		// One constraints object is shared by all rows, and gridy is advanced after each add. Rows
		// that are left out therefore leave no empty grid cells.
		GridBagConstraints constraints = newConstraints();
		constraints.weightx = 1;
		
		flowStartComboBox = new JComboBox<SankeyPlotColoringSidePanelModel.FlowStartItem>(new FlowStartComboBoxModel());
		// The combo box fires this for deselect and select events alike, and each time the current
		// selection is pushed to the model. A setSelectedItem in updateFlowStart that changes the
		// selection also lands here.
		flowStartComboBox.addItemListener(e -> {
			final SankeyPlotColoringSidePanelModel.FlowStartItem selectedItem = (SankeyPlotColoringSidePanelModel.FlowStartItem) flowStartComboBox.getSelectedItem();
			model.setSelectedFlowStartItem(selectedItem);
		});
		
		// When this is false, the label and combo box are still built and updated by
		// updateFlowStart, but they are never shown.
		if (model.isFlowStartSelectable()) {
			contents.add(flowStartLabel, constraints);
			constraints.gridy++;
			contents.add(flowStartComboBox, constraints);
			constraints.gridy++;
		}
		
		contents.add(new JLabel("Colors:"), constraints);
		constraints.gridy++;
		
		itemsPart = new JPanel(new GridBagLayout());
		itemsScrollPane = new JScrollPane(itemsPart, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		// Only the scroll pane gets vertical weight, so it takes all spare height. weighty is
		// reset to 0 below for the remaining rows.
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.BOTH;
		ScrollPaneTools.speedUpVerticalScrolling(itemsScrollPane);
		contents.add(itemsScrollPane, constraints);
		constraints.gridy++;
		
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weighty = 0;
		GridBagConstraints hideColorConstraints = newConstraints();
		JPanel hideColorPanel = new JPanel(new GridBagLayout());
		hideColorPanel.add(hideColorPicker, hideColorConstraints);
		hideColorConstraints.gridx++;
		hideColorConstraints.weightx = 1;
		hideColorPanel.add(new JLabel("Color when deselected"), hideColorConstraints);
		contents.add(hideColorPanel, constraints);
		constraints.gridy++;
		
		hideColorPicker.addActionListener(e -> model.setHideColor(hideColorPicker.getColor()));
		
		// These act on the model only. The checkboxes catch up when the model's change
		// notification triggers updateUI.
		selectAllButton.addActionListener(e -> getColoringModel().setAllVisible(true));
		deselectAllButton.addActionListener(e -> getColoringModel().setAllVisible(false));
		final JComponent buttonPanel = SidePanelTools.createHorizontalButtonPanel(selectAllButton, deselectAllButton);
		contents.add(buttonPanel, constraints);
		constraints.gridy++;
		
		if (model.isAlphaSelectable()) {
			contents.add(alphaLabel, constraints);
			constraints.gridy++;
			contents.add(alphaSlider, constraints);
			constraints.gridy++;
			// setFractionOnSlider in updateAlphaSlider fires this listener whenever it moves the
			// slider, writing the rounded value back. For example, alpha 0.3 becomes round(9.6) =
			// 10, and the model receives 10/32 = 0.3125.
			alphaSlider.addChangeListener(e -> model.setAlpha(getFractionFromSlider(alphaSlider)));
		}
		
		if (model.isFillFractionSelectable()) {
			contents.add(fillFractionLabel, constraints);
			constraints.gridy++;
			contents.add(fillFractionSlider, constraints);
			constraints.gridy++;
			fillFractionSlider.addChangeListener(e -> model.setFillFraction(getFractionFromSlider(fillFractionSlider)));
		}
		
		// Registered after every widget exists, so a callback never finds a half-built view. The
		// constructor itself does not call updateUI, so widgets keep their initial values until
		// the first change or outside update.
		model.addListener(listener);
		
		component.add(contents, componentConstraints);
	}
	
	@Override
	public void cleanup() {
		// Stops the model from calling updateUI on a view that is being discarded.
		getColoringModel().removeListener(listener);
		super.cleanup();
	}
	
	private SankeyPlotColoringSidePanelModel getColoringModel() {
		return (SankeyPlotColoringSidePanelModel) getModel();
	}
	
	@Override
	public JComponent getComponent() {
		return component;
	}
	
	/**
	 * Order matters: rows are rebuilt before they are updated, because new rows start blank.
	 * Button enabling runs after the rebuild because it reads the new widget list. The state is
	 * read through getColoringModel.
	 */
	public void updateUI(SidePanelModel model) {
		final SankeyPlotColoringSidePanelModel coloringModel = getColoringModel();
		
		updateFlowStart(coloringModel);
		
		rebuildItemsIfNecessary(coloringModel);
		updateItemWidgets();
		
		updateSelectDeselectEnabled();
		updateHideColor(coloringModel);
		
		updateAlphaSlider(coloringModel);
		updateFillFractionSlider(coloringModel);
	}
	
	private void updateFlowStart(SankeyPlotColoringSidePanelModel model) {
		final SankeyPlotColoringSidePanelModel.FlowStartItem flowStartItem = model.getSelectedFlowStartItem();
		flowStartComboBox.setSelectedItem(flowStartItem);
		final String flowStartSelectionDisabledReason = model.getFlowStartSelectionDisabledReason();
		SidePanelTools.setDisabledIfReason(flowStartLabel, flowStartSelectionDisabledReason);
		SidePanelTools.setDisabledIfReason(flowStartComboBox, flowStartSelectionDisabledReason);
	}
	
	private void updateItemWidgets() {
		for (final ItemWidget widget : itemWidgets) {
			widget.update();
		}
	}
	
	private void updateSelectDeselectEnabled() {
		// An empty item list disables both buttons, since there is nothing to select.
		final boolean hasItems = !itemWidgets.isEmpty();
		
		selectAllButton.setEnabled(hasItems);
		deselectAllButton.setEnabled(hasItems);
	}
	
	private void updateHideColor(SankeyPlotColoringSidePanelModel model) {
		hideColorPicker.setColor(model.getHideColor());
	}
	
	private void updateAlphaSlider(SankeyPlotColoringSidePanelModel model) {
		final double alpha = model.getAlpha();
		setFractionOnSlider(alphaSlider, alpha);
		
		final String alphaDisabledReason = model.getAlphaDisabledReason();
		SidePanelTools.setDisabledIfReason(alphaLabel, alphaDisabledReason);
		SidePanelTools.setDisabledIfReason(alphaSlider, alphaDisabledReason);
	}
	
	private void updateFillFractionSlider(SankeyPlotColoringSidePanelModel model) {
		final double fillFraction = model.getFillFraction();
		setFractionOnSlider(fillFractionSlider, fillFraction);
		
		final String fillFractionDisabledReason = model.getFillFractionDisabledReason();
		SidePanelTools.setDisabledIfReason(fillFractionLabel, fillFractionDisabledReason);
		SidePanelTools.setDisabledIfReason(fillFractionSlider, fillFractionDisabledReason);
	}
	
	/**
	 * Each row has three columns: checkbox, color picker and caption. Only the caption has
	 * horizontal weight, so it absorbs the extra width. Old widgets are discarded, and with them
	 * their listeners.
	 */
	private void rebuildItemsIfNecessary(SankeyPlotColoringSidePanelModel model) {
		if (areItemsUpToDate()) {
			return;
		}
		
		itemsPart.removeAll();
		itemWidgets.clear();
		
		final List<? extends SankeyPlotColoringSidePanelModel.ColorableItem> items = model.getItems();
		GridBagConstraints constraints = newConstraints();
		for (final SankeyPlotColoringSidePanelModel.ColorableItem item : items) {
			final ItemWidget itemWidget = new ItemWidget(item);
			itemWidgets.add(itemWidget);
			
			constraints.weightx = 0;
			itemsPart.add(itemWidget.getCheckbox(), constraints);
			constraints.gridx++;
			itemsPart.add(itemWidget.getColorPicker(), constraints);
			constraints.gridx++;
			
			constraints.weightx = 1;
			itemsPart.add(itemWidget.getLabel(), constraints);
			
			constraints.gridy++;
			constraints.gridx = 0;
		}
		
		// With no items the loop never ran, so the placeholder lands in the first cell at gridy 0.
		if (items.isEmpty()) {
			itemsPart.add(new JLabel("No items available"), constraints);
		}
		
		// The contents panel is re-added to the outer panel, and triggerResize is called so the
		// new rows get laid out.
		component.removeAll();
		component.add(contents, componentConstraints);
		
		triggerResize();
	}
	
	/**
	 * Rows are current only if the sizes match and each position holds the same item by isSameAs.
	 * A reordering such as [A, B] to [B, A] therefore forces a rebuild.
	 */
	private boolean areItemsUpToDate() {
		final SankeyPlotColoringSidePanelModel model = getColoringModel();
		final List<? extends SankeyPlotColoringSidePanelModel.ColorableItem> items = model.getItems();
		
		if (itemWidgets.size() != items.size()) {
			return false;
		}
		
		for (int i = 0; i < itemWidgets.size(); i++) {
			if (!itemWidgets.get(i).isFor(items.get(i))) {
				return false;
			}
		}
		
		return true;
	}
	
	private static double getFractionFromSlider(JSlider slider) {
		int value = slider.getValue();
		// Maps a slider value to a fraction, for example 16 gives 0.5 and 32 gives 1.0.
		return (1.0*value - SLIDER_MIN) / SLIDER_TICK_COUNT;
	}
	
	private static void setFractionOnSlider(JSlider slider, double fraction) {
		// Rounds the fraction to the nearest tick, so 0.5 gives 16. Values outside 0 to 1 are
		// clamped to the slider range by its range model: 1.5 gives 48, which becomes 32.
		int value = (int) Math.round(SLIDER_MIN + (1.0 * SLIDER_TICK_COUNT) * fraction);
		slider.setValue(value);
	}
	
	private static JSlider createSlider() {
		return new JSlider(SLIDER_MIN, SLIDER_MAX);
	}
	
	private static GridBagConstraints newConstraints() {
		return SidePanelTools.newGridBagConstraints();
	}
	
	private void triggerResize() {
		SidePanelTools.triggerResize(this);
	}
	
	// --------------------------------------------------------------------------------------------
	
	private class FlowStartComboBoxModel extends AbstractComboBoxModel<SankeyPlotColoringSidePanelModel.FlowStartItem> {
		
		private static final long serialVersionUID = 1L;
		
		@Override
		public int getSize() {
			// Nothing is cached here: size and elements come from the coloring model each time the
			// combo box asks.
			return getItems().size();
		}

		@Override
		public SankeyPlotColoringSidePanelModel.FlowStartItem getElementAt(int index) {
			return getItems().get(index);
		}
		
		/*
		 * Items of the combo box model reflect whatever set of items that the model
		 * has at the moment.
		 */
		private List<? extends SankeyPlotColoringSidePanelModel.FlowStartItem> getItems() {
			return SankeyPlotColoringSidePanelView.this.getColoringModel().getFlowStartItems();
		}
		
	}
	
	// --------------------------------------------------------------------------------------------
	
	/**
	 * One line in the items part of the side panel.
	 * 
	 */
	private class ItemWidget {
		
		/**
		 * Fixed for the widget's lifetime. A changed item yields a new widget through a rebuild,
		 * not a mutation of this one.
		 */
		private final SankeyPlotColoringSidePanelModel.ColorableItem item;
		
		private final JCheckBox checkbox = new JCheckBox();
		private final ColorPickerLabel colorPicker = ColorPickerLabel.create(ANY_COLOR, "Pick display color", null, false);
		private final JLabel label = new JLabel();
		
		public ItemWidget(SankeyPlotColoringSidePanelModel.ColorableItem item) {
			this.item = item;
			
			final SankeyPlotColoringSidePanelModel model = getColoringModel();
			
			// Each control writes only this row's item. The model captured here is the view's
			// coloring model at construction.
			checkbox.addActionListener(e -> model.setVisible(item, checkbox.isSelected()));
			colorPicker.addActionListener(e -> model.setSpecifiedColor(item, colorPicker.getColor()));
		}
		
		public JCheckBox getCheckbox() {
			return checkbox;
		}
		
		public ColorPickerLabel getColorPicker() {
			return colorPicker;
		}
		
		public JLabel getLabel() {
			return label;
		}
		
		/**
		 * Pulls visibility, color and caption from the model on every update, so a caption change
		 * shows up without a rebuild.
		 */
		public void update() {
			final SankeyPlotColoringSidePanelModel model = getColoringModel();
			
			checkbox.setSelected(model.isVisible(item));
			colorPicker.setColor(model.getSpecifiedColor(item));
			label.setText(item.getCaption());
		}
		
		public boolean isFor(SankeyPlotColoringSidePanelModel.ColorableItem thatItem) {
			// Matches by isSameAs, not by reference, so equivalent items supplied anew by the
			// model keep their existing widgets.
			return item.isSameAs(thatItem);
		}
		
	}
	
	// --------------------------------------------------------------------------------------------
	
	/**
	 * Listens to change events so that the view is up-to-date when changes occur.
	 * Changes do not only occur as part of user operations but can also
	 * be initiated internally in the model.
	 */
	private class ViewListener extends SankeyPlotColoringSidePanelModel.AnyChangeListener {

		@Override
		public void onAnyChange() {
			// Runs for every kind of model change and refreshes the whole view, whatever actually
			// changed.
			final SidePanelModel model = SankeyPlotColoringSidePanelView.this.getModel();
			SankeyPlotColoringSidePanelView.this.updateUI(model);
		}
		
	}
	
}
