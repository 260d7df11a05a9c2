/*
 * Declares a local alignment of one read sequence that can be changed in place, acts as a child
 * alignment, reports an estimated size and serves as a lazy placeholder. The direct sequence
 * getter and setter let block storage move the held sequence in and out.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectPlaceHolder;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;

public interface MutableScatteredLocalAlignment extends LocalAlignment, ChildLocalAlignment, SizeEstimateable, ClcObjectPlaceHolder {

	/**
	 * Read and written by MatchesLazyReference's block access strategy, which moves the sequence
	 * between a block entry and its stored object.
	 */
	Sequence getSequenceDirect();

	void setSequenceDirect(Sequence sequenceDirect);

	MutableScatteredLocalAlignment createObject();

	void setContainerObject(ClcObject container, boolean recursive);

	void setSequence(BasicSequence sequence);

	void setMultiMatchCount(int multiMatchCount);

	void setIndex(int index);

	void setReadGroupIndex(int index);

	int getIndex();

	@Override
	ChildLocalAlignment getChildLocalAlignment(int index);

	@Deprecated
	MutableScatteredLocalAlignment realign(BasicLocalAlignment[] atoms, int[] g);

	MutableScatteredLocalAlignment withRealigned(BasicLocalAlignment[] atoms);

	void reverse(int width, int height, int[] g);
}
