package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.algovalidation.NoAlgoValidation;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * This class contains convenience methods for creating and executing algos from
 * contexts where no AlgoAction infrastructure is available.
 */
public final class AlgoActionTools {
	/**
	 * Static utility class; not meant to be instantiated.
	 */
	private AlgoActionTools() {
	
	}
	/**
	 * Defines the code that will be executed when the instant algo is run.
	 */
	public interface AlgoSpec {
	    void execute(
	            Activity activity,
	            OutputHandler outputHandler,
	            CallableExecutor executor) throws AlgoException, InterruptedException;
	}
	/**
	 * Hook for defining which objects should be opened in the workbench
	 * If in doubt then use {@link AlgoAction#openObjects(java.util.Collection, AlgoSaveWizardStepModel) } as implementation
	 */
	public interface OpenObject {
		Collection<ClcObject> openObjects( Collection<ClcObject> out, AlgoSaveWizardStepModel algoSaveWizardStepModel);
	}
	
    /**
     * Adapts an AlgoSpec to the Algo contract so it can run through the normal AlgoAction
     * machinery.
     */
    @NoAlgoValidation(reason = "We don't really want to do this for such internal Algos")
    private static class InstantAlgo extends Algo {
		private final String name;
		private final AlgoSpec algoSpec;

		/**
		 * Messages and statuses are always reported as coming from this InstantAlgo, whatever
		 * source the spec passes. Output objects are forwarded with the caller's algo argument
		 * unchanged.
		 */
		private final class InstantOutputHandler implements OutputHandler {
			private final OutputHandler inner;

			InstantOutputHandler(OutputHandler inner) {
				this.inner = inner;
			}

			@Override
			public void postMessage(String message, Algo source) {
				inner.postMessage(message, InstantAlgo.this);
			}

			@Override
			public void postOutputObjects(List<? extends ClcObject> objects, Algo algo, OutputPostingInfo info)
					throws AlgoException, InterruptedException {
				inner.postOutputObjects(objects, algo, info);
			}

			@Override
			public void postStatus(String status, Algo source) {
				inner.postStatus(status, InstantAlgo.this);
			}
		}

		InstantAlgo(ApplicationContext context, String name, AlgoSpec algoSpec) {
			super(context);
			this.name = name;
			this.algoSpec = algoSpec;
		}

		@Override
		public void calculate(OutputHandler outputHandler, CallableExecutor executor)
				throws AlgoException, InterruptedException {
			algoSpec.execute(getActivity(), new InstantOutputHandler(outputHandler), executor);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getClassKey() {
			// Every instant algo shares this class key and version 1; actions are told apart
			// through InstantAlgoAction.getClassKey.
			return "InstantAlgo";
		}
		@Override
		public double getVersion() {
			return 1;
		}
	}
    
	static class InstantAlgoAction extends AlgoAction {
		private static int instanceCount = 0;
		private static final long serialVersionUID = 1;
		/**
		 * Taken once at construction from a static counter, so each action gets its own number.
		 * Two actions built from a trigger keyed "x" report "x.0" and "x.1".
		 */
		private final int serialNumber = InstantAlgoAction.instanceCount++;
		private final ClcAction trigger;
		private final AlgoSpec algoSpec;
		private final AlgoSaveWizardStepModel saveStep;
		private final OpenObject openObject;

		/**
		 * @param trigger 		 The model from which the algo gets most of its traits (name etc)
		 * @param algoSpec		 Calculator
		 * @param saveStep 		 How to save objects, or <code>null</code> for the default approach
		 * @param openObject 	 How to open objects, or <code>null</code> for the default approach
		 */
		InstantAlgoAction(
				ClcAction trigger,
				AlgoSpec algoSpec,
				AlgoSaveWizardStepModel saveStep,
				OpenObject openObject) {
			this.trigger = trigger;
			this.algoSpec = algoSpec;
			this.saveStep = saveStep;
			this.openObject = openObject;
		}

		protected void addToActionGroup() {
			// Do not add to action group
		}

		@Override
		public Algo createAlgo() {
			// The algo takes its name from the trigger through getName().
			return new InstantAlgo(manager, getName(), algoSpec);
		}

		public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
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
			return trigger.getClassKey() + "." + serialNumber;
		}

		@Override
		protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters parameters) {
			// A null saveStep falls back to the inherited save step.
			if (saveStep == null) {
				return super.getAlgoSaveWizardStepModel(parameters);
			}
			return saveStep;
		}
		
