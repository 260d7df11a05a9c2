package com.zalvevio.api.clc.plugins.editors.graphics.sequence.util;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.framework.datatransfer.AbstractPersistenceStructureVariantTransferHandler;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.text.NumberFormat;

import javax.swing.JComponent;

/**
 * A superclass to a TransferHandler which can copy text and sequence selections. This TransferHandler does not support pasting of data.
 */
public abstract class AbstractSequenceSelectionTransferHandler extends AbstractPersistenceStructureVariantTransferHandler {

  /**
   * For Serializable.
   */
  private static final long serialVersionUID = -2672592526168697392L;

  /**
   * The main editor that owns this TransferHandler.
   */
  private final SequenceTypeEditor editor;

  /**
   * Returns the currently selected sequence. Please rember to return a SingleSelectionSequence if you intend to support alignments.
   * @return the currently selected sequence.
   */
  protected abstract Sequence getSelectedSequence();

  /**
   * The constructor.
   * @param editor the editor that owns this TransferHandler
   */
  public AbstractSequenceSelectionTransferHandler(SequenceTypeEditor editor) {
    // Only plain text is offered to the clipboard.
    super(new DataFlavor[]{DataFlavor.stringFlavor});
    this.editor = editor;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final PersistenceStructure[] getPersistenceStructures() {
    // Without a selection there is nothing to transfer, so null is returned.
    if (editor.hasSelection() ) {
      Sequence selection = getSelectedSequence().extractSelection();
      return new PersistenceStructure[]{selection};
    }
    return null;
  }

  /**
   * Stores whether this should be a double stranded copy of the sequence or not.
   *
   * For this TransferHandler, the transfer state is true if the sequence is shown double
   * stranded and the selection has no strand, i.e. the clipboard should contain
   * two complimentary sequences.
   *
   * {@inheritDoc}
   */
  @Override
  protected final Object getVariantTransferableState(JComponent component) {
    // hasSelection is checked before getSelectedSequence is used. The Boolean result comes back as
    // myData in getVariantTransferData.
    return editor.getLayoutModel().isDoubleStranded() && editor.hasSelection() && getSelectedSequence().getSelection().getRegion().getStrand() == Region.STRAND_UNDEFINED;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final Object getVariantTransferData(Object myData,
                                                DataFlavor dataFlavor,
                                                PersistenceStructure[] persistenceStructures) throws UnsupportedFlavorException {
    if(dataFlavor == DataFlavor.stringFlavor) {
      // Exactly one extracted selection is expected. Anything else yields no data.
      if(persistenceStructures == null || persistenceStructures.length != 1) {
        return null;
      }
      Sequence sequence = (Sequence) persistenceStructures[0];
      if(sequence == null) return null;

      // true means the text will hold the strand and its complement.
      boolean hasComplimentary = (Boolean) myData;
      long length;
      // Counts the residues that will end up in the text. Example: a 1,000 residue selection
      // copied with its complement counts as 2,000 against the limit.
      if(hasComplimentary) {
        length = 2 * sequence.getLength();
      } else {
        length = sequence.getLength();
      }

      // Over the limit, the clipboard gets this message instead of the sequence.
      if (length > EditorThresholds.TOO_LONG_STRING) {
        // Locale integer format, so the limit is shown with grouping separators.
        NumberFormat intFormat = NumberFormat.getIntegerInstance();
        String warning = "Cannot copy more than " + intFormat.format(EditorThresholds.TOO_LONG_STRING)
            + " residues as text. Consider exporting as a fasta file instead.";
        return warning;
      }

      String strSeq;
      if(hasComplimentary) {
        // The complement goes on the next line, using the platform line separator.
        strSeq = sequence.getString() + Platform.getLineSeparator() + SequenceTools.getComplement(sequence).getString();
      } else {
        strSeq = sequence.getString();
      }
      return strSeq;
    }
    // Any flavor other than plain text is rejected.
    throw new UnsupportedFlavorException(dataFlavor);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean canImport(JComponent component, DataFlavor[] dataFlavors) {
    // Pasting into this component is never accepted.
    return false;
  }


  /**
   * Always throws since import is not supported.
   */
  @Override
  protected final void doImport(PersistenceStructure[] structures) {
    throw new UnsupportedOperationException();
  }


  /**
   * Only supports copying.
   */
  @Override
  public final int getSourceActions(JComponent c) {
    // A drag never removes the sequence from its source.
    return DnDConstants.ACTION_COPY;
  }

}
