/*
 * Fills one wizard step from a parameter group node. Each direct child of the node becomes a
 * titled group in the step. The group's contents come from the group appender that the facade
 * creates for that child, and every group shares the step builder's state.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.ParameterGroupForest;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardStepAppender;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;

import java.util.Collection;

class ChildStepAppender implements WizardStepAppender {

	// Fields //

	final ParameterGroupForest.ParameterGroupNode root;
	final KeyChecker checker;
	final WizardFacadeImpl facade;

	// Constructor //

	ChildStepAppender(final WizardFacadeImpl runner, final ParameterGroupForest.ParameterGroupNode root, final KeyChecker keyChecker) {
		this.facade = runner;
		this.root = root;
		this.checker = keyChecker;
	}

	// Methods //

	@Override
	public void append(final WizardStepBuilder builder, final WizardContentsFactory factory) {
		// Children are visited in the node's own order, so the groups appear in the step in that
		// same order.
		for (final ParameterGroupForest.ParameterGroupNode node : (Collection<ParameterGroupForest.ParameterGroupNode>) (Collection) root.getChildren()) {
			WizardGroupBuilder groupBuilder = builder.appendGroup(node.getGroup().getTitle());
			groupBuilder.append(facade.createGroupAppender(checker, node), builder.getState(), factory);
		}
	}
}
