/*
 * Protein variant of the sequence editor: it inherits all of FreeSequenceEditor's behaviour and
 * changes only which input it accepts, its class key and its menu icon.
 */
package com.zalvevio.plugins.editors.graphics.newsequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.ProteinSequenceCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class FreeProteinSequenceEditor extends FreeSequenceEditor implements ProteinSequenceCanvasRendererContext {
    public String getClassKey() {
        return "FreeProteinSequenceEditor";
    }

    public boolean canEdit(Class<?>[] objects) {
        // Accepts exactly one class that is a ProteinSequence, the inverse of the parent's check,
        // so each sequence type gets one of the two editors.
        return objects != null && objects.length == 1 && ProteinSequence.class.isAssignableFrom(objects[0]);
    }

    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/sequence_viewer_protein");
    }
}
