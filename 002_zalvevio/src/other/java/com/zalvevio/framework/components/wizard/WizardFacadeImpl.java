/*
 * Entry point for building parameter wizards: it hands out branching wizard builders and save-step
 * builders, and keeps one contents factory bound to the shared workbench manager. It also builds
 * default steps straight from a collection of keys. That default path groups the keys into a
 * parameter group forest and chains three helpers: a RootPrepender makes one step per root, each
 * step's ChildStepAppender makes one group per child, and each GroupAppender lays out widgets and
 * recurses into key-less subgroups. Every helper holds this facade so that it can create the next
 * one.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroupForest;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardConstraint;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupAppender;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardPrepender;
import com.zalvevio.api.clc.gui.wizard.WizardSaveStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepAppender;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetFactory;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WizardFacadeImpl extends WizardFacade {

	public static final int UNOBFUSCATED = 0;

	// Fields //

	private final WizardContentsFactoryImpl contentsFactory;

	// Constructor //

	public WizardFacadeImpl() {
		// One contents factory serves every default step, so a widget factory registered here is
		// available to every wizard this facade fills.
		contentsFactory = new WizardContentsFactoryImpl(WorkbenchManager.getSharedInstance());
	}

	// Methods //

	@Override
	public WizardBuilder createWizardBuilder(AlgoParameters algoParameters, ClcWizardStepModel finishModel, String... ignoredKeys) {
		return new BranchingWizardBuilder(algoParameters, finishModel, ignoredKeys);
	}

	@Override
	public WizardSaveStepBuilder createSaveStepBuilder(AlgoParameters algoParameters, String... ignoredKeys) {
		return new WizardSaveStepBuilderImpl(algoParameters, ignoredKeys);
	}

	@Override
	public WizardContentsFactory getWizardContentsFactory() {
		return contentsFactory;
	}

	/**
	 * Widget factories are registered by value type on the shared contents factory.
	 */
	public void registerDefaultWizardWidget(Class<?> type, WizardWidgetFactory widgetFactory) {
		contentsFactory.register(type, widgetFactory);
	}

	@Override
	public ClcWizardStepModel createDefaultParameterSteps(KeyChecker keyChecker, Collection<? extends Key<?>> keysInThisStep, ClcWizardStepModel finishStep) {
		// This is an insertion-ordered set, so keys keep the caller's order and duplicates are
		// dropped.
		Set visibleOnDefaultInputStep = new LinkedHashSet();
		for (Key key : keysInThisStep) {
			try {
				ParameterGroup group = key.getGroup();
				// Keys under the hidden or result-handling groups never appear on the input step.
				if (group.isDescendantOf(ParameterGroup.HIDDEN)) {
					continue;
				}
				if (group.isDescendantOf(ParameterGroup.RESULT_HANDLING)) {
					continue;
				}
				visibleOnDefaultInputStep.add(key);
				// A key that sits directly in a top-level group makes the whole call fail with
				// IllegalStateException instead of producing a wizard.
				if (null == group.getParent()) {
					throw new IllegalStateException("Cannot create default wizard for Keys that are in a top-level ParameterGroup");
				}
			} catch (IllegalStateException e) {
				throw e;
			}
		}

		// The default steps are prepended to a builder created with finishStep, and the first step
		// of the result is returned.
		WizardBuilder builder = this.createWizardBuilder(keyChecker.getParameters(), finishStep);
		builder.prepend(this.createDefaultWizardPrepender(keyChecker, visibleOnDefaultInputStep), this.contentsFactory);
		return builder.getFirstStep();
	}

	@Override
	public AlgoSaveWizardStepModel createDefaultSaveStepModel(KeyChecker keyChecker, Collection<? extends Key<?>> keysInThisStep) {
		// Only keys under the output-options group go on the save step.
		Set visibleOnDefaultSaveStep = new LinkedHashSet();
		Iterator iterator = keysInThisStep.iterator();

		while(iterator.hasNext()) {
			Key key = (Key)iterator.next();

			try {
				ParameterGroup group = key.getGroup();
				if (group.isDescendantOf(ParameterGroup.OUTPUT_OPTIONS)) {
					visibleOnDefaultSaveStep.add(key);
				}
			} catch (IllegalStateException e) {
				throw e;
			}
		}

		try {
			// With no such keys, a plain save step model with no widgets or constraints is
			// returned.
			if (visibleOnDefaultSaveStep.isEmpty()) {
				return new AlgoSaveWizardStepModel(keyChecker.getParameters());
			}
		} catch (IllegalStateException e) {
			throw e;
		}

		WizardSaveStepBuilder builder = this.createSaveStepBuilder(keyChecker.getParameters());
		// All save-step keys must resolve to a single child group, because
		// createDefaultGroupAppender throws otherwise; the constraint then covers exactly these
		// keys.
		builder.append(this.createDefaultGroupAppender(keyChecker, visibleOnDefaultSaveStep), builder.getState(), this.contentsFactory);
		WizardConstraint constraint = this.contentsFactory.constraints(builder.getState()).asSpecified(keyChecker, visibleOnDefaultSaveStep);
		builder.addConstraint(constraint);
		return builder.finish();
	}

	public WizardPrepender createDefaultWizardPrepender(KeyChecker keyChecker, Collection<? extends Key<?>> keys) {
		Null.check(keyChecker);
		Null.check(keys);
		return this.createPrepender(keyChecker, ParameterGroupForest.buildFull(keys));
	}

	@Override
	public WizardStepAppender createDefaultStepAppender(KeyChecker keyChecker, Collection<? extends Key<?>> keys) {
		Null.check(keyChecker);
		Null.check(keys);
		List roots = ParameterGroupForest.buildFull(keys);

		try {
			if (!roots.isEmpty()) {
				try {
					// More than one root means the keys span several top-level groups, which one
					// step cannot hold.
					if (1 < roots.size()) {
						throw new IllegalArgumentException("Keys do not belong to same top group: " + keys);
					}
				} catch (IllegalStateException e) {
					throw e;
				}
			}
		} catch (IllegalStateException e) {
			throw e;
		}

		return this.createStepAppender(keyChecker, (ParameterGroupForest.ParameterGroupNode)roots.get(0));
	}

	@Override
	public WizardGroupAppender createDefaultGroupAppender(KeyChecker keyChecker, Collection<? extends Key<?>> keys) {
		Null.check(keyChecker);
		Null.check(keys);
		List roots = ParameterGroupForest.buildFull(keys);

		try {
			if (roots.isEmpty()) {
				// An empty key collection yields an appender that adds nothing.
				return new WizardGroupAppender() {
					@Override
					public void append(WizardGroupBuilder builder, WizardState state, WizardContentsFactory factory) {
					}
				};
			}
		} catch (IllegalStateException e) {
			throw e;
		}

		try {
			// This is accepted only when there is one root with at most one child, and the
			// appender is then built for that single child group.
			if (1 >= roots.size() && 1 >= ((ParameterGroupForest.ParameterGroupNode)roots.get(0)).getChildren().size()) {
				return this.createGroupAppender(keyChecker, (ParameterGroupForest.ParameterGroupNode)((ParameterGroupForest.ParameterGroupNode)roots.get(0)).getChildren().iterator().next());
			} else {
				throw new IllegalArgumentException("Keys do not belong to same child group: " + keys);
			}
		} catch (IllegalStateException e) {
			throw e;
		}
	}

	private WizardPrepender createPrepender(KeyChecker keyChecker, List<ParameterGroupForest.ParameterGroupNode> roots) {
		return new RootPrepender(this, roots, keyChecker);
	}

	WizardStepAppender createStepAppender(KeyChecker keyChecker, ParameterGroupForest.ParameterGroupNode root) {
		return new ChildStepAppender(this, root, keyChecker);
	}

	final WizardGroupAppender createGroupAppender(final KeyChecker keyChecker, final ParameterGroupForest.ParameterGroupNode group) {
		return new GroupAppender(this, group, keyChecker);
	}

	/**
	 * Wraps the step model so that checkers see its selected objects through the algorithm input
	 * interface.
	 */
	static AlgoInputSelection createInputSelection(final AlgoWizardStepModel model) {
		return new StepInputSelection(model);
	}
}
