package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.NameEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * Interface for the actions to be used in the SequenceNameActionGroup.
 */
public interface SequenceNameAction {

    /**
     * Gives the action the editor and sequence it acts on before it runs.
     */
    public void setContext(NameEditor editor, Sequence sequence);

    public void cleanup();
}
