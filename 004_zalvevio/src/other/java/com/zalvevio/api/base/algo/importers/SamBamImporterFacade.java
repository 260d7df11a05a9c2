/*
 * Declares importing a SAM/BAM file as sequence lists, optionally split by reference and by read
 * group, with progress reported through an Activity.
 */
package com.zalvevio.api.base.algo.importers;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.io.File;
import java.text.ParseException;
import java.util.List;

public interface SamBamImporterFacade {

    List<SequenceList> importSamBamAsSequenceList(File f, boolean splitReferences, boolean separateReadGroups, Activity activity) throws InterruptedException,ParseException;
}
