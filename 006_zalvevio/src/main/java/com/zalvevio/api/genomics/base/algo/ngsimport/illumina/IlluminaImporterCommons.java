/*
 * Static helpers shared by Illumina importers: one picks a sample name and one notes the number of
 * filtered reads on a history entry.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.illumina;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.text.NumberFormat;

class IlluminaImporterCommons {

    /**
     * With no read group, the object name is tagged instead, e.g. "run1" gives "run1 [no
     * readgroup]".
     */
    public static String getSample(String objectName, SequenceList sequenceList) {
        ReadGroup readGroup = sequenceList.getReadGroup();
        if (readGroup != null) {
            return readGroup.getSample();
        } else {
            return objectName + " [no readgroup]";
        }
    }

    public static void addFilteringToHistoryIfAny(HistoryEntry entry, int filtered) {
        // Only a positive count sets the comment, with the count formatted as an integer in the
        // default locale.
        if (filtered > 0) {
            NumberFormat intFormat = NumberFormat.getIntegerInstance();
            entry.setComment(StringTools.getCountString(filtered, "read", intFormat) + " did not pass filter.");
        }
    }
}
