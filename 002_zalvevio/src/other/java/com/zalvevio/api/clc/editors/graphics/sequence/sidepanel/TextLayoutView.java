/*
 * Side-panel view that edits a TextLayoutModel through a bold check box, a font combo box and a
 * text size combo box. Each control's listener writes its value straight into the model, and
 * updateUI copies the model back into the controls. createUI builds the controls once. fillPanel
 * rebuilds the panel's rows, so setIncludeFont and setIncludeBold can hide or show the font and
 * bold rows.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TextLayoutView extends SidePanelView {
	
	private static final long serialVersionUID = 2661626104049596237L;

	private ParameterPanel panel = null;
	
	private JCheckBox isBoldBox;
	private JComboBox<String> fontNameBox;
	private JComboBox<String> textSizeBox;

	/**
	 * Both flags default to true, so a new view shows all three rows.
	 */
	private boolean includeFont = true;
	private boolean includeBold = true;
	
	public TextLayoutView(TextLayoutModel model) {
		super(model);
		createUI();
	}
	
	public void setBoldText(String text) {
		isBoldBox.setText(text);
	}
	
	/**
	 * The panel's rows are rebuilt at once to reflect the new flag.
	 */
	public void setIncludeBold(boolean includeBold){
		this.includeBold = includeBold;
		fillPanel();
	}
	
	public void setIncludeFont(boolean includeFont){
		this.includeFont = includeFont;
		fillPanel();
	}
	
	private void createUI() {
		if (panel == null) {
			
			isBoldBox = new JCheckBox("Bold");
			// Every change event calls setBold, not only selection changes; the model ignores
			// calls that leave the value unchanged.
			isBoldBox.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent arg0) {
					((TextLayoutModel) getModel()).setBold(isBoldBox.isSelected());
				}			
			});

			fontNameBox = new JComboBox<>(((TextLayoutModel) getModel()).getFontNames());
			fontNameBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent arg0) {
					((TextLayoutModel) getModel()).setFontNumber(fontNameBox.getSelectedIndex());
				}
			});
			// Keeps the preferred width at 150 pixels and keeps the combo box's own preferred
			// height.
			fontNameBox.setPreferredSize(new Dimension(150, fontNameBox.getPreferredSize().height));
			
			textSizeBox = new JComboBox<>(((TextLayoutModel) getModel()).getTextSizeNames());
			textSizeBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent arg0) {
					((TextLayoutModel) getModel()).setTextSize(textSizeBox.getSelectedIndex());
				}
			});

			panel = new ParameterPanel();
			fillPanel();
		}	
	}
	
	private void fillPanel(){
		// createUI assigns panel before it calls fillPanel, so this nested call does nothing and
		// cannot recurse.
		createUI();
		// Clearing first lets repeated calls swap rows in and out without duplicating them.
		panel.removeAll();
		panel.addPair(new ParameterPair("Text size", textSizeBox));
		if(includeFont){
			// Adds a label row with no component, followed by the combo box on a row of its own.
			panel.addPair(new ParameterPair("Font", null));
			panel.addPair(fontNameBox);
		}
		if(includeBold)
			panel.addPair(isBoldBox);
	}

	public JComponent getComponent() {
		createUI();
		return panel;
	}
	
	public void updateUI(SidePanelModel model){
		createUI();
		// Setting the controls fires their listeners, which write the same values back; the
		// model's setters return early when nothing changes.
		isBoldBox.setSelected(((TextLayoutModel) getModel()).isBold());
		fontNameBox.setSelectedIndex(((TextLayoutModel) getModel()).getFontNumber());
		textSizeBox.setSelectedIndex(((TextLayoutModel) getModel()).getTextSize());
	}
}
