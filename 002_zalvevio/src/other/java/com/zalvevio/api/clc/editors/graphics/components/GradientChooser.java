/*
 * Shows a colour gradient model as a slider with a drop-down of preset gradients and a row of
 * start and end labels beneath it, and keeps all three in step with the model. A listener on the
 * model moves the slider limits and refreshes the labels, while picking an item in the combo box
 * writes the chosen index back to the model. Clicking the slider's gradient strip opens the combo
 * box's list as a popup just under the strip.
 */
package com.zalvevio.api.clc.editors.graphics.components;

import com.zalvevio.api.clc.graphics.components.ColorGradient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.basic.BasicComboPopup;

public class GradientChooser extends JPanel {

	private static final long serialVersionUID = -3288820984434839160L;
	private final ColorGradientModel model;
	private JComponent stringsPanel;
	private JLabel startLabel;
	private JLabel endLabel;
	GradientSlider slider;
	JComboBox box;

	public GradientChooser(final ColorGradientModel model) {
		super(new GridBagLayout());
		this.model = model;
		
		model.addListener(new GradientModelAdapter() {
			// Set between changeStarting and changeEnding so that, off the alternate path, limit
			// updates during a change leave the slider start alone; the end is always updated.
			private boolean isChanging = false;
			
			@Override
			public void stringsChanged() {
				updateStringsPanel(false);
			}
			
			@Override
			public void changeStarting() {
				isChanging = true;
			}
			
			@Override
			public void changeEnding() {
				isChanging = false;
			}
			
			@Override
			public void limitChanged() {
				if (!ColorGradientModel.useAlternatePath){
					if (isChanging) return;
					slider.setStart(model.getStart());
				}
				slider.setEnd(model.getEnd());
			}
		});
		
		box = new JComboBox(model.getGradients());
		box.setSelectedItem(model.getSelected());
		box.setRenderer(new ListCellRenderer() {
			// One shared component is reused for every cell, so each call must reset its gradient
			// and border.
			private final ColorGradientComponent comp = new ColorGradientComponent(null);
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected, boolean hasFocus) {
					Color border = Color.BLACK;
					if (!ColorGradientModel.useAlternatePath){
						if (isSelected) {
							border = Color.WHITE;
						}
						comp.setGradient((ColorGradient) value);
						comp.setBorderColor(border);
						// The cell width matches the strip inside the slider, e.g. a 200-pixel
						// slider with a margin of 5 gives 200 - 10 - 2 = 188, at a fixed height of
						// 15.
						comp.setPreferredSize(new Dimension(slider.getPreferredSize().width - (slider.getMargin()*2) - 2, 15));
					}
				return comp;
			}
			
		});
		
		slider = new GradientSlider(model);
		
		box.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				model.setSelected(box.getSelectedIndex());
			}
		});
		
		final BasicComboPopup popup = new BasicComboPopup(box);
		slider.getGradientComp().addMouseListener(new MouseAdapter() {
			// Lets a second click close the popup when the alternate path is off.
			boolean isShown = false;
			
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!ColorGradientModel.useAlternatePath){
					if (isShown) {
						popup.setVisible(false);
						isShown = false;
						return;
					}
				}
				
				ColorGradientComponent comp = slider.getGradientComp();
				int x = slider.getMargin();
				int y = comp.getHeight();
				popup.show(comp, x, y);
				isShown = true;
				// A one-shot listener that hides the popup after the next selection and then
				// removes itself, so listeners do not pile up across clicks.
				box.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						popup.setVisible(false);
						box.removeItemListener(this);
					}
				});
			}
		});
		
		GridBagConstraints c = new GridBagConstraints(0, 0, 1,1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0);
		add(slider, c);
		
		
		stringsPanel = new JPanel(new GridBagLayout());
		startLabel = new JLabel();
		endLabel = new JLabel();
		GridBagConstraints ec = new GridBagConstraints(0, 0, 1,1, 1.0, 0.0, GridBagConstraints.WEST, 0, new Insets(0,0,0,0), 0, 0);
		stringsPanel.add(startLabel, ec);
		ec.gridx = 1; ec.anchor = GridBagConstraints.EAST;
		stringsPanel.add(endLabel, ec);
		// Reuses the slider's constraints one row lower, so the labels sit directly under the
		// slider.
		c.gridy++;
		add(stringsPanel, c);
		updateStringsPanel(true);
	}

	final void updateStringsPanel(boolean initial) {
		boolean alternatePath = ColorGradientModel.useAlternatePath;
		String startString = model.getStartString();
		String endString = model.getEndString();
		// The labels show whenever a start string exists, or, off the alternate path, when an end
		// string exists.
		stringsPanel.setVisible((!alternatePath && endString != null) || (startString != null));
		startLabel.setText(startString);
		endLabel.setText(endString);
		stringsPanel.setPreferredSize(new Dimension(slider.getPreferredSize().width, 
				startLabel.getPreferredSize().height));
		if (!alternatePath){
			// During construction the layout is still being built, so revalidation is skipped;
			// later calls relayout before repainting.
			if (initial) return;
			revalidate();
		}
		repaint();
	}
	
	
	
	

}
