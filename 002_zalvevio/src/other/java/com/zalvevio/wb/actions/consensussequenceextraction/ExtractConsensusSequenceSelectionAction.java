/*
 * Offers consensus extraction from inside a sequence editor, either for a selected region or for
 * the whole read mapping. The two setContext overloads decide whether the action is enabled and
 * set its tooltip. The feature overload handles a selection on the main sequence; the name
 * overload handles a click on a sequence name. Both store the cluster in sequenceCluster. The
 * feature overload also stores selectionRegion, which createAlgo reads and then clears.
 * getInputObjectsFromAction supplies the stored cluster as input, so setContext must run before
 * the action executes.
 */
package com.zalvevio.wb.actions.consensussequenceextraction;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.clc.datatypes.bioinformatics.blast.BlastOutput;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.SequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.SequenceTypeNameAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConsensus;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.base.algo.consensussequenceextraction.ExtractConsensusSequenceAlgo;
import com.zalvevio.plugins.editors.graphics.sequencecluster.FreeAssemblyEditor;

public class ExtractConsensusSequenceSelectionAction extends AlgoAction implements SequenceTypeFeatureAction, SequenceTypeNameAction {
    private static final long serialVersionUID = -2015257660474483844L;
    private SequenceCluster sequenceCluster;
    private Region selectionRegion;
    public static final String ACTION_KEY = "extract_consensus_sequence_selection_action";
    public static final String PLUGIN_GROUP = "free";

    private ConsensusSequenceExtractionSupport stepProvider = new ConsensusSequenceExtractionSupport() {
    };

    @Override
    public void setContext(SequenceTypeEditor editor, Sequence object, FeatureInfo information) {
        // Only the first editing object is inspected; any others are ignored.
        ClcObject[] objects = ((SequenceTypeEditor)editor).getEditingObjects(false);
        if (!(objects[0] instanceof SequenceCluster)) {
            setEnabled(false);
            return;
        } else {
            sequenceCluster = (SequenceCluster)objects[0];
        }
        selectionRegion = object.getSelection().getRegion();
        // A null region or one with size 0 counts as an empty selection.
        if ((selectionRegion == null) || (selectionRegion.getSize() == 0)) {
            putValue(SHORT_DESCRIPTION, "Cannot create consensus from an empty selection");
            setEnabled(false);
            return;
        }
        if (!selectionRegion.isSingleInterval()) {
            putValue(SHORT_DESCRIPTION, "Cannot create consensus from a complex selection");
            setEnabled(false);
            return;
        }
        // Both this check and the main-sequence check compare by reference identity, so an equal
        // but distinct Sequence object does not match.
        if ((sequenceCluster.getConsensus() != null)
                && (sequenceCluster.getConsensus().getSequence() == object)) {
            putValue(SHORT_DESCRIPTION, "Cannot make new consensus from consensus selection, please select region on main sequence");
            setEnabled(false);
            return;
        }
        if (sequenceCluster.getMainSequence() != object) {
            putValue(SHORT_DESCRIPTION, "Select region on main sequence to extract new consensus sequence");
            setEnabled(false);
            return;
        }
        
        // A BLAST result whose query and hits the support class rejects is refused even when the
        // selection itself is valid.
        if ((sequenceCluster instanceof BlastOutput)
                && !ConsensusSequenceExtractionSupport.isSupportedOutput((BlastOutput)sequenceCluster)) {
            setEnabled(false);
            putValue(SHORT_DESCRIPTION, "Unable to process Blast results where query and hits are not of the same type.");
            return;
        }

        // Only after every check passes is the selected region marked on the cluster as a
        // transient annotation, so the region that will be used is visible.
        sequenceCluster.addTransientAnnotation("Selection on reference for consensus computation", selectionRegion);
        putValue(SHORT_DESCRIPTION, "Extract new consensus sequence of selection");
        setEnabled(true);
    }

    @Override
    public void cleanup() {

    }

    @Override
    public int getPreferredMenuLocation() {
        return 21;
    }

    @Override
    protected void addToActionGroup() {
        manager.getActionManager().findActionGroup(PublicActionGroupKeys.SEQUENCE_CLUSTER_SELECTION_ACTIONGROUP_KEY).addAction(this);
        // Registered both in the cluster-selection group and in the group named
        // SequenceClusterNameActionGroup. This matches the two setContext overloads from
        // SequenceTypeFeatureAction and SequenceTypeNameAction.
        manager.getActionManager().findActionGroup("SequenceClusterNameActionGroup").addAction(this);
    }


    /**
     * No restrictor is built; the input is the cluster stored by setContext and returned by
     * getInputObjectsFromAction.
     */
    public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
        return null;
    }

    @Override
    protected ClcObject[] getInputObjectsFromAction() {
        // Holds whatever sequenceCluster the last setContext call stored, which is null if no call
        // has assigned it.
        return new ClcObject[] {sequenceCluster};
    }

    @Override
    public Algo createAlgo() {
        // The stored region is passed to the algorithm and then cleared, so a later algorithm from
        // this action does not reuse an old selection unless the feature overload runs again.
        // After the name overload runs, the region passed is null.
        ExtractConsensusSequenceAlgo algo = new ExtractConsensusSequenceAlgo(getManager());
        algo.setRegion(selectionRegion);
        selectionRegion = null;
        return algo;
    }

    @Override
    public String getClassKey() {
        return ACTION_KEY;
    }

    @Override
    public String getName() {
        return "Extract New Consensus Sequence";
    }

    public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel model) {
        return stepProvider.createWizardStep(parameters, model);
    }

    @Override
    protected AlgoSaveWizardStepModel getAlgoSaveWizardStepModel(AlgoParameters p) {
        return stepProvider.createSaveStep(p, getManager());
    }

    @Override
    protected ClcIcon createIcon() {
        return ConsensusSequenceExtractionSupport.createIcon();
    }

    public String getHelpID() {
        return "ExtractConsensus";
    }

    /**
     * Starts disabled with no region. The action is enabled only when the editor is a
     * FreeAssemblyEditor, its cluster has a consensus, and the clicked sequence is that consensus
     * or the main sequence, compared by identity. A cluster with no consensus leaves the action
     * disabled.
     */
    public void setContext(SequenceTypeEditor editor, Sequence object) {
        setEnabled(false);
        this.selectionRegion = null;
        if (!(editor instanceof FreeAssemblyEditor)) {
            putValue(SHORT_DESCRIPTION, "Cannot only extract consensus from mapping editors.");
        } else {
            sequenceCluster = ((FreeAssemblyEditor)editor).getCluster();
            SequenceClusterConsensus consensus = sequenceCluster.getConsensus();
            if (consensus != null) {
                if ((object == consensus.getSequence())
                        || (object == sequenceCluster.getMainSequence())) {
                    setEnabled(true);
                    putValue(SHORT_DESCRIPTION, "Extract new consensus sequence from current read mapping");
                }
            }
        }
        // The fallback hint replaces only an empty-string tooltip; a null tooltip, or a message
        // left by an earlier setContext call, stays as it is.
        if (isEnabled() == false
                && getValue(SHORT_DESCRIPTION) != null
                && getValue(SHORT_DESCRIPTION).equals("")) {
            putValue(SHORT_DESCRIPTION, "To extract new consensus sequence, right-click on the consensus sequence name.");
        }
    }
}
