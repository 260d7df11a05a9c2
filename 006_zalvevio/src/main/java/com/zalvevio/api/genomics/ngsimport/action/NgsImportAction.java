/*
 * Acts as the abstract base action for NGS import wizards. It applies whenever it is enabled,
 * whatever is selected. It forces results to be saved to a new location and sizes the wizard at
 * 800 pixels wide. It also builds its tooltip from the subclass's getName.
 */
package com.zalvevio.api.genomics.ngsimport.action;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;

import java.awt.Dimension;

/**
 * RemoteAlgoAction class for NGS Import
 */
public abstract class NgsImportAction extends RemoteAlgoAction {

    /**
     * Version UID.
     */
    private static final long serialVersionUID = 2_599_233_047_796_605_673L;

    /**
     * Plugin Group ID.
     */
    public static final String PLUGIN_GROUP = "genomics";


    /**
     * Creates a new instance of NgsImportAction.
     */
    public NgsImportAction() {
    }


    public boolean appliesTo(Class<?>[] classes) {
        // The classes argument is ignored, so the current selection never affects whether the
        // action applies.
        return isEnabled();
    }


    protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters params) {
        AlgoSaveWizardStepModel algoSaveWizardStepModel = super.getAlgoSaveWizardStepModel(params);
        // Whatever save action the parent class chose is replaced with saving to a new location.
        algoSaveWizardStepModel.setSaveAction(AlgoSaveWizardStepModel.SaveAction.SAVE_NEW_LOCATION);
        return algoSaveWizardStepModel;
    }


    public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
        return null;
    }


    protected String getHelpPropertyID() {
        return null;
    }


    public ClcIcon createIcon() {
        return createIcon("actions/color_ngs_import");
    }


    protected void initInner() {
        super.initInner();
        int h = 530;
        // Windows gets a height of 575 instead of 530, which is 45 pixels taller, while the width
        // stays 800.
        if(Platform.isWindows()) {
            h = 575;
        }
        setWizardDimension(new Dimension(800, h));
    }


    public String getToolTip() {
        // For a getName of "Illumina", this gives "Import sequences from Illumina files".
        return "Import sequences from " + getName() + " files";
    }
}
