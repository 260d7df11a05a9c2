/*
 * Button action that extracts sequences from the selected clusters and picks its path by whether
 * the list is a de novo result. For de novo lists each run builds a fresh
 * ExtractConsensusSequencesAction; otherwise it runs the nested algorithm action, which feeds the
 * selected clusters into ExtractConsensusSequenceAlgo through a wizard. On both paths the stored
 * settings are handed in before the run and read back afterward, so they carry over to the next
 * run and into the editor state.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.base.algo.consensussequenceextraction.ExtractConsensusSequenceAlgo;
import com.zalvevio.wb.actions.consensussequenceextraction.ConsensusSequenceExtractionSupport;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.List;

public class ExtractConsensusSequenceClusterListAction extends AbstractSequenceClusterListAction implements ClusterSettingsStateable {

    private static final long serialVersionUID = 1960578744388948410L;
    /**
     * Last wizard settings; null until the editor or a run sets them.
     */
    private Serializable userState;
    /**
     * Shared by all instances and used only for the algorithm action's name, wizard step, save
     * step and icon.
     */
    private static final ConsensusSequenceExtractionSupport extractionHelper = new ConsensusSequenceExtractionSupport() {
    };
    public static final String CLASS_KEY = "extract_consensus_sequence_cluster_list_action";
    public static final String CONSENSUS_LABEL = "Extract Consensus";
    public static final String CONTIG_LABEL = "Extract Contigs";

    public ExtractConsensusSequenceClusterListAction(WorkbenchManager manager, SequenceClusterList cluster) {
        super(manager, cluster);
    }

    private boolean isDeNovo() {
        return clusterList.isDeNovoResult();
    }

    @Override
    public Serializable getUserState() {
        return userState;
    }

    @Override
    public void setUserState(Serializable lastState) {
        userState = lastState;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public String getName() {
        // The label follows the list type, which is read on each call.
        return isDeNovo() ? CONTIG_LABEL : CONSENSUS_LABEL;
    }

    protected void execute(ActionEvent e) throws Exception {
        if (isDeNovo()) {
            // A new delegate per run, seeded with the stored settings and given this action's own
            // selection array, which the delegate then sorts in place.
            ExtractConsensusSequencesAction action = new ExtractConsensusSequencesAction(manager, clusterList);
            action.setUserState(userState);
            action.init(manager);
            action.onIndicesChanged(selectedRows);
            action.execute(e);
            userState = action.getUserState();
        } else {
            // The inner class is not static, so it reads this action's clusterList and
            // selectedRows when the algorithm runs.
            ExtractConsensusSequenceClusterListAlgoAction action = new ExtractConsensusSequenceClusterListAlgoAction();
            action.setUserState(userState);
            action.init(manager);
            action.actionPerformed(e);
            userState = action.getUserState();
        }
    }

    @Override
    public ClcIcon createIcon() {
        return isDeNovo() ? new DefaultClcIcon("editors/sequencelistgraphicalviewer") : ConsensusSequenceExtractionSupport.createIcon();
    }

    public class ExtractConsensusSequenceClusterListAlgoAction extends AlgoAction {

        private static final long serialVersionUID = 8144082493544980976L;
        public static final String ALGO_CLASS_KEY = "extract_consensus_cluster_list_algo_action";

        public ExtractConsensusSequenceClusterListAlgoAction() {
        }

        @Override
        public String getClassKey() {
            return ALGO_CLASS_KEY;
        }

        @Override
        protected void execute(ActionEvent e) throws Exception {
            super.execute(e);
        }

        protected void addToActionGroup() {
        }

        protected ClcIcon createIcon() {
            return ConsensusSequenceExtractionSupport.createIcon();
        }

        public String getHelpID() {
            return "ExtractConsensus";
        }

        @Override
        public Algo createAlgo() {
            ExtractConsensusSequenceAlgo algo = new ExtractConsensusSequenceAlgo(manager);
            // Example: a list named A with 10 clusters and all 10 rows selected gives "A
            // consensuses"; with 3 selected it gives "A subset consensuses".
            algo.setOutputName(clusterList.getName() + (clusterList.size() == selectedRows.length ? " " : " subset ") + "consensuses");
            return algo;
        }

        public MultiSelectRestrictor createRestrictor(WarningReceptor receptor) {
            return null;
        }

        @Override
        public String getName() {
            return extractionHelper.getName();
        }

        @Override
        public ClcWizardStepModel getFirstStep(AlgoParameters params, ClcWizardStepModel rdoStep) {
            return extractionHelper.createWizardStep(params, rdoStep);
        }

        @Override
        protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters params) {
            return extractionHelper.createSaveStep(params, getManager());
        }

        protected ClcObject[] getInputObjectsFromAction() {
            List<ClcObject> objectList = clusterList.getAllClusters();
            // selectedRows holds model rows from the editor and indexes the full cluster list
            // directly; the output keeps the order of the array.
            ClcObject[] objects = new ClcObject[selectedRows.length];
            for (int index = 0; index < objects.length; index++) {
                objects[index] = objectList.get(selectedRows[index]);
            }
            return objects;
        }
    }
}
