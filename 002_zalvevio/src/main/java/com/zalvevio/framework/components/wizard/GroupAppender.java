/*
 * Lays out the contents of one parameter group inside a wizard group. A child node without keys is
 * treated as a nested subgroup and is appended one indent level deeper through a new group
 * appender, so the recursion follows the group tree. A child with keys contributes, for each key,
 * either one widget or a set of radio buttons. Each is enabled through an EnabledSource tied to
 * the current step's selected input.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroupForest;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardGroupAppender;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;

import java.util.Collection;

class GroupAppender implements WizardGroupAppender {

	// Fields //

	final ParameterGroupForest.ParameterGroupNode node;
	final KeyChecker checker;
	final WizardFacadeImpl facade;

	// Constructor //

	GroupAppender(final WizardFacadeImpl runner, final ParameterGroupForest.ParameterGroupNode node, final KeyChecker keyChecker) {
		this.facade = runner;
		this.node = node;
		this.checker = keyChecker;
	}

	// Methods //

	@Override
	public void append(final WizardGroupBuilder builder, final WizardState state, final WizardContentsFactory factory) {
		for (final ParameterGroupForest.ParameterGroupNode child : (Collection<ParameterGroupForest.ParameterGroupNode>) (Collection) this.node.getChildren()) {
			if (child.getKeys().isEmpty()) {
				// The indent and outdent bracket the nested append, so only the subgroup's widgets
				// are shifted.
				builder.increaseIndent();
				WizardGroupAppender childGroup = facade.createGroupAppender(checker, child);
				builder.append(childGroup, state, factory);
				builder.decreaseIndent();
			} else {
				for (final Key key : (Collection<Key>) (Collection) child.getKeys()) {
					// A fresh input selection is made for each key and wraps the step model that
					// the checker reads when it runs.
					final AlgoInputSelection input = WizardFacadeImpl.createInputSelection(state.getStepModel());
					final EnabledSource enable = new EnabledSource(this, key, input);
					// Enums with at most three constants are shown as radio buttons
					if (key instanceof EnumKey && key.getType().getEnumConstants().length <= 3) {
						for (final WizardWidget widget : (Collection<WizardWidget>) (Collection) factory.radioButtons(state.enabledWhen(enable)).forKey((EnumKey)key).values()) {
							builder.appendWidget(widget);
						}
					} else {
						builder.appendWidget(factory.widget(state.enabledWhen(enable), key));
					}
				}
			}
		}
	}
}
