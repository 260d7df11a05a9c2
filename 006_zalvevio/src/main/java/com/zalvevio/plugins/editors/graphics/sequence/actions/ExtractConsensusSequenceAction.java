/*
 * Builds a consensus sequence over the columns of the multi indexer and opens it in a split below
 * the current editor area. execute sets up a builder with the indexer's alphabet and fills it
 * inside a runnable passed to the busy dialog helper. It then finishes the sequence, names it and
 * adds a history entry that refers to the indexer's object.
 */
package com.zalvevio.plugins.editors.graphics.sequence.actions;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.plugins.editors.graphics.sequence.info.ConsensusInfoProviderModel;

import java.awt.event.ActionEvent;

/**
 * Builds the consensus sequence and opens it in a new view below the current editor.
 *
 */
public class ExtractConsensusSequenceAction extends DefaultClcAction {
    private static final long serialVersionUID = 5289050657699541204L;
    private MultiIndexer multiIndexer;
    private ConsensusInfoProviderModel infoProviderModel;

    public ExtractConsensusSequenceAction(MultiIndexer multiIndexer, ConsensusInfoProviderModel infoProviderModel) {
	this.multiIndexer = multiIndexer;
	this.infoProviderModel = infoProviderModel;
    }

    @Override
    public String getName() {
	return "Open Consensus in New View";
    }

    @Override
    public int getPreferredMenuLocation() {
	return 20;
    }

    protected void execute(final ActionEvent e) {
	final SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
	Alphabet alphabet = multiIndexer.getAlphabet();

	builder.setAlphabet(alphabet);

	BusyDialog.showBusyMessageIfNecessary(getName(), getManager().getCurrentMainFrame(), new Runnable() {

	    @Override
	    public void run() {
		// The chunk buffer is capped at one million bytes. With length 2,500,000 and every symbol
		// kept, it is flushed full twice and then holds 500,000 bytes for the final flush. With
		// length zero the buffer is empty and nothing is added.
		byte[] symbolBuffer = new byte[Math.min(multiIndexer.getLength(), 1000000)];

		int sb = 0;

		for (int i = 0; i < multiIndexer.getLength(); i++) {
		    byte symbol = infoProviderModel.getSymbol(multiIndexer, i);
		    // Negative symbols from the model are dropped, so the consensus can be shorter than
		    // the alignment.
		    if (symbol >= 0) {
			symbolBuffer[sb++] = symbol;
		    }

		    // Flushes as soon as the buffer is full, so the next write stays in bounds.
		    if (sb == symbolBuffer.length) {
			builder.addSequenceData(symbolBuffer, 0, sb);
			sb = 0;
		    }
		}

		if (sb > 0) {
		    builder.addSequenceData(symbolBuffer, 0, sb);
		}
	    }
	});

	Sequence sequence = builder.finish();

	// The name and history edits are made between the no-undo start and end calls, which must stay
	// paired.
	sequence.startNoUndoBlock();
	sequence.setName("Consensus");

	HistoryEntry entry = new HistoryEntry("Consensus sequence", getManager());
	entry.addReferredObject(multiIndexer.getObject());
	sequence.addHistory(entry);

	sequence.endNoUndoBlock();

	EditorArea ea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();

	// With no current editor area, the sequence is built but not opened anywhere.
	if (ea != null) {
	    ea.doBottomSplit(new ClcObject[] { sequence });
	}
    }

    @Override
    public double getVersion() {
	return 1.0;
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
