/*
 * Turns each root of a parameter group forest into its own wizard step, placed in front of the
 * builder's existing steps. Each step is filled by a step appender for that root. It is also given
 * a constraint covering every key below the root, checked through the shared key checker.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroupForest;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardConstraint;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardPrepender;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;

import java.util.List;

class RootPrepender implements WizardPrepender {

	// Fields //

	final List roots;
	final KeyChecker checker;
	final WizardFacadeImpl facade;

	// Constructor //

	RootPrepender(final WizardFacadeImpl runner, final List<ParameterGroupForest.ParameterGroupNode> roots, final KeyChecker keyChecker) {
		this.facade = runner;
		this.roots = roots;
		this.checker = keyChecker;
	}

	// Methods //

	@Override
	public void prepend(final WizardBuilder builder, final WizardContentsFactory factory) {
		// Roots are walked from last to first because each one is prepended. For roots [A, B], B
		// goes in first and A then lands before it, leaving the steps in list order.
		for (int i = roots.size() - 1; 0 <= i; --i) {
			final ParameterGroupForest.ParameterGroupNode node = (ParameterGroupForest.ParameterGroupNode)roots.get(i);
			final ParameterGroup group = node.getGroup();
			final WizardStepBuilder step = builder.prependStep(group.getId(), group.getTitle());
			step.append(facade.createStepAppender(checker, node), factory);
			WizardConstraint constraint = factory.constraints(step.getState()).asSpecified(checker, node.getKeysRecursive());
			step.addConstraint(constraint);
		}
	}
}
