/*
 * Binds a JTextField to a number value held elsewhere: subclasses supply getString to read the
 * stored value and setString to store typed text, returning the value actually stored. Typing
 * reaches setString through a document listener, and update pushes the stored value back into the
 * field. A shared silence counter stops each of these paths from triggering the other. Half-typed
 * text, such as a lone minus or a trailing exponent marker, is held back from setString, and when
 * decimals are supported such text is replaced by the stored value on focus loss.
 */
package com.zalvevio.api.clc.gui.components;

import com.zalvevio.api.clc.gui.events.AnyChangeDocumentListener;
import com.zalvevio.api.clc.util.NonNegativeCount;
import com.zalvevio.api.clc.util.string.NumberFormatTools;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public abstract class NumberInputWidget {

    /**
     * The exponent marker is matched in lower and upper case, alone or followed by a minus, since
     * each of these can begin a number that is still being typed.
     */
    private final String decimalSeparator = NumberFormatTools.getDecimalSeparator();
    private final String exponentSeparator = NumberFormatTools.getExponentSeparator();
    private final String exponentSeparatorLc = exponentSeparator.toLowerCase();
    private final String exponentSeparatorLcWithMinus = exponentSeparatorLc + "-";
    private final String exponentSeparatorUc = exponentSeparator.toUpperCase();
    private final String exponentSeparatorUcWithMinus = exponentSeparatorUc + "-";


    /**
     * getFieldWidth is called from this initializer, before any subclass constructor body runs, so
     * an override must not depend on the subclass's own fields.
     */
    private final JTextField textField = new JTextField(getFieldWidth());
    /**
     * Nonzero while this widget is itself writing the field or handing text to setString; update
     * and the document listener both return early while it is nonzero.
     */
    private final NonNegativeCount silenceCount = new NonNegativeCount();

    public NumberInputWidget() {
        textField.getDocument().addDocumentListener(new SetOnChangeListener());
        textField.addFocusListener(new SetOnFocusLostListener());
    }

    protected int getFieldWidth() {
        return 4;
    }

    protected boolean isSupportsNegative() {
        return false;
    }

    protected boolean isSupportsDecimal() {
        return false;
    }

    public JComponent getComponent() {
        return textField;
    }

    /**
     * Updates the textfield to reflect changes in the backing store.
     */
    public void update() {
        if (silenceCount.isNotZero()) {
            return;
        }
        silenceCount.increment();
        try {
            String s = getString();
            textField.setText(s);
        } finally {
            silenceCount.decrement();
        }
    }

    protected abstract String getString();

    /**
     * @return the value which was eventually set
     */
    protected abstract String setString(String value);

    private boolean isPendingValue(String s) {
        if (isPendingSign(s)) {
            return true;
        }
        if (isPendingDecimal(s)) {
            return true;
        }
        if (isPendingExponent(s)) {
            return true;
        }
        return false;
    }

    private boolean isPendingSign(String s) {
        if (!isSupportsNegative()) {
            return false;
        }
        return "-".equals(s);
    }

    private boolean isPendingDecimal(String s) {
        if (!isSupportsDecimal()) {
            return false;
        }
        if (!s.contains(decimalSeparator)) {
            return false;
        }
        if (s.endsWith(decimalSeparator)) {
            return true;
        }
        // Any text holding the separator and ending in 0 counts as pending, so "0.0" is not stored
        // while "0.03" is; on focus loss such text is replaced by the stored value.
        if (s.endsWith(("0"))) {
            // E.g ".003" in process of being typed
            return true;
        }
        return false;
    }

    private boolean isPendingExponent(String s) {
        if (!isSupportsDecimal()) {
            return false;
        }
        if (s.endsWith(exponentSeparatorLc) || s.endsWith(exponentSeparatorLcWithMinus)
                || s.endsWith(exponentSeparatorUc) || s.endsWith(exponentSeparatorUcWithMinus)) {
            return true;
        }
        return false;
    }

    private class SetOnChangeListener extends AnyChangeDocumentListener {

        @Override
        protected void update() {
            if (silenceCount.isNotZero()) {
                return;
            }
            silenceCount.increment();
            try {
                String newValue = textField.getText();
                // Returning here leaves the partial text in the field without touching the store.
                if (isPendingValue(newValue)) {
                    return;
                }
                String actualSetValue = setString(newValue);
                // A Swing document may not be changed from inside its own listener notification,
                // so the correction is deferred to a later turn of the event-dispatch thread.
                if (!newValue.equals(actualSetValue)) {
                    SwingUtilities.invokeLater(() -> updateToActuallySet(actualSetValue));
                }
            } finally {
                silenceCount.decrement();
            }
        }

        private void updateToActuallySet(String actualSetValue) {
            // Raising the counter keeps the corrected text from being sent back through setString.
            silenceCount.increment();
            try {
                textField.setText(actualSetValue);
            } finally {
                silenceCount.decrement();
            }
        }
    }

    /** Restores the recorded value if the field loses focus while holding an incomplete number */
    private class SetOnFocusLostListener extends FocusAdapter {
        @Override
        public void focusLost(FocusEvent e) {
            if (!isSupportsDecimal()) {
                // Only if floating point numbers are supported
                return;
            }
            String value = textField.getText();
            if (isPendingValue(value)) {
                // value is incomplete, e.g. "12.", so restore the last recorded value
                String recordedValue = getString();
                textField.setText(recordedValue);
            }
        }

    }

}
