package com.zalvevio.api.clc.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceAnnotationNaming;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.util.Objects;

/**
 *  A collection of exported methods for editing a {@code Sequence} object (e.g. changing the description or the
 *  annotations of the sequence).
 *
 *  Each change is recorded as a {@code HistoryEntry} on the edited sequence.
 */
public class SequenceEditingTools {

    /**
     * Permission constant published with these edit methods. No method shown here checks it.
     */
    public static final Permissions PERMISSIONS = Permissions.CLC_OBJECT_CHANGE_FIELDS;

    /**
     * Set name of the sequence.
     *
     * @param seq   The sequence to edit
     * @param name  the new name of the sequence
     * @param acx   the application context used for the history entry
     */
    public static void setName(Sequence seq, String name, ApplicationContext acx) {
        // Read the old name before setName overwrites it. The old name is recorded even when it is
        // null, unlike the null-guarded setters below.
        String oldName = seq.getName();

        HistoryEntry historyEntry = new HistoryEntry(
                "Name changed",
                acx);

        historyEntry.addParameterEntry("Old name", oldName);
        historyEntry.addParameterEntry("New name", name);
        // The history entry is added before the name changes, so it is already recorded if setName
        // throws.
        seq.addHistory(historyEntry);

        seq.setName(name);
    }

    /**
     * Set description of the sequence.
     *
     * @param sequence              The sequence to edit
     * @param description           the new description of the sequence
     * @param applicationContext    the application context used for the history entry
     */
    public static void setDescription(Sequence sequence, String description, ApplicationContext applicationContext) {

        HistoryEntry historyEntry = new HistoryEntry(
                "Description changed",
                applicationContext);

        // A null old description is left out, so the entry then carries only "New description".
        String oldDescription = sequence.getDescription();
        if (oldDescription != null)
            historyEntry.addParameterEntry("Old description", oldDescription);

        historyEntry.addParameterEntry("New description", description);
        sequence.addHistory(historyEntry);

        sequence.setDescription(description);
    }

    /**
     * Set Latin name of the sequence.
     *
     * @param seq       the sequence to edit
     * @param latin     the new Latin name of the sequence
     * @param acx       the application context used for the history entry
     */
    public static void setLatinName(Sequence seq, String latin, ApplicationContext acx) {
        String oldLatinName = seq.getLatinName();

        HistoryEntry historyEntry = new HistoryEntry(
                "Latin name changed",
                acx);

        if (oldLatinName != null)
            historyEntry.addParameterEntry("Old Latin name", oldLatinName);

        historyEntry.addParameterEntry("New Latin name", latin);
        seq.addHistory(historyEntry);

        seq.setLatinName(latin);
    }

    /**
     * Set taxonomy.
     *
     * @param seq       the sequence to be edited
     * @param taxonomy  the taxonomy
     * @param acx       the application context used for the history entry
     */
    public static void setTaxonomy(Sequence seq, String taxonomy, ApplicationContext acx) {
        String oldTaxonomy = seq.getTaxonomy();

        HistoryEntry historyEntry = new HistoryEntry(
                "Taxonomy changed",
                acx);

        if (oldTaxonomy != null)
            historyEntry.addParameterEntry("Old taxonomy", oldTaxonomy);

        historyEntry.addParameterEntry("New taxonomy", taxonomy);
        seq.addHistory(historyEntry);

        seq.setTaxonomy(taxonomy);
    }

    /**
     * Set the common name of the sequence.
     *
     * @param sequence          the sequence to be edited
     * @param commonName        the new common name of the sequence
     * @param appContext        the application context used for the history entry
     */
    public static void setCommonName(Sequence sequence, String commonName, ApplicationContext appContext) {
        String oldCommonName = sequence.getCommonName();

        HistoryEntry historyEntry = new HistoryEntry(
                "Common name changed",
                appContext);

        if (oldCommonName != null)
            historyEntry.addParameterEntry("Old common name", oldCommonName);

        historyEntry.addParameterEntry("New common name", commonName);
        sequence.addHistory(historyEntry);

        sequence.setCommonName(commonName);
    }

    /**
     * Specify whether a sequence is linear (true) or circular (false)
     *
     * @param sequence        the sequence to be edited
     * @param isLinear        whether the sequence is linear, i.e. whether the sequence is not circular
     * @param appContext      the application context used for the history entry
     */
    public static void setLinear(Sequence sequence, boolean isLinear, ApplicationContext appContext) {
        boolean oldLinear = sequence.isLinear();

        HistoryEntry historyEntry = new HistoryEntry(
                "Linear changed",
                appContext);

        // Booleans are recorded as the strings "true" and "false".
        historyEntry.addParameterEntry("Old value", Boolean.toString(oldLinear));
        historyEntry.addParameterEntry("New value", Boolean.toString(isLinear));
        sequence.addHistory(historyEntry);

        sequence.setLinear(isLinear);
    }

    /**
     * Set the accessions of a sequence
     *
     * @param seq               the sequence to be edited
     * @param accessions        the accessions
     * @param acx               the application context used for the history entry
     */
    public static void setAccession(Sequence seq, String accessions, ApplicationContext acx) {
        String oldAcc = seq.getAccession();

        HistoryEntry historyEntry = new HistoryEntry(
                "Accession changed",
                acx);

        if (oldAcc != null)
            historyEntry.addParameterEntry("Old accession", oldAcc);

        historyEntry.addParameterEntry("New accession", accessions);
        seq.addHistory(historyEntry);

        seq.setAccession(accessions);
    }

