/*
 * Edits an integer criterion value with a spinner bounded by min and max that steps by step and
 * starts at min; values travel as decimal text.
 */
package com.zalvevio.api.clc.search.api;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public final class IntegerValueComponent implements ValueComponent{

    private JSpinner spinner;
    
    public IntegerValueComponent(int min, int max, int step){
        spinner = new JSpinner(new SpinnerNumberModel(min, min, max, step));
    }
    
    @Override
    public JComponent getComponent() {
        return spinner;
    }

    @Override
    public String getValue() {
        Object value = spinner.getValue();
        if(value == null){
            return null;
        }
        return value.toString();
    }

    @Override
    public void setValue(String value) {
        // Integer.parseInt throws NumberFormatException for non-numeric or null text.
        spinner.setValue(Integer.parseInt(value));
    }

}
