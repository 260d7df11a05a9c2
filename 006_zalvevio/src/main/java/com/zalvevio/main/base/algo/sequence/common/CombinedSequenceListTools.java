/*
 * Carries the read group and paired-end setting of several input sequence lists over to one
 * output, either onto a SequenceListBuilder or directly onto an existing SequenceList. Each
 * inherit method calls its matching OrWarn method, which asks a helper for one merged value across
 * all inputs and posts a status message when the helper returns null. A null result leaves the
 * output as it was, so inputs that do not agree produce a status message rather than an error.
 */
package com.zalvevio.main.base.algo.sequence.common;

import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.readgroup.ReadGroupTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

import java.util.List;

public class CombinedSequenceListTools {
    public static void inheritReadGroup(List<? extends SequenceList> inputSequenceLists, SequenceListBuilder slb, MessageHandler messageHandler) {
        ReadGroup readGroup = getMergedReadGroupOrWarn(inputSequenceLists, messageHandler);
        if (readGroup != null) {
            // The builder is given the object returned by createObject() on the merged read group,
            // not the merged read group reference itself.
            ReadGroup readGroupCopy = readGroup.createObject();
            slb.setReadGroup(readGroupCopy);
        }
    }

    public static ReadGroup getMergedReadGroupOrWarn(List<? extends SequenceList> inputSequenceLists, MessageHandler messageHandler) {
        ReadGroup readGroup = ReadGroupTools.tryGetMergedReadGroup(inputSequenceLists);
        if (readGroup == null) {
            messageHandler.postStatus("Failed to find unique read group. Read groups are not retained.");
        }
        return readGroup;
    }

    public static void inheritPairedEndSettings(List<? extends SequenceList> inputSequenceLists, SequenceList outputSequenceList, MessageHandler messageHandler) {
        // Outputs without paired-end support are skipped before the inputs are examined, so no
        // status message is posted for them.
        if (PairedSequenceListTools.isPairedEndSupported(outputSequenceList)) {
            PairedSequenceListTools.PairedEndSetting pairedEndSetting = getMergedPairedEndSettingOrWarn(inputSequenceLists, messageHandler);
            if (pairedEndSetting != null) {
                // The setter call sits between startNoUndoBlock and endNoUndoBlock; any further
                // change to the output made here belongs inside the same pair.
                outputSequenceList.startNoUndoBlock();
                PairedSequenceListTools.setPairedEndSetting(outputSequenceList, pairedEndSetting);
                outputSequenceList.endNoUndoBlock();
            }
        }
    }

    public static PairedSequenceListTools.PairedEndSetting getMergedPairedEndSettingOrWarn(List<? extends SequenceList> inputSequenceLists, MessageHandler messageHandler) {
        PairedSequenceListTools.PairedEndSetting pairedEndSetting = PairedSequenceListTools.tryGetPairedEndSettingIfUnique(inputSequenceLists);
        if (pairedEndSetting == null) {
            messageHandler.postStatus("Failed to find unique paired end setting. Reads will be treated as unpaired.");
        }
        return pairedEndSetting;
    }
}
