/*
 * Side panel that shows one check box per key of the model's shown-types map, sorted
 * case-insensitively, followed by Select All and Deselect All buttons. The layout, the check boxes
 * and the button listeners are created lazily on the first getComponent call, and updateUI
 * rebuilds the boxes only after that has happened. Every change is written back by pushSelection
 * as a new map from each check box key to its selected state. The updating flag is set while a
 * button changes all boxes, and SelectionChangeListener skips pushing while it is true, so a
 * button press ends in a single push.
 */
package com.zalvevio.plugins.editors.structural;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.StandardLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

class FilterSidePanelView extends SidePanelView {

	private static final long serialVersionUID = -5226980652847729052L;
	/**
	 * Stays null until getComponent runs; updateUI uses this to skip rebuilding a panel that was
	 * never shown.
	 */
	private StandardLayout layout = null;
	boolean updating = false;
	private final List<FilterCheckBox> checkBoxes = new ArrayList<FilterCheckBox>();
	private final JButton selectAllButton = new JButton("Select All");
	private final JButton deselectAllButton = new JButton("Deselect All");

	FilterSidePanelView(ShownAnnotationTypesModel model) {
		super(model);
	}

	private ShownAnnotationTypesModel getFilterModel() {
		return (ShownAnnotationTypesModel) getModel();
	}

	@Override
	public JComponent getComponent() {

		// The button listeners are added inside this block so they are registered exactly once,
		// however often getComponent is called.
		if (layout == null) {
			layout = new StandardLayout();
			buildCheckBoxes();

			selectAllButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					updating = true;
					for (FilterCheckBox filterCheckBox : checkBoxes) {
						filterCheckBox.setSelected(true);
					}

					updating = false;
					// Pushed once, after the loop, so the model gets one map with every box
					// selected instead of one update per box.
					pushSelection();
				}
			});

			deselectAllButton.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					updating = true;
					for (FilterCheckBox filterCheckBox : checkBoxes) {
						filterCheckBox.setSelected(false);
					}

					updating = false;
					pushSelection();
				}
			});
		}

		return layout;
	}

	private void buildCheckBoxes() {
		final Map<String, Boolean> shownTypes = getFilterModel().getShownTypes();

		// Cleared first so a rebuild from updateUI does not keep boxes from the previous build
		// alongside the new ones.
		checkBoxes.clear();

		List<String> sorted = new ArrayList<String>(shownTypes.keySet());
		// Case-insensitive order places "beta" before "Gamma", which a plain String sort would
		// not.
		Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);

		for (String key : sorted) {
			Boolean value = shownTypes.get(key);
			FilterCheckBox checkBox = new FilterCheckBox(key);
			// A key mapped to null counts as shown and starts selected.
			if (value != null) {
				checkBox.setSelected(value);
			} else {
				checkBox.setSelected(true);
			}
			checkBox.addActionListener(new SelectionChangeListener(this));

			layout.addComp(checkBox);
			checkBoxes.add(checkBox);
		}

		// The buttons are re-added after the boxes on every build because updateUI's removeAll
		// also removes them.
		layout.addComp(selectAllButton);
		layout.addComp(deselectAllButton);
	}

	final void pushSelection() {
		// Only keys that have a check box appear in the pushed map, so a key added to the model
		// after the last build is left out until the panel is rebuilt.
		Map<String, Boolean> result = new HashMap<String, Boolean>();
		for (FilterCheckBox checkBox : checkBoxes) {
			result.put(checkBox.key, checkBox.isSelected());
		}
		getFilterModel().setShownTypes(result);
	}

	public void updateUI(SidePanelModel newModel) {
		if (layout != null) {
			layout.removeAll();
			buildCheckBoxes();
			layout.revalidate();
		}
	}

	private class FilterCheckBox extends JCheckBox {

		private static final long serialVersionUID = -1009553347192131024L;
		/**
		 * Holds the model key for this box; it equals the label text passed to the constructor.
		 */
		public String key;

		public FilterCheckBox(String label) {
			super(label);
			key = label;
		}
	}

	class SelectionChangeListener implements ActionListener {

		final FilterSidePanelView view;

		SelectionChangeListener(FilterSidePanelView view) {
			this.view = view;
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			// Skips the push while a Select All or Deselect All loop is running, leaving it to the
			// button handler.
			if (!view.updating) {
				view.pushSelection();
			}
		}
	}
}
