/*
 * Opens the enzyme management wizard, seeded with the panel's current cutters, and applies the
 * chosen enzyme list to the panel after the dialog returns.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.plugins.actions.RestrictionSitesStep1;
import com.zalvevio.plugins.actions.RestrictionSitesStepView1;
import com.zalvevio.plugins.actions.wizards.restrictionsites.RestrictionWizardModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

class ManageEnzymesListener implements ActionListener {

    final RestrictionSitesPanel owner;

    ManageEnzymesListener(final RestrictionSitesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The panel's current cutter array is wrapped as the wizard's source list, so the wizard
        // starts from what is shown now.
        SequenceCutterList cutters = new SequenceCutterList(Arrays.asList(owner.cutterModel.getCutters2()));
        
        RestrictionSitesStep1 wizard = new RestrictionSitesStep1(owner.getManager(), null, null, 1);
        wizard.setView(new RestrictionSitesStepView1(wizard));
        wizard.setSourceList(cutters);
        
        RestrictionWizardModel model = new RestrictionWizardModel(owner.getManager(), null, wizard, "Manage enzymes", "ManageEnzymes");
        ClcWizardDialog dialog = new ClcWizardDialog(owner.getManager().getCurrentMainFrame(), model);
        dialog.setSize(850, 530);
        dialog.enableHelp(HelpFetcher.fetchHelpBrooker("ZalveVioHelp"), HelpFetcher.fetchHelpReference(model.getHelpPropertyId()));
        dialog.setVisible(true);

        // A null enzyme list leaves the panel's cutters unchanged. Otherwise the wizard model is
        // cleaned up and its cutters are copied, in order, into an array.
        if(wizard.getEnzymeList() != null) {
            wizard.getModel().cleanup();
            List<SequenceCutter> list2 = wizard.getEnzymeList().getCutters();
            int size = list2.size();
            SequenceCutter[] selection = new SequenceCutter[size];
            for (int i = 0; i < size; i++) {
                selection[i] = list2.get(i);
            }
            // setCutters2 keeps the check-box state of cutters that were already listed and
            // selects new ones. scheduleUpdate then recomputes sites for the new list, and
            // fireGraphChange redraws.
            owner.setCutters2(selection);
            
            owner.scheduleUpdate();
            owner.fireGraphChange();
        }
    }
}
