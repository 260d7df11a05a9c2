/*
 * Turns the result of a search in a single-sequence editor into a selection on that sequence. A
 * hit replaces the selection with the found region and fires an event that centres it. A miss
 * clears the selection and posts a temporary message, worded differently for linear and non-linear
 * sequences.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;

public class LocalSequenceSearchListener extends AbstractLocalSearchListener {

  private SequenceEditor editor;

  public LocalSequenceSearchListener(SequenceEditor editor, Searcher searcher,
      SearchModel searchModel) {

    super(editor, searcher, searchModel);
    this.editor = editor;
  }

  @Override
  protected void selectRegion(Region region, boolean isPositionSearch) {

    // Set for the duration of the selection change and cleared afterwards, using the inherited
    // flag.
    isSelecting = true;

    SequenceSelection selection = editor.getSequence().getSelection();

    // Region found?
    if (region == null) {
      selection.clear();
      // Only linear sequences get the hint about searching again from the beginning; any other
      // sequence gets the short message.
      if (editor.getSequence().isLinear()) {
        postTemporaryText("Not found, search again to start from beginning.");
      } else {
        postTemporaryText("Not found.");
      }

    } else {
      clearText();
      selection.setRegion(region);
      // Fired after the region is set, so the centring acts on the new selection.
      editor.getSequence().fireEvent(new SequenceCenterSelectionEvent(editor.getSequence()));
    }

    isSelecting = false;
  }

}
