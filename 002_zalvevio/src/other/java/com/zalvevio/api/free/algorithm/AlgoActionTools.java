package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Helper functions for {@link Algo}-based actions. Using this class is a lightweight
 * way of creating an action based on the {@link AlgoAction} class.
 */
public final class AlgoActionTools {

	/**
	 * A way of specifying how the result objects are opened after the execution.
	 */
	public static interface OpenObject {
		
		/**
		 * Whatever collection is returned here is what InstantAlgoAction.openObjects returns.
		 */
		public Collection<ClcObject> openObjects(Collection<ClcObject> results, AlgoSaveWizardStepModel algoSaveWizardStep);
		
	}

	private AlgoActionTools() {
		//don't instantiate
	}

	/**
	 * Execute the "spec" with a given menu configuration ("trigger," perhaps an
	 * ActionGroup).
	 * @param apimanager the workbench manager
	 * @param trigger the trigger action
	 * @param spec the algo
	 */
	static public void execute(final WorkbenchManager apimanager,
			final ClcAction trigger, final AlgoSpec spec) {
		
		// Passing null for both save step and OpenObject means InstantAlgoAction falls back to the
		// AlgoAction defaults for each.
		final AlgoAction algoAction = new InstantAlgoAction(trigger, spec, null, null) {
			
			private static final long serialVersionUID = 1L;

			@Override
			protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(
					AlgoParameters parameters) {
				return super.getAlgoSaveWizardStepModel(parameters);
			}
			
		};
		
		algoAction.init(apimanager);
		
		try {
			algoAction.execute(null);
		} catch (final Exception e) {
			// Exceptions from execute never reach the caller. They go to the handler registered
			// for the exception's class.
			apimanager.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(
					e);
		}
	}

	/**
	 * Execute the "spec" with a given menu configuration ("trigger," perhaps an
	 * ActionGroup).
	 * @param apimanager the workbench manager
	 * @param trigger the trigger action
	 * @param spec the algo
	 */
	static public void executeWithSaveStep(final WorkbenchManager apimanager,
			final ClcAction trigger, final AlgoSpec spec) {
		
		final AlgoAction algoAction = new InstantAlgoAction(trigger, spec, null, null);
		
		algoAction.init(apimanager);
		
		try {
			algoAction.execute(null);
		} catch (final Exception e) {
			apimanager.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(
					e);
		}
	}

	/**
	 * Execute the "spec" with a given menu configuration ("trigger," perhaps an
	 * ActionGroup).
	 * @param apimanager the workbench manager
	 * @param trigger the trigger action
	 * @param spec the algo
	 * @param openObject additional code post algorithm-complete
	 */
	static public void executeWithSaveStep(final WorkbenchManager apimanager,
			final ClcAction trigger, final AlgoSpec spec, final OpenObject openObject) {
		
		// A null openObject falls back to the default opening of results.
		final AlgoAction algoAction = new InstantAlgoAction(trigger, spec, null, openObject);
		algoAction.init(apimanager);
		
		try {
			algoAction.execute(null);
		} catch (final Exception e) {
			apimanager.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(
					e);
		}
	}

	/**
	 * Executing as a part of another operation, by specifying user state (in and out) as well
	 * a post-execution object manipulation.
	 * <br>
	 * @param apimanager the workbench manager
	 * @param trigger the trigger action
	 * @param spec the algo
	 * @param openObject additional code post algorithm-complete
	 * @param state the user state passed to the action
	 * @return the user state of the action after execution
	 */
	static public Serializable executeWithSaveStepWithUserState(final WorkbenchManager apimanager,
			final ClcAction trigger, final AlgoSpec spec, final OpenObject openObject,
			Serializable state) {
		
		final AlgoAction algoAction = new InstantAlgoAction(trigger, spec, null, openObject);
		algoAction.init(apimanager);
		// The state is set after init and before execute, so the run sees it.
		algoAction.setUserState(state);
		
		try {
			algoAction.execute(null);
		} catch (final Exception e) {
			apimanager.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(
					e);
		}
		
		// The state is read even when execute threw, so the caller gets whatever state the action
		// held at that point.
		return algoAction.getUserState();
	}
	
	/**
	 * Execute the "spec" with a given menu configuration ("trigger," perhaps an
	 * ActionGroup).
	 * @param apimanager the workbench manager
	 * @param trigger the trigger action
	 * @param spec the algo
	 * @param saveSpec the save-step spec
	 */
	static public void executeWithCustomSaveStep(final WorkbenchManager apimanager,
			final ClcAction trigger, final AlgoSpec spec, AlgoSaveWizardStepModel saveSpec) {
		
		// A null saveSpec makes getAlgoSaveWizardStepModel use the superclass's save step.
		final AlgoAction algoAction = new InstantAlgoAction(trigger, spec, saveSpec, null);
		
		algoAction.init(apimanager);
		
		try {
			algoAction.execute(null);
		} catch (final Exception e) {
			apimanager.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(
					e);
		}
	}
	
	/**
	 * Execute the "spec" with a given menu configuration ("trigger," perhaps an
	 * ActionGroup).
	 * @param apimanager the workbench manager
	 * @param trigger the trigger action
	 * @param spec the algo
	 * @param saveSpec the save-step spec
	 * @param openObject the open-object configuration 
	 */
	static public void executeWithCustomSaveStep(final WorkbenchManager apimanager,
			final ClcAction trigger, final AlgoSpec spec, AlgoSaveWizardStepModel saveSpec, final OpenObject openObject) {
		
		final AlgoAction algoAction = new InstantAlgoAction(trigger, spec, saveSpec, openObject);
		algoAction.init(apimanager);
		
		try {
			algoAction.execute(null);
		} catch (final Exception e) {
			apimanager.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(
					e);
		}
	}
	
