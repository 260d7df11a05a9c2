/*
 * Editor model for viewing one sequence's RNA secondary structures. It keeps the sequence's
 * RnaStructures, the chosen structure id and the resolved RnaStructure, and reflectStructure
 * recomputes the last two. The side-panel model is created in initEditorModelInstance and is
 * needed by reflectStructure on selection changes and by state save and load. Saved state holds
 * the side-panel settings and the structure id, and loading a non-null id re-resolves the
 * structure. The drawing structure comes from an injected provider that may be null.
 */
package com.zalvevio.rna.editors.rnasecondary;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructures;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractSequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.rna.editors.rnasecondary.drawing.RnaSecondaryStructureSidePanelModel;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructure;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public class DefaultRnaSecondaryStructureEditorModel extends AbstractSequenceTypeEditorModel implements RnaSecondaryStructureEditorModel {

    private static final String UKEY_SIDE_PANEL_MODEL = "SecondaryStructureSidePanelModel";
    private static final String UKEY_STRUCTURE_ID = "StructureId";
    private final Sequence sequence;
    private final ApplicationContext applicationContext;
    private final RnaSecondaryStructureProvider rnaSecondaryStructureProvider;
    /**
     * Chosen structure id; null makes the next reflectStructure call adopt whichever structure
     * RnaStructures marks as selected.
     */
    private String structureId;
    private RnaStructures structures;
    private RnaStructure structure;
    private RnaSecondaryStructureSidePanelModel sidePanelModel;

    public DefaultRnaSecondaryStructureEditorModel(Sequence sequence, RnaSecondaryStructureProvider rnaSecondaryStructureProvider, ApplicationContext applicationContext) {
        super(sequence);
        this.sequence = sequence;
        this.rnaSecondaryStructureProvider = rnaSecondaryStructureProvider;
        this.applicationContext = applicationContext;
    }

    @Override
    protected void initEditorModelInstance(CanvasRendererGuiProvider guiProvider) {
        super.initEditorModelInstance(guiProvider);
        sidePanelModel = new RnaSecondaryStructureSidePanelModel(this);
    }
    
    @Override
    protected SequenceLayoutModel createSequenceLayoutModel() {
        // Anonymous subclass so that sequence numbering is never locked in this editor.
        return new SequenceLayoutModel(true, false) {

            @Override
            public boolean isNumbersLocked() {
                return false;
            }

        };
    }

    @Override
    public Sequence getSequence() {
        return sequence;
    }

    @Override
    public Alphabet getAlphabet() {
        return sequence.getAlphabet();
    }

    @Override
    public Collection<String> getFeatureTypes() {
        return FeatureTools.getTypes(sequence);
    }

    @Override
    protected Set<NameMode> getSupportedNameModes() {
        // Empty set: this editor offers no name modes.
        return EnumSet.noneOf(NameMode.class);
    }

    @Override
    public String getStructureId() {
        return structureId;
    }

    @Override
    public void setStructureId(String structureId) {
        // Only stores the id; structure keeps its old value until reflectStructure runs.
        this.structureId = structureId;
    }

    @Override
    public RnaStructure getStructure() {
        return structure;
    }

    @Override
    public void reflectStructure(boolean selectionChanged) {
        // Re-reads the structures from the sequence on every call. Example: with id "s2" stored
        // and selectionChanged false, structure becomes the entry for s2 even if another structure
        // is selected. With selectionChanged true and the side panel following selection, both the
        // id and the structure switch to the selected one. If the sequence has no structures, both
        // are cleared.
        structures = RnaStructures.getStructures(getSequence());
        if (structures == null) {
            structureId = null;
            structure = null;
        } else if (structureId == null || (selectionChanged && getRnaSecondaryStructureSidePanelModel().getFollowStructureSelection())) {
            structureId = structures.getIdOfSelectedStructure();
            structure = structures.getSelectedStructure();
        } else {
            structure = structures.getStructureById(structureId);
        }
    }

    @Override
    public RnaStructures getStructures() {
        return structures;
    }

    @Override
    public RnaSecondaryStructureSidePanelModel getRnaSecondaryStructureSidePanelModel() {
        return sidePanelModel;
    }

    @Override
    public RnaSecondaryStructure getDrawingStructure() {
        if (rnaSecondaryStructureProvider == null) {
            // The constructor accepts a null provider, so the failure is deferred to the first
            // drawing request.
            throw new IllegalStateException("Missing required injection of " + RnaSecondaryStructureProvider.class.getSimpleName());
        }
        return rnaSecondaryStructureProvider.getDrawingStructure();
    }

    @Override
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    protected State getStateInner() {
        State state = super.getStateInner();
        // sidePanelModel is set only by initEditorModelInstance, so saving state relies on that
        // method having run.
        state.put(UKEY_SIDE_PANEL_MODEL, sidePanelModel.save());
        state.put(UKEY_STRUCTURE_ID, structureId);
        return state;
    }

    @Override
    protected void setStateInner(State state) {
        super.setStateInner(state);
        sidePanelModel.load(state.getChild(UKEY_SIDE_PANEL_MODEL));
        String s = (String) state.get(UKEY_STRUCTURE_ID, String.class);
        // A missing id leaves the current structureId and structure untouched instead of clearing
        // them.
        if (s != null) {
            structureId = s;
            reflectStructure(false);
        }
    }

    @Override
    protected void cleanupInner() {
        super.cleanupInner();
        // The null check covers a model that was never initialised, since sidePanelModel is
        // created only in initEditorModelInstance.
        if (sidePanelModel != null) {
            sidePanelModel.cleanup();
        }
    }

    public static interface RnaSecondaryStructureProvider {

        /**
         * Supplies the structure that getDrawingStructure returns.
         */
        public RnaSecondaryStructure getDrawingStructure();
    }
}
