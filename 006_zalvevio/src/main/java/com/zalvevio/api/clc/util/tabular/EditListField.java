/*
 * Offers a fixed list of choices as vertically stacked radio buttons in one ButtonGroup, so at
 * most one can be selected. getValueToSet returns the label of the selected button, or an empty
 * string when none is selected; setCurrentValue selects the button whose label equals the given
 * value and leaves the selection unchanged when none matches.
 */
package com.zalvevio.api.clc.util.tabular;

import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class EditListField extends JPanel implements EditDataAction.ValueComponent {

    private static final long serialVersionUID = 225268935340107098L;

    List<JRadioButton> buts = new ArrayList<JRadioButton>();

    public EditListField(String[] values) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        ButtonGroup g = new ButtonGroup();

        for (int i = 0; i < values.length; i++) {
            JRadioButton rbut = new JRadioButton(values[i]);
            buts.add(rbut);
            add(rbut);
            g.add(rbut);
        }
    }

    @Override
    public String getValueToSet() {
        for (JRadioButton but : buts) {
            if (but.isSelected()) {
                return but.getText();
            }
        }
        return "";
    }

    @Override
    public void setCurrentValue(String value) {
        for (JRadioButton but : buts) {
            // value must be non-null; EditDataAction passes only a non-null common value here.
            if (value.equals(but.getText())) {
                but.setSelected(true);
            }
        }
    }

}
