/*
 * Collects appended sequences into one or more sequence lists. setPairedEndSetting configures the
 * output, finish returns the lists, and cleanup, from Cleanupable, releases what was built.
 */
package com.zalvevio.api.genomics.base.sequencesort;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListAppender;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

import java.util.List;

public interface SortableSequenceListsBuilder extends Cleanupable,
		SequenceListAppender {

	List<SequenceList> finish();

	void setPairedEndSetting(PairedSequenceListTools.PairedEndSetting pairedEndSetting);

}
