package com.zalvevio.api.clc.util.tabular;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * 
 * A list of radio buttons.
 * 
 * 
 */
public class EditListField extends JPanel implements EditDataAction.ValueComponent {
	private static final long serialVersionUID = 225268935340107098L;

	/**
	 * Kept in insertion order so getValue can scan for the selected button.
	 */
	List<JRadioButton> buts = new ArrayList<JRadioButton>();

	/**
	 * Initialized with an array of names
	 * 
	 * @param names
	 *            valid names to be part of the radio buttons
	 */
	public EditListField(String[] names) {
		super();
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		ButtonGroup gr = new ButtonGroup();
		for (int i = 0; i < names.length; i++) {
			JRadioButton rb = new JRadioButton(names[i]);
			buts.add(rb);
			add(rb);
			gr.add(rb);
		}

	}

	/**
	 * Returns a single string for a selected name
	 */
	@Override
	public Object getValue() {
		// No button is selected at first, so an untouched panel yields the empty string, as does
		// an empty names array.
		for (Iterator<JRadioButton> iter = buts.iterator(); iter.hasNext();) {
			JRadioButton rb = (JRadioButton) iter.next();
			if (rb.isSelected()) {
				return rb.getText();
			}
		}

		return "";
	}

}
