/*
 * Abstract base for actions that insert gaps around an alignment selection, leaving execute to
 * subclasses. It adds itself to the selection-editing action group. It enables itself only when
 * the selection is exactly one interval with a width above zero. getSequenceString gives
 * subclasses a readable list of the selected rows for history text.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Iterator;

import javax.swing.Action;

/**
 * <code>InsertGapsAction</code> allows to insert gaps into an alignment selection.
 * 
 */
public abstract class InsertGapsAction extends AbstractSequenceTypeFeatureAction {

  private static final long serialVersionUID = -417255971854574567L;
	public static final String PLUGIN_GROUP = "free";
  @Override
  public void init(WorkbenchManager manager) {
    super.init(manager);
	  // Places the action in the group shared by the delete and edit selection actions.
	  manager.getActionManager().findActionGroup("AlignmentSelectionEditActionGroup").addAction(this);
  }
  
  @Override
  public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo info) {
    super.setContext(editor, sequence, info);
    Alignment alignment = ((AlignmentCanvasRendererContext)(AlignmentEditor) editor).getEditorModel().getAlignment();
    
    AlignmentSelection selection = alignment.getSelection();
    Region selectionRegion = selection.getRegion();
    
    if( selectionRegion == null ) {
    	this.putValue(Action.SHORT_DESCRIPTION, "Cannot insert columns with empty selection");
    	this.setEnabled(false);
    	return;
    } else {
    	// No interval means an empty selection, and a second interval means a complex one; both
    	// disable the action.
    	Iterator<Interval> iterator = selectionRegion.getIntervalIterator();
    	if(!iterator.hasNext()) {
        	this.putValue(Action.SHORT_DESCRIPTION, "Cannot insert columns with empty selection");
        	this.setEnabled(false);
            return;
    	}
    	Interval interval = iterator.next();
    	
    	if(iterator.hasNext()) {
        	this.putValue(Action.SHORT_DESCRIPTION, "Cannot insert columns with complex selection");
        	this.setEnabled(false);
            return;
    	}

    	// The width is the last max minus the first min. Zero width disables the action, but there
    	// is no upper limit, unlike the edit action's limit of 100.
    	int selectionRegionSize = interval.getLastPos().getMax() - interval.getFirstPos().getMin();
    	
    	if( selectionRegionSize == 0) {
    		this.putValue(Action.SHORT_DESCRIPTION, "Cannot insert columns with selection of length zero");
    		this.setEnabled(false);
    		return;
    	}
    }
	
    // Resets the enabled state and tooltip that a previous context may have left on this reused
    // action.
    setEnabled(true);
	this.putValue(Action.SHORT_DESCRIPTION, null);

  }

  /**
   * Returns "all" when every row is selected, otherwise the selected names joined by " | " (e.g.
   * "x | z"), and an empty string when no row is selected.
   */
  protected String getSequenceString(Alignment alignment) {
    boolean allSequences = true;
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < alignment.getSequenceCount(); i++) {
      if (alignment.getSelection().isSequenceSelected(i)) {
        if (sb.length()>0)sb.append(" | ");
        sb.append(alignment.getSequence(i).getName());
      } else {
        allSequences = false;
      }
    }

    return allSequences ? "all" : sb.toString();
  }

}
