/*
 * Editor model for clonotype alignments that reads its sequence cluster from the environment's
 * ClonotypeAlignmentSequenceClusterHolder, so it shows whatever cluster that holder currently
 * caches. It fixes the alphabet to DNA, reports no trace data, takes quality-score availability
 * from the environment and keeps its own match-color side-panel model. Listeners given to
 * addAssemblyModelListener are copied onto each assembly side-panel model that createAssemblyModel
 * builds; this class does not attach a listener added later to a model that already exists.
 * getDefaultFeatureTypes builds the default feature list from segment symbols plus "CDR".
 */
package com.zalvevio.api.genomics.base.immune.alignment.editor;

import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AbstractSequenceClusterEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.DefaultAssemblyMatchColorSidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblyMatchColorSidePanelModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;

public class ClonotypeAlignmentEditorModel extends AbstractSequenceClusterEditorModel implements AssemblyEditorModel {
    private final Environment environment;
    private final AssemblyMatchColorSidePanelModel assemblyColorModel;
    private final Collection<String> featureTypes;
    private final Collection<ClonotypeAlignmentAssemblySidePanelModel.Listener> assemblyModelListeners = new ArrayList<>();

    public ClonotypeAlignmentEditorModel(ClcObject owner, Collection<String> featureTypes, ClonotypeAlignmentEditorModel.Environment environment) {
        // The holder is fetched once here, so every later cluster lookup calls
        // getCurrentSequenceCluster on that same holder instance.
        super(owner, environment.getSequenceClusterHolder()::getCurrentSequenceCluster, Executors.newCachedThreadPool());
        assemblyColorModel = new DefaultAssemblyMatchColorSidePanelModel();
        this.featureTypes = featureTypes;
        this.environment = environment;
    }


    public interface Environment {
        ClonotypeAlignmentSequenceClusterHolder getSequenceClusterHolder();
        public boolean hasQualityScores();
    }

    @Override
    public Alphabet getAlphabet() {
        return ClonotypeAlignmentCommons.getAlphabet();
    }

    @Override
    public Collection<String> getFeatureTypes() {
        return featureTypes;
    }

    @Override
    protected ClonotypeAlignmentAssemblySidePanelModel createAssemblyModel() {
        ClonotypeAlignmentAssemblySidePanelModel newModel = new ClonotypeAlignmentAssemblySidePanelModel();
        for (ClonotypeAlignmentAssemblySidePanelModel.Listener listener : assemblyModelListeners) {
            newModel.addListener(listener);
        }
        return newModel;
    }

    @Override
    public ClonotypeAlignmentAssemblySidePanelModel getAssemblyModel() {
        // The cast relies on the assembly model being one built by createAssemblyModel above.
        return (ClonotypeAlignmentAssemblySidePanelModel)super.getAssemblyModel();
    }

    @Override
    public AssemblyMatchColorSidePanelModel getAssemblyColorModel() {
        return assemblyColorModel;
    }

    @Override
    public boolean hasQualityScores() {
        return environment.hasQualityScores();
    }

    @Override
    public boolean hasTraceData() {
        return false;
    }

    public void addAssemblyModelListener(ClonotypeAlignmentAssemblySidePanelModel.Listener listener) {
        assemblyModelListeners.add(listener);
    }

    public List<SidePanelModel> getNonClonotypeModels() {
        // The fixed 7 matches the seven single models added below; the sub-sequence info models
        // add their own count.
        List<SidePanelModel> models = new ArrayList<>(7 + getSubSequenceInfoModels().size());
        models.add(getAssemblyColorModel());
        models.add(getFeatureLayoutModel());
        models.add(getFeatureShowModel());
        models.add(getLayoutModel());
        models.add(getSearchModel());
        models.add(getSequenceInfoModel());
        models.addAll(getSubSequenceInfoModels());
        models.add(getTextLayoutModel());
        // Getters that return null are dropped, so callers such as collapseNonClonotypeModels can
        // call methods on every entry.
        models.removeIf(model -> model == null);
        return models;
    }

    public static Collection<String> getDefaultFeatureTypes(List<? extends SegmentType> segmentTypes) {
        Collection<String> featureTypes = new ArrayList<>();
        for (SegmentType segmentType : segmentTypes) {
            SequenceClusterFromAlignmentsFeatureTypes.assertSegmentIdTypesAreSegmentTypeSymbol();
            featureTypes.add(segmentType.getSymbol());
        }
        // For example, segment types V and J give their two symbols followed by "CDR"; an empty
        // list gives only "CDR".
        featureTypes.add("CDR");
        return featureTypes;
    }
}
