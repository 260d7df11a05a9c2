/*
 * Runs an algorithm chosen from a menu by collecting inputs in a wizard and then computing in a
 * background process. execute checks the license and builds an AlgorithmState holding a fresh
 * algorithm, its save step and its wizard model. It restores the settings and step states kept
 * from the previous finished run, then shows the dialog. When the user finishes, wizardDone passes
 * the inputs and save options to the algorithm, stores the settings for next time and starts a
 * CalcProcess. CalcProcess calls calculate, opens editors for modified and new objects, saves them
 * according to the save mode, records output ids and finally cleans up the per-run state.
 */
package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.license.LicenseOperationException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.OutputReference;
import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceEvaluator;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.SaveInFolderStep;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.editors.framework.AreaSplitType;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.framework.navigation.CanSaveObject;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectStep;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.wizard.ConcreteSelectObjectsWizardModel;
import com.zalvevio.api.free.gui.wizard.SelectObjectsWizardModel;
import com.zalvevio.api.free.util.MemoryUtil;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardListener;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardListenerAdapter;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.RecentItemsManager;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.help.HelpBroker;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * Base class for actions for running algorithms. AlgorithmAction takes in a
 * (subclass of) GUIAlgorithm and executes it by creating a Wizard, collecting
 * user input and running the algorithm in a Process.<br>
 * <br>
 * Belongs to the inner workings of Algorithms.
 */
