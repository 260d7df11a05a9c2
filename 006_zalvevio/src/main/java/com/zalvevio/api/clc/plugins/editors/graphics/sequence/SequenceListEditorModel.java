/*
 * Linear editor model that gives access to a SequenceList through getSequenceList.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

public interface SequenceListEditorModel extends LinearSequenceTypeEditorModel {
    SequenceList getSequenceList();
}
