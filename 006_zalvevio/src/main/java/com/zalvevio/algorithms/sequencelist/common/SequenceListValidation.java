/*
 * Checks whether a collection of sequence lists may be combined into one list. Each check returns
 * a message string, or null when it passes. The combined check runs the type-mix test, then the
 * total count test, then the read group test, and stops at the first problem. The first two are
 * reported as errors. A read group mismatch is only a warning, because the merged list is then
 * made unpaired rather than refused.
 */
package com.zalvevio.algorithms.sequencelist.common;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.readgroup.ReadGroupTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

import java.util.Collection;

public class SequenceListValidation {

    public static final String MIX_ERROR = "Cannot mix protein and nucleotide sequences";
    /**
     * The bound in this text is the same Integer.MAX_VALUE that validateSequenceCount tests the
     * running total against.
     */
    public static final String TOO_MANY = "Too many sequences selected, please select at max " + Integer.MAX_VALUE + " sequences.";
    public static final String READ_GROUP_WARNING = "<html>Sequences are a mix of single and paired, or differ in pair distance/orientation.<br>" +
            "The resulting sequence list will be set as unpaired.</html>";

    /**
     * An empty collection is an error here. A list that is neither nucleotide nor protein sets
     * neither flag. For example, {nucleotide, nucleotide} gives null, and {nucleotide, protein}
     * gives MIX_ERROR.
     */
    public static String validateOneSequenceListType(Collection<? extends SequenceList> sequenceLists) {
        if (sequenceLists.isEmpty()) {
            return "No sequence lists given";
        }
        boolean hasNucleotide = false;
        boolean hasProtein = false;
        for (SequenceList sequenceList : sequenceLists) {
            if (sequenceList instanceof NucleotideSequenceList) {
                hasNucleotide = true;
            }
            if (sequenceList instanceof ProteinSequenceList) {
                hasProtein = true;
            }
        }
        if (hasNucleotide && hasProtein) {
            return MIX_ERROR;
        }
        return null;
    }

    /**
     * Sums in a long so that the total can pass the int range without wrapping. It returns as soon
     * as the limit is crossed, so later lists are not counted. An empty collection gives null.
     */
    public static String validateSequenceCount(Collection<? extends SequenceList> sequenceLists) {
        long totalSequenceCount = 0;
        for (SequenceList sequenceList : sequenceLists) {
            totalSequenceCount += SequenceTools.getSequenceCount(SequenceType.REGULAR, sequenceList);
            // For example, lists of 2,000,000,000 and 200,000,000 sequences reach 2,200,000,000
            // after the second list, which is above 2,147,483,647, so TOO_MANY is returned.
            if (totalSequenceCount > Integer.MAX_VALUE) {
                return TOO_MANY;
            }
        }
        return null;
    }

    /**
     * An empty collection is accepted without consulting ReadGroupTools. Otherwise, no merged read
     * group means the lists disagree in pairing.
     */
    public static String validateReadGroup(Collection<? extends SequenceList> sequenceLists) {
        if (sequenceLists.size() > 0) {
            ReadGroup mergedReadGroup = ReadGroupTools.tryGetMergedReadGroup(sequenceLists);
            if (mergedReadGroup == null) {
                return READ_GROUP_WARNING;
            }
            return null;
        }
        return null;
    }

    /**
     * The type check runs first and also rejects an empty collection, so the later checks never
     * see one through this path. A null result means every check passed.
     */
    public static SequenceListValidateResult validateSequenceListsCanBeCombined(Collection<? extends SequenceList> sequenceLists) {
        String byOneSequenceListType = validateOneSequenceListType(sequenceLists);
        if (byOneSequenceListType != null) {
            return new SequenceListValidateResult(byOneSequenceListType, SequenceListValidateResult.Severity.ERROR);
        }
        String bySequenceCount = validateSequenceCount(sequenceLists);
        if (bySequenceCount != null) {
            return new SequenceListValidateResult(bySequenceCount, SequenceListValidateResult.Severity.ERROR);
        }
        String byReadGroup = validateReadGroup(sequenceLists);
        if (byReadGroup != null) {
            return new SequenceListValidateResult(byReadGroup, SequenceListValidateResult.Severity.WARNING);
        }
        return null;
    }

    /**
     * Pairs a message with its severity. Both are fixed at construction.
     */
    public static class SequenceListValidateResult {

        public enum Severity {
            WARNING,
            ERROR
        }

        private final String message;
        private final Severity severity;

        public SequenceListValidateResult(String message, Severity severity) {
            this.message = message;
            this.severity = severity;
        }

        public String getMessage() {
            return message;
        }

        public Severity getSeverity() {
            return severity;
        }
    }


}
