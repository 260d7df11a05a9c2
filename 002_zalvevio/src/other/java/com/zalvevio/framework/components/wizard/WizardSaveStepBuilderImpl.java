/*
 * Builds a single save-step model whose widgets all live in one lazily created output-options
 * group. A widget change goes through a handler that writes the widget's value, revalidates the
 * group and the registered constraints, and shows the most severe first message. The step view
 * redraws the group and an error label from that shared state. Excluded keys suppress any widget
 * or constraint that touches nothing else. isCommitable refuses while an error is shown or a
 * constraint fails, and commit refuses on errors unless the wizard is moving backwards.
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;

final class WizardSaveStepBuilderImpl implements WizardSaveStepBuilder, ConstraintSink {

	private final AlgoSaveWizardStepModel model;
	private final ConditionalWizardState state;
	private final ConstraintList constraints;
	/**
	 * Holds the one message currently shown, shared by the handler, isCommitable and the view's
	 * error label.
	 */
	private final InputErrorState errors;
	private final Set<String> excludedKeys;
	/**
	 * Stays null until the first widget, indent or group is added; while it is null, the view
	 * falls back to the plain save step behaviour.
	 */
	private WizardGroup outputStep;
	/**
	 * True while the view is refreshing widgets, so any change events fired by that refresh are
	 * ignored by the handler.
	 */
	private boolean updatingUI;
	/**
	 * Holds the widget whose change is being handled, or null; updateUI only revalidates
	 * everything when this is null.
	 */
	private WizardWidget currentWidget;
	private static final Color ERROR_COLOR;
	private static final Color NEUTRAL_COLOR;

	public WizardSaveStepBuilderImpl(AlgoParameters parameters, String... excludedKeys) {
		this.errors = InputErrorState.create();
		this.updatingUI = false;
		this.currentWidget = null;
		// The names are copied into an unmodifiable set, so later changes to the caller's array
		// have no effect.
		this.excludedKeys = Collections.unmodifiableSet(new HashSet(Arrays.asList(excludedKeys)));
		this.model = new AlgoSaveWizardStepModel(parameters) {
			@Override
			public boolean isCommitable() {
				// An error that is already shown blocks commit. Otherwise constraints are checked
				// in order, and the first one that reports an error stops the loop.
				if (WizardSaveStepBuilderImpl.this.errors.isError()) {
					return false;
				} else {
					InputErrorCollector collector = new InputErrorCollector();
					Iterator iterator = WizardSaveStepBuilderImpl.this.constraints.iterator();

					while(iterator.hasNext()) {
						WizardConstraint constraint = (WizardConstraint)iterator.next();
						constraint.checkValidity(collector);
						if (0 < collector.errorCount()) {
							return false;
						}
					}

					return super.isCommitable();
				}
			}

			protected AlgoSaveWizardStepView createView() {
				return new AlgoSaveWizardStepView(WizardSaveStepBuilderImpl.this.model) {
					private final JLabel errorLabel;

					{
						// The output group's widgets are laid out above the error label.
						if (WizardSaveStepBuilderImpl.this.outputStep != null) {
							WizardSaveStepBuilderImpl.this.outputStep.applyAbove(this.panel);
						}

						this.errorLabel = new JLabel(" ");
						this.errorLabel.setName("error");
						this.errorLabel.setForeground(WizardSaveStepBuilderImpl.ERROR_COLOR);
						this.panel.addSingleComponent(this.errorLabel);
					}

					@Override
					public void updateUI() {
						if (WizardSaveStepBuilderImpl.this.outputStep != null) {
							WizardSaveStepBuilderImpl.this.updatingUI = true;
							WizardSaveStepBuilderImpl.this.outputStep.updateOtherWidgets(WizardSaveStepBuilderImpl.this.currentWidget);
							// A full recheck runs only when updateUI is not part of handling a
							// widget change. It clears the shown message, revalidates the group
							// and constraints, refreshes the widgets again and shows the first
							// problem found.
							if (WizardSaveStepBuilderImpl.this.currentWidget == null) {
								FilteringInputErrorCollector wizardCollector = new FilteringInputErrorCollector();
								FilteringInputErrorCollector constraintCollector = new FilteringInputErrorCollector();
								WizardSaveStepBuilderImpl.this.errors.clear();
								WizardSaveStepBuilderImpl.this.collectErrors(wizardCollector, constraintCollector);
								WizardSaveStepBuilderImpl.this.outputStep.updateOtherWidgets((WizardWidget)null);
								WizardSaveStepBuilderImpl.this.showFirstError(wizardCollector.getErrors(), constraintCollector.getErrors(), wizardCollector.getWarnings(), constraintCollector.getWarnings());
							}

							this.updateErrorLabel();
							WizardSaveStepBuilderImpl.this.updatingUI = false;
						}

						super.updateUI();
					}

					private void updateErrorLabel() {
						// Warnings are shown in dark gray and errors in red, with a tooltip built
						// from the same message.
						if (WizardSaveStepBuilderImpl.this.errors.isNone()) {
							this.errorLabel.setText(" ");
							this.errorLabel.setToolTipText(null);
						} else {
							if (WizardSaveStepBuilderImpl.this.errors.isError()) {
								this.errorLabel.setForeground(WizardSaveStepBuilderImpl.ERROR_COLOR);
							} else {
								this.errorLabel.setForeground(WizardSaveStepBuilderImpl.NEUTRAL_COLOR);
							}

							this.errorLabel.setText(WizardSaveStepBuilderImpl.this.errors.getMessage());
							this.errorLabel.setToolTipText(StringTools.getTooltipText(WizardSaveStepBuilderImpl.this.errors.getMessage()));
						}

					}

					@Override
					public boolean commit() {
						if (WizardSaveStepBuilderImpl.this.outputStep != null) {
							InputErrorCollector collector = new InputErrorCollector();
							WizardSaveStepBuilderImpl.this.outputStep.updateParameters(collector);
							// Moving backwards commits even when the values just written produced
							// errors.
							if (WizardSaveStepBuilderImpl.this.model.getModel().isMovingBackwards()) {
								return true;
							}

							// Constraints are checked only when every widget accepted its value,
							// so a widget error hides constraint errors.
							if (collector.errorCount() == 0) {
								Iterator iterator = WizardSaveStepBuilderImpl.this.constraints.iterator();

								while(iterator.hasNext()) {
									WizardConstraint constraint = (WizardConstraint)iterator.next();
									constraint.checkValidity(collector);
								}
							}

							List errors = collector.getErrors();
							if (!errors.isEmpty()) {
								// All errors are displayed, and focus goes to the first one.
								InputError.displayErrors(this.panel, errors);
								((InputError)errors.get(0)).requestFocus();
								return false;
							}
						} else if (!super.commit()) {
							return false;
						}

						return true;
					}
				};
			}
		};
		final WidgetChangeHandler handler = new WidgetChangeHandler() {
			@Override
			public void onWidgetChanged(WizardWidget widget) {
				// The handler first writes only the changed widget; if that fails, that widget's
				// own errors are shown without checking anything else.
				if (!WizardSaveStepBuilderImpl.this.updatingUI) {
					WizardSaveStepBuilderImpl.this.currentWidget = widget;
					InputErrorCollector wizardCollector = new InputErrorCollector();
					InputErrorCollector constraintCollector = new InputErrorCollector();
					widget.updateParameters(wizardCollector);
					if (wizardCollector.errorCount() == 0) {
						// Once the widget has accepted its value, the whole group and all
						// constraints are revalidated, replacing the previously shown message.
						wizardCollector = new FilteringInputErrorCollector();
						WizardSaveStepBuilderImpl.this.errors.clear();
						WizardSaveStepBuilderImpl.this.collectErrors(wizardCollector, constraintCollector);
					}

					WizardSaveStepBuilderImpl.this.showFirstError(wizardCollector.getErrors(), constraintCollector.getErrors(), wizardCollector.getWarnings(), constraintCollector.getWarnings());
					WizardSaveStepBuilderImpl.this.model.fireModelChanged();
					// currentWidget is non-null only while this handling runs.
					WizardSaveStepBuilderImpl.this.currentWidget = null;
				}
			}
		};
		this.state = new ConditionalWizardState(this.model, this.excludedKeys, handler);
		this.constraints = new ConstraintList();
	}

	@Override
	public WizardState getState() {
		return this.state;
	}

	@Override
	public void append(WizardGroupAppender stepFactory, WizardState state, WizardContentsFactory contentsFactory) {
		this.ensureOutputStep();
		this.outputStep.append(stepFactory, state, contentsFactory);
	}

	public void appendWidget(WizardWidget widget) {
		Set parameterKeys = widget.getParameterKeys();
		// A widget is dropped only when it has keys and all of them are excluded. For keys {a, b}
		// with only a excluded, the widget stays; with both excluded, it is dropped.
		if (parameterKeys.isEmpty() || !this.excludedKeys.containsAll(parameterKeys)) {
			this.ensureOutputStep();
			this.outputStep.appendWidget(widget);
		}
	}

	public void increaseIndent() {
		this.ensureOutputStep();
		this.outputStep.increaseIndent();
	}

	public void decreaseIndent() {
		this.ensureOutputStep();
		this.outputStep.decreaseIndent();
	}

	public void appendUnrelated() {
		this.ensureOutputStep();
		this.outputStep.appendUnrelated();
	}

	@Override
	public void addConstraint(WizardConstraint constraint) {
		// Unlike widgets, a constraint with no keys is dropped too, because an empty key set is
		// contained in any set.
		if (!this.excludedKeys.containsAll(constraint.getParameterKeys())) {
			this.constraints.add(constraint);
		}

	}

	@Override
	public void addConstraintOverride(WizardConstraint constraint) {
		if (!this.excludedKeys.containsAll(constraint.getParameterKeys())) {
			this.constraints.addOverride(constraint);
		}

	}

	@Override
	public AlgoSaveWizardStepModel finish() {
		return this.model;
	}

	private void ensureOutputStep() {
		if (this.outputStep == null) {
			this.outputStep = new WizardGroup(this, this.excludedKeys, "Output options");
		}

	}

	private void collectErrors(InputErrorCollector wizardCollector, InputErrorCollector constraintCollector) {
		// Constraint checks run only when every widget in the group updated without error.
		this.outputStep.updateParameters(wizardCollector);
		if (wizardCollector.errorCount() == 0) {
			Iterator iterator = this.constraints.iterator();

			while(iterator.hasNext()) {
				WizardConstraint constraint = (WizardConstraint)iterator.next();
				constraint.checkValidity(constraintCollector);
			}

		}
	}

	private void showFirstError(List<InputError> wizardErrors, List<InputError> constraintErrors, List<InputError> wizardWarnings, List<InputError> constraintWarnings) {
		// The priority order is widget errors, constraint errors, widget warnings, then constraint
		// warnings. With no widget errors, one constraint error and two widget warnings, the
		// constraint error is shown. If nothing is found, the shown message is left as it is.
		if (0 < wizardErrors.size()) {
			this.errors.show(wizardErrors.get(0));
		} else if (0 < constraintErrors.size()) {
			this.errors.show(constraintErrors.get(0));
		} else if (0 < wizardWarnings.size()) {
			this.errors.show(wizardWarnings.get(0));
		} else if (0 < constraintWarnings.size()) {
			this.errors.show(constraintWarnings.get(0));
		}

	}

	static {
		ERROR_COLOR = Color.RED;
		NEUTRAL_COLOR = Color.DARK_GRAY;
	}
}
