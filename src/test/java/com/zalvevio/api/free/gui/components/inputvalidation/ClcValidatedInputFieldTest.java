package com.zalvevio.api.free.gui.components.inputvalidation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Checking what is typed into the number fields of tool wizards and side panels before the value is taken.
 */
class ClcValidatedInputFieldTest {

    private static boolean accepts(ClcValidatedInputField field, String typed) {
        field.getTextFieldComponent().setText(typed);
        return field.canValidate();
    }

    /** The integer field of the wizard widgets and the box plot's box width. */
    @Test
    void integerFieldTakesOnlyWholeNumbers() {
        ClcIntegerInputField field = new ClcIntegerInputField();
        assertTrue(accepts(field, "42"));
        assertEquals(42, field.getValue());
        assertTrue(accepts(field, "-3"));
        assertFalse(accepts(field, "2.5"));
        assertFalse(accepts(field, "12abc"));
        assertFalse(accepts(field, ""));
        assertThrows(IllegalArgumentException.class, field::getValue);
    }

    /** The number of bootstrap replicates of the tree construction must be positive. */
    @Test
    void positiveFieldRefusesZeroAndNegatives() {
        ClcPositiveIntegerInputField field = new ClcPositiveIntegerInputField();
        assertTrue(accepts(field, "100"));
        assertEquals(100, field.getValue());
        assertFalse(accepts(field, "0"));
        assertFalse(accepts(field, "-5"));
        field.setValue(0);
        assertEquals("", field.getTextFieldComponent().getText());
    }

    /** The box plot's whisker range: a decimal number, written back as it is read. */
    @Test
    void doubleFieldReadsWhatItWrites() {
        ClcDoubleInputField field = new ClcDoubleInputField();
        field.setValue(1.5);
        assertTrue(field.canValidate());
        assertEquals(1.5, field.getValue(), 0);
        assertFalse(accepts(field, "1.5x"));
        field.setValue(Double.NaN);
        assertFalse(field.canValidate());
    }
}
