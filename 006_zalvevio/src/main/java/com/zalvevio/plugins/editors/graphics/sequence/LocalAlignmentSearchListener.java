/*
 * Turns the result of a search in an alignment editor into a selection on the alignment. A missing
 * hit clears the selection and posts a temporary message. A position search selects the region
 * across every sequence. A normal hit is converted from the coordinates of the matched sequence
 * into alignment coordinates, selected on that sequence alone and centred in the view. The
 * searcher is cleared whenever the alignment's sequences are reordered.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.algorithms.search.AlignmentSearcher;
import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentSequencesPermutedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

import java.util.Arrays;

public class LocalAlignmentSearchListener extends AbstractLocalSearchListener {

  /**
   * Kept as an AlignmentEditor and cast to AlignmentCanvasRendererContext at each use. The editor
   * passed in must therefore implement that interface as well, or a ClassCastException is thrown.
   */
  private AlignmentEditor editor;

  public LocalAlignmentSearchListener(AlignmentEditor editor, Searcher searcher,
      SearchModel searchModel) {

    super(editor, searcher, searchModel);
    this.editor = editor;
  }

  @Override
  protected void selectRegion(Region region, boolean isPositionSearch) {

    // The inherited isSelecting flag stays true for the whole selection change and is reset at the
    // end. If an exception is thrown in between, it is never reset.
    isSelecting = true;

    AlignmentSelection selection = ((AlignmentCanvasRendererContext) editor).getEditorModel()
        .getAlignment().getSelection();

    // Region found?
    if (region == null) {
      selection.clear();
      postTemporaryText("Not found, search again to start from beginning.");

    } else {
      clearText();
      if (isPositionSearch) {

        // Sized to the alignment's sequence count with every entry set to true. For an alignment
        // of three sequences this gives {true, true, true}, so the region is selected in all rows.
        boolean[] selectedSequences = new boolean[((AlignmentCanvasRendererContext) editor)
            .getEditorModel().getAlignment().getSequenceCount()];
        Arrays.fill(selectedSequences, true);
        selection.setSelectionAndActivePosition(selectedSequences, region);
      } else {
        // Only a normal search reads the sequence number, so the searcher must be an
        // AlignmentSearcher here; otherwise the cast throws.
        int seqNum = ((AlignmentSearcher) searcher).getSequenceNumber();
        // The found region is in the coordinates of sequence seqNum. The indexer for that sequence
        // maps it onto alignment columns before it is selected.
        region = RegionTools.convertToAlignmentCoordinates(region, (BasicIndexer) new AlignmentSequenceIndexer(
            ((AlignmentCanvasRendererContext) editor).getEditorModel().getAlignment(), seqNum));
        selection.setSelection(seqNum, region);
        Sequence sequence = ((AlignmentCanvasRendererContext) editor).getEditorModel()
            .getAlignment().getSequence(seqNum);
        // Fired on the matched sequence after the selection is set, so the view centres on the new
        // selection.
        sequence.fireEvent(new SequenceCenterSelectionEvent(sequence));
      }
    }

    isSelecting = false;

  }

  @Override
  public void eventOccurred(ObjectEvent event) {

    super.eventOccurred(event);
    // The base class handles the event first. A reordering of the sequences then clears the
    // searcher, and the next search starts again from scratch.
    if (event instanceof AlignmentSequencesPermutedEvent) {
      searcher.clear();
    }
  }

}
