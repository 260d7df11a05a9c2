package com.zalvevio.rna.editors.rnasecondary;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructures;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.rna.editors.rnasecondary.drawing.RnaSecondaryStructureSidePanelModel;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructure;

public interface RnaSecondaryStructureEditorModel extends SequenceTypeEditorModel  {

    /**
     * In the default model this is null when the sequence has no structures, and it changes only
     * through reflectStructure.
     */
    RnaStructure getStructure();

    RnaStructures getStructures();

    Sequence getSequence();

    /**
     * Returns the currently active structure id.
     */
    String getStructureId();

    /**
     * Sets the active structure id.
     */
    void setStructureId(String structureId);

    /**
     * Reflects the current structure id value in the current structure.
     *
     * Follows selected structure if required
     *
     * @param selectionChanged Indicates whether the call is a structure selection change event
     */
    void reflectStructure(boolean selectionChanged);

    /**
     * Returns the drawing model, a different type from getStructure. In the default model it comes
     * from an injected provider and throws if none was given.
     */
    RnaSecondaryStructure getDrawingStructure();

    ApplicationContext getApplicationContext();

    RnaSecondaryStructureSidePanelModel getRnaSecondaryStructureSidePanelModel();
}