		@Override
		protected Collection<ClcObject> openObjects(Collection<ClcObject> out, AlgoSaveWizardStepModel algoSaveWizardStepModel) {
			// A null openObject falls back to the inherited opening behaviour.
			if (openObject == null) {
				return super.openObjects(out, algoSaveWizardStepModel);
			}
			return openObject.openObjects(out, algoSaveWizardStepModel);
		}
	}

	/**
	 * Executes the given algo spec with default graphical save settings
	 * 
	 * @param action  Basically the object that contains the name (etc) of the action
	 */
	public static void execute(WorkbenchManager manager, ClcAction action, AlgoSpec algoSpec) {
		// The override only defers to super and saveStep is null, so the default save step
		// applies.
		var instantAction = new InstantAlgoAction(action, algoSpec, null, null) {
			private static final long serialVersionUID = 1;
			@Override
			protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters parameters) {
				return super.getAlgoSaveWizardStepModel(parameters);
			};
		};
		execute(manager, instantAction);
	}
	
	/**
	 * Executes the given algo spec with default graphical save settings
	 * 
	 * @param action  Basically the object that contains the name (etc) of the action
	 */
	public static void executeWithSaveStep(WorkbenchManager manager, ClcAction action, AlgoSpec algoSpec) {
		var instantAction = new InstantAlgoAction(action, algoSpec, null, null);
		execute(manager, instantAction);
	}

	/**
	 * Executes the given algo spec so it opens the objects produced as expected
	 * in the parameter {@code objectHandler}
	 * 
	 * @param action  Basically the object that contains the name (etc) of the action
	 */
	public static void executeWithSaveStep(
		WorkbenchManager manager,
		ClcAction action,
		AlgoSpec algoSpec,
		OpenObject objectHandler
	) {
		var instantAction = new InstantAlgoAction(action, algoSpec, null, objectHandler);
		execute(manager, instantAction);
	}
	
	/**
	 * This will keep the user state of the InstantAlgoAction after the method is invoked
	 * @param action  Basically the object that contains the name (etc) of the action
	 * @param uerState  any object to be used as user state on the AlgoAction while executing the algo 
	 * @return The userstate of the AlgoAction on exit
	 */
	public static Serializable executeWithSaveStepWithUserState(
		WorkbenchManager manager,
		ClcAction action,
		AlgoSpec algoSpec,
		OpenObject objectHandler,
		Serializable uerState
	) {
		var instantAction = new InstantAlgoAction(action, algoSpec, null, objectHandler);
		// The user state is set after init and before actionPerformed. The value returned is
		// whatever the action holds once actionPerformed returns.
		execute(manager, instantAction, () -> instantAction.setUserState(uerState));
		return instantAction.getUserState();
	}

	
	/**
	 * Excecutes the algo with a custom save wizard step
	 * <code>saveStep</code> is used instead of the default save wizard step that 
	 * would normally be used
	 * 
	 * @param action  Basically the object that contains the name (etc) of the action
	 * @param algoSpec						The calculator
	 * @param saveStep						A definition of how the save step should behave
	 */	
	public static void executeWithCustomSaveStep(WorkbenchManager manager, ClcAction action, AlgoSpec algoSpec, AlgoSaveWizardStepModel saveStep) {
		var instantAction = new InstantAlgoAction(action, algoSpec, saveStep, null);
		execute(manager, instantAction);
	}
	
	/**
	 * Excecutes the algo with a custom save wizard step. Also a custom object modeller
	 * is used for modelling what output objects should be showed or not  
	 * <code>saveStep</code> is used instead of the default save wizard step that 
	 * would normally be used

	 * @param action  Basically the object that contains the name (etc) of the action
	 * @param algoSpec						The calculator
	 * @param saveStep						The save step similar to 
	 * 										{@link #executeWithCustomSaveStep(WorkbenchManager, ClcAction, AlgoSpec, AlgoSaveWizardStepModel)}
	 * @param objectHandler					How to open the objects 
	 */	
	public static void executeWithCustomSaveStep(
			WorkbenchManager manager,
			ClcAction action,
			AlgoSpec algoSpec,
			AlgoSaveWizardStepModel saveStep,
			OpenObject objectHandler) {
		var instantAction = new InstantAlgoAction(action, algoSpec, saveStep, objectHandler);
		execute(manager, instantAction);
	}
	
	/**
	 * Runs with an empty post-init hook.
	 */
	static void execute(WorkbenchManager manager, AlgoAction action) {
		execute(manager, action, () -> {});
	}
	
	/**
	 * The order is fixed: init first, then the hook, which can rely on an initialized action, then
	 * actionPerformed with a null event.
	 */
	static void execute(WorkbenchManager manager, AlgoAction action, Runnable afterInit) {
		action.init(manager);
		afterInit.run();
		action.actionPerformed(null);
	}
}
