/*
 * Lets the user edit font size, font name, bold and italic, and optionally a text color, through a
 * collapsible section whose controls read from and write to a FontEditWrapper. The constructor
 * fills each control from the wrapper only after attaching its listener, so later user changes go
 * straight back to the wrapper. updateUI repeats that read, and the listeners write the same
 * values back. Text color is handled by a ColorPicker that is created only when a
 * FontEditColorWrapper is given.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.free.gui.components.FlippingTitleComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Makes it possible to edit the font name, size and style and, optionally, the text color.
 */
public class FontView extends FlippingTitleComponent {
	private static final long serialVersionUID = 2500004154036576267L;

	/**
	 * Holds the font state this view edits; the listeners and updateUI both use it.
	 */
	private final FontEditWrapper wrapper;
	private final JComboBox<String> fontField;
	private final JComboBox<String> fontName;
	private final JCheckBox fontBold, fontItalic;
	/**
	 * Stays null when no color wrapper was given, so every use has to check for null first.
	 */
	private final SidePanelModelViewSynchronizer.ColorPicker textColor;
	private final JPanel panel;

	/**
	 * This interface describes the functionality that
	 * the FontView component will interact with. 
	 */
	public interface FontEditWrapper {
		int getFontSize();

		boolean getIsBold();

		boolean getIsItalic();

		/**
		 * The font index is used directly as an index into the FontSettings.getFontNames() combo
		 * box, so both must use the same order.
		 */
		int getFontIndex();

		void setFontSize(int i);

		void setBold(boolean b);

		void setItalic(boolean b);

		void setFontIndex(int i);
	}

	/**
	 * Needs to be implemented to allow the FontView to set and get the color of the text
	 */
	public interface FontEditColorWrapper {
		/**
		 * Called only by the text color picker, and only when a color wrapper was passed to the
		 * constructor.
		 */
		void setColor(Color c);

		Color getColor();
	}

	public FontView(final FontEditWrapper wrapper, String name) {
		this(wrapper, null, name);
	}

	public FontView(final FontEditWrapper wrapper, FontEditColorWrapper colorWrapper, String name) {
		super(name, new JPanel(), 15, true, true);
		this.wrapper = wrapper;
		// Gets back the component handed to the superclass and casts it, so that component has to
		// be a JPanel.
		panel = (JPanel) getComponent();
		fontField = new JComboBox<String>(FontSettings.POSSIBLE_SIZES);
		fontField.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(@SuppressWarnings("unused") ItemEvent e) {
				// This reads the current selection, not the item in the event, so the two events
				// of one change (old item deselected, new item selected) both write the same new
				// size.
				Integer fontSize = Integer.parseInt((String)fontField.getSelectedItem());
				wrapper.setFontSize(fontSize);
			}
		});
		int fontSize = wrapper.getFontSize();
		int count;
		// The wrapper's size must be one of POSSIBLE_SIZES. A size equal to the third entry stops
		// with count 2, but a size not in the list leaves count at the array length, which
		// setSelectedIndex rejects.
		for (count = 0; count < FontSettings.POSSIBLE_SIZES.length; count++){
			if(fontSize == Integer.parseInt(FontSettings.POSSIBLE_SIZES[count])){
				break;
			}
		}   
		fontField.setSelectedIndex(count);

		fontName = new JComboBox<String>(FontSettings.getFontNames());
		fontName.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(@SuppressWarnings("unused") ItemEvent e) {
				int index = fontName.getSelectedIndex();
				// A combo box reports -1 when nothing is selected, and that index is not passed
				// on.
				if(index != -1) {
					wrapper.setFontIndex(index);
				}
			}
		});
		fontName.setSelectedIndex(wrapper.getFontIndex());
		fontName.setPreferredSize(new Dimension(150, 25));

		fontBold = new JCheckBox("Bold");
		fontBold.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Every state other than DESELECTED counts as bold, so a SELECTED event sets bold
				// to true.
				boolean isBold = e.getStateChange() != ItemEvent.DESELECTED;
				wrapper.setBold(isBold);
			}
		});

		// This runs after the listener is added, so a true value fires the listener and writes
		// true back. A false value changes nothing and fires no event.
		fontBold.setSelected(wrapper.getIsBold());

		fontItalic = new JCheckBox("Italic");
		fontItalic.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {

				boolean isItalic = e.getStateChange() != ItemEvent.DESELECTED;
				wrapper.setItalic(isItalic);
			}
		});

		fontItalic.setSelected(wrapper.getIsItalic());

		panel.setLayout(new GridBagLayout());

		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1;
		JLabel font = new JLabel("Font ");

		panel.add(font, gc);
		// With REMAINDER the font name combo ends the first row, so the size label starts a new
		// row.
		gc.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(fontName, gc);

		GridBagConstraints gc2 = new GridBagConstraints();
		gc2.fill = GridBagConstraints.BOTH;
		gc2.weightx = 1;
		JLabel fSize = new JLabel("Font size ");
		panel.add(fSize, gc2);
		gc2.gridwidth = GridBagConstraints.REMAINDER;

		panel.add(fontField, gc2);
		// gc2 keeps REMAINDER, so the bold box, the italic box and the color row each take a full
		// row of their own.
		panel.add(fontBold, gc2);
		panel.add(fontItalic, gc2);

		if (colorWrapper != null) {
			textColor = new SidePanelModelViewSynchronizer.ColorPicker("Text color") {
				private static final long serialVersionUID = 1L;

				@Override
				public void modelChanged() {
					// Pulls the color from the wrapper when updateUI refreshes the view;
					// componentChanged does the reverse and pushes the user's pick.
					setColor(colorWrapper.getColor());
				}

				@Override
				public void componentChanged() {
					colorWrapper.setColor(getColor());
				}
			};
			panel.add(NodeSettingsView.createColorComponent(textColor, new JLabel("Text color")), gc2);
		} else {
			textColor = null;
		}
		setOpen(false);
	}

	public JPanel getPanel(){
		return panel;
	}

	@Override
	public void updateUI() {
		// fontField is null until the constructor assigns it, so an updateUI call made earlier,
		// for example during superclass construction, does nothing.
		if (fontField == null) {
			return;
		}

		int fontSize = wrapper.getFontSize();
		int count;
		for (count = 0; count < FontSettings.POSSIBLE_SIZES.length; count++){
			if(fontSize == Integer.parseInt(FontSettings.POSSIBLE_SIZES[count])){
				break;
			}
		}

		// Uses the same lookup as the constructor and has the same rule: a size outside
		// POSSIBLE_SIZES gives an index past the end.
		fontField.setSelectedIndex(count);
		fontName.setSelectedIndex(wrapper.getFontIndex());
		fontBold.setSelected(wrapper.getIsBold());
		fontItalic.setSelected(wrapper.getIsItalic());
		if (textColor != null) {
			textColor.modelChanged();
		}
	}

}
