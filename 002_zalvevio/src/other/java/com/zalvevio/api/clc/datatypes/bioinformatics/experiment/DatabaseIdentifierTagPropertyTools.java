/*
 * Pulls database identifiers out of annotation key/value pairs and writes them onto tags. Each
 * annotation goes through QualifierRecognizer.checkForDbXref, and the recognizer that matches is
 * mapped back to a database kind through a fixed table. When one kind has several candidates, they
 * are sorted with that kind's keyComparator and the first one wins. The tag builders then copy
 * each chosen identifier onto the tag under its kind.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagTools;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public final class DatabaseIdentifierTagPropertyTools implements TagTools.DatabaseIdentifierTagCreator {

    /**
     * Filled once in the static block with one recognizer per constant. Both the forward and the
     * reverse lookup depend on this table.
     */
    private static final EnumMap<DatabaseIdentifierTagProperty, QualifierRecognizer> QUALIFIER_RECOGNIZERS = new EnumMap<DatabaseIdentifierTagProperty, QualifierRecognizer>(DatabaseIdentifierTagProperty.class);

    static {
        QUALIFIER_RECOGNIZERS.put(DatabaseIdentifierTagProperty.ENSEMBL, QualifierRecognizer.getEnsemblDbQualifierRecognizer());
        QUALIFIER_RECOGNIZERS.put(DatabaseIdentifierTagProperty.ENTREZ, QualifierRecognizer.getEntrezGeneDbQualifierRecognizer());
        QUALIFIER_RECOGNIZERS.put(DatabaseIdentifierTagProperty.HUGO, QualifierRecognizer.getHugoQualifierRecognizer());
    }

    /**
     * Reverse lookup by equals over the map entries. It returns null for a recognizer that is not
     * in the table, and callers must check for that.
     */
    private static DatabaseIdentifierTagProperty valueOf(QualifierRecognizer qualifierRecognizer) {
        for (Map.Entry<DatabaseIdentifierTagProperty, QualifierRecognizer> entry : QUALIFIER_RECOGNIZERS.entrySet()) {
            if (entry.getValue().equals(qualifierRecognizer)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Only pairs whose key and value are both Strings are examined. The result pairs the database
     * kind with the reference that the recognizer extracts. The left side can be null when the
     * recognizer has no table entry.
     */
    public static Pair<DatabaseIdentifierTagProperty, String> identify(ClcKeyValue kv) {
        if (kv.getKey() instanceof String && kv.getValue() instanceof String) {
            QualifierRecognizer qualifierRecognizer = QualifierRecognizer.checkForDbXref(kv);
            if (qualifierRecognizer == null) {
                return null;
            }
            return (Pair.of(valueOf(qualifierRecognizer), qualifierRecognizer.getReference(kv)));
        } else {
            return null;
        }
    }

    /**
     * Collects the candidates for each kind, sorts each group with its kind's comparator, and
     * keeps the value of the first one. Example: ENSEMBL candidates with keys [gene_id,
     * transcript_id] become [transcript_id, gene_id], so the transcript reference is kept. Kinds
     * with no candidates are absent from the result map.
     */
    public static EnumMap<DatabaseIdentifierTagProperty, String> getDatabaseIdentifiers(Iterator<ClcKeyValue> annotations) {
        EnumMap<DatabaseIdentifierTagProperty, List<ClcKeyValue>> dbIdentifiers = new EnumMap<DatabaseIdentifierTagProperty, List<ClcKeyValue>>(DatabaseIdentifierTagProperty.class);
        while (annotations.hasNext()) {
            ClcKeyValue annotation = annotations.next();
            Pair<DatabaseIdentifierTagProperty, String> pair = identify(annotation);
            // Skips annotations that are not recognized and recognizers that have no table entry,
            // so no null key reaches the EnumMap.
            if (pair != null && pair.getLeft() != null) {
                // Keeps the original annotation key because the comparators rank on that key, but
                // swaps the value for the extracted reference.
                ClcKeyValue clcKeyValue = new ClcKeyValue(annotation.getKey(), pair.getRight());
                final DatabaseIdentifierTagProperty key = pair.getLeft();
                if (dbIdentifiers.containsKey(key)) {
                    // A later candidate for the same kind is added to that kind's list.
                    dbIdentifiers.get(key).add(clcKeyValue);
                } else {
                    dbIdentifiers.put(key, CreateList.of(clcKeyValue));
                }
            }
        }
        EnumMap<DatabaseIdentifierTagProperty, String> databaseIdentifiers = new EnumMap<DatabaseIdentifierTagProperty, String>(DatabaseIdentifierTagProperty.class);
        for (Map.Entry<DatabaseIdentifierTagProperty, List<ClcKeyValue>> entry : dbIdentifiers.entrySet()) {
            DatabaseIdentifierTagProperty key = entry.getKey();
            List<ClcKeyValue> identifierCandidates = entry.getValue();
            // Sorts the candidate list in place, and index 0 then holds the winner. Each list has
            // at least one element because a list is created only when a first candidate arrives.
            Collections.sort(identifierCandidates, key.keyComparator);
            databaseIdentifiers.put(key, (String) identifierCandidates.get(0).getValue());
        }
        return databaseIdentifiers;
    }

    /**
     * Builds a new empty tag at the given path and adds the identifiers to it.
     */
    public Tag createTag(String path, Iterator<ClcKeyValue> annotations) {
        return createTag(Tag.create(path).done(), annotations);
    }

    /**
     * Copies the given tag into a builder, then writes each chosen identifier under its kind. An
     * existing value for the same kind is handled by the builder's withValue.
     */
    public Tag createTag(Tag tag, Iterator<ClcKeyValue> annotations) {
        EnumMap<DatabaseIdentifierTagProperty, String> databaseIdentifiers = getDatabaseIdentifiers(annotations);
        Tag.Builder tagBuilder = Tag.create(tag);
        for (Map.Entry<DatabaseIdentifierTagProperty, String> entry : databaseIdentifiers.entrySet()) {
            tagBuilder.withValue(entry.getKey(), entry.getValue());
        }
        return tagBuilder.done();
    }
}
