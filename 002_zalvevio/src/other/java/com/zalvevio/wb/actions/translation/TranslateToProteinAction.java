/*
 * Wires protein translation into the workbench as a remote algorithm action, accepting nucleotide
 * sequences and sequence lists. It builds one parameter step with three groups: six whole-sequence
 * reading frames, CDS and ORF translation options, and a genetic code table. The CDS and ORF
 * widgets are enabled only when the input carries such features, and their predicates reset those
 * options to false when the features are absent. The genetic code widget is enabled only when some
 * selected option needs it. A step constraint then requires at least one frame or coding-region
 * option before the wizard can continue, and all results go into a single output object.
 */
package com.zalvevio.wb.actions.translation;

import com.zalvevio.api.base.algo.translation.TranslateToProteinParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardConstraint;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.algorithm.wizard.InputError;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.base.algo.TranslateToProteinAlgo;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Set;

import javax.swing.KeyStroke;

public class TranslateToProteinAction extends RemoteAlgoAction {

	private static final long serialVersionUID = 1L;

	public static final String PLUGIN_GROUP = "free";

	/**
	 * True when the feature types collected across all given objects include ORF. It is shared by
	 * the ORF widgets and the ORF enabling predicate below.
	 */
	static final Predicate<ClcObject[]> hasOrfFeatures = new Predicate<ClcObject[]>() {
	    public boolean isSatisfiedBy(ClcObject[] objects) {
	        return FeatureTools.getTypes(objects).contains(FeatureTypes.ORF);
	    }
	};

	/**
	 * The same test as above for CDS features, gating the CDS widgets.
	 */
	static final Predicate<ClcObject[]> hasCdsFeatures = new Predicate<ClcObject[]>() {
        public boolean isSatisfiedBy(ClcObject[] objects) {
            return FeatureTools.getTypes(objects).contains(FeatureTypes.CDS);
        }
    };

    public TranslateToProteinAction() {
    }

	@Override
	public String getClassKey() {
		return "translate_to_protein";
	}

