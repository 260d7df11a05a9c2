/*
 * Binds a validated numeric text field to a model value and shows a status icon beside it: empty
 * when idle, a stopwatch while parsing is pending, and a warning with a tooltip on error. update
 * copies the model value into the field. Edits go through the enlisted validation manager, which
 * writes the value to the model on success and shows the field's reason on failure. A counter
 * raised during update keeps update's own field writes from starting a delayed parse.
 */
package com.zalvevio.api.clc.gui.components.inputvalidation;

import com.zalvevio.api.clc.gui.components.WarningLabel;
import com.zalvevio.api.clc.util.NonNegativeCount;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcValidatedInputField;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcValidatedNumberInputField;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcValidationManager;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractNumberInputWidget<V, F extends ClcValidatedNumberInputField> {
    private static final Icon IDLE_ICON = EmptyIcon.getInstance();
    private static final Icon PENDING_ICON = new DefaultClcIcon("actions/stopwatch");
    private static final Icon ERROR_ICON = WarningLabel.WARNING_ICON;

    protected final F inputField;
    private final JLabel statusIndicator = new JLabel(IDLE_ICON);
    private final NumberInputWidgetValidationManager validationManager = new NumberInputWidgetValidationManager();
    /**
     * Counts nested update calls; while it is non-zero, beginDelayedParsing returns early, so
     * field writes made by update start no delayed parse.
     */
    private final NonNegativeCount suspendDuringUpdateCount = new NonNegativeCount();

    public AbstractNumberInputWidget(F inputField) {
        this.inputField = inputField;
        validationManager.enlistField(inputField);
        validationManager.setEnabled(true);
    }

    public JComponent getInputField() {
        return inputField;
    }

    public JComponent getStatusIndicator() {
        return statusIndicator;
    }

    protected abstract V getValueOnModel();

    protected abstract void setValueOnModel(V value);

    /**
     * Returning null accepts the value; a non-null message is shown as the error and the model is
     * left unchanged.
     */
    protected String validateValue(V value) {
        return null;
    }

    /**
     * When true, errorFound accepts a blank field as null, and update does not flag a null model
     * value.
     */
    protected boolean isOptional() {
        return false;
    }

    protected abstract V getValueOnField();
    protected abstract void setValueOnField(V value);

    public void update() {
        // The decrement sits in finally, so an exception from the model or the field cannot leave
        // the counter raised and parsing suspended.
        suspendDuringUpdateCount.increment();
        try {
            V v = getValueOnModel();
            if (v != null) {
                setValueOnField(v);
                if (!inputField.canValidate()) {
                    setError(inputField.getIllegalReason());
                }
            } else {
                setBlank();
                // A null model value blanks the field, which is flagged only if the widget
                // requires a value and the blank field fails validation.
                if (!isOptional() && !inputField.canValidate()) {
                    setError(inputField.getIllegalReason());
                }
            }
        } finally {
            suspendDuringUpdateCount.decrement();
        }
    }

    private class NumberInputWidgetValidationManager extends ClcValidationManager {
        @Override
        protected void beginDelayedParsing() {
            if (suspendDuringUpdateCount.isNotZero()) {
                return;
            }
            setPending();
            super.beginDelayedParsing();
        }

        @Override
        protected void endDelayedParsing() {
            clearStatus();
            super.endDelayedParsing();
        }

        protected boolean canValidate(List<ClcValidatedInputField> fields) {
            return true;
        }

        protected void errorFound(ClcValidatedInputField invalidField) {
            // A blank optional field is a valid way to clear the value, so the model is set to
            // null instead of showing the parse error.
            if (isOptional() && isBlank()) {
                setValueOnModel(null);
                clearStatus();
            } else {
                //  Invalid input leaves the model unchanged and only shows the error.
                setError(inputField.getIllegalReason());
            }
        }

        @Override
        protected void validated() {
            super.validated();
            // After super.validated, the parsed value must also pass validateValue before it
            // reaches the model.
            V value = getValueOnField();
            String validateMessage = validateValue(value);
            if (validateMessage != null) {
                setError(validateMessage);
            } else {
                setValueOnModel(value);
                clearStatus();
            }
        }
    }

    private void clearStatus() {
        statusIndicator.setIcon(IDLE_ICON);
        statusIndicator.setToolTipText(null);
    }

    private void setPending() {
        statusIndicator.setIcon(PENDING_ICON);
        statusIndicator.setToolTipText(null);
    }

    private void setError(String message) {
        statusIndicator.setIcon(ERROR_ICON);
        statusIndicator.setToolTipText(message);
    }

    protected boolean isBlank() {
        return StringUtils.isBlank(inputField.getTextFieldComponent().getText());
    }

    protected void setBlank() {
        inputField.getTextFieldComponent().setText("");
    }

}
