/*
 * Model base for linear sequence editors that passes the object to the superclass and limits the
 * offered name modes.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.EnumSet;
import java.util.Set;

public abstract class AbstractLinearSequenceTypeEditorModel
        extends AbstractSequenceTypeEditorModel
        implements LinearSequenceTypeEditorModel {

    public AbstractLinearSequenceTypeEditorModel(ClcObject object) {
        super(object);
    }

    @Override
    protected Set<NameMode> getSupportedNameModes() {
        // Only NONE, FLAG and STACKED are offered, and any other NameMode is unavailable for
        // linear views.
        return EnumSet.of(
                NameMode.NONE,
                NameMode.FLAG,
                NameMode.STACKED);
    }
}
