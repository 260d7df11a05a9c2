/*
 * Builds the save step of an algorithm wizard. Widgets, indents and separators go to an "Output
 * options" group that is created on first use, constraints go to a registry, and finish() returns
 * the step model whose view and commit logic read both. A widget edit goes through the change
 * handler held by the shared WizardStateImpl. That handler writes widget values into the
 * parameters, validates them, stores the first error or warning in a shared wrapper and fires a
 * model change. The view's updateUI then refreshes the widgets from the parameters and redraws the
 * error label. Constraints whose keys are all ignored, and widgets with a non-empty key set that
 * is entirely ignored, are dropped.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardConstraint;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardGroupAppender;
import com.zalvevio.api.clc.gui.wizard.WizardSaveStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepView;
import com.zalvevio.api.free.algorithm.wizard.InputError;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;

final class WizardSaveStepBuilderImpl
        implements WizardSaveStepBuilder, WizardConstraintTarget {

    private final AlgoSaveWizardStepModel stepModel;

    private final WizardStateImpl state;

    private final WizardConstraintRegistry constraints;

    /**
     * Holds the single error or warning now shown; while it holds an error, isCommitable refuses
     * without re-running any checks.
     */
    private final InputErrorWrapper currentInputError = InputErrorWrapper.getInstance();

    private final Set<String> ignoredKeys;

    /**
     * Stays null until a widget, indent, separator or appender arrives; while it is null, the view
     * and commit use the superclass behaviour unchanged.
     */
    private WizardGroupBuilderImpl outputOptionsGroup;

    /**
     * Set while updateUI pushes parameter values into widgets, so that widgetChanged ignores the
     * change events this causes instead of looping back into parameter updates.
     */
    private boolean isUpdatingWidgetsFromParameters = false;

    /**
     * The widget whose edit is being handled, non-null only inside widgetChanged; updateUI passes
     * it on and skips its own full validation pass while it is set.
     */
    private WizardWidget widgetUpdatingParameters = null;

    private static final Color ERROR_COLOR = Color.RED;

    private static final Color WARNING_COLOR = Color.DARK_GRAY;

    public WizardSaveStepBuilderImpl(final AlgoParameters parameters, String... ignoredKeys) {
        // Copies the varargs into a read-only set, so duplicate keys collapse and callers cannot
        // alter it later.
        this.ignoredKeys = Collections.unmodifiableSet(new HashSet<String>(
                Arrays.asList(ignoredKeys)));

        this.stepModel = new AlgoSaveWizardStepModel(parameters) {

            @Override
            public boolean isCommitable() {
                // The constraints field is assigned after this model is built, but it is read only
                // when the method runs, by which time the constructor has finished.
                if (currentInputError.isError()) {
                    return false;
                }

                final CollectingErrorHandler errorHandler = new CollectingErrorHandler();
                // Stops at the first constraint that reports an error, so later constraints are
                // not evaluated once commit is already refused.
                for (WizardConstraint constraint : constraints) {
                    constraint.checkValidity(errorHandler);
                    if (0 < errorHandler.getErrorCount()) {
                        return false;
                    }
                }
                return super.isCommitable();
            }

            protected AlgoSaveWizardStepView createView() {
                return new AlgoSaveWizardStepView(stepModel) {

                    private final JLabel errorLabel;

                    {

                        // The group is read when the view is created, so its widgets come before
                        // the error label in the panel.
                        if (outputOptionsGroup != null) {
                            outputOptionsGroup.prependTo(panel);
                        }

                        // A single space instead of empty text keeps the label's height, so the
                        // layout does not jump when a message appears or clears.
                        errorLabel = new JLabel(" ");
                        errorLabel.setName("error");
                        errorLabel.setForeground(ERROR_COLOR);
                        panel.addSingleComponent(errorLabel);
                    }

                    @Override
                    public void updateUI() {
                        if (outputOptionsGroup != null) {
                            isUpdatingWidgetsFromParameters = true;
                            outputOptionsGroup.updateWidgetsFromParameters(widgetUpdatingParameters);

                            // A null widget means the refresh did not come from widgetChanged, so
                            // no validation has run yet and this pass supplies it.
                            if (widgetUpdatingParameters == null) {
                                // Full pass over all widgets and constraints to find any input error
                                final NoMissingInputErrorHandler widgetUpdatingErrorHandler =
                                        new NoMissingInputErrorHandler();
                                final NoMissingInputErrorHandler wizardConstraintErrorHandler =
                                        new NoMissingInputErrorHandler();

                                // Clears the old message first, because setCurrentInputError
                                // leaves the wrapper untouched when the pass finds nothing.
                                currentInputError.hideAndClear();

                                updateParametersAndCheckConstraintValidity(
                                        widgetUpdatingErrorHandler,
                                        wizardConstraintErrorHandler);
                                // Refreshes the widgets again so that they show any parameter
                                // values the validation pass has just written.
                                outputOptionsGroup.updateWidgetsFromParameters(null);

                                setCurrentInputError(
                                        widgetUpdatingErrorHandler.getErrors(),
                                        wizardConstraintErrorHandler.getErrors(),
                                        widgetUpdatingErrorHandler.getWarnings(),
                                        wizardConstraintErrorHandler.getWarnings());
                            }

                            updateErrorLabel();
                            isUpdatingWidgetsFromParameters = false;
                        }
                        super.updateUI();
                    }

                    // Error and warning share one label and differ only in colour, red for an
                    // error and dark gray for a warning.
                    private void updateErrorLabel() {
                        if (currentInputError.isEmpty()) {
                            errorLabel.setText(" ");
                            errorLabel.setToolTipText(null);
                            return;
                        }

                        if (currentInputError.isError()) {
                            errorLabel.setForeground(ERROR_COLOR);
                        } else {
                            errorLabel.setForeground(WARNING_COLOR);
                        }

                        errorLabel.setText(currentInputError.toUserString());
                        errorLabel.setToolTipText(
                                StringTools.getTooltipText(currentInputError.toUserString()));
                    }

                    @Override
                    public boolean commit() {
                        if (outputOptionsGroup != null) {
                            final CollectingErrorHandler errorHandler =
                                    new CollectingErrorHandler();
                            // Writes all widget values into the parameters before deciding
                            // anything, so values are kept even when the user goes back.
                            outputOptionsGroup.updateParametersFromWidgets(errorHandler);

                            // Going back always succeeds, even if the widgets or constraints
                            // report errors.
                            if (stepModel.getModel().isMovingBackwards()) {
                                return true;
                            }

                            // Constraints are checked only when every widget value was accepted,
                            // since they would otherwise judge stale parameters.
                            if (errorHandler.getErrorCount() == 0) {
                                for (WizardConstraint constraint : constraints) {
                                    constraint.checkValidity(errorHandler);
                                }
                            }

                            List<InputError> errors = errorHandler.getErrors();

                            if (!errors.isEmpty()) {
                                InputError.displayErrors(panel, errors);
                                // Focus goes to the first error, which is a widget error whenever
                                // one exists.
                                errors.get(0).requestFocus();
                                return false;
                            }
                            return true;
                        } else {
                            return super.commit();
                        }
                    }
                };
            }
        };

        // If the edited widget reports an error, only that error is shown. Otherwise every widget
        // and constraint is rechecked with a NoMissingInputErrorHandler to find errors elsewhere
        // in the step.
        final WizardWidgetChangeHandler changeHandler = new WizardWidgetChangeHandler() {

            @Override
            public void widgetChanged(WizardWidget widget) {
                if (isUpdatingWidgetsFromParameters) {
                    return;
                }

                widgetUpdatingParameters = widget;
                CollectingErrorHandler widgetUpdateErrorHandler = new CollectingErrorHandler();
                CollectingErrorHandler wizardConstraintErrorHandler = new CollectingErrorHandler();

                widget.updateParameters(widgetUpdateErrorHandler);
                if (widgetUpdateErrorHandler.getErrorCount() == 0) {
                    // Now do a run to find any hidden InputErrors
                    widgetUpdateErrorHandler = new NoMissingInputErrorHandler();
                    currentInputError.hideAndClear();
                    updateParametersAndCheckConstraintValidity(widgetUpdateErrorHandler,
                            wizardConstraintErrorHandler);
                }

                setCurrentInputError(widgetUpdateErrorHandler.getErrors(),
                        wizardConstraintErrorHandler.getErrors(),
                        widgetUpdateErrorHandler.getWarnings(),
                        wizardConstraintErrorHandler.getWarnings());

                // The model change is fired while widgetUpdatingParameters is still set, so an
                // updateUI it triggers skips its own full pass.
                stepModel.fireModelChanged();
                widgetUpdatingParameters = null;
            }
        };

        // Every widget added through this builder shares this state and so reports edits to the
        // handler above.
        this.state = new WizardStateImpl(stepModel, this.ignoredKeys, changeHandler);
        this.constraints = new WizardConstraintRegistry();
    }

    @Override
    public WizardState getState() {
        return state;
    }

    @Override
    public void append(final WizardGroupAppender appender, final WizardState state,
            WizardContentsFactory wcf) {
        createGroupIfNecessary();
        outputOptionsGroup.append(appender, state, wcf);
    }

    /**
     * A widget with no parameter keys is still appended; only a non-empty key set that is entirely
     * ignored causes it to be skipped.
     */
    public void appendWidget(final WizardWidget widget) {
        // If all keys are ignored: don't call the subordinate any of its methods
        final Set<String> keysUsed = widget.getParameterKeys();
        if (!keysUsed.isEmpty() && this.ignoredKeys.containsAll(keysUsed)) {
            return;
        }

        createGroupIfNecessary();
        outputOptionsGroup.appendWidget(widget);
    }

    public void increaseIndent() {
        createGroupIfNecessary();
        outputOptionsGroup.increaseIndent();
    }

    public void decreaseIndent() {
        createGroupIfNecessary();
        outputOptionsGroup.decreaseIndent();
    }

    public void appendUnrelated() {
        createGroupIfNecessary();
        outputOptionsGroup.appendUnrelated();
    }

    @Override
    public void addConstraint(final WizardConstraint constraint) {
        // Ignore constraints where all keys are being ignored:
        if (this.ignoredKeys.containsAll(constraint.getParameterKeys())) {
            return;
        }

        this.constraints.add(constraint);
    }

    @Override
    public void addConstraintOverride(final WizardConstraint constraint) {
        // Ignore constraints where all keys are being ignored:
        if (this.ignoredKeys.containsAll(constraint.getParameterKeys())) {
            return;
        }

        this.constraints.addOverride(constraint);
    }

    @Override
    public AlgoSaveWizardStepModel finish() {
        return this.stepModel;
    }

    private void createGroupIfNecessary() {
        if (outputOptionsGroup == null) {
            outputOptionsGroup = new WizardGroupBuilderImpl(this, this.ignoredKeys,
                    "Output options");
        }
    }

    /**
     * When any widget reports an error, the constraint loop is skipped and the constraint handler
     * stays empty.
     */
    private void updateParametersAndCheckConstraintValidity(
            CollectingErrorHandler widgetUpdateErrorHandler,
            CollectingErrorHandler wizardConstraintErrorHandler) {
        outputOptionsGroup.updateParametersFromWidgets(widgetUpdateErrorHandler);

        if (widgetUpdateErrorHandler.getErrorCount() == 0) {
            for (WizardConstraint constraint : constraints) {
                constraint.checkValidity(wizardConstraintErrorHandler);
            }
        }
    }

    /**
     * Priority is widget errors, then constraint errors, then widget warnings, then constraint
     * warnings, and only the first entry of the chosen list is shown. For example, with widget
     * warnings [w1] and constraint errors [e1], e1 is shown. If all four lists are empty, nothing
     * is set.
     */
    private void setCurrentInputError(
            List<InputError> preferredErrors, List<InputError> remainingErrors,
            List<InputError> preferredWarnings, List<InputError> remainingWarnings) {
        if (0 < preferredErrors.size()) {
            currentInputError.setAndShow(preferredErrors.get(0));
        } else if (0 < remainingErrors.size()) {
            currentInputError.setAndShow(remainingErrors.get(0));
        } else if (0 < preferredWarnings.size()) {
            currentInputError.setAndShow(preferredWarnings.get(0));
        } else if (0 < remainingWarnings.size()) {
            currentInputError.setAndShow(remainingWarnings.get(0));
        }
    }
}
