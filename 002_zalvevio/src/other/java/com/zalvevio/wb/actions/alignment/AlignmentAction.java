/*
 * Registers a menu action that aligns two or more sequences of the same type, and builds the
 * parameter wizard that it shares with AlignmentOfKnownInputAction. getFirstStep creates a wizard
 * builder and prepends alignmentStepPrepender, which adds one "alignment" step. That step's
 * appender fills two groups through gapCostGroupAppender and alignmentGroupAppender, and each of
 * these reads its keys from an AlignmentParameters view of the wizard state's parameters. The two
 * predicates decide when the redo and fixpoint widgets are enabled. createRestrictor screens the
 * user's selection one object at a time, while createAlgo and getLogHistoryEntry pass the run and
 * its history to AlignmentAlgoFacade and AlignmentParameters.
 */
package com.zalvevio.wb.actions.alignment;

import com.zalvevio.api.base.algo.alignment.AlignmentAlgoFacade;
import com.zalvevio.api.base.algo.alignment.AlignmentParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupAppender;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardPrepender;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepAppender;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.wb.actions.AlgoActionFacade;
import com.zalvevio.plugins.actions.actiongrouplugins.AlignmentAnalysisGroup;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Action class for general alignment of sequences
 *
 */
public class AlignmentAction extends RemoteAlgoAction {

	private static final long serialVersionUID = 1L;

	/** A key used for grouping similar plugins */
	public static final String PLUGIN_GROUP = "free";

	/**
	 * Each anonymous appender reads later static fields only inside its method body, so all fields
	 * are set by the time the wizard is built; reading them in a field initialiser would pick up
	 * null, because of Java's static initialisation order.
	 */
	final static WizardPrepender alignmentStepPrepender = new WizardPrepender() {
		@Override
		public void prepend(WizardBuilder wizardBuilder, WizardContentsFactory wizardContentsFactory) {
			// The step is prepended, so it appears before the step passed to the builder as
			// nextStep.
			WizardStepBuilder stepBuilder = wizardBuilder.prependStep("alignment","Set parameters");
			stepBuilder.append(parameterStepAppender, wizardContentsFactory);
		}
	};
	final static WizardStepAppender parameterStepAppender = new WizardStepAppender() {
		public void append(WizardStepBuilder stepBuilder, WizardContentsFactory wizardContentsFactory) {
			// The order of the appendGroup calls fixes the on-screen order: gap costs first, then
			// alignment options.
			stepBuilder.appendGroup("Gap cost settings").append(gapCostGroupAppender,stepBuilder.getState(),wizardContentsFactory);
			stepBuilder.appendGroup("Alignment").append(alignmentGroupAppender,stepBuilder.getState(),wizardContentsFactory);
		}
	};
	final static WizardGroupAppender gapCostGroupAppender = new WizardGroupAppender() {
		public void append(WizardGroupBuilder wizardGroupBuilder, WizardState wizardState, WizardContentsFactory wizardContentsFactory) {
			AlignmentParameters p = new AlignmentParameters(wizardState.getParameters());
			wizardGroupBuilder.appendWidget(wizardContentsFactory.widget(wizardState, (Key) p.gapOpenCost));
			wizardGroupBuilder.appendWidget(wizardContentsFactory.widget(wizardState, (Key) p.gapExtensionCost));
			wizardGroupBuilder.appendWidget(wizardContentsFactory.widget(wizardState, p.endGapCost));
		}
	};
	final static WizardGroupAppender alignmentGroupAppender = new WizardGroupAppender() {
		public void append(WizardGroupBuilder wizardGroupBuilder, WizardState wizardState, WizardContentsFactory wizardContentsFactory) {
			AlignmentParameters p = new AlignmentParameters(wizardState.getParameters());
			// Adds one radio button for each value that the factory offers for alignmentMode, in
			// the order that values() yields them.
			for(WizardWidget wizardWidget : wizardContentsFactory.radioButtons(wizardState).forKey(p.alignmentMode).values()) {
				wizardGroupBuilder.appendWidget(wizardWidget);
			}
			// The redo option is tied to containsAlignmentPredicate, and the fixpoint option to
			// containsFixpointsPredicate, through the wizard state.
			wizardGroupBuilder.appendWidget(wizardContentsFactory.widget(wizardState.enabledWhen(containsAlignmentPredicate), (Key) p.redoAlignments));
			wizardGroupBuilder.appendWidget(wizardContentsFactory.widget(wizardState.enabledWhen(containsFixpointsPredicate), (Key) p.useFixPoints));
		}
	};

	/**
	 * Stops at the first Alignment it finds: for an input of a sequence followed by an alignment
	 * it returns true on the second element. An empty array returns false.
	 */
	final static Predicate<ClcObject[]> containsAlignmentPredicate = new Predicate<ClcObject[]>() {
		@Override
		public boolean isSatisfiedBy(ClcObject[] toCheck) {
			for(ClcObject clcObject : toCheck) {
				if(clcObject instanceof Alignment)
					return true;
			}
			return false;
		}
	};

