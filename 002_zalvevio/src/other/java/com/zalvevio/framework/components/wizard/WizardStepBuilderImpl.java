/*
 * Builds one wizard step by collecting groups of widgets and cross-widget constraints, then
 * producing a step model whose view lays out the groups above an error label. The model can be
 * committed only when no error is shown and each constraint passes. A widget edit writes that
 * widget's values, revalidates, and records the first problem in the shared errors state. The
 * view's updateUI refreshes widgets and the label, using updatingUI to ignore change events its
 * own refresh causes and currentWidget to know which widget was edited. Groups and constraints are
 * added first, then build is called.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardConstraint;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepAppender;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.algorithm.wizard.InputError;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

final class WizardStepBuilderImpl implements WizardStepBuilder, ConstraintSink {

    /**
     * Label colour for errors; labelColor is used when only a warning is shown.
     */
    static final Color errorColor = Color.RED;
    static final Color labelColor = Color.DARK_GRAY;

    final AlgoWizardStepModel model;
    private final ConditionalWizardState state;
    final List<WizardGroup> groups;
    final ConstraintList constraints;

    /**
     * Shared message state shown by the error label and consulted by isCommitable.
     */
    final InputErrorState errors = InputErrorState.create();

    private final Set<String> parameterKeys;

    /**
     * True only while updateUI runs; change events arriving then are ignored.
     */
    boolean updatingUI = false;
    /**
     * Set only for the duration of one widget change, so updateUI can tell an edit-triggered
     * refresh from any other.
     */
    WizardWidget currentWidget = null;

    /**
     * The group returned by appendGroup, moved into groups when the next group starts or build
     * runs.
     */
    private WizardGroup pendingGroup;

    public WizardStepBuilderImpl(AlgoParameters parameters, Set<String> parameterKeys, final ClcWizardStepModel.NextStepProvider stepProvider, final String id, final String description) {
        this.parameterKeys = parameterKeys;
        this.model = new AlgoWizardStepModel(parameters, null) {
            @Override
            public String getUniqueStepID() {
                return id;
            }
            @Override
            public ClcWizardStepModel next() {
                return stepProvider.getNextStep();
            }

            public String getShortDescription() {
                return description;
            }

            @Override
            public boolean isCommitable() {
                // A shown error blocks commit before any constraint is checked.
                if (errors.isError()) {
                    return false;
                }
                // One collector is shared across constraints, and the loop stops at the first
                // constraint that adds an error.
                InputErrorCollector c = new InputErrorCollector();
                for (WizardConstraint constraint : constraints) {
                    constraint.checkValidity(c);
                    if (0 < c.errorCount()) {
                        return false;
                    }
                }
                return true;
            }
        };
        model.setDescription(description);
        WidgetChangeHandler listener = new WidgetChangeHandler() {
            @Override
            public void onWidgetChanged(WizardWidget widget) {
                // Ignores events caused by widget refreshes inside updateUI.
                if (updatingUI) {
                    return;
                }
                currentWidget = widget;

                InputErrorCollector errors = new InputErrorCollector();
                FilteringInputErrorCollector warnings = new FilteringInputErrorCollector();

                // Only the edited widget writes its values first. If it reports errors, they are
                // shown without a full validation, and the previous message is not cleared.
                widget.updateParameters(errors);
                if (errors.errorCount() == 0) {
                    // On success, the old message is cleared and the whole step is revalidated
                    // into fresh collectors.
                    errors = new FilteringInputErrorCollector();
                    WizardStepBuilderImpl.this.errors.clear();
                    validate(errors, warnings);
                }

                reportFirstError(errors.getErrors(), warnings.getErrors(), errors.getWarnings(), warnings.getWarnings());

                // currentWidget stays set while listeners react to the change and is cleared
                // afterwards.
                model.fireModelChanged();
                currentWidget = null;
            }
        };
        this.state = new ConditionalWizardState(model, parameterKeys, listener);
        this.groups = new ArrayList<WizardGroup>();
        this.constraints = new ConstraintList();
    }

    public WizardGroupBuilder appendGroup(String label) {
        flushPendingGroup();
        pendingGroup = new WizardGroup(this, parameterKeys, label);
        return pendingGroup;
    }

    public WizardState getState() {
        return state;
    }

    public void append(WizardStepAppender appender, WizardContentsFactory contentsFactory) {
        appender.append(this, contentsFactory);
    }

    public void addConstraint(WizardConstraint constraint) {
        // Constraints whose keys all lie in parameterKeys are not stored. A constraint with no
        // keys is always dropped, since containsAll of an empty set is true.
        if (parameterKeys.containsAll(constraint.getParameterKeys())) {
            return;
        }
        constraints.add(constraint);
    }

    public void addConstraintOverride(WizardConstraint constraint) {
        if (parameterKeys.containsAll(constraint.getParameterKeys())) {
            return;
        }
        constraints.addOverride(constraint);
    }

    /**
     * Flushing first makes sure the last appended group is part of the view. Call this once, after
     * all groups are added.
     */
    AlgoWizardStepModel build() {
        flushPendingGroup();
        model.setView(createView());
        return model;
    }

    private void flushPendingGroup() {
        if (pendingGroup == null) {
            return;
        }
        groups.add(pendingGroup);
        pendingGroup = null;
    }

    private ClcWizardStepView createView() {
        final ClcWizardStepLayout layout = new ClcWizardStepLayout();
        for (WizardGroup group : groups) {
            group.applyTo(layout);
        }
        // A single space keeps the label's height reserved when there is no message.
        final JLabel label = new JLabel(" ");
        label.setForeground(errorColor);
        label.setName("error");
        layout.addSingleComponent(label);

        return new ClcWizardStepView(this.model) {
            public boolean commit() {
                InputErrorCollector errors = new InputErrorCollector();
                for (WizardGroup group : groups) {
                    group.updateParameters(errors);
                }
                // When moving backwards, parameters are still written but every error is ignored.
                if (WizardStepBuilderImpl.this.model.getModel().isMovingBackwards()) {
                    return true;
                }
                // Constraints are checked only when the groups reported no errors.
                if (errors.errorCount() == 0) {
                    for (WizardConstraint constraint : constraints) {
                        constraint.checkValidity(errors);
                    }
                }
                List<InputError> error = errors.getErrors();
                if (!error.isEmpty()) {
                    // All errors are marked on the layout, and focus goes to the first.
                    InputError.displayErrors(layout, error);
                    error.get(0).requestFocus();
                    return false;
                }

                return true;
            }

            public void updateUI() {
                // Raised so widget refreshes below do not re-enter the change handler.
                updatingUI = true;
                for (WizardGroup group : groups) {
                    // Passes the edited widget, or null when the update was not caused by an edit.
                    group.updateOtherWidgets(currentWidget);
                }
                // Without an edit, a full validation runs, all widgets are refreshed again, and
                // the first problem is recorded.
                if (currentWidget == null) {
                    FilteringInputErrorCollector errors = new FilteringInputErrorCollector();
                    FilteringInputErrorCollector warnings = new FilteringInputErrorCollector();
                    WizardStepBuilderImpl.this.errors.clear();
                    validate(errors, warnings);
                    for (WizardGroup group : groups) {
                        group.updateOtherWidgets(null);
                    }
                    reportFirstError(errors.getErrors(), warnings.getErrors(), errors.getWarnings(), warnings.getWarnings());
                }

                updateErrorLabel();
                updatingUI = false;
            }

            private void updateErrorLabel() {
                // With no message, the text, tooltip and icon are reset. The empty icon keeps the
                // label's layout steady.
                if (errors.isNone()) {
                    label.setText(" ");
                    label.setToolTipText(null);
                    label.setIcon(emptyIcon());
                } else {
                    // Errors are shown in red and warnings in dark gray, always with the alert
                    // icon.
                    if (errors.isError()) {
                        label.setForeground(errorColor);
                    } else {
                        label.setForeground(labelColor);
                    }
                    label.setText(errors.getMessage());
                    label.setToolTipText(StringTools.getTooltipText(errors.getMessage()));
                    Icon icon = alertIcon();
                    label.setIcon(icon);
                }
            }

            public JComponent getUI() {
                return layout;
            }
        };
    }

    /*
     * Runs the widget checks first; the cross-widget constraints are only
     * checked when the widgets reported no errors.
     */
    final void validate(final InputErrorCollector mainErrors, final InputErrorCollector crossWidgetWarnings) {
        // Each group writes its widgets' values into the keys and posts widget-level errors.
        for (WizardGroup group : groups) {
            group.updateParameters(mainErrors);
        }
        if (mainErrors.errorCount() != 0) {
            return;
        }

        // Constraint results go to the second collector, so reportFirstError ranks them after
        // widget errors.
        for (WizardConstraint constraint : constraints) {
            constraint.checkValidity(crossWidgetWarnings);
        }
    }

    final void reportFirstError(List<InputError> allValidationErrors, List<InputError> overlappingValidationErrors, List<InputError> allValidationWarnings,
            List<InputError> overlappingValidationWarnings) {
        // Priority: widget errors, then constraint errors, then widget warnings, then constraint
        // warnings. Only the first item of the first non-empty list is shown. When all are empty,
        // the errors state is left as it is.
        if (0 < allValidationErrors.size()) {
            errors.show(allValidationErrors.get(0));
        } else if (0 < overlappingValidationErrors.size()) {
            errors.show(overlappingValidationErrors.get(0));
        } else if (0 < allValidationWarnings.size()) {
            errors.show(allValidationWarnings.get(0));
        } else if (0 < overlappingValidationWarnings.size()) {
            errors.show(overlappingValidationWarnings.get(0));
        }
    }

    static Icon emptyIcon() {
        return EmptyIcon.getInstance();
    }

    static Icon alertIcon() {
        // A new icon is created on every call.
        return new DefaultClcIcon("messages/alert_or_warning_1");
    }

}
