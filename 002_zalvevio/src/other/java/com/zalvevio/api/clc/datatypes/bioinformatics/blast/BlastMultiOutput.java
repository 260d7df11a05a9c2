package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.history.ParameterEntry;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.blast.BlastMultiOutputValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A container containing a number of BlastOutput objects.
 *
 */
@Deprecated
public class BlastMultiOutput extends AbstractClcObject implements Replaceable {
    private List<BlastOutput> blastResults;

    /**
     * Default constructor used when restoring the state.
     */
    @Deprecated()
    public BlastMultiOutput() {
    }

    /**
     * Creates a new BlastMultiOutput with the specified BlastOutputs and the ids
     * of the sequences that had no hits.
     *
     * @param blastResults
     * @param noHitIds
     */
    public BlastMultiOutput(List<BlastOutput> blastResults, List<String> noHitIds) {
        // The given list is kept as it is, not copied. Every output is linked to this container
        // before the name and history are built.
        this.blastResults = blastResults;
        int size = this.blastResults.size();
        for(int i = 0; i < size; i++){
        	this.blastResults.get(i).setContainerObject(this);
        }
        // Set name and comment
        startNoUndoBlock();
        // The count is the number of outputs, so three outputs give "Multi BLAST (3 sequences)".
        setName("Multi BLAST (" + this.blastResults.size() + " sequences)");

        HistoryEntry entry = new HistoryEntry("Created Multi BLAST Overview");

        if (this.blastResults.size() > 0) {
            String name = "<none>";
            // When the first output has no query sequence, the entry's comment is not set here.
            // From the second output on, every output must have a query sequence, because getName
            // is called on it without a check.
            if (this.blastResults.get(0).getQuerySequence() != null) {
                name = this.blastResults.get(0).getQuerySequence().getName();

                entry.setComment("Multi BLAST successful with " + this.blastResults.size() + " sequence(s): " + name);
                size = this.blastResults.size();
                for (int i = 1; i < size; i++) {
                    entry.setComment(entry.getComment() + ", " + this.blastResults.get(i).getQuerySequence().getName());
                }
            }
        } else {
            entry.setComment("No hits with query sequences found.");
        }

        // Add comment about the no hit entries
        if (noHitIds.size() > 0) {
            // noHitIds must not be null. The ids go on a new line after the overview comment.
            entry.setComment(entry.getComment() + Platform.getLineSeparator() + "The following sequences did not have any hits: " + noHitIds.get(0));
            for (int i = 1; i < noHitIds.size(); i++) {
                entry.setComment(entry.getComment() + ", " + noHitIds.get(i));
            }
        }

        addHistory(entry);
        
        // Add the BLAST parameters as a separate history entry
        if (this.blastResults.size() > 0) {
        	// The parameters come from the last history entry of the first output. That output's
        	// history must not be empty, otherwise the index below is -1.
        	List entries = this.blastResults.get(0).getHistory().getEntries();
        	entry = new HistoryEntry("BLAST parameters");
        	List parameterList = ((HistoryEntry)entries.get(entries.size()-1)).getParameterList();
        	for (int pi = 0; pi < parameterList.size(); pi++) {
        		// The "Command line call" parameter is left out. All other parameters are copied
        		// by name and value.
        		if (!((ParameterEntry) parameterList.get(pi)).getParameterName().equals("Command line call") ) {
        			entry.addParameterEntry(((ParameterEntry) parameterList.get(pi)).getParameterName(), ((ParameterEntry) parameterList.get(pi)).getParameterValue());
        		}
        	}
        	addHistory(entry);
        }

        endNoUndoBlock();
    }

    @Override
    public final List<ClcObject> getContainedObjects() {
        // This is a read-only view. Changes to the underlying list still show through it.
        return CollectionTools.upcastUnmodifiableList(blastResults);
    }

    /**
     * Return the BlastOutput as a list.
     */
    public List<BlastOutput> asList() {
        return Collections.unmodifiableList(blastResults);
    }

    /**
     * Method that restores the state of this object.
     *
     * @param value State object.
     * @throws ObjectStreamException in case of an error during reading state.
     */
    public void restoreState(Object value) throws ObjectStreamException {
        BlastMultiOutputValue state = (BlastMultiOutputValue) value;
        super.restoreStateClcObject(state);
        // Arrays.asList gives a fixed-size list backed by the stored array. Replacing an element
        // works, but adding or removing throws.
        this.blastResults = Arrays.asList((BlastOutput[]) state.blastResults);
        initializeContainedObjects();
    }

    /**
     * Makes a state object representing this object.
     *
     * @return State object
     * @throws ObjectStreamException in case of an error when making state.
     */
    public Object writeReplace() throws ObjectStreamException {
        BlastMultiOutputValue value = new BlastMultiOutputValue();
        super.writeReplaceClcObject(value);
        // The array is sized to the list, so toArray fills it rather than allocating a new one.
        value.blastResults = blastResults.toArray(new BlastOutput[blastResults.size()]);
        return value;
    }

    /**
     * Returns the key that identifies this class of <code>ClcObject</code>.
     *
     * @return A key uniquely identifying this class.
     */
    @Override
    public String getClassKey() {
        // This is a fixed string under the api.free package rather than this class's own package
        // name. Moving or renaming the class does not change the key, but editing the string does.
        return "com.zalvevio.api.free.datatypes.bioinformatics.blast.BlastMultiOutput";
    }
}
