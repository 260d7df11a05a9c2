/*
 * Points at one sequence by list and index and gives name generation access to the list, the basic
 * sequence and the full-sequence fields. getName and getBasicSequence read from the list on every
 * call. getOnSequence reads through a SingleSequenceSource that is created once, at construction.
 * The algorithm creates one accessor per sequence while it renames.
 */
package com.zalvevio.main.base.algo.rename;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

class SequenceAccessor implements Named {
    private final SequenceList sequenceList;
    private final int sequenceIndex;
    private final SingleSequenceSource sequenceSource;

    public SequenceAccessor(SequenceList sequenceList, int sequenceIndex) {
        this.sequenceList = sequenceList;
        this.sequenceIndex = sequenceIndex;
        // The source is built once here and reused for every getOnSequence call on this accessor,
        // for example when a pattern uses both latin name and accession.
        this.sequenceSource = SingleSequenceSource.of(sequenceList, sequenceIndex);
    }

    @Override
    public String getName() {
        return getBasicSequence().getName();
    }

    public SequenceList getSequenceList() {
        return sequenceList;
    }

    public BasicSequence getBasicSequence() {
        return sequenceList.getBasicSequence(sequenceIndex);
    }

    /**
     * Normalises the field so it is never null and has no surrounding whitespace: "  Homo sapiens
     * " becomes "Homo sapiens", and null becomes "". getName, by contrast, returns the name
     * untrimmed.
     */
    public String getOnSequence(Function<Sequence, String> function) {
        String value = sequenceSource.getFromSequence(sequence -> function.apply(sequence));
        String trimmed = StringUtils.trim(value);
        // StringUtils.trim returns null only for null input, so this branch maps a missing value
        // to the empty string.
        if (trimmed != null) {
            return trimmed;
        } else {
            return "";
        }
    }

    public static SequenceAccessor of(SequenceList sequenceList, int sequenceIndex) {
        return new SequenceAccessor(sequenceList, sequenceIndex);
    }
}
