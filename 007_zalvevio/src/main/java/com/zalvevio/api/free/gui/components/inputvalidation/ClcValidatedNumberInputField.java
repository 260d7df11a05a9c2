package com.zalvevio.api.free.gui.components.inputvalidation;

import com.zalvevio.api.clc.util.string.NumberFormatTools;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Field that validates numerical values to the current locale. The internal
 * format is the same as used internally by number formats and similar.
 */
public abstract class ClcValidatedNumberInputField extends
        ClcValidatedInputField {
    private static final long serialVersionUID = 694138626012212250L;

    @Override
    public final boolean canValidate() {
        // Final, so subclasses narrow the accepted values by overriding getValidatedNumber
        // instead.
        return getValidatedNumber() != null;
    }

    protected Number getValidatedNumber() {
        NumberFormat nf = NumberFormatTools.getNumberFormatForFormat();
        ParsePosition pos = new ParsePosition(0);
        // Upper-casing lets a lower-case exponent marker parse. The text is valid only if the
        // parse consumed all of it: "12abc" stops at index 2 and is rejected. Empty text never
        // parses.
        Number n = nf.parse(getText().toUpperCase(), pos);
        return (n != null && pos.getIndex() == getText().length()) ? n : null;
    }
}
