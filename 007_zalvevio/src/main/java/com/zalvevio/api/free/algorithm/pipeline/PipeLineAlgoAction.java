/*
 * Action that combines several AlgoActions, looked up by class key, into one pipeline action.
 * initActions must run before the other methods, since they read the actions list and names it
 * sets. The wizard chains each action's steps in order, createAlgo builds a PipeLineAlgo from each
 * action's algorithm plus the connections, and the first action supplies the input restrictor.
 */
package com.zalvevio.api.free.algorithm.pipeline;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

import java.util.ArrayList;
import java.util.List;

public abstract class PipeLineAlgoAction extends AlgoAction {
	
	private static final long serialVersionUID = 1L;
	private List<AlgoAction> actions;
	private String classKey;
	private String helpPropertyID;
	private String name;
	private List<AlgoConnection> connections;

	protected void initActions(List<String> actionClasskeys, String classKey, String helpPropertyID, String name,
			List<AlgoConnection> connections) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		actions = new ArrayList<AlgoAction>();
		// A null key list leaves the action list empty rather than failing.
		if (actionClasskeys != null) {
			for (String key : actionClasskeys) {
				// The manager's action manager must return an AlgoAction for every key, or this
				// cast throws ClassCastException.
				AlgoAction action = (AlgoAction) getManager().getActionManager().getAction(key);
				actions.add(action);
			}
		}
		this.classKey = classKey;
		this.helpPropertyID = helpPropertyID;
		this.name = name;
		this.connections = connections;
	}

	@Override
	public ClcWizardStepModel getFirstStep(final AlgoParameters defaultAlgoParameters,
			final ClcWizardStepModel nextStep) {
		ClcWizardStepModel tmp = nextStep;
		// Builds the wizard backwards so each action's steps lead into the next action's steps:
		// for [A, B, C], C wraps nextStep, B wraps C's first step, A wraps B's, and A's first step
		// is returned.
		AlgoAction[] array = actions.toArray(new AlgoAction[0]);
		for (int i = 0; i < array.length; i++) {
			AlgoAction algoAction = array[array.length -1-i];
			tmp = algoAction.getFirstStep(defaultAlgoParameters, tmp);
		}
		return tmp;
	}

	@Override
	public String getClassKey() {
		return classKey;
	}

	@Override
	public Algo createAlgo() {
		List<Algo> algos = new ArrayList<Algo>();
		for (AlgoAction action : actions) {
			algos.add(action.createAlgo());
		}
		// The manager serves as the ApplicationContext; the anonymous subclass reports this
		// action's name, an empty class key and version 1.
		return new PipeLineAlgo(getManager(), algos, connections ) {
			@Override
			public String getName() {
				return PipeLineAlgoAction.this.getName();
			}
			@Override
			public String getClassKey() {
				return "";
			}
			@Override
			public double getVersion() {
				return 1;
			}
		};
	}

	@Override
	public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
		// Uses the first action's restrictor because that action receives the user's selection; it
		// needs at least one action, or get(0) throws.
		return actions.get(0).createRestrictor(warningReceptor);
	}

	@Override
	protected String getHelpPropertyID() {
		return helpPropertyID;
	}

	@Override
	public String getName() {
		return name;
	}

}
