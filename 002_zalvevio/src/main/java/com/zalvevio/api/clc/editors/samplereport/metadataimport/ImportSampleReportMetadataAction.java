/*
 * A menu action that runs the metadata import on the one sample report it was constructed with. It
 * takes its name, class key and version from the constants of ImportSampleReportMetadataAlgo and
 * creates that algo with the action's manager. getFirstStep builds the metadata wizard step and
 * attaches a view bound to the same report and manager. Batch execution is switched off, and no
 * save step model or restrictor is supplied.
 */
package com.zalvevio.api.clc.editors.samplereport.metadataimport;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

public class ImportSampleReportMetadataAction extends AlgoAction {
    public static final String PLUGIN_GROUP = "progene";
    private static final long serialVersionUID = -3125849860528944520L;

    private SampleReport sampleReport;

    public ImportSampleReportMetadataAction(SampleReport sampleReport) {
        this.sampleReport = sampleReport;
    }

    public SampleReport getSampleReport() {
        return sampleReport;
    }

    @Override
    public String getName() {
        return ImportSampleReportMetadataAlgo.NAME;
    }

    @Override
    public ClcObject[] getInputObjectsFromAction() {
        // The report given at construction is the only input object.
        return new ClcObject[]{sampleReport};
    }

    @Override
    public String getClassKey() {
        return ImportSampleReportMetadataAlgo.CLASS_KEY;
    }

    @Override
    public double getVersion() {
        return ImportSampleReportMetadataAlgo.VERSION;
    }

    @Override
    public Algo createAlgo() {
        return new ImportSampleReportMetadataAlgo(manager);
    }

    @Override
    protected boolean canDoBatchExecution() {
        // Batch execution is disabled, so the action works on the single report it holds.
        return false;
    }

    @Override
    public int getPreferredMenuLocation() {
        return 200;
    }

    @Override
    protected String getHelpPropertyID() {
        return null;
    }

    @Override
    public AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters parameters) {
        // No save wizard step model is returned for this action.
        return null;
    }

    @Override
    public String getToolTip() {
        return "Associate data from a file with sequences in a phylogenetic tree.";
    }

    @Override
    protected void addToActionGroup() {

    }

    @Override
    protected ClcIcon createIcon() {
        return new DefaultClcIcon("icons/associate_metadata");
    }

    @Override
    public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel parent) {
        // The step view receives the report and the manager, so its content comes from the same
        // report that the algo will modify.
        ImportSampleReportMetadataStepModel step1 = new ImportSampleReportMetadataStepModel(parameters, parent);
        step1.setView(new ImportSampleReportMetadataStepView(step1, sampleReport, manager));
        // The metadata step is passed to the superclass as the parent of the steps it builds.
        return super.getFirstStep(parameters, step1);
    }

    @Override
    protected int getOutputObjectsCount(AlgoParameters algoParameters, ClcObject[] objects) {
        // Each input object yields one output; with the single report this is 1.
        return objects.length;
    }

    @Override
    public MultiSelectRestrictor createRestrictor(WarningReceptor warningReceptor) {
        return null;
    }
}