	/**
	 * Delegates entirely to AlignmentAlgoFacade, so the rule for what counts as having fixpoints
	 * lives there.
	 */
	final static Predicate<ClcObject[]> containsFixpointsPredicate = new Predicate<ClcObject[]>() {
		@Override
		public boolean isSatisfiedBy(ClcObject[] toCheck) {
			return AlignmentAlgoFacade.getInstance().containsFixpoints(toCheck);
		}
	};


	/**
	 * Specifies that this action should be added to the menu.
	 * @return <code>true</code>
	 */
	@Override
	public final boolean isInMenu() {
		return true;
	}

	/**
	 * Specifies that this action should <B>not</B> be added to the toolbar.
	 * @return <code>false</code>
	 */
	public final boolean isInToolBar() {
		return false;
	}

	/**
	 * Returns true to allow batch execution, unlike AlignmentOfKnownInputAction, whose input is
	 * fixed by its caller.
	 */
	protected boolean canDoBatchExecution() {
		return true;
	}

	protected void initInner() {
		super.initInner();
		// The accelerator adds the platform menu shortcut mask to SHIFT_MASK, for example
		// Ctrl+Shift+A where Ctrl is the menu key, or Cmd+Shift+A on macOS. Adding the masks works
		// because they are separate bits.
		this.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
		this.putValue(Action.ACCELERATOR_KEY,
				KeyStroke.getKeyStroke( KeyEvent.VK_A,
						Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()+InputEvent.SHIFT_MASK));
	}

	protected void addToActionGroup() {
		// Puts this action into the group registered under AlignmentAnalysisGroup.ID in the
		// manager's action manager.
		manager.getActionManager().findActionGroup(AlignmentAnalysisGroup.ID).addAction(this);
	}

	public Algo createAlgo() {
		return AlignmentAlgoFacade.getInstance()
				.createAlignmentAlgo(getManager());
	}

	protected String getHelpPropertyID() {
		return "AlignmentAction";
	}

	public String getName() {
		return "Create Alignment";
	}

	public double getVersion() {
		return 1.0;
	}


	/**
	 * AlignmentActionFacadeImpl looks this action up in the action manager by this key.
	 */
	public String getClassKey() {
		return AlgoActionFacade.ALIGNMENT;
	}

	/**
	 * Returns a value so that this action will be added in between other actions.
	 */
	public int getPreferredMenuLocation() {
		return 10;
	}

	/**
	 * Creates an icon commonly used by this class.
	 * @return a <code>DefaultClcIcon</code>
	 */
	public ClcIcon createIcon() {
		return new DefaultClcIcon("clcobjects/alignment");
	}

	public String getToolTip() {
		return "Create an alignment of nucleotide or protein sequences";
	}

	/**
	 * Builds the entry with the objects the run referred to, then lets AlignmentParameters add the
	 * run's parameter settings to it.
	 */
	protected final HistoryEntry getLogHistoryEntry(AlgoLog log, Algo algo) {
		HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(log, algo);
		new AlignmentParameters(algo.getParameters()).enrichHistoryEntry(entry);
		return entry;
    }

	public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
		// Only SequenceSource objects pass the superclass check. The message is the hint shown to
		// the user for this selection.
		return new MultiSelectClassRestrictor(new Class[] {SequenceSource.class}, "Select two or more sequences of the same type") { // always only use alignable objects
			@Override
			public boolean canAddObject(ClcObject[] currentlySelected, ClcObject clcObject) {
				// If the class check rejects the object, the method returns false without asking
				// the facade and without showing a warning.
				if(!super.canAddObject(currentlySelected, clcObject))
					return false;
				// A non-null message from the facade both rejects the object and is shown to the
				// user.
				String addingWarning = AlignmentAlgoFacade.getInstance().validateAddingInput(currentlySelected, clcObject);
				if(addingWarning != null) {
					warningReceptor.showAddingWarning(addingWarning);
					return false;
				}
				// The comparison is strict and only warns: a reported length of 20001 shows the
				// message but still accepts the object, and a length of 20000 shows nothing.
				if(20000L < SequenceTools.getSequenceLength(SequenceType.REGULAR,new Object[] { currentlySelected, clcObject }))
					warningReceptor.showAddingWarning("Aligning these sequences may take a long time");
				return true;
			}
			// Whole-selection validation, separate from the per-object checks in canAddObject.
			public boolean verifySelection(ClcObject[] selected) {
				return AlignmentAlgoFacade.getInstance().validateCompleteInput(selected);
			}
		};
	}

	public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel nextStep) {
		WizardFacade wizardFacade = WizardFacade.getInstance();
		WizardBuilder wizardBuilder = wizardFacade.createWizardBuilder(parameters, nextStep);
		wizardBuilder.prepend(alignmentStepPrepender, wizardFacade.getWizardContentsFactory());
		return wizardBuilder.getFirstStep();
	}

}
