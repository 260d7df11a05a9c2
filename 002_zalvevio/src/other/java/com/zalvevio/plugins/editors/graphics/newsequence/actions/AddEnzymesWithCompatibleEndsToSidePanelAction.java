/*
 * Lets the user pick enzymes whose ends are compatible with the site's enzyme, and adds them to
 * the cutters shown by the site information provider. setContext disables the action when the
 * enzyme database reports no compatible enzymes. execute builds a single-step restriction wizard
 * seeded with that list, shows it as a dialog, and merges the user's choice into the provider's
 * current cutters. The wizard's step settings are kept in stepStates, which is loaded into each
 * new wizard and is saved and restored through the user-state methods.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterDB;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProvider;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.plugins.actions.RestrictionSitesStep1;
import com.zalvevio.plugins.actions.RestrictionSitesStepView1;
import com.zalvevio.plugins.actions.wizards.restrictionsites.RestrictionWizardModel;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddEnzymesWithCompatibleEndsToSidePanelAction extends AbstractSequenceCutterAction implements UserSettingsStateable {
    public static final String PLUGIN_GROUP = "dna";

    @Override
    public void setContext(SequenceTypeEditor editor, RestrictionSiteInfoProvider siteInfoProvider, RestrictionSite site) {
        super.setContext(editor, siteInfoProvider, site);
        // The compatible list is fetched again in execute, so the enabled state here reflects the
        // database at the time the context is set.
        List<SequenceCutter> compatibleCutters = SequenceCutterDB.getCompatibleCutters(site.cutter);
        if (compatibleCutters.isEmpty()) {
            putValue(SHORT_DESCRIPTION, "There are no enzymes with compatible ends");
            setEnabled(false);
        } else {
            putValue(SHORT_DESCRIPTION, null);
            setEnabled(true);
        }
    }

    protected void execute(ActionEvent e) throws Exception {
        // The step's source list is limited to the compatible enzymes, and the site's own enzyme
        // is preselected.
        RestrictionSitesStep1 startStep = new RestrictionSitesStep1(manager, null, null, 6);
        startStep.setView(new RestrictionSitesStepView1(startStep));
        List<SequenceCutter> compatibleCutters = SequenceCutterDB.getCompatibleCutters(site.cutter);
        startStep.setSourceList(new SequenceCutterList(compatibleCutters));
        startStep.setSelectedCutter(site.cutter);
        RestrictionWizardModel wiz = new RestrictionWizardModel(manager, null, startStep,
                "Show Enzymes with Compatible Ends to " + site.cutter.getName(), "AddEnzymesWithCompatibleEndsToSidePanelAction");
        // Restores the step settings saved after the last completed run.
        wiz.loadStepStates(stepStates);
        ClcWizardDialog wdial = new ClcWizardDialog(getManager().getCurrentMainFrame(), wiz);
        try {
            wdial.setSize(850, 530);
            wdial.setSingleStep(true);
            wdial.setVisible(true);
            // The enzyme list is read once the dialog returns. A null list ends the action without
            // saving step states or changing the provider.
            if (startStep.getEnzymeList() == null) {
                return;
            }
            if (siteInfoProvider == null) {
                return;
            }
            // Step settings are saved only when the wizard produced a list and there is a provider
            // to update.
            stepStates = wiz.saveStepStates();
        } catch (Exception ex) {
            throw ex;
        }
        // Merging through a set keeps each cutter once. If the provider shows A and B and the user
        // picks B and C, the provider ends up with A, B and C, in set order rather than the
        // original order.
        Set cureenzymes = new HashSet(Arrays.asList(siteInfoProvider.getCutters()));
        for (SequenceCutter toAdd : startStep.getEnzymeList().getCutters()) {
            try {
                if (cureenzymes.contains(toAdd)) {
                    continue;
                }
                cureenzymes.add(toAdd);
            } catch (Exception ex) {
                throw ex;
            }
        }
        SequenceCutter[] newarray = new SequenceCutter[cureenzymes.size()];
        cureenzymes.toArray(newarray);
        // The whole merged array replaces the provider's cutters.
        siteInfoProvider.setCutters(newarray, true);
    }


    @Override
    public int getPreferredMenuLocation() {
        return 15;
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getName() {
        return "Show Enzymes with Compatible Ends";
    }

    public boolean invokesDialog() {
        return true;
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("editors/restrictionsites_sort_overhang");
    }

    @Override
    public String getClassKey() {
        return "AddEnzymesWithCompatibleEndsToSidePanel";
    }

    public String getDeleteWorkspaceKey() {
        return "delete_workspace";
    }

    @Override
    public Serializable getUserState() {
        // Only stepStates is persisted, under the key step_states, and setUserState reads the same
        // key back.
        State state = new State();
        state.put("step_states", stepStates);
        return state.asSerializable();
    }

    @Override
    public void setUserState(Serializable userState) {
        final State state = State.fromSerializable(userState);
        stepStates = state.getChild("step_states");
    }


    private static final long serialVersionUID = 2043532540897504370L;
    private State stepStates = new State();
}
