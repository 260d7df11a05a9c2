/*
 * Checks the text on every key release with the parser of the value type, trimmed and skipped when
 * empty. A parse failure sends the same problem and message to every registered observer. A
 * successful parse notifies nobody, so observers get no signal when the text becomes valid again.
 * A value type other than integer, long or double parses nothing and never reports.
 */
package com.zalvevio.client.thin.gui.editors;

import java.util.ArrayList;
import java.util.List;

import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.TextBox;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeDouble;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeInteger;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeLong;

/**
 * A text box for an integer, long or double value; its observers are told when the text
 * is no number of that type.
 */
public class NumericalTextBox extends TextBox {

    /**
     * NOT_AN_INTEGER is used for integer and long types, and NOT_A_NUMBER for double.
     */
    public enum FORMAT_PROBLEM {
        NOT_A_NUMBER, NOT_AN_INTEGER
    }

    private final AlgoParameterValueType valueType;
    private final List<NumericalTextBoxFormatObserver> observers = new ArrayList<NumericalTextBoxFormatObserver>();

    public NumericalTextBox(AlgoParameterValueType valueType) {
        this.valueType = valueType;
        addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                validate();
            }
        });
    }

    public void addInputValidationObserver(NumericalTextBoxFormatObserver observer) {
        observers.add(observer);
    }

    private void validate() {
        String text = getText().trim();
        // Empty or blank text counts as no value and is not reported.
        if (text.length() == 0) {
            return;
        }
        try {
            // For an integer type, "3.5" fails and reports NOT_AN_INTEGER with "'3.5' is not a
            // whole number"; for a double type, "abc" reports NOT_A_NUMBER, while "1e3" passes.
            if (valueType instanceof ValueTypeInteger) {
                Integer.parseInt(text);
            } else if (valueType instanceof ValueTypeLong) {
                Long.parseLong(text);
            } else if (valueType instanceof ValueTypeDouble) {
                Double.parseDouble(text);
            }
        } catch (NumberFormatException e) {
            boolean integral = valueType instanceof ValueTypeInteger || valueType instanceof ValueTypeLong;
            FORMAT_PROBLEM problem = integral ? FORMAT_PROBLEM.NOT_AN_INTEGER : FORMAT_PROBLEM.NOT_A_NUMBER;
            String message = integral ? "'" + text + "' is not a whole number" : "'" + text + "' is not a number";
            for (NumericalTextBoxFormatObserver observer : observers) {
                observer.update(problem, message);
            }
        }
    }
}
