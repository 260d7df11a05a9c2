/*
 * Exports the selected part of a sequence editor as plain text for copy operations, and refuses
 * any import. getPersistenceStructures extracts the selection from the sequence the subclass
 * supplies. getVariantTransferableState records whether a complementary strand line should be
 * added, and getVariantTransferData turns both into a string. Selections longer than
 * EditorThresholds.TOO_LONG_STRING residues, counting both strands, yield a warning message
 * instead of the residues.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.util;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.framework.datatransfer.AbstractPersistenceStructureVariantTransferHandler;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.text.NumberFormat;

import javax.swing.JComponent;

public abstract class AbstractSequenceSelectionTransferHandler extends AbstractPersistenceStructureVariantTransferHandler {
    private static final long serialVersionUID = -2672592526168697392L;

    private final SequenceTypeEditor editor;

    public AbstractSequenceSelectionTransferHandler(SequenceTypeEditor editor) {
        // Only the string flavor is offered, and getVariantTransferData throws
        // UnsupportedFlavorException for every other flavor.
        super(new DataFlavor[]{DataFlavor.stringFlavor});
        this.editor = editor;
    }

    @Override
    protected final PersistenceStructure[] getPersistenceStructures() {
        if (editor.hasSelection()) {
            // Null when nothing is selected; otherwise a one-element array, whose element
            // getVariantTransferData casts back to Sequence.
            Sequence result = getSelectedSequence().extractSelection();
            return new PersistenceStructure[]{result};
        } else {
            return null;
        }
    }

    /**
     * Subclasses supply the sequence whose current selection is extracted and whose selection
     * strand decides whether the complement is copied.
     */
    protected abstract Sequence getSelectedSequence();

    @Override
    public final boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        return false;
    }

    @Override
    protected final void doImport(PersistenceStructure[] result) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public final int getSourceActions(JComponent c) {
        return COPY;
    }

    @Override
    protected final Object getVariantTransferableState(JComponent component) {
        return ((SequenceTypeCanvasRendererContext) editor).getEditorModel().getLayoutModel().isDoubleStranded() &&
                editor.hasSelection() &&
                getSelectedSequence().getSelection().getRegion().getStrand() == Region.STRAND_UNDEFINED;
    }

    @Override
    protected final Object getVariantTransferData(Object state, DataFlavor flavor, PersistenceStructure[] structures) throws UnsupportedFlavorException {
        if (flavor == DataFlavor.stringFlavor) {
            if (structures == null || structures.length != 1) {
                return null;
            }
            Sequence extractedSelection = (Sequence) structures[0];
            if (extractedSelection == null) {
                return null;
            }
            boolean doubleStranded = (Boolean) state;
            // Both strands count against the limit: a 600-residue selection in double-stranded
            // mode counts as 1200.
            int multiplier = (doubleStranded ? 2 : 1);
            if (multiplier * extractedSelection.getLength() > EditorThresholds.TOO_LONG_STRING) {
                NumberFormat format = NumberFormat.getIntegerInstance();
                return "Cannot copy more than " + format.format(EditorThresholds.TOO_LONG_STRING) +
                        " residues as text. Consider exporting as a fasta file instead.";
            }
            if (doubleStranded) {
                // Two lines: the selection, then its complement, joined by the platform line
                // separator.
                return extractedSelection.getString() + Platform.getLineSeparator() + SequenceTools.getComplement(extractedSelection).getString();
            } else {
                return extractedSelection.getString();
            }
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }
}
