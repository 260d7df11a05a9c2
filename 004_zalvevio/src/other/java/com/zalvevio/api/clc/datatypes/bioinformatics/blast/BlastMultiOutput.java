/*
 * Holds a list of BLAST results and exposes it read-only, both directly and upcast as contained
 * objects. For serialization the object is swapped for a value holder: writeReplace copies the
 * list into an array, and restoreState rebuilds the list from that array.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.blast.BlastMultiOutputValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("serial")
public class BlastMultiOutput extends AbstractClcObject implements Replaceable {
    private List<BlastOutput> blastResults;

    @Override
    public final List<ClcObject> getContainedObjects() {
        // Until restoreState assigns blastResults the field is null, so this and asList fail on a
        // fresh instance.
        return CollectionTools.upcastUnmodifiableList(blastResults);
    }

    public List<BlastOutput> asList() {
        return Collections.unmodifiableList(blastResults);
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        BlastMultiOutputValue bmo = (BlastMultiOutputValue) state;
        super.restoreStateClcObject(bmo);
        // Arrays.asList yields a fixed-size list backed by the stored array, and the cast succeeds
        // because writeReplace stores a BlastOutput[] array.
        blastResults = Arrays.asList((BlastOutput[]) bmo.blastResults);
        // Runs after blastResults is assigned, so the results list is already in place.
        initializeContainedObjects();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        BlastMultiOutputValue bmo = new BlastMultiOutputValue();
        super.writeReplaceClcObject(bmo);
        bmo.blastResults = blastResults.toArray(new BlastOutput[blastResults.size()]);
        return bmo;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.bioinformatics.blast.BlastMultiOutput";
    }
}