    /**
     * Set the keywords of a sequence
     *
     * @param seq       the sequence to be edited
     * @param keywords  the keywords, e.g. "cloning vector"
     * @param acx       the application context used for the history entry
     */
    public static void setKeywords(Sequence seq, String keywords, ApplicationContext acx) {
        // Keywords are held as a Keywords object. The old text comes from getKeywords(), and the
        // new string is wrapped in a fresh Keywords at the end.
        Keywords kw = seq.getKeywords();

        HistoryEntry historyEntry = new HistoryEntry(
                "Keywords changed",
                acx);

        if (kw != null)
            historyEntry.addParameterEntry("Old keywords", kw.getKeywords());

        historyEntry.addParameterEntry("New keywords", keywords);
        seq.addHistory(historyEntry);

        seq.setKeywords(new Keywords(keywords));
    }

    /**
     * Set any Comments of a sequence
     *
     * @param seq           the sequence to be edited
     * @param comments      Comments to set on the sequence
     * @param acx           the application context used for the history entry
     */
    public static void setComments(Sequence seq, String comments, ApplicationContext acx) {
        HistoryEntry historyEntry = new HistoryEntry(
                "Comments changed",
                acx);

        String oldComments = seq.getComments();
        if (oldComments != null)
            historyEntry.addParameterEntry("Old comments", oldComments);

        historyEntry.addParameterEntry("New comments", comments);
        // Unlike the other setters, the value is set before the history entry is added.
        seq.setComments(comments);
        seq.addHistory(historyEntry);
    }

    /**
     * Always true. The name is ignored, so every annotation, including a null name, counts as
     * editable.
     */
    public static boolean isAnnotationEditable(String name) {
        return true;
    }

    /**
     * NONE means nothing changed and no history was written. The others name the single history
     * entry that was added.
     */
    public static enum SetAnnotationOutcome {
        NONE, REMOVED, EDITED, ADDED
    }

    /**
     * The remove marker is null, so passing a null value to setAnnotation always means removal.
     */
    public static final Object ANNOTATION_VALUE_REMOVE = null;

    /**
     * Set an annotation on the sequence and record the change in its history.
     *
     * @param acx               the application context used for the history entry
     * @param sequence          the sequence to edit
     * @param annotationKey     the key under which the annotation is stored
     * @param annotationName    the readable name of the annotation, used in the history entry
     * @param annotationValue   the new value of the annotation, or {@link #ANNOTATION_VALUE_REMOVE} to remove it
     *
     * @return  A {@linkplain SetAnnotationOutcome} describing the outcome.
     */
    public static SetAnnotationOutcome setAnnotation(ApplicationContext acx, Sequence sequence,
                                                     String annotationKey, String annotationName,
                                                     Object annotationValue) {
        Object oldAnnotationValue = sequence.getAnnotation(annotationKey);
        // Objects.equals accepts nulls. Removing an absent annotation (null vs null) or setting an
        // equal value returns NONE and writes no history.
        if (Objects.equals(oldAnnotationValue, annotationValue))
            return SetAnnotationOutcome.NONE;
        // Compared by identity with null. Because equal values returned above, the old value is
        // non-null here, so only existing annotations get a "removed" entry.
        if (annotationValue == SequenceEditingTools.ANNOTATION_VALUE_REMOVE) {
            sequence.removeAnnotation(annotationKey);
            // For annotationName "Strain" the title is "Attribute Strain removed". No old value is
            // recorded.
            HistoryEntry historyEntry = new HistoryEntry(
                    SequenceAnnotationNaming.USER_FACING_NAME_FOR_ANNOTATION_CAP + " " + annotationName + " removed",
                    acx);
            sequence.addHistory(historyEntry);
            return SetAnnotationOutcome.REMOVED;
        } else {
            // The value is stored before the history entry is built. Whether this is an edit or an
            // add depends only on whether the previous value was null.
            sequence.addAnnotation(annotationKey, annotationValue);
            if (oldAnnotationValue != null) {
                // Edited
                HistoryEntry historyEntry = new HistoryEntry(
                        SequenceAnnotationNaming.USER_FACING_NAME_FOR_ANNOTATION_CAP + " " + annotationName + " edited",
                        acx);
                // Both values are non-null on this path, so toString cannot hit a null.
                historyEntry.addParameterEntry("Old " + annotationName, oldAnnotationValue.toString());
                historyEntry.addParameterEntry("New " + annotationName, annotationValue.toString());
                sequence.addHistory(historyEntry);
                return SetAnnotationOutcome.EDITED;
            } else {
                // Added
                HistoryEntry historyEntry = new HistoryEntry(
                        SequenceAnnotationNaming.USER_FACING_NAME_FOR_ANNOTATION_CAP + " " + annotationName + " added",
                        acx);
                // An added annotation gets a single parameter named after the annotation itself,
                // with no Old/New prefix.
                historyEntry.addParameterEntry(annotationName, annotationValue.toString());
                sequence.addHistory(historyEntry);
                return SetAnnotationOutcome.ADDED;
            }
        }
    }

}