public abstract class AlgorithmAction extends ClcAction implements UserSettingsStateable, Cleanupable {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo,AlgorithmAction.class.getSimpleName());
	
	private static final long serialVersionUID = 1458827232380076318L;

	/**
	 * state of the action. Holds everything that belongs to a particular
	 * run of an algorithm
	 */
	public final class AlgorithmState {
		/** Algorithm that is being run */
		public GuiAlgorithm algorithm = null;
		/** the wizard */
		public ClcWizardModel wizardModel = null;
		/** wizard model where the user selects the objects to run the algorithm on */
		public SelectObjectsWizardModel selectObjModel;
		/** step where the results are saved */
		public AlgorithmSaveWizardStepModel saveStep;
		
		/**
		 * Releases one run's objects. The save step's navigators are cleaned before the step
		 * itself, and the wizard model is cleaned but not nulled. A later runnable in wizardDone
		 * may already have cleaned and nulled the model, and the null check then skips it.
		 */
		public void cleanup()
		{
			algorithm = null;
			selectObjModel = null;
			if(saveStep != null)
			{
				saveStep.cleanNavigators();
			}
			if(saveStep != null)
			{
				saveStep.cleanup();
			}
			if(wizardModel != null)
			{
				wizardModel.cleanup();
			}
            saveStep = null;
		}
	}

	/** the states for all the steps in a wizard */
	private com.zalvevio.api.base.util.State stepStates = new com.zalvevio.api.base.util.State();
	/** the state of the algorithm */
	private Serializable algorithmState = null;
	
	/** constant: Result of Save dialog step: Do not save */
	public static final int RESULT_DO_NOT_SAVE = 0;
	
	/** constant: Result of Save dialog step: Save directly (do not copy) */
	public static final int RESULT_SAVE = 1;
	
	/** constant: Result of Save dialog step: Copy and save */
	public static final int RESULT_COPY_AND_SAVE = 2;
	
	/**
	 * Keys under which getUserState packs algorithmState and stepStates; setUserState reads them
	 * back with the same keys.
	 */
	private static final String KEY_ALGORITHM = "algorithm";
	private static final String KEY_STEP_STATES = "StepStates";
	
	/**
	 * Set through enableHelp, which init also calls. createWizardDialog uses the broker and help
	 * set only when both are non-null.
	 */
	private javax.help.HelpBroker pluginHelpBroker;
	private String pluginHelpSet;
	
	/**
	 * Only the two-argument init sets this; while it is null the wizard dialog keeps its own
	 * default size.
	 */
	private Dimension wizardDimension = null;
	
	/**
	 * Registers the shared help broker with the reference derived from getHelpPropertyID. Because
	 * this goes through enableHelp, it also fills pluginHelpBroker and pluginHelpSet, which every
	 * later wizard dialog uses.
	 */
	public void init(WorkbenchManager manager)
	{
		super.init(manager);
		HelpBroker helpBrooker = HelpFetcher.fetchHelpBrooker("ZalveVioHelp");
		String helpPropertyID = HelpFetcher.fetchHelpReferenceForWorkbenchActions(getHelpPropertyID());
		enableHelp(helpBrooker,helpPropertyID);
	}
        
        /**
         * Same as init(manager), but first stores a size that execute applies to every wizard
         * dialog it opens.
         */
        public void init(WorkbenchManager manager, Dimension wizardDimension)
	{
		super.init(manager);
                this.wizardDimension = wizardDimension;
		HelpBroker helpBrooker = HelpFetcher.fetchHelpBrooker("ZalveVioHelp");
		String helpPropertyID = HelpFetcher.fetchHelpReferenceForWorkbenchActions(getHelpPropertyID());
		enableHelp(helpBrooker,helpPropertyID);
	}
        
	/**
	 * Empty hook. userCancels and calculationHasFinished call it before the state is cleaned, so a
	 * subclass can release per-run resources here.
	 */
	public void cleanup()
	{
	}
	
	/**
	 * @return a new instance of the underlying algorithm. Used to create new runs
	 */
	protected abstract GuiAlgorithm createAlgorithm();

	/**
	 * Called when the Action is executed. AlgorithmAction opens up a Wizard to
	 * collect info from the user, returning after the wizard dialog is opened.
	 * The algorithm runs in its own process card so execute() returns quickly.
	 * 
	 * In particular, execute():
	 * - Collects necessary objects and settings from the user using a wizard
	 * - Runs the algorithm in a calculation process
	 * - Sets up editors for the resulting objects if necessary
	 * - If necessary the generated objects can be inserted in the reference folders. It is possible to
	 * - do so in a saveStep 
	 * @param e a reference to an ActionEvent sent from the toolbar or menu item that should execute this action
	 */
	protected void execute(ActionEvent e)
	{
		// The license is checked before anything else; on failure only the error dialog appears,
		// and no state or wizard is created.
		try {
			checkLicense();
		} catch (LicenseOperationException ex) {
			displayLicenseErrorDialog(ex);
			return;
		}
		final AlgorithmState state = new AlgorithmState();
		state.algorithm = createAlgorithm();
		// If an earlier run or setUserState left settings, an algorithm that is
		// UserSettingsStateable gets them; other algorithms keep their constructed values. On the
		// very first run algorithmState is null and setToDefault is used instead.
		if(algorithmState != null)
		{
			if(state.algorithm instanceof UserSettingsStateable)
			{
				((UserSettingsStateable)state.algorithm).setUserState(algorithmState);
			}
		}
		else
		{
			state.algorithm.setToDefault();
		}

		// The save step must exist before the wizard model, because getNewWizardModel passes
		// state.saveStep to getFirstWizardStepModel.
		state.saveStep = createSaveStep(state);
		
                // objectsSet is an instance field shared by runs, so each execute resets it;
                // setObjects sets it to true.
                objectsSet = false;
		state.wizardModel = getNewWizardModel(state);
		// Step states saved by the last finished wizard are loaded into the new one, so the steps
		// reopen with the previous choices.
		state.wizardModel.loadStepStates(stepStates);
		
        ClcWizardListener wizardListener = new ClcWizardListenerAdapter ()
		{
			@Override
			public void currentStep(ClcWizardStepModel oldStep, ClcWizardStepModel newStep) 
			{
				// Leaving the object selection step copies the selection into the algorithm, so
				// the following steps already see the chosen inputs.
				if(oldStep instanceof MultiSelectStep)
				{
                                    AlgorithmAction.this.setObjects(state);
				}
			}
			
			@Override
			public void userCancels()
			{
				super.userCancels();
				// On cancel no process starts, and algorithmState and stepStates stay as they were
				// before this run.
				AlgorithmAction.this.cleanup();
				state.cleanup();
			}
			
			@Override
			public void userFinishes()
			{
				// wizardDone runs under a memory handler with its own out-of-memory message;
				// h.cleanup runs only once wizardDone has returned.
				MemoryUtil.MemoryHandler h = MemoryUtil.createMemoryHandler(manager, "Sequence too large or too many enzymes selected");
				h.handle(new Runnable()
				{

					@Override
					public void run()
					{
						wizardDone(state);
						h.cleanup();
					}
					
				});
			}
		};
		state.wizardModel.addListener(wizardListener);

		ClcWizardDialog wizardDialog = createWizardDialog(state);
        // The stored size is applied before the dialog becomes visible.
        if (wizardDimension != null)
        	wizardDialog.setSize(wizardDimension);
		// The public field keeps the most recently opened dialog; each execute overwrites it.
		dialog = wizardDialog;
		wizardDialog.setVisible(true);
	}
	
	public ClcWizardDialog dialog = null;

	/**
	 * Builds the dialog on the current main frame and adds the help set registered through
	 * enableHelp.
	 */
	protected ClcWizardDialog createWizardDialog(AlgorithmState state) {
		ClcWizardDialog wizardDialog = new ClcWizardDialog(getManager().getCurrentMainFrame(), state.wizardModel);
		if(pluginHelpBroker != null && pluginHelpSet != null)
		{
			wizardDialog.enableHelp(pluginHelpBroker, pluginHelpSet);
		}
		return wizardDialog;
	}
	
	/**
	 * Creates the save step for the wizard. If you want to use your own save step, override this method
	 */
	protected AlgorithmSaveWizardStepModel createSaveStep(final AlgorithmState state)
	{
		// Algorithms that are MayCreateObjectsGuiAlgorithm get the AddFeatures variant of the save
		// step; all others get the plain step.
		if(state.algorithm instanceof MayCreateObjectsGuiAlgorithm)
		{
			return new AddFeaturesAlgorithmSaveWizardStepModel(state.algorithm);
		}
		else
		{
			return new AlgorithmSaveWizardStepModel(state.algorithm);
		}
	}
	
	protected void wizardDone(final AlgorithmState state)
	{
		// With copy-and-save, each selected object is replaced by its createObject() result, so
		// the algorithm works on copies. The cast needs the ConcreteSelectObjectsWizardModel that
		// getNewWizardModel builds only when createRestrictor returns non-null.
		if(state.saveStep != null && state.saveStep.getSaveMode() == RESULT_COPY_AND_SAVE)
		{
			//create copies
			if(state.algorithm instanceof InputObjectsAlgorithm)
			{
				ClcObject[] objects = ((ConcreteSelectObjectsWizardModel) state.wizardModel).getSelectedObjects();
				for(int i = 0; i < objects.length; i++)
				{
					objects[i] = objects[i].createObject();
				}
				((InputObjectsAlgorithm)state.algorithm).setObjects(objects);
			}
		}
		// The log choice on the save step is passed on only when there is a save step.
		if(state.saveStep != null && state.algorithm instanceof MakeLogAlgorithm)
		{
			((MakeLogAlgorithm)state.algorithm).setMakeLog(state.saveStep.makeLog());
		}
		// setObjects runs here only if neither the step listener nor isFinishable has already
		// called it during this run.
		if ( ! objectsSet )
		{
			setObjects(state);
		}
		// Settings and step states are captured at finish, so the next execute starts from this
		// run's choices.
		if(state.algorithm instanceof UserSettingsStateable)
		{
			algorithmState = ((UserSettingsStateable)state.algorithm).getUserState();
		}
		stepStates = state.wizardModel.saveStepStates();
		// Each input object is added to the recent items list, marked as used by an action.
		if(state.algorithm instanceof InputObjectsAlgorithm)
		{
			ClcObject[] objs = ((InputObjectsAlgorithm) state.algorithm).getInputObjects();
			for(int i = 0; i < objs.length; i++)
			{
				ClcObject obj = objs[i];
				manager.getRecentItemsManager().insertStructure(obj, RecentItemsManager.ItemUser.ACTION);
			}
			// For sequence-evaluating algorithms, SequenceTools builds a reasons text from the
			// evaluator for the selected objects. It is shown later on the Swing thread and only
			// when that text is not empty.
			if(state.algorithm instanceof SequenceEvaluatorAlgorithm && state.wizardModel instanceof ConcreteSelectObjectsWizardModel)
			{
				SequenceEvaluatorAlgorithm evalAlgorithm = (SequenceEvaluatorAlgorithm) state.algorithm;
				final SequenceEvaluator evaluator = evalAlgorithm.getSequenceEvaluator();
				SwingUtilities.invokeLater(new Runnable()
				{
					
					@Override
					public void run()
					{
						ClcObject[] objects = ((ConcreteSelectObjectsWizardModel)state.wizardModel).getSelectedObjects();
						String reasons = SequenceTools.getReasons(objects, evaluator);
						if(reasons.length() > 0)
						{
							ClcMessages.showWarning(manager.getCurrentMainFrame(), reasons,"Info",true);
						}
					}
				});
				
			}
		}
		// The wizard model is disposed of in a later Swing run because the dialog is still closing
		// when wizardDone returns.
		SwingUtilities.invokeLater(new Runnable()
		{
			
			@Override
			public void run()
			{
				//dispose of model later since wizard dialog is not closed immediately
				if(state.wizardModel != null)
				{
					state.wizardModel.cleanup();
					state.wizardModel = null;
				}
			}
		});
		//run algorithm in process
		CalcProcess proc = new CalcProcess(manager, state.algorithm, state.saveStep, state);
		proc.setIcon(getApplicationIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));
		manager.getProcessManager().addProcess(proc);
		proc.setStartTime(System.currentTimeMillis());
		proc.start();
	}
	
	/**
	 * Tracks whether setObjects has run in the current run; execute resets it.
	 */
	private boolean objectsSet;
	
	/**
	 * The flag is set even when the restrictor is null. createRestrictor is called again on every
	 * call, and a non-null result requires the algorithm to be an InputObjectsAlgorithm and the
	 * wizard a SelectObjectsWizardModel.
	 */
	private void setObjects(final AlgorithmState state)
	{
		objectsSet = true;
		MultiSelectRestrictor restrictor = createRestrictor(state);
		if ( restrictor != null )
		{

			((InputObjectsAlgorithm)state.algorithm).setObjects(((SelectObjectsWizardModel)state.wizardModel).getSelectedObjects());
		}
	}
	
	/**
	 * Returns always false for AlgorithmActions
	 */
	public boolean isInToolBar()
	{
		return false;
	}
	
	/**
	 * Returns always true for AlgorithmActions
	 */
	public boolean invokesDialog()
	{
		return true;
	}
	
	/**
	 * Returns always true for AlgorithmsActions
	 */
	public boolean isInMenu()
	{
		return true;
	}
	
	/**
	 * Returns null for AlgorithmActions
	 */
	public JComponent getToolbarComponent()
	{
		return null;
	}
	
	/**
	 * @return a new Wizard for the algorithm (actually a new instance of it, since Wizard is a WizardModel)
	 */
	protected ClcWizardModel getNewWizardModel(final AlgorithmState state)
	{
		// A non-null restrictor yields a wizard that starts with object selection and then
		// continues at the algorithm's first step; null yields a plain wizard that starts directly
		// at that step.
		final MultiSelectRestrictor restrictor = createRestrictor(state);
		if(restrictor != null)
		{
            final ClcWizardStepModel firstStep = state.algorithm.getFirstWizardStepModel(getManager(), state.saveStep);
			state.selectObjModel = new ConcreteSelectObjectsWizardModel(getManager(), getHelpPropertyID(), getName(), restrictor, firstStep)
			{
				@Override
				public boolean isFinishable(ClcStack<ClcWizardStepModel> stepHistory)
				{
					// The current step must be commitable. setObjects runs first so that
					// getOutputObjectsCount sees the current selection. In do-not-save mode, more
					// than OPEN_OBJECT_COUNT_LIMIT outputs blocks finishing: 21 outputs shows the
					// warning and returns false, while 20 passes. Otherwise any earlier warning is
					// cleared, and finishing is allowed only on a step without a next step.
					ClcWizardStepModel current = getCurrentStep();
					if(!current.isCommitable())
					{
						return false;
					}
					AlgorithmAction.this.setObjects(state);
					if(state.saveStep != null)
					{
						if(state.saveStep.getSaveMode() == RESULT_DO_NOT_SAVE)
						{
							if(state.algorithm.getOutputObjectsCount() > OPEN_OBJECT_COUNT_LIMIT)
							{
								state.saveStep.showWarning("(This analysis will open too many elements. Choose Save instead.)");
								return false;
							}
						}
						state.saveStep.showWarning("");
					}
					
					ClcWizardStepModel next = current.next();
					if(next == null)
					{
						return true;
					}
					return false;
				}
			};
			return state.selectObjModel;
		}
		else
		{
            final ClcWizardStepModel firstStep = state.algorithm.getFirstWizardStepModel(getManager(), state.saveStep);
			ClcWizardModel wizModel = new ClcWizardModel(manager,getHelpPropertyID())
			{
				// The wizard shows the action's name as its description.
				public String getDescription()
				{
					return AlgorithmAction.this.getName();
				}
				
				// Returns the step fetched once when the model was built, so the same instance is
				// cleaned in cleanup.
				protected ClcWizardStepModel getFirstStep()
				{
					return firstStep;
				}
				
				@Override
				public boolean isFinishable(ClcStack<ClcWizardStepModel> stepHistory)
				{
					if(!getCurrentStep().isCommitable())
					{
						return false;
					}
					ClcWizardStepModel next = getCurrentStep().next();
					if(next == null)
					{
						return true;
					}
					return false;
				}
				
				@Override
				public void cleanup()
				{
					// This model owns firstStep, so its cleanup also cleans that step.
					super.cleanup();
					firstStep.cleanup();
				}
			};
			return wizModel;
		}
	}
	
	/**
	 * @return a new instance of the MultiSelectRestrictor for this algorithm. Return null if object input
	 * selection is not required
	 */
	protected abstract MultiSelectRestrictor createRestrictor(final AlgorithmState state);

	protected abstract String getHelpPropertyID();

	/**
	 * Needs state.selectObjModel, which is set only when createRestrictor returned non-null;
	 * otherwise this throws a NullPointerException.
	 */
	protected final void showAddingWarning(AlgorithmState state, String warning)
	{
		state.selectObjModel.showAddingWarning(warning);
	}

	/**
	 * Background process for one run. It also reports the ids of saved objects and the type-0
	 * algorithm messages through OutputReference.
	 */
	private final class CalcProcess extends ClcProcess implements OutputReference {
		private final Activity progressMeasurer;
		private final Activity savingActivity;
		private final Activity calcActivity;
		protected GuiAlgorithm algorithm;
		private final AlgorithmSaveWizardStepModel saveStep;
		final private AlgorithmState state;
		
		private final List<String> outputIds = new ArrayList<String>();
		private final List<String> messages = new ArrayList<String>();

		public CalcProcess(final ApplicationContext applicationContext, final GuiAlgorithm algorithm, final AlgorithmSaveWizardStepModel saveStep,
				final AlgorithmState state) {
			super(applicationContext);
			// Usage is reported when the process is constructed, which happens before it is added
			// or started.
			manager.getUsageInformationCollector().algoScheduled(AlgorithmAction.this);
			this.algorithm = algorithm;
			this.saveStep = saveStep;
			progressMeasurer = new ProgressMeasurer();
			// Calculation and saving are child activities of one measurer, weighted 0.95 and 0.05.
			calcActivity = progressMeasurer.getChildActivity(0.95);
			savingActivity = progressMeasurer.getChildActivity(0.05);
			this.state = state;
		}

		/**
		 * NaN progress reports -1; otherwise the fraction is scaled and truncated, so 0.978 gives
		 * 97.
		 */
		public int getProgress() {
			if (Double.isNaN(progressMeasurer.getProgress())) {
				return -1;
			} else {
				return (int) (progressMeasurer.getProgress() * 100);
			}
		}

		@Override
		public void run() {
			// The algorithm gets the calculation activity, so its progress and stop checks go
			// through progressMeasurer.
			if (algorithm instanceof ProgressMeasurable) {
				((ProgressMeasurable) algorithm).setActivity(calcActivity);
			}
			final ClcObject[] objects;
			if (algorithm instanceof InputObjectsAlgorithm) {
				objects = ((InputObjectsAlgorithm) algorithm).getInputObjects();
			} else {
				objects = new ClcObject[0];
			}
			// Each input's usage is raised here and lowered again on the permission-failure, stop
			// and result paths below.
			for (int i = 0; i < objects.length; i++) {
				objects[i].increaseUsage();
			}
			if (algorithm instanceof PermissionController) {
				PermissionController pc = (PermissionController) algorithm;
				String errorMessage = null;
				String errorTitle = null;
				StringBuffer sb = new StringBuffer();
				// If the permission controller may not be added, the reasons written to sb follow
				// the fixed text. Usage is lowered on the Swing thread, and the process ends
				// without calculating.
				if ( ! PermissionToolsBasic.addPermissionControllerIfAllowed(Arrays.asList(objects), pc, sb) )
				{
					errorMessage = "The algorithm is not allowed to proceed. " +
								   sb.toString();
					errorTitle = "Permission error";
				}
				if (errorMessage != null) {
                                    final String finalErrorMessage = errorMessage;
                                    final String finalErrorTitle = errorTitle;
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            for (int i = 0; i < objects.length; i++) {
                                                    objects[i].decreaseUsage();
                                            }
                                            ClcMessages.showError(manager.getCurrentMainFrame(), finalErrorTitle, finalErrorMessage);
                                        }
                                    });
					// This calls the base doStop directly, so this class's doStop, and therefore
					// onStop and progressMeasurer.stopProcess, are not run.
					super.doStop();
					return;
				}
			}
			
			// calculate runs under a memory handler; its boolean result is checked as outofmem
			// below.
			MemoryUtil.MemoryHandler h = MemoryUtil.createMemoryHandler(getManager(), "Algorithm consumed too much memory");

			boolean outofmem = h.handle(new Runnable()
			{
				
				@Override
				public void run()
				{
					try {
						long time = System.currentTimeMillis();
						algorithm.calculate();
						if(ApplicationContext.DEBUGMODE)
						{
							LOGGER.debug("Time spent on algorithm "+AlgorithmAction.this.getName()+": "+(System.currentTimeMillis()-time));
						}
					} catch (AlgorithmException e) {
						// Type 1 shows an error, logs it and stops the measurer, which sends the
						// code down the stop path. Type 0 is recorded in messages and posted as a
						// message frame without stopping, so results are still processed.
						if (e.getType() == 1) {
							Edt.execute(()->ClcMessages.showError(manager.getCurrentMainFrame(),"Error" ,e.getMessage()));
							LOGGER.error("",e);
							progressMeasurer.stopProcess();
						}
						if (e.getType() == 0) {
							messages.add(e.getMessage());
							Edt.execute(new Runnable() {
								
								@Override
								public void run() {
									// The frame is placed 220 pixels above the main frame's
									// bottom: with a height of 900 it sits at y 680, x 30, and
									// measures 320 by 150.
									int fh = manager.getMainFrame().getHeight();
									manager.getMainFrame().postMessageFrame(AlgorithmAction.this.getName(),e.getMessage(),30,fh-220,320,150);									
								}
							});
						}
					} catch (InterruptedException e) {
						// nothing to do, the process has been stopped
					} catch (Exception failure) {
						// The handler is looked up by the failure's class and cast to
						// GuiExceptionHandler to show the dialog; the measurer is then stopped.
						Edt.execute(()->((GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(failure.getClass())).
								showOperationFailedDialog(manager.getCurrentMainFrame(),failure,"Algorithm failed", "An error occurred while performing calculation"));
						progressMeasurer.stopProcess();
					}
				}
			});

			// When the handler returns true, run ends here.
			if(outofmem) {
				return;
			}
			// Stop path: cleanup is scheduled, usage is lowered and permission controllers are
			// removed, but no result is opened or saved.
			if (progressMeasurer.shouldStop()) {
				calculationHasFinished();

				for (int i = 0; i < objects.length; i++) {
					objects[i].decreaseUsage();
				}
				if (algorithm instanceof PermissionController) {
					for (int i = 0; i < objects.length; i++) {
						removePermissionController(objects[i]);
					}
				}
				super.doStop();
				return;
			} else {
				List<ClcObject> modified;
				// Inputs that already have a parent are listed as outputs by id, since they are
				// saved in place.
				if (algorithm instanceof ModifyObjectsAlgorithm) {
					modified = ((ModifyObjectsAlgorithm) algorithm).getModifiedObjects();
					for (int i = 0; i < objects.length; i++) {
						ClcObject clcObject = objects[i];
						if (clcObject.getParent() != null) {
							outputIds.add(clcObject.getId());
						}
					}
				} else {
					modified = null;
				}
				final ClcObject[] newObjects;
				if (algorithm instanceof CreateObjectsAlgorithm) {
					newObjects = ((CreateObjectsAlgorithm) algorithm).getOutputObjects();
				} else {
					newObjects = null;
				}

				// All result handling (editors, saving modified objects, the log and warnings)
				// runs in this runnable under a "Preparing Results..." busy window.
				BusyWindow.showLater(manager.getCurrentMainFrame(), "Preparing Results...",new Runnable() {

					@Override
					public void run() {
						StringBuffer message = new StringBuffer();
						List<ClcObject> modifiedObjectsToEdit = new ArrayList<ClcObject>();
						List<Editor> runningEditors = new ArrayList<Editor>();
						Map<ClcObject, Collection<Editor>> objectsAlreadyInUseEditors = new HashMap<ClcObject, Collection<Editor>>();
						if (algorithm instanceof ModifyObjectsAlgorithm) {
							// Editors open only if there is no save step or the save step asks for
							// the results to be opened.
							if (saveStep == null || saveStep.openResults()) {
								for (int i = 0; i < objects.length; i++) {
									ClcObject objectI = objects[i];
									if (keepObject(algorithm, objectI)) {
										// An object whose usage is exactly 1, or that has no
										// editor in the current area, gets a new editor. One with
										// usage above 1 and an open editor reuses the editors the
										// workspace reports for it.
										if (objectI.getUsage() != 1 && isBeingEdited(objectI)) {
											if (objectI.getUsage() > 1) {
												Collection<Editor> editorsForObject = manager.getWorkspaceManager()
														.getEditorsForObject(objectI);
												if (!editorsForObject.isEmpty()) {
													objectsAlreadyInUseEditors.put(objectI, editorsForObject);
													runningEditors.addAll(editorsForObject);
												}
											}
										} else {
											modifiedObjectsToEdit.add(objectI);
										}
										// Kept objects that are not in the algorithm's modified
										// list add a not-modified message.
										if (modified == null || !modified.contains(objectI)) {
											addNotModifiedMessage(message, objectI);
										}
									}
								}
								List<Editor> editors = editModifiedObjects(modifiedObjectsToEdit, objectsAlreadyInUseEditors);
								setupEditors(editors);
								setupEditors(runningEditors);
							}
							// In save or copy-and-save mode, objects that already have a parent
							// are saved in place, and a save failure shows a dialog. Objects
							// without a parent are collected and added to the chosen folder.
							if (saveStep != null
									&& (saveStep.getSaveMode() == RESULT_SAVE || saveStep.getSaveMode() == RESULT_COPY_AND_SAVE)) {
								SaveInFolderStep saveInFolderStep = saveStep.getSaveInFolderStep();
								List<ClcObject> newObjs = new ArrayList<ClcObject>();
								for (int i = 0; i < objects.length; i++) {
									ClcObject objectI = objects[i];
									if (keepObject(algorithm, objectI)) {
										if (modified == null || !modified.contains(objectI)) {
											addNotModifiedMessage(message, objectI);
										}
										if (objectI.getParent() != null) {
											try {
												objectI.save();
											} catch (PersistenceException e) {
												((GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(e.getClass()))
														.showOperationFailedDialog(manager.getCurrentMainFrame(),e, "Save operation failed",
																"Could not save the object " + getName());
											}
										} else {
											newObjs.add(objectI);
										}
									}
								}
								// Each new object's id is added right away, and the handler adds
								// the id again once the object has been saved.
								for (ClcObject o : newObjs) {
									// The outputIds are by default the ids of the input objects, whereas
									// ids of newly created objects are added in the SaveHandler once
									// the object id is known.
									saveInFolderStep.addObjectToSelectedNode(o, new CanSaveObject.SaveHandler() {
										@Override
										public void objectSaved(ClcObject obj) {
											super.objectSaved(obj);
											outputIds.add(obj.getId());
										}
									});
									outputIds.add(o.getId());
								}
							}
						}
						// New objects lose their undo history before their editors open.
						// editNewObjects is told whether modified objects received editors, so it
						// can split the area.
						if (newObjects != null && (saveStep == null || saveStep.openResults())) {

							for (int i = 0; i < newObjects.length; i++) {
								if (newObjects[i] != null) {
									newObjects[i].getUndoManager().discardAllEdits();
								}
							}
							List<Editor> editors = editNewObjects(newObjects, !modifiedObjectsToEdit.isEmpty());
							setupEditors(editors);
						}

						// When the log was requested, it is opened in its own editor, which is set
						// up in a later Swing run.
						if (algorithm instanceof MakeLogAlgorithm && ((MakeLogAlgorithm) algorithm).makeLog()) {
							final Editor editor = manager.getWorkspaceManager().getCurrentWorkspace()
									.edit(new ClcObject[] { ((MakeLogAlgorithm) algorithm).getLog() });
							SwingUtilities.invokeLater(new Runnable() {

								@Override
								public void run() {
									setupEditor(editor);

								}
							});

						}
						// Usage is lowered and the algorithm's permission controller is removed
						// from each input.
						for (int i = 0; i < objects.length; i++) {
							objects[i].decreaseUsage();
							if (algorithm instanceof PermissionController) {
								objects[i].removePermissionController((PermissionController) algorithm);
								removePermissionController(objects[i]);
							}
						}
						// The collected not-modified messages are shown only if the run was not
						// stopped, with a note about the history added.
						if (message.length() > 0 && !progressMeasurer.shouldStop()) {
							message.append(Platform.getLineSeparator()
									+ "The parameter settings and the search result are recorded in the history of the input sequence.");
							ClcMessages.showWarning(getManager().getCurrentMainFrame(), message.toString(), "Warning");
						}
					}

					// No not-modified message is collected when a log is made, because the log
					// records the outcome.
					private void addNotModifiedMessage(StringBuffer message, ClcObject objectI) {
						if (saveStep == null || !saveStep.makeLog()) {
							String s = getNotModifiedMessage(objectI);
							if (s != null) {
								message.append(s + Platform.getLineSeparator());
							}
						}

					}
				});
				// New objects are inserted into the first persistence structure of the chosen
				// folder. Before each one a stop check runs and saving progress becomes i/n: with
				// 4 objects, the third (i=2) sets 0.5.
				if (newObjects != null && saveStep != null && (saveStep.getSaveMode() == RESULT_COPY_AND_SAVE || saveStep.getSaveMode() == RESULT_SAVE)) {
					for (int i = 0; i < newObjects.length; i++) {
						if (newObjects[i] != null) {
							newObjects[i].getUndoManager().discardAllEdits();
						}
					}

					SaveInFolderStep saveInFolderStep = saveStep.getSaveInFolderStep();
					PersistenceStructure[] pss = saveInFolderStep.getCurrentPersistenceStructures();
					PersistenceContainer pc = PersistenceUtil.asContainer(pss[0]);
					for (int i = 0; i < newObjects.length; i++) {
						try {
							progressMeasurer.checkStop();
							savingActivity.setProgress((double) i / newObjects.length);
							PersistenceStructure insertBefore = pc.insertBefore(newObjects[i], null, null);
							outputIds.add(insertBefore.getId());
						} catch (PersistenceException e) {
							LOGGER.error("",e);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
				//wait on the Swing thread before finishing the process
				try {
					// Waiting on the Swing thread makes sure the cleanup is scheduled before
					// doStop ends the process; calculationHasFinished itself defers the actual
					// cleanup.
					SwingUtilities.invokeAndWait(new Runnable() {
						
						@Override
						public void run() {
							calculationHasFinished();
						}
					});
				} catch (InterruptedException | InvocationTargetException e) {
					LOGGER.warn("",e);
				}
				// Both activities are set to 1 so the progress reads 100 when the process stops.
				savingActivity.setProgress(1);
				calcActivity.setProgress(1);
				super.doStop();

			}
		}

		private void removePermissionController(final ClcObject obj) {
			obj.removePermissionController(((PermissionController) algorithm));
		}

		/**
		 * Only a StatusAlgorithm supplies a status; other algorithms report null.
		 */
		public String getStatusDescription() {
			if (algorithm instanceof StatusAlgorithm) {
				return ((StatusAlgorithm) algorithm).getStatusDescription();
			} else {
				return null;
			}

		}

		public String getDescription() {
			return getProcessDescription();
		}

		public String getDescToolTip() {
			return getProcessDescToolTip();
		}

		/**
		 * Stopping and suspending are decided by the action's overridable isStoppable and
		 * isSuspendable, for this run's state.
		 */
		public boolean isStoppable() {
			return AlgorithmAction.this.isStoppable(state);
		}

		public boolean isSuspendable() {
			return AlgorithmAction.this.isSuspendable(state);
		}

		@Override
		public void doStop() {
			// The measurer is stopped first so the algorithm's stop checks see it; then the onStop
			// hook runs, then the base stop.
			progressMeasurer.stopProcess();
			AlgorithmAction.this.onStop(algorithm);
			super.doStop();
		}

		@Override
		public void doSuspend() {
			// Suspension is mirrored into the measurer, which the algorithm uses through its
			// activity.
			progressMeasurer.setSuspended(true);
			super.doSuspend();
		}

		@Override
		public void doResume() {
			progressMeasurer.setSuspended(false);
			super.doResume();
		}

		/**
		 * Cleans the algorithm if it is Cleanupable, then the action, then the run's state, all in
		 * a later Swing run.
		 */
		protected void calculationHasFinished() {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if(algorithm instanceof Cleanupable)
					{
						((Cleanupable)algorithm).cleanup();
					}
					AlgorithmAction.this.cleanup();
					state.cleanup();
				}
			});
		}
		
		public void cleanup()
		{
			//do nothing
		}

		/**
		 * Returns a new, empty AlgoLog on every call.
		 */
		public AlgoLog getLogs(ApplicationContext applicationContext) {
			return new AlgoLog();
		}

		public List<String> getMessages(ApplicationContext applicationContext) {
			return messages;
		}

		/**
		 * The list is filled while the process runs: input ids of modified objects and ids of
		 * saved new objects.
		 */
		public List<String> getOutputReferences(ApplicationContext applicationContext) {
			return outputIds;
		}

		public List<ThinException> getServerExceptions()
		{
			return Collections.emptyList();
		}
	}
	
	/**
	 * Only the current editor area of the current workspace is checked.
	 */
	private boolean isBeingEdited(ClcObject object)
	{
		return getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea().getEditorForObject(object) != null;
	}
	
	/**
	 * For sequence-evaluating algorithms, an object with no sequence that passes the evaluator is
	 * skipped for editors, saving and not-modified messages. Every object is kept for other
	 * algorithms.
	 */
	private boolean keepObject(Algorithm algorithm,ClcObject object)
	{
		if(algorithm instanceof SequenceEvaluatorAlgorithm)
		{
			List<Sequence> seqs = getSequences(object, ((SequenceEvaluatorAlgorithm)algorithm).getSequenceEvaluator());
			return !seqs.isEmpty();
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Collects sequences of all types in the object that pass the evaluator used as a filter;
	 * subclasses can override this.
	 */
	protected List<Sequence> getSequences(ClcObject object, SequenceEvaluator evaluator)
	{
		return SequenceTools.getSequences(SequenceType.ALL, SequenceTools.asFilter(evaluator), object);
	}

	/**
	 * Called when the user stops the algorithm. Override this method to do any cleanup operations
	 * @param algorithm the algorithm
	 */
	protected void onStop(GuiAlgorithm algorithm)
	{
	}

	/**
	 * Sets up an editor for the algorithm.
	 * @param editor the editor showing a result of the algorithm
	 */
	protected abstract void setupEditor(Editor editor);

	/**
	 * setupEditor runs for each editor in a later Swing run, over the list as it is at that time.
	 */
	private void setupEditors(final List<Editor> editors)
	{
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				for(Editor editor : editors)
				{
					setupEditor(editor);
				}
			}
		});
	}
	
	/**
	 * @return a message indicating that an object was not modified by the algorithm
	 */
	protected abstract String getNotModifiedMessage(ClcObject objectI);

	/**
	 * @return the message to be displayed in the process card for the algorithm
	 */
	protected String getProcessDescription() {
		return getName();
	}

	/**
	 * @return the tool tip to be displayed in the process card for the algorithm
	 */
	protected String getProcessDescToolTip() {
		return getName();
	}

	/**
	 * @return true
	 */
	public boolean appliesTo(final Class<?>[] typeList)
	{
		return true;
	}
	
	/**
	 * Packs the last finished run's algorithm settings and step states into one serializable
	 * state.
	 */
	public Serializable getUserState() {
		com.zalvevio.api.base.util.State state = new com.zalvevio.api.base.util.State();
		state.put(KEY_ALGORITHM, algorithmState);
		state.put(KEY_STEP_STATES, stepStates);
		return state.asSerializable();
	}

	/**
	 * Restores both values under the same keys; the next execute then uses them instead of the
	 * defaults.
	 */
	public void setUserState(Serializable s) {
		com.zalvevio.api.base.util.State state = com.zalvevio.api.base.util.State.fromSerializable(s);
		algorithmState = state.get(KEY_ALGORITHM, Serializable.class);
		stepStates = state.getChild(KEY_STEP_STATES);
	}

	/**
	 * isFinishable uses this limit on output objects when nothing is to be saved.
	 */
	private static final int OPEN_OBJECT_COUNT_LIMIT=20;
	protected final Editor editWithDefaultEditor(ClcObject object) {
		return manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] { object });
	}

	/**
	 * Null entries are skipped. When modified objects already have editors, only the first
	 * non-null new object splits the area to the bottom: for [null, A, B], A splits and B opens
	 * normally.
	 */
	protected List<Editor> editNewObjects(ClcObject[] newObjects, boolean modifiedObjectsHasBeenEdited) {
		List<Editor> editors = new ArrayList<Editor>();
		for (int i = 0; i < newObjects.length; i++) {
			ClcObject newObj = newObjects[i];
			if (newObj != null) {
				Editor editor = editWithDefaultEditor(newObj);
				editors.add(editor);
				if (modifiedObjectsHasBeenEdited) {
					Workspace currentWorkspace = getManager().getWorkspaceManager().getCurrentWorkspace();
					currentWorkspace.splitCurrentArea(editor, AreaSplitType.BOTTOMSPLIT);
					modifiedObjectsHasBeenEdited = false;
				}
			}
		}
		return editors;
	}

	/**
	 * Opens each object in the first list with the default editor and returns the editors in the
	 * same order.
	 */
	protected List<Editor> editModifiedObjects(List<ClcObject> modifiedObjectsWithoutEditor,
			Map<ClcObject, Collection<Editor>> modifiedObjectsWithEditor) {
		List<Editor> editors = new ArrayList<Editor>();
		for (ClcObject obj : modifiedObjectsWithoutEditor) {
			Editor editor = editWithDefaultEditor(obj);
			editors.add(editor);
		}
		return editors;
	}

	/**
	 * enable help for classes that can be extended and used in other projects.
	 * 
	 * @param broker
	 *          the HelpBroker given from such a project
	 * @param helpSet
	 *          the HelpSet added to the HelpBroker given in broker
	 */
	public void enableHelp(javax.help.HelpBroker broker, String helpSet) {
		// A later call replaces the broker set by init; createWizardDialog reads these fields each
		// time a dialog is built.
		pluginHelpBroker = broker;
		pluginHelpSet = helpSet;
	}

	/**
	 * @return true if the algorithm of the state is an instance of progress
	 *         measurable. Subclasses can override to do otherwise
	 */
	protected boolean isStoppable(AlgorithmState state)
	{
		// Stopping is offered only for ProgressMeasurable algorithms, since only they receive the
		// activity that carries stop requests.
		return state.algorithm instanceof ProgressMeasurable;
	}

	/**
	 * @return true if the algorithm is an instance of progress
	 *         measurable. Subclasses can override to do otherwise
	 */
	protected boolean isSuspendable(AlgorithmState state)
	{
		// Suspension likewise reaches the algorithm only through the activity a ProgressMeasurable
		// algorithm receives.
		return state.algorithm instanceof ProgressMeasurable;
	}

	@Override
	protected boolean isLicensed() {
		// Every algorithm action reports itself as licensed; execute still calls checkLicense
		// before each run.
		return true;
	}
}
