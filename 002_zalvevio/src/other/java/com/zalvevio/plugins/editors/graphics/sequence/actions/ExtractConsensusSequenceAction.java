/*
 * Builds a consensus sequence over an alignment and opens it beside the current editor. execute
 * asks the ConsensusInfoProvider for one symbol per alignment position and feeds kept symbols into
 * a SequenceBuilder through a reused buffer. It then names the result, attaches a history entry
 * that refers to the alignment, and shows it in a bottom split.
 */
package com.zalvevio.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.plugins.editors.graphics.sequence.info.ConsensusInfoProvider;

import java.awt.event.ActionEvent;

public class ExtractConsensusSequenceAction extends DefaultClcAction {

    private static final long serialVersionUID = 5289050657699541204L;

    private MultiIndexer indexer;
    private ConsensusInfoProvider consensusProvider;

    public ExtractConsensusSequenceAction( MultiIndexer indexer, ConsensusInfoProvider consensusProvider ) {
        this.indexer = indexer;
        this.consensusProvider = consensusProvider;
    }

    @Override
    public String getName() {
        return "Open Consensus in New View";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 20;
    }

    protected void execute( ActionEvent e ) {
        SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        builder.setAlphabet( indexer.getAlphabet() );
        // The buffer is capped at 1,000,000 bytes and reused. For a length of 2,500,000 it is
        // flushed after the first and second million kept symbols, and the rest goes in after the
        // loop. For length 0 the buffer is empty and the loop never runs.
        byte[] buffer = new byte[Math.min( indexer.getLength(), 1000000 )];
        int k = 0;

        // create consensus sequence
        for ( int i = 0; i < indexer.getLength(); i++ ) {

            byte consensusSymbol = consensusProvider.getConsensusSymbol( indexer, i );
            // A negative symbol means the position contributes nothing, so the consensus can be
            // shorter than the alignment.
            if ( consensusSymbol >= 0 ) {
                buffer[k++] = consensusSymbol;
            }

            // Flushes as soon as the buffer fills, so k never indexes past its end on the next
            // write.
            if ( k == buffer.length ) {
                builder.addSequenceData( buffer, 0, k );
                k = 0;
            }
        }
        if ( k > 0 ) {
            builder.addSequenceData( buffer, 0, k );
        }

        Sequence cns = builder.finish();
        // Naming and adding history happen inside a no-undo block, so these setup steps are made
        // without undo entries.
        cns.startNoUndoBlock();
        cns.setName( "Consensus" );
        HistoryEntry he = new HistoryEntry( "Consensus sequence", getManager() );
        he.addReferredObject( indexer.getObject() );
        cns.addHistory( he );
        cns.endNoUndoBlock();

        EditorArea editorArea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
        // With no current editor area, the consensus is built but not shown.
        if ( editorArea != null ) {
            editorArea.doBottomSplit( new ClcObject[] {cns} );
        }
    }

    @Override
    public double getVersion() {
        return 1;
    }

    @Override
    public String getClassKey() {
        return "ExtractConsensusSequenceAction";
    }

    @Override
    public ClcIcon createIcon() {
        return null;
    }
}
