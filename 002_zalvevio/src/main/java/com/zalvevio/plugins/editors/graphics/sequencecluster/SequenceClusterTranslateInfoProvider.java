/*
 * Adds a translation track to sequence-cluster views, on top of the shared translation behaviour
 * in the base class. createClone gives each copy the editor's layout model. layout returns entries
 * only for nucleotide sequences: either one block node for all frames, or one frame-and-strand
 * colour provider. Each entry is named with the canvas name.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentDrawingNode;
import com.zalvevio.plugins.editors.graphics.sequence.info.CutSiteLayout;

public class SequenceClusterTranslateInfoProvider extends AbstractTranslateInfoProvider implements CutSiteLayout {
   public SequenceClusterTranslateInfoProvider(WorkbenchManager wbm) {
      super(wbm);
   }

   public String getId() {
      return "SequenceClusterTranslateInfoProvider";
   }

   /**
    * The clone takes the editor's layout model, which the inherited translation code uses for this
    * editor.
    */
   public InfoProvider createClone(SequenceTypeEditor editor) {
      final SequenceClusterTranslateInfoProvider itip = new SequenceClusterTranslateInfoProvider(getManager());
      itip.sequenceLayoutModel = editor.getLayoutModel();
      return itip;
   }

   /**
    * The sequence type is checked by looking up the part's locator in the indexer. Anything that
    * is not a NucleotideSequence gets an empty array, so no translation is drawn. In both cases
    * that draw, the node receives this provider; only the single-frame case also receives the
    * frame and strand.
    */
   public CutSiteLayout.LayoutEntry[] layout(PositionProvider startPosition, PositionProvider endPosition, AbstractLinearSequenceTypeEditor editor, AlignmentDrawingNode node, MultiIndexer indexer, SequencePart locatorPart) {
      // Frame -2 shows all frames in one block; otherwise a single frame on the chosen strand
      return indexer.getSequence(locatorPart.locator()) instanceof NucleotideSequence ? (this.getFrame() == -2 ? CutSiteLayout.LayoutEntry.createNamed(new ClusterTranslateBlockNode(startPosition, endPosition, editor, indexer, locatorPart, this), this.getCanvasName()) : CutSiteLayout.LayoutEntry.createNamed(new SequenceClusterColorProvider(startPosition, endPosition, editor, indexer, locatorPart, this, this.getFrame(), this.isPositiveStrand()), this.getCanvasName())) : CutSiteLayout.LayoutEntry.emptyArray();
   }
}
