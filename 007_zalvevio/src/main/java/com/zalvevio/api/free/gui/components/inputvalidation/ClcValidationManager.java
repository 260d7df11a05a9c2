package com.zalvevio.api.free.gui.components.inputvalidation;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A manager class for validating input and de/activating associated widget on
 * the GUI depending on whether all fields are valid Input can be set to inactive
 * in which case validation will not enable anything on the GUI. Additionally
 * validation instances can be enabled and disabled depending on whether input
 * is relevant at all at any particular time. Input is validated delayed, ie, at
 * least 2 seconds must pass between the last input change and the validation of
 * the component. {@link #setActive} or similar will stop that timer.
 */
public abstract class ClcValidationManager {

    private final List<ClcValidatedInputField> fields = new ArrayList<ClcValidatedInputField>();
    private boolean enabled = false;
    private boolean active = true;
    /**
     * Remembers whether a delayed validation was pending when the manager was disabled, so
     * enabling it again can resume that validation.
     */
    private boolean timerWasRunning = false;

    /**
     * A Swing timer fires on the event thread. Each change restarts it, so validation runs 2000 ms
     * after the last change.
     */
    private Timer timer = new Timer(2000, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            validate();
        }
    });

    /**
     * Adds a field that needs to be valid for the GUI to be enabled. Note that
     * we are very hard on what we validate: As soon as the caret position
     * changes or any input is altered, we suspend the GUI and discard any actor
     * that is already done
     * 
     * @param field
     *            The field to add to the collection of fields that need to be
     *            valid
     */
    public final void enlistField(ClcValidatedInputField field) {
        this.fields.add(field);
        field.addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                inputChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                inputChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                inputChanged();
            }
        });

        field.getTextFieldComponent().addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {
                // While a delay is pending, caret moves count as changes and restart the delay.
                // With no delay pending, they are ignored.
                if (timer.isRunning()) {
                    inputChanged();
                }
            }
        });

        field.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                // A null opposite component, such as focus leaving the window, does not match any
                // field, so validation runs.
                Component newOwner = e.getOppositeComponent();
                /*
                 * Focus moving on to another enlisted field does not trigger
                 * validation.
                 */
                int n = fields.size();
                for (int i = 0; i < n; ++i) {
                    if (fields.get(i).getTextFieldComponent() == newOwner) {
                        return;
                    }
                }
                validate();
            }
        });

        // Enter validates at once, without waiting for the delay.
        field.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                validate();
            }
        });
    }

    /**
     * If a validation instance is not active, the GUI will never be enabled.
     * 
     * @param active
     */
    public final void setActive(boolean active) {
        // Does nothing if the state is unchanged, so the callbacks fire only on real transitions.
        if (this.active == active) {
            return;
        }
        // Any pending delay is dropped when the active state changes.
        endDelayedParsing();
        this.active = active;

        // Activating while disabled also calls deactivated.
        if (active && enabled) {
            activated();
        } else {
            deactivated();
        }
    }

    /**
     * Note that unless this validation instance is enabled, the GUI will never
     * be enabled.
     * 
     * @param enabled
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }

        this.enabled = enabled;

        if (enabled && active) {
            // A validation that was pending at disable time resumes through inputChanged, which
            // calls suspended and restarts the delay instead of calling enabled.
            if (timerWasRunning) {
                inputChanged();
            } else {
                enabled();
            }
        } else {
            // Must be read before endDelayedParsing stops the timer, or it would always be false.
            timerWasRunning = timer.isRunning();
            endDelayedParsing();
            disabled();
        }
    }

    /**
     * Tells whether mechanism is turned on (need no correctly defined field).
     * 
     * @return true if enabled
     */
    public final boolean isEnabled() {
        return enabled;
    }

    private void inputChanged() {
        // Edits made while disabled or inactive start no validation.
        if (enabled && active) {
            suspended();
            beginDelayedParsing();
        }
    }

    private void validate() {
        if (enabled && active) {
            // Stopped first because a Swing timer repeats by default; otherwise it would fire
            // again in 2000 ms.
            endDelayedParsing();

            int n = fields.size();
            for (int i = 0; i < n; i++) {
                ClcValidatedInputField field = fields.get(i);
                // Fields are checked in enlistment order, and only the first invalid one is
                // reported. The combined check runs only when every field is valid.
                if (!field.canValidate()) {
                    errorFound(field);
                    return;
                }
            }
            if (!canValidate(fields)) {
                errorFound(null);
                return;
            }
            this.validated();
        }
    }

    /**
     * Begin the delay that precedes validation check
     */
    protected void beginDelayedParsing() {
        // restart discards any delay already running and begins a new 2000 ms wait.
        timer.restart();
    }

    /**
     * End the delay - can then subsequently still be called if something is to
     * be actively activated or disabled
     */
    protected void endDelayedParsing() {
        timer.stop();
    }

    /*
     *************************************************************************************
     * THE FOLLOWING ARE THE TEST METHODS THAT THIS MANAGER IS BUILT ON
     ************************************************************************************* */

    /**
     * See whether you can actually open the dialog. Note that before this
     * method is called, the program has already determined that all fields
     * report a valid value.
     * 
     * @param fields
     *            list of validated fields
     * @return true if input is valid
     */
    protected abstract boolean canValidate(final List<ClcValidatedInputField> fields);

    /*
     * *************************************************************************************
     *
     * THE FOLLOWING METHODS CAN BE OVERRIDDEN
     *
     * *************************************************************************************
     */
    /**
     * This method is called when a validation instance is activated AND enabled
     */
    protected void activated() {
    }

    /**
     * This method is called when a validation instance is deactivated, or
     * activated while it is disabled
     */
    protected void deactivated() {
    }

    /**
     * This method is called when a validation instance goes from being disabled
     * to being enabled (and it was active to begin with), unless a delayed
     * validation was pending when it was disabled.
     */
    protected void enabled() {
    }

    /**
     * This method is called when a validation instance is disabled, or enabled
     * while it is inactive.
     */
    protected void disabled() {
    }

    /**
     * Called when input changes, before the delayed validation starts. Until
     * validated again, the input is not to be treated as valid.
     */
    protected void suspended() {
    }

    /**
     * This method is called when validation runs and at least one field
     * contains an invalid entry, or the combined check fails.
     * 
     * @param invalidField
     *            the field that caused the problem (null means that the
     *            combined check of all fields failed)
     */
    protected void errorFound(ClcValidatedInputField invalidField) {
    }

    /**
     * This method is called when all fields and the combined check are valid.
     */
    protected void validated() {
    }
}