	/**
	 * Algo that runs an AlgoSpec. Its name comes from the action, and its class key and version
	 * are fixed.
	 */
	private static class InstantAlgo extends Algo {

		private final String name;
		private final AlgoSpec algoSpec;

		InstantAlgo(final ApplicationContext apiFacade,
				final String name,
				final AlgoSpec algoSpec) {
			super(apiFacade);
			this.name = name;
			this.algoSpec = algoSpec;
		}

		@Override
		public void calculate(final OutputHandler outputHandler, final CallableExecutor callableExecutor)
				throws AlgoException, InterruptedException {
			// The output handler is wrapped so that output from the spec is attributed to this
			// InstantAlgo.
			algoSpec.execute(getActivity(), new InstantOutputHandler(outputHandler), callableExecutor);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getClassKey() {
			return "InstantAlgo";
		}

		public double getVersion() {
			return 1;
		}

		/**
		 * Replaces the algo argument with the enclosing InstantAlgo for messages, status and plain
		 * object lists.
		 */
		private final class InstantOutputHandler implements OutputHandler {
			private final OutputHandler inner;

			InstantOutputHandler(final OutputHandler inner) {
				this.inner = inner;
			}

			public void postOutputObjects(final ClcObject o, final Algo algo) throws AlgoException,
					InterruptedException {
				// A single object becomes a one-element list, so it follows the list path below.
				postOutputObjects(Collections.singletonList(o), algo);
			}

			public void postOutputObjects(final ClcObject o, final Algo algo, final OutputInfo info)
					throws AlgoException, InterruptedException {
				postOutputObjects(Collections.singletonList(o), algo, info);
			}

			public void postMessage(final String msg, final Algo algo) {
				inner.postMessage(msg, InstantAlgo.this);
			}

			public void postOutputObjects(final List<? extends ClcObject> o, final Algo algo) throws AlgoException,
					InterruptedException {
				inner.postOutputObjects(o, InstantAlgo.this);
			}

			public void postOutputObjects(final List<? extends ClcObject> o, final Algo algo, final OutputInfo info)
					throws AlgoException, InterruptedException {
				inner.postOutputObjects(o, algo, info);
			}

			public void postStatus(final String status, final Algo algo) {
				inner.postStatus(status, InstantAlgo.this);
			}
		}
	}


	/**
	 * Throwaway action that takes its name and icon from the trigger and delegates the actual work
	 * to the AlgoSpec.
	 */
	private static class InstantAlgoAction extends AlgoAction {

		private static int instanceCount = 0;

		private static final long serialVersionUID = 1L;

		/**
		 * Each instance takes the next number from a counter shared by all instances. getClassKey
		 * uses it.
		 */
		private final int serialNumber = instanceCount++;
		private final ClcAction trigger;
		private final AlgoSpec algoSpec;
		private final AlgoSaveWizardStepModel saveStep;
		private final OpenObject openObject;

		InstantAlgoAction(final ClcAction trigger, final AlgoSpec algoSpec,
				AlgoSaveWizardStepModel saveStep, final OpenObject openObject) {
			this.trigger = trigger;
			this.algoSpec = algoSpec;
			this.saveStep = saveStep;
			this.openObject = openObject;
		}

		protected void addToActionGroup() {
			//do nothing, we don't want to add ourselves to an action group.
		}

		@Override
		public Algo createAlgo() {
			// The algo's name is the trigger's name, via getName.
			return new InstantAlgo(manager, getName(), algoSpec);
		}

		public MultiSelectRestrictor createRestrictor(final WarningReceptor receptor) {
			return null;
		}

		protected String getHelpPropertyID() {
			return null;
		}

		@Override
		public String getName() {
			return trigger.getName();
		}

		public ClcIcon createIcon() {
			return trigger.getApplicationIcon();
		}

		@Override
		public String getClassKey() {
			// Several instances built from one trigger get different keys. For example, trigger
			// key K and serial number 2 give "K.2".
			return trigger.getClassKey() + "." + serialNumber;
		}

		/**
		 * Uses the custom save step if one was given.
		 */
		@Override
		protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(
				AlgoParameters parameters) {
			
			// A custom save step, when given, replaces the default for every parameter set.
			if (saveStep == null ){
				return super.getAlgoSaveWizardStepModel(parameters);
			}
			
			return saveStep;
		}
		
		/* Delegates to the OpenObject configuration if one was given. */
		@Override
		protected Collection<ClcObject> openObjects(Collection<ClcObject> output,
				AlgoSaveWizardStepModel model) {
			
			// Without an OpenObject, results are opened the way AlgoAction does by default.
			if (openObject == null ){
				return super.openObjects(output, model);
			}
			
			return openObject.openObjects(output, model);
		}
	}

	/**
	 * Alternative to making an subclass of AlgoAction.
	 */
	public static interface AlgoSpec {

		/**
		 * Perform the execution.
		 * @param readActivity the activity of the running algorithm
		 * @param outputHandler a handler for model-object and message output
		 * @param callableExecutor a heavy-lifting task helper
		 * @throws AlgoException execution fails
		 * @throws InterruptedException execution cancelled
		 */
		public void execute(final Activity readActivity,
				final OutputHandler outputHandler,
				final CallableExecutor callableExecutor)
				throws AlgoException, InterruptedException;

	}
}
