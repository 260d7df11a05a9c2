/*
 * Groups several BlastOutput results into one container object and exposes them read-only, both as
 * generic contained objects and as a typed list. Serialization goes through a
 * BlastMultiOutputValue: writeReplace copies the list into an array, and restoreState rebuilds the
 * list from that array, then calls initializeContainedObjects.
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

/**
 * Holds multiple BLAST outputs.
 */
public class BlastMultiOutput extends AbstractClcObject implements Replaceable {

	private List<BlastOutput> blastResults;

	@Override
	public final List<ClcObject> getContainedObjects() {
		return CollectionTools.upcastUnmodifiableList(blastResults);
	}

	public List<BlastOutput> asList() {
		return Collections.unmodifiableList(blastResults);
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		BlastMultiOutputValue bmov = (BlastMultiOutputValue) value;
		super.restoreStateClcObject(bmov);
		// Arrays.asList wraps the array as a fixed-size list, so blastResults cannot grow after
		// restore.
		blastResults = Arrays.asList((BlastOutput[]) bmov.blastResults);

		initializeContainedObjects();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		BlastMultiOutputValue bmov = new BlastMultiOutputValue();
		super.writeReplaceClcObject(bmov);

		// The array is sized from the list.
		bmov.blastResults = blastResults.toArray(new BlastOutput[blastResults.size()]);
		return bmov;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.api.free.datatypes.bioinformatics.blast.BlastMultiOutput";
	}
}
