package com.zalvevio.plugins.editors.structural.sequencelist;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReadGroupInfoDescriber {

    public static final String UNAVAILABLE = "Unavailable";
    /**
     * Also used as the combo label for "no platform" in ReadGroupDialog.
     */
    public static final String NULL_MESSAGE = "Not defined";

    /**
     * @param list list to describe
     * @return text lines describing the read group for the given list. If no information is found a value 
     * composed of a list containing  {@link #UNAVAILABLE} will be returned.
     */
    public static List<String> getLines(NucleotideSequenceList list) {
        final ReadGroup readGroup = list.getReadGroup();
        if (Null.notNull(readGroup)) {
            return Arrays.asList(MessageFormat.format("ID: {0}", getIdString(readGroup)), MessageFormat.format("Sample: {0}", getSampleString(readGroup)), MessageFormat.format("Platform: {0}", getPlatformString(readGroup)));
        } else {
            return Collections.singletonList(UNAVAILABLE);
        }
    }

    /**
     * @param readGroup read group
     * @return the ID field of the read group. If it is null, {@link #NULL_MESSAGE} will be returned.
     */
    public static String getIdString(ReadGroup readGroup) {
        // Only a null string form is replaced; getId() is dereferenced directly.
        return Null.asString(readGroup.getId().asString(), NULL_MESSAGE);
    }

    /**
     * @param readGroup read group
     * @return the sample field of the read group. If it is null, {@link #NULL_MESSAGE} will be returned.
     */
    public static String getSampleString(ReadGroup readGroup) {
        return Null.asString(readGroup.getSample(), NULL_MESSAGE);
    }

    /**
     * @param readGroup read group
     * @return the platform field of the read group. If it is null, {@link #NULL_MESSAGE} will be returned.
     */
    public static String getPlatformString(ReadGroup readGroup) {
        final ReadGroupPlatform platform = readGroup.getPlatform();
        // A null platform and a platform with no friendly name both show as NULL_MESSAGE.
        if (Null.notNull(platform)) {
            return Null.asString(platform.getUserFriendlyPlatformName(), NULL_MESSAGE);
        }
        return NULL_MESSAGE;
    }

}