	@Override
	public String getName() {
		return "Translate to Protein";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	protected void initInner() {
	    super.initInner();
	    // Mnemonic T. The accelerator is Shift plus the platform menu shortcut key plus P. The two
	    // masks are distinct bits, so adding them gives the same result as OR.
	    putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_T));
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()+KeyEvent.SHIFT_MASK));
	}

    @Override
    protected ClcIcon createIcon(){
       return new DefaultClcIcon("actions/translate");
    }

    @Override
    protected void addToActionGroup() {
        // Falls back to the toolbox top group when the nucleotide analysis group is not
        // registered, so the action is always placed somewhere.
        ActionGroup nucleotideActionGroup = getManager().getActionManager().findActionGroup(PublicActionGroupKeys.NUCLEOTIDE_ANALYSIS_ACTIONGROUP_KEY);
        if (nucleotideActionGroup != null) {
            nucleotideActionGroup.addAction(this);
        } else {
            StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.addAction(this);
        }
    }

    public Algo createAlgo() {
        return new TranslateToProteinAlgo(getManager());
    }

    @Override
    public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
        // Unlike the trace-based tools, there is no size limit and no content check. Any
        // nucleotide sequence or list is accepted.
        return new MultiSelectClassRestrictor(
                new Class<?>[] { NucleotideSequence.class, NucleotideSequenceList.class },
                "Select nucleotide sequences");
    }


    @Override
    public ClcWizardStepModel getFirstStep(AlgoParameters parameters, final ClcWizardStepModel nextStep) {
        // Every closure below captures this single view, so predicates and constraints read, and
        // sometimes write, the live wizard parameters.
        final TranslateToProteinParameters p = new TranslateToProteinParameters(parameters);

        final WizardContentsFactory factory = WizardFacade.getInstance().getWizardContentsFactory();
        WizardBuilder builder = WizardFacade.getInstance().createWizardBuilder(parameters, nextStep);

        final WizardStepBuilder step = builder.prependStep("parameters", "Set parameters");

        WizardGroupBuilder g;

        g = step.appendGroup("Translation of whole sequence");
        // There is one checkbox per reading frame, +1 to +3 and −1 to −3. Each frame is
        // independent, and any combination may be chosen.
        g.appendWidget(factory.widget(step.getState(), (Key) p.readingframePlus1));
        g.appendWidget(factory.widget(step.getState(), (Key) p.readingframePlus2));
        g.appendWidget(factory.widget(step.getState(), (Key) p.readingframePlus3));
        g.appendWidget(factory.widget(step.getState(), (Key) p.readingframeMinus1));
        g.appendWidget(factory.widget(step.getState(), (Key) p.readingframeMinus2));
        g.appendWidget(factory.widget(step.getState(), (Key) p.readingframeMinus3));


        g = step.appendGroup("Translation of coding regions");
        // The enabling predicate has a side effect. When the input has no CDS features, it forces
        // both CDS options to false. Without this, a stale true would stay stored while the widget
        // is disabled and would still pass the constraint below.
        g.appendWidget(factory.widget(step.getState().enabledWhen(new Predicate<ClcObject[]>() {
            public boolean isSatisfiedBy(ClcObject[] t) {
                boolean ok = hasCdsFeatures.isSatisfiedBy(t);
                if (!ok) {
                    p.useCDSTranslation.put(false);
                    p.extractCDSTranslations.put(false);
                }
                return ok;
            }
        }), (Key) p.useCDSTranslation));
        g.increaseIndent();
        // The extract sub-option is indented under its parent but gated only by the feature test,
        // not by whether the parent checkbox is ticked.
        g.appendWidget(factory.widget(step.getState().enabledWhen(hasCdsFeatures), (Key) p.extractCDSTranslations));
        g.decreaseIndent();

        // Same pattern for ORFs: if there are no ORF features, both ORF options are reset to
        // false.
        g.appendWidget(factory.widget(step.getState().enabledWhen(new Predicate<ClcObject[]>() {
            public boolean isSatisfiedBy(ClcObject[] t) {
                boolean ok = hasOrfFeatures.isSatisfiedBy(t);
                if (!ok) {
                    p.useORFTranslation.put(false);
                    p.extractORFTranslations.put(false);
                }
                return ok;
            }
        }), (Key) p.useORFTranslation));
        g.increaseIndent();
        g.appendWidget(factory.widget(step.getState().enabledWhen(hasOrfFeatures), (Key) p.extractORFTranslations));
        g.decreaseIndent();

        g = step.appendGroup("Genetic code translation table");
        // The table is enabled only when a translation will actually use it. Example: a frame of
        // −2, or CDS translation with extraction off, enables it. CDS translation with extraction
        // on, and no frames and no ORF option, disables it.
        g.appendWidget(factory.widget(step.getState().enabledWhen(new Source<Boolean>() {
            public Boolean get() {
                boolean wholesequenceframeselected = p.readingframeMinus1.get() || p.readingframeMinus2.get() ||
                p.readingframeMinus3.get() || p.readingframePlus1.get() || p.readingframePlus2.get() || p.readingframePlus3.get();
                boolean cdsnotextracted = p.useCDSTranslation.get() && !p.extractCDSTranslations.get();
                boolean noextractedorf = p.useORFTranslation.get() && !p.extractORFTranslations.get();
                return wholesequenceframeselected || cdsnotextracted || noextractedorf;
            }
        }), (Key) p.geneticCode));

        step.addConstraint(new WizardConstraint() {
            // Lists the keys whose changes should trigger a recheck. The extract options are left
            // out because they do not affect the rule.
            public Set<String> getParameterKeys() {
                return CreateSet.of(
                                p.readingframeMinus1.getUniqueKey(), p.readingframeMinus2.getUniqueKey(), p.readingframeMinus3.getUniqueKey(),
                                p.readingframePlus1.getUniqueKey(), p.readingframePlus2.getUniqueKey(), p.readingframePlus3.getUniqueKey(),
                                p.useCDSTranslation.getUniqueKey(), p.useORFTranslation.getUniqueKey());
            }
            public void checkValidity(WizardErrorHandler handler) {
                // The check applies only while the step is enabled. It fails when no reading frame
                // is selected and neither CDS nor ORF translation is on.
                if(step.getState().isEnabled() &&
                   p.getSelectedReadingFrameKeys().isEmpty() && !p.useCDSTranslation.get() && !p.useORFTranslation.get()) {
                    handler.put(InputError.createGeneralError("Select at least one reading frame or coding region.", new Component[0]));
                }
            }
        });

        return builder.getFirstStep();
    }

	@Override
    protected String getHelpPropertyID() {
        return "TranslateToProteinAction";
    }



    @Override
    protected int getOutputObjectsCount(AlgoParameters parmeters, ClcObject[] inputObjects) {
        // All translations go into one output object, whatever the number of inputs.
        return 1;
    }


    @Override
    public String getToolTip() {
	    return "Translate a nucleotide sequence to protein. Translate either whole sequence or specified coding regions";
	}


}
