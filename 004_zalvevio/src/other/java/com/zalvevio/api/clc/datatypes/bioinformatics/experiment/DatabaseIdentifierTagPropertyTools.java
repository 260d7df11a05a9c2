/*
 * Turns key/value identifiers into one reference per known database and writes them onto a Tag.
 * identify renames a few display keys, asks QualifierRecognizer which recognizer accepts the pair,
 * and maps that recognizer back to a database enum through a fixed table. getDatabaseIdentifiers
 * groups the recognized references by database, sorts each group with the database's own
 * comparator, and keeps the first. createTag then copies that map onto a tag builder.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyEnum;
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
     * This table is filled once in the static block, for four databases. A recognizer that
     * checkForDbXref returns but that is not in this table makes identify return null.
     */
    private static final EnumMap<DatabaseIdentifierTagPropertyEnum, QualifierRecognizer> QUALIFIER_RECOGNIZERS;

    static {
        QUALIFIER_RECOGNIZERS = new EnumMap<>(DatabaseIdentifierTagPropertyEnum.class);
        QUALIFIER_RECOGNIZERS.put(DatabaseIdentifierTagPropertyEnum.REFSEQ, QualifierRecognizer.getRefSeqQualifierRecognizer());
        QUALIFIER_RECOGNIZERS.put(DatabaseIdentifierTagPropertyEnum.ENSEMBL, QualifierRecognizer.getEnsemblDbQualifierRecognizer());
        QUALIFIER_RECOGNIZERS.put(DatabaseIdentifierTagPropertyEnum.ENTREZ, QualifierRecognizer.getEntrezGeneDbQualifierRecognizer());
        QUALIFIER_RECOGNIZERS.put(DatabaseIdentifierTagPropertyEnum.HUGO, QualifierRecognizer.getHugoQualifierRecognizer());
    }

    /**
     * Returns null when the key or value is not a String, when no recognizer matches, or when the
     * recognizer is not in the table. Otherwise it returns the database and the reference that the
     * recognizer extracted.
     */
    public static Pair<DatabaseIdentifierTagPropertyEnum, String> identify(ClcKeyValue id) {
        Object left = id.getKey();
        Object right = id.getValue();

        if (!(left instanceof String) || !(right instanceof String))
            return null;

        // Only the key is translated. The value passes unchanged, and the same translated pair is
        // used both to pick the recognizer and to extract the reference.
        ClcKeyValue dbXe = new ClcKeyValue(translateFromBrownieKey(left), right);
        QualifierRecognizer qualifierRecognizer = QualifierRecognizer.checkForDbXref(dbXe);

        if (qualifierRecognizer != null) {
            DatabaseIdentifierTagPropertyEnum e = valueOf(qualifierRecognizer);
            if (e != null) {
                String reference = qualifierRecognizer.getReference(dbXe);
                return Pair.of(e, reference);
            }
        }
        return null;
    }

    // Maps display keys to the qualifier names the recognizers expect
    public static Object translateFromBrownieKey(Object left) {
        // For example, "Gene ID" becomes "gene_id" and "Transcript ID" becomes "transcript_id".
        // Any other key, including lowercase forms, is returned unchanged. A null argument would
        // throw here, but identify only calls this with a String.
        if (left.equals("Transcript ID")) {
            return "transcript_id";
        } else if (left.equals("Gene ID")) {
            return "gene_id";
        }
        return left;
    }


    private static com.zalvevio.api.free.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyEnum valueOf(QualifierRecognizer qualifierRecognizer) {
        // This is a reverse lookup by equals over the table, in enum declaration order. The first
        // matching entry decides the result.
        for (Map.Entry<DatabaseIdentifierTagPropertyEnum, QualifierRecognizer> e : QUALIFIER_RECOGNIZERS.entrySet()) {
            if (e.getValue().equals(qualifierRecognizer))
                return e.getKey();
        }
        return null;
    }


    /**
     * Collects the recognized identifiers per database and keeps the first one
     * after sorting by the database's key comparator.
     */
    public static EnumMap<DatabaseIdentifierTagPropertyEnum, String> getDatabaseIdentifiers(Iterator<ClcKeyValue> ids) {
        EnumMap<DatabaseIdentifierTagPropertyEnum, List<ClcKeyValue>> tempMap = new EnumMap<>(DatabaseIdentifierTagPropertyEnum.class);

        while (ids.hasNext()) {
            ClcKeyValue id = ids.next();
            Pair<com.zalvevio.api.free.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyEnum, String> pair = identify(id);

            if (pair == null)
                continue;

            if (pair.getLeft() == null)
                continue;

            // The stored pair keeps the original, untranslated key, but its value is replaced by
            // the extracted reference. That reference is what the comparator and the final map
            // see.
            ClcKeyValue reformattedId = new ClcKeyValue(id.getKey(), pair.getRight());
            DatabaseIdentifierTagPropertyEnum e = (DatabaseIdentifierTagPropertyEnum) pair.getLeft();
            List<ClcKeyValue> list = tempMap.get(e);

            if (list == null) {
                // A database's list is created with its first identifier, so every list in tempMap
                // has at least one element.
                list = CreateList.of(reformattedId);
                tempMap.put(e, list);
            } else {
                list.add(reformattedId);
            }
        }

        // Databases with no recognized identifier are absent from this map. The EnumMap iterates
        // in enum declaration order.
        EnumMap<DatabaseIdentifierTagPropertyEnum, String> map = new EnumMap<>(DatabaseIdentifierTagPropertyEnum.class);

        for (Map.Entry<DatabaseIdentifierTagPropertyEnum, List<ClcKeyValue>> e : tempMap.entrySet()) {
            DatabaseIdentifierTagPropertyEnum enumVal = e.getKey();
            List<ClcKeyValue> list = e.getValue();
            // The comparator alone decides which identifier wins when a database has several. For
            // example, if two REFSEQ ids are found, the one that sorts first is kept and the other
            // is dropped. get(0) cannot fail, because no list is empty.
            Collections.sort(list, enumVal.keyComparator);
            ClcKeyValue firstId = list.get(0);
            String description = (String) firstId.getValue();
            map.put(enumVal, description);
        }

        return map;
    }

    @Override
    public Tag createTag(String featureType, Iterator<ClcKeyValue> ids) {
        // Starts from an empty tag for the feature type and delegates to the overload below.
        return createTag(Tag.create(featureType).done(), ids);
    }

    @Override
    public Tag createTag(Tag t, Iterator<ClcKeyValue> ids) {
        EnumMap<DatabaseIdentifierTagPropertyEnum, String> map = getDatabaseIdentifiers(ids);
        // The builder starts from the given tag, and each database's reference is then set as a
        // value keyed by its enum.
        Tag.Builder b = Tag.create(t);
        for (Map.Entry<DatabaseIdentifierTagPropertyEnum, String> e : map.entrySet()) {
            b.withValue(e.getKey(), e.getValue());

        }
        return b.done();
    }


}
