/*
 * Builds one wizard step and turns it into an AlgoWizardStepModel with a view. appendGroup opens
 * groups, and finish collects them and builds the view from them. Widget edits reach the change
 * handler, which copies widget values into the parameters, checks the registered constraints and
 * stores the single error or warning that is shown under the step. The view's updateUI refreshes
 * widgets from the parameters while a flag mutes their change events. commit writes every widget
 * back and refuses to finish the step on errors. Groups must be appended before finish, because
 * the layout is built from them there.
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

final class WizardStepBuilderImpl implements WizardStepBuilder,
    WizardConstraintTarget {
  private static final Color ERROR_COLOR = Color.RED;
  private static final Color WARNING_COLOR = Color.DARK_GRAY;

  private final AlgoWizardStepModel stepModel;
  private final WizardStateImpl state;
  private final List<WizardGroupBuilderImpl> groups;
  private final WizardConstraintRegistry constraints;

  /**
   * Holds the one message currently shown in the error label, obtained from getInstance.
   * isCommitable also reads it, so an error held here blocks the step.
   */
  private final InputErrorWrapper currentInputError = InputErrorWrapper
      .getInstance();

  /**
   * Keys hidden from this step; constraints whose keys all fall in this set are never registered.
   */
  private final Set<String> ignoredKeys;

  // Guards against widget change events fired while widgets are refreshed from the parameters
  private boolean isUpdatingWidgetsFromParameters = false;
  /**
   * Widget whose edit is being applied; updateUI skips it so its own input is not overwritten. It
   * is null when a refresh did not come from a widget edit.
   */
  private WizardWidget widgetUpdatingParameters = null;

  public WizardStepBuilderImpl(AlgoParameters parameters,
      Set<String> ignoredKeys, ClcWizardStepModel.NextStepProvider nextStepProvider,
      final String stepId, final String description) {
    this.ignoredKeys = ignoredKeys;
    this.stepModel = new AlgoWizardStepModel(parameters, null) {
      @Override
      public String getUniqueStepID() {
        return stepId;
      }

      @Override
      public ClcWizardStepModel next() {
        return nextStepProvider.getNextStep();
      }

      public String getShortDescription() {
        return description;
      }

      @Override
      public boolean isCommitable() {
        // Only a held error blocks commit, a held warning does not. Otherwise constraints run in
        // registration order and the check stops at the first that reports an error.
        if (currentInputError.isError()) {
          return false;
        }
        CollectingErrorHandler errorHandler = new CollectingErrorHandler();
        for (WizardConstraint constraint : constraints) {
          constraint.checkValidity(errorHandler);
          if (0 < errorHandler.getErrorCount()) {
            return false;
          }
        }
        return true;
      }
    };
    stepModel.setDescription(description);
    WizardWidgetChangeHandler changeHandler = new WizardWidgetChangeHandler() {
      @Override
      public void widgetChanged(WizardWidget widget) {
        // updateUI writes into widgets, which fires this handler again; returning here stops that
        // refresh from feeding back into the parameters.
        if (isUpdatingWidgetsFromParameters) {
          return;
        }
        widgetUpdatingParameters = widget;
        CollectingErrorHandler widgetUpdateErrorHandler = new CollectingErrorHandler();
        NoMissingInputErrorHandler wizardConstraintErrorHandler = new NoMissingInputErrorHandler();
        // First only the edited widget is parsed. Only if it parses cleanly are all groups re-read
        // and the constraints checked.
        widget.updateParameters(widgetUpdateErrorHandler);
        boolean updatedSuccessfully = widgetUpdateErrorHandler.getErrorCount() == 0;
        if (updatedSuccessfully) {
          // A fresh handler replaces the one used for the single widget, so the messages passed on
          // below come from the full pass only.
          widgetUpdateErrorHandler = new NoMissingInputErrorHandler();
          currentInputError.hideAndClear();
          updateParametersAndCheckConstraintValidity(widgetUpdateErrorHandler,
              wizardConstraintErrorHandler);
        }
        // If the edited widget failed to parse, its error is shown and the constraint handler is
        // still empty. Otherwise widget errors from the full pass win over constraint errors.
        setCurrentInputError(widgetUpdateErrorHandler.getErrors(),
            wizardConstraintErrorHandler.getErrors(),
            widgetUpdateErrorHandler.getWarnings(),
            wizardConstraintErrorHandler.getWarnings());
        // widgetUpdatingParameters is still set during this call, so any updateUI it causes leaves
        // the edited widget alone.
        stepModel.fireModelChanged();
        widgetUpdatingParameters = null;
      }
    };
    this.state = new WizardStateImpl(stepModel, ignoredKeys, changeHandler);
    this.groups = new ArrayList<WizardGroupBuilderImpl>();
    this.constraints = new WizardConstraintRegistry();
  }

  @Override
  public WizardGroupBuilder appendGroup(String title) {
    finishCurrentGroup();
    currentGroup = new WizardGroupBuilderImpl(this, ignoredKeys, title);
    return currentGroup;
  }

  @Override
  public WizardState getState() {
    return this.state;
  }

  @Override
  public void append(WizardStepAppender appender, WizardContentsFactory wwf) {
    appender.append(this, wwf);
  }

  
  @Override
  public void addConstraint(WizardConstraint constraint) {
    // containsAll is true for an empty key set, so a constraint that reports no keys is also
    // dropped.
    if(ignoredKeys.containsAll(constraint.getParameterKeys())){
      return;
    }
    constraints.add(constraint);
  }

  @Override
  public void addConstraintOverride(WizardConstraint constraint) {
    if(ignoredKeys.containsAll(constraint.getParameterKeys())){
      return;
    }
    constraints.addOverride(constraint);
  }

  /**
   * Closes any open group and attaches the view, returning the same model created in the
   * constructor.
   */
  AlgoWizardStepModel finish() {
    finishCurrentGroup();
    stepModel.setView(createView());
    return stepModel;
  }

  /**
   * Group being built; null before the first appendGroup and after finishCurrentGroup.
   */
  private WizardGroupBuilderImpl currentGroup;

  private void finishCurrentGroup() {
    if (currentGroup == null)
      return;
    groups.add(currentGroup);
    currentGroup = null;
  }

  private ClcWizardStepView createView() {
    final ClcWizardStepLayout ui = new ClcWizardStepLayout();
    for (WizardGroupBuilderImpl group : groups) {
      group.appendTo(ui);
    }
    // A single space rather than empty text keeps the label's height, so the layout does not shift
    // when a message appears.
    final JLabel errorLabel = new JLabel(" ");
    errorLabel.setForeground(ERROR_COLOR);
    errorLabel.setName("error");
    ui.addSingleComponent(errorLabel);
    return new ClcWizardStepView(stepModel) {
      public boolean commit() {
        // All widgets are written back even when moving backwards, so entered values are kept;
        // validation is skipped only in that case.
        CollectingErrorHandler errorHandler = new CollectingErrorHandler();
        for (WizardGroupBuilderImpl group : groups) {
          group.updateParametersFromWidgets(errorHandler);
        }
        if(stepModel.getModel().isMovingBackwards()){
          return true;
        }
        // Constraints run only if every widget parsed. All constraints run, so every error is
        // displayed and focus goes to the first one.
        if (errorHandler.getErrorCount() == 0) {
          for (WizardConstraint constraint : constraints) {
            constraint.checkValidity(errorHandler);
          }
        }
        List<InputError> errors = errorHandler.getErrors();
        if (!errors.isEmpty()) {
          InputError.displayErrors(ui, errors);
          errors.get(0).requestFocus();
          return false;
        }
        return true;
      }

      public void updateUI() {
        isUpdatingWidgetsFromParameters = true;
        for (WizardGroupBuilderImpl group : groups) {
          WizardWidget except = WizardStepBuilderImpl.this.widgetUpdatingParameters;
          group.updateWidgetsFromParameters(except);
        }
        // When the refresh did not come from a widget edit, a full read and validate pass runs.
        // The widgets are then refreshed again with no exception, so all of them match the
        // parameters after that pass.
        if (widgetUpdatingParameters == null) {
          NoMissingInputErrorHandler widgetUpdatingErrorHandler = new NoMissingInputErrorHandler();
          NoMissingInputErrorHandler wizardConstraintErrorHandler = new NoMissingInputErrorHandler();
          // setCurrentInputError changes nothing when all lists are empty, so clearing first is
          // what removes a stale message.
          currentInputError.hideAndClear();
          updateParametersAndCheckConstraintValidity(
              widgetUpdatingErrorHandler, wizardConstraintErrorHandler);
          for (WizardGroupBuilderImpl group : groups) {
            WizardWidget except = null;
            group.updateWidgetsFromParameters(except);
          }
          setCurrentInputError(widgetUpdatingErrorHandler.getErrors(),
              wizardConstraintErrorHandler.getErrors(),
              widgetUpdatingErrorHandler.getWarnings(),
              wizardConstraintErrorHandler.getWarnings());
        }
        updateErrorLabel();
        isUpdatingWidgetsFromParameters = false;
      }

      private void updateErrorLabel() {
        // With no message, a blank text and blank icon keep the label's size stable.
        if (currentInputError.isEmpty()) {
          errorLabel.setText(" ");
          errorLabel.setToolTipText(null);
          errorLabel.setIcon(getBlankIcon());
          return;
        }
        if (currentInputError.isError()) {
          errorLabel.setForeground(ERROR_COLOR);
        } else {
          errorLabel.setForeground(WARNING_COLOR);
        }
        errorLabel.setText(currentInputError.toUserString());
        errorLabel.setToolTipText(StringTools.getTooltipText(currentInputError
            .toUserString()));
        Icon icon = getWarningIcon();
        errorLabel.setIcon(icon);
      }

      public JComponent getUI() {
        return ui;
      }
    };
  }

  /**
   * Reads every group into the parameters, even after a group reports an error. Any widget error
   * then skips the constraint checks.
   */
  private void updateParametersAndCheckConstraintValidity(
      CollectingErrorHandler widgetUpdateErrorHandler,
      CollectingErrorHandler wizardConstraintErrorHandler) {
    for (WizardGroupBuilderImpl group : groups) {
      group.updateParametersFromWidgets(widgetUpdateErrorHandler);
    }
    boolean updateSuccessful = widgetUpdateErrorHandler.getErrorCount() == 0;
    if (!updateSuccessful) {
      return;
    }
    for (WizardConstraint constraint : constraints) {
      constraint.checkValidity(wizardConstraintErrorHandler);
    }
  }

  /**
   * Shows exactly one message, picked by priority. Example: no widget errors, one constraint error
   * and one widget warning gives the constraint error. If all four lists are empty, the held
   * message is left as is.
   */
  private void setCurrentInputError(List<InputError> preferredErrors,
      List<InputError> remainingErrors, List<InputError> preferredWarnings,
      List<InputError> remainingWarnings) {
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

  private static Icon getBlankIcon() {
    return EmptyIcon.getInstance();
  }

  private static Icon getWarningIcon() {
    // A new icon object is created on every call.
    return new DefaultClcIcon("messages/alert_or_warning_1");
  }
}
