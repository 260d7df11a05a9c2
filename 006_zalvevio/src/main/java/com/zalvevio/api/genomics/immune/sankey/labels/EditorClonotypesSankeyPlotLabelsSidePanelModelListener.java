/*
 * Redraws a Sankey plot editor whenever the labels model reports a new caption format.
 */
package com.zalvevio.api.genomics.immune.sankey.labels;

import com.zalvevio.api.clc.editors.graphics.sankey.AbstractSankeyPlotEditor;
import com.zalvevio.api.genomics.base.immune.sankey.ClonotypesSankeyPlotElementCaptionFormat;

public class EditorClonotypesSankeyPlotLabelsSidePanelModelListener implements ClonotypesSankeyPlotLabelsSidePanelModel.Listener {

    private final AbstractSankeyPlotEditor editor;
    
    public EditorClonotypesSankeyPlotLabelsSidePanelModelListener(AbstractSankeyPlotEditor editor) {
        this.editor = editor;
    }
    
    @Override
    public void onFormatChanged(ClonotypesSankeyPlotElementCaptionFormat format) 
    {
        // The new format is not passed on. Redrawing the whole content is the only reaction.
        editor.drawContent();
    }
    
}
