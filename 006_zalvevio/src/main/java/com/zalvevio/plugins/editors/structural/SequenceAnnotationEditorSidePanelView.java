/*
 * Shows one checkbox per annotation type from the model's map, plus Select All and Deselect All
 * buttons, and writes the checkbox states back to the model. The panel is built lazily on the
 * first getComponent call; updateUI rebuilds its contents from the model's current map only after
 * that. Each change sends a fresh map of every type's state to the model through setStatus.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * side panel for annotation visibility control
 * 
 * 
 */
class SequenceAnnotationEditorSidePanelView extends SidePanelView {

	private static final long serialVersionUID = -5226980652847729052L;
	/**
	 * Stays null until getComponent is first called; updateUI does nothing before then.
	 */
	private StandardLayout panel = null;
	/**
	 * While true, checkbox listeners return early so a bulk change reaches the model once.
	 */
	private boolean isInTransaction = false;
	/**
	 * Mirrors the checkboxes currently shown; cleared and refilled on every rebuild.
	 */
	private final List<TypeCheckBox> boxList = new ArrayList<TypeCheckBox>();
	private final JButton selectAllButton = new JButton("Select All");
	private final JButton deselectAllButton = new JButton("Deselect All");

	SequenceAnnotationEditorSidePanelView(SequenceAnnotationEditorSidePanelModel model) {
		super(model);
	}

	private SequenceAnnotationEditorSidePanelModel getAnnoModel() {
		return (SequenceAnnotationEditorSidePanelModel) getModel();
	}

	@Override
	public JComponent getComponent() {
		if (panel == null) {
			panel = new StandardLayout();

			updateBoxes();

			selectAllButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The flag brackets the loop so box listeners return early, and the model then
					// gets a single update.
					isInTransaction = true;
					for (Iterator<TypeCheckBox> iter = boxList.iterator(); iter.hasNext();) {
						TypeCheckBox box = iter.next();
						box.setSelected(true);
					}
					isInTransaction = false;
					notifyModel();
				}
			});

			deselectAllButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					isInTransaction = true;
					for (Iterator<TypeCheckBox> iter = boxList.iterator(); iter.hasNext();) {
						TypeCheckBox box = iter.next();
						box.setSelected(false);
					}
					isInTransaction = false;
					notifyModel();
				}
			});
		}

		return panel;
	}

	private void updateBoxes() {
		Map<String, Boolean> map = getAnnoModel().getMap();

		boxList.clear();

		// Requires a non-null map from the model. Types are sorted ignoring case, so "gene",
		// "CDS", "exon" show as CDS, exon, gene.
		List<String> types = new ArrayList<String>(map.keySet());
		Collections.sort(types, String.CASE_INSENSITIVE_ORDER);

		for (Iterator<String> iter = types.iterator(); iter.hasNext();) {
			String type = iter.next();
			Boolean isSelected = map.get(type);

			TypeCheckBox typeCheckBox = new TypeCheckBox(type);
			// A type with no stored state is shown as checked.
			if (isSelected != null) {
				typeCheckBox.setSelected(isSelected);
			} else {
				typeCheckBox.setSelected(true);
			}
			typeCheckBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (isInTransaction) {
						return;
					}
					notifyModel();
				}
			});
			panel.addComp(typeCheckBox);
			boxList.add(typeCheckBox);
		}

		// The buttons are re-added after the boxes on each rebuild, keeping them below the list.
		panel.addComp(selectAllButton);
		panel.addComp(deselectAllButton);
	}

	private void notifyModel() {
		// The map is built only from the shown boxes, so it replaces the model's map rather than
		// merging into it.
		Map<String, Boolean> m = new HashMap<String, Boolean>();
		for (Iterator<TypeCheckBox> iter = boxList.iterator(); iter.hasNext();) {
			TypeCheckBox box = iter.next();
			m.put(box.type, Boolean.valueOf(box.isSelected()));
		}
		getAnnoModel().setStatus(m);
	}

	public void updateUI(SidePanelModel model) {
		if (panel != null) {
			// Old components are removed first; without this a rebuild would add duplicate boxes
			// and buttons.
			panel.removeAll();
			updateBoxes();
			panel.revalidate();
		}
	}

	private class TypeCheckBox extends JCheckBox {

		private static final long serialVersionUID = -1009553347192131024L;
		/**
		 * The type string is the key written back to the model in notifyModel.
		 */
		public String type;

		public TypeCheckBox(String type) {
			super(type);
			this.type = type;
		}
	}

}
