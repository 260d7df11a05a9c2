package com.zalvevio.api.clc.datatypes.bioinformatics.experiment;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.DbQualifierKey;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagTools;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Tools to identify database identifiers such as Ensembl, HUGO and RefSeq ids.
 */
public final class DatabaseIdentifierTagPropertyTools implements TagTools.DatabaseIdentifierTagCreator {

    /**
     * Associate {@link DatabaseIdentifierTagPropertyEnum} with {@link QualifierRecognizer}s for that type.
     */
    private static final EnumMap<DatabaseIdentifierTagPropertyEnum, QualifierRecognizer> QUALIFIER_RECOGNIZERS = new EnumMap<>(DatabaseIdentifierTagPropertyEnum.class);

    static {
        // EnumMap iterates in enum declaration order, not insertion order. That order decides
        // which entry valueOf returns first and the order in which RECOGNIZED_KEYS is filled.
        QUALIFIER_RECOGNIZERS.put(DatabaseIdentifierTagPropertyEnum.REFSEQ, QualifierRecognizer.getRefSeqQualifierRecognizer());
        QUALIFIER_RECOGNIZERS.put(DatabaseIdentifierTagPropertyEnum.ENSEMBL, QualifierRecognizer.getEnsemblDbQualifierRecognizer());
        QUALIFIER_RECOGNIZERS.put(DatabaseIdentifierTagPropertyEnum.ENTREZ, QualifierRecognizer.getEntrezGeneDbQualifierRecognizer());
        QUALIFIER_RECOGNIZERS.put(DatabaseIdentifierTagPropertyEnum.HUGO, QualifierRecognizer.getHugoQualifierRecognizer());
        QUALIFIER_RECOGNIZERS.put(DatabaseIdentifierTagPropertyEnum.MIRBASE, QualifierRecognizer.getMiRBaseQualifierRecognizer());
    }

    /**
     * All keys recognized by the recognizers
     */
    private static final Set<String> RECOGNIZED_KEYS;

    static {
        // Static blocks run in textual order, so this one must stay after the block that fills
        // QUALIFIER_RECOGNIZERS, or the set comes out empty. Being a HashSet, its iteration order
        // is unspecified.
        RECOGNIZED_KEYS = new HashSet<>();
        for (Map.Entry<DatabaseIdentifierTagPropertyEnum, QualifierRecognizer> entry
             : QUALIFIER_RECOGNIZERS.entrySet()) {
            for (DbQualifierKey key : entry.getValue().getRecognizedKeys()) {
                RECOGNIZED_KEYS.add(key.getStringKey());
            }
        }
    }

    /**
     * Identify whether the provided key value pair is associated with an identity in a database
     *
     * @param keyValue key value pair to check
     * @return whether this key value pair is associated with a recognized identity in a known database
     */
    public static Pair<DatabaseIdentifierTagPropertyEnum, String> identify(ClcKeyValue keyValue) {
        Object key = keyValue.getKey();
        Object value = keyValue.getValue();
        // A non-String key or value always yields null. The key is translated before recognition,
        // so "Gene ID" is checked as "gene_id".
        if (key instanceof String && value instanceof String) {
            keyValue = new ClcKeyValue(translateFromBrownieKey(key), value);
            final QualifierRecognizer qr = QualifierRecognizer.checkForDbXref(keyValue);
            // A recognizer that is found but not registered in QUALIFIER_RECOGNIZERS also yields
            // null.
            if (qr != null && valueOf(qr) != null) {
                return Pair.of(valueOf(qr), qr.getReference(keyValue));
            }
        }
        return null;
    }

    /**
     * GTF files contain a transcript_id and gene_id. These are used in Brownie to describe various IDs
     *
     * @param key the key to translate
     * @return a translated key that will be recognized by the recognized keys
     */
    public static Object translateFromBrownieKey(Object key) {
        // "Transcript ID" becomes "transcript_id" and "Gene ID" becomes "gene_id"; any other key
        // is returned unchanged. A null key throws NullPointerException.
        return key.equals("Transcript ID") ? "transcript_id" : key.equals("Gene ID") ? "gene_id" : key;
    }

    /**
     * @param qr the qualifier recognizer to check against
     * @return a {@link DatabaseIdentifierTagPropertyEnum} associated with the {@link QualifierRecognizer} (or null if it is not associated with any recognized value)
     */
    private static DatabaseIdentifierTagPropertyEnum valueOf(QualifierRecognizer qr) {
        for (Map.Entry<DatabaseIdentifierTagPropertyEnum, QualifierRecognizer> e : QUALIFIER_RECOGNIZERS.entrySet()) {
            // Matched with QualifierRecognizer.equals over at most five entries; the first match
            // in enum order wins.
            if (e.getValue().equals(qr)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * @param keyValueIterator an iterator over key value pairs
     * @return a map from all recognized database identifier types to the chosen value for each type
     */
    public static EnumMap<DatabaseIdentifierTagPropertyEnum, String> getDatabaseIdentifiers(Iterator<ClcKeyValue> keyValueIterator) {
        // The lists are appended to and sorted in place, so each must be mutable.
        final EnumMap<DatabaseIdentifierTagPropertyEnum, /* mutable */ List<ClcKeyValue>> map = new EnumMap<>(DatabaseIdentifierTagPropertyEnum.class);

        while (keyValueIterator.hasNext()) {
            final ClcKeyValue keyValue = keyValueIterator.next();
            final Pair<DatabaseIdentifierTagPropertyEnum, String> propertyWithProcessedValue = identify(keyValue);
            if (propertyWithProcessedValue != null && propertyWithProcessedValue.getLeft() != null) {
                // Keeps the original, untranslated key but pairs it with the processed reference,
                // not the raw value.
                final ClcKeyValue recognizedKeyValue = new ClcKeyValue(keyValue.getKey(), propertyWithProcessedValue.getRight());
                final DatabaseIdentifierTagPropertyEnum property = propertyWithProcessedValue.getLeft();

                if (map.containsKey(property)) {
                    map.get(property).add(recognizedKeyValue);
                } else {
                    map.put(property, CreateList.of(recognizedKeyValue));
                }
            }
        }

        final EnumMap<DatabaseIdentifierTagPropertyEnum, String> resultMap = new EnumMap<>(DatabaseIdentifierTagPropertyEnum.class);
        for (Map.Entry<DatabaseIdentifierTagPropertyEnum, List<ClcKeyValue>> e : map.entrySet()) {
            final DatabaseIdentifierTagPropertyEnum key = e.getKey();
            final List<ClcKeyValue> keyValues = e.getValue();
            // Sorted in place by the property's own comparator, and the first entry wins. With two
            // REFSEQ ids, the comparator alone decides which one is kept. No list is empty here,
            // since each starts with one element. Empty input gives an empty map.
            Collections.sort(keyValues, key.keyComparator);
            resultMap.put(key, (String) keyValues.get(0).getValue());
        }

        return resultMap;
    }

    @Override
    public Tag createTag(String name, Iterator<ClcKeyValue> itr) {
        // A name-only tag serves as the prototype.
        return createTag(Tag.create(name).done(), itr);
    }

    @Override
    public Tag createTag(Tag prototype, Iterator<ClcKeyValue> itr) {
        final EnumMap<DatabaseIdentifierTagPropertyEnum, String> map = getDatabaseIdentifiers(itr);

        final Tag.Builder builder = Tag.create(prototype);

        // Only identified types are set; other values of the prototype stay as they were.
        for (Map.Entry<DatabaseIdentifierTagPropertyEnum, String> e : map.entrySet()) {
            builder.withValue(e.getKey(), e.getValue());
        }
        return builder.done();
    }

    /**
     * Extract type information from a string
     *
     * @param id
     * @return A pair of the enum for this id and the processed value
     */
    public static Pair<DatabaseIdentifierTagPropertyEnum, String> identify(String id) {
        // Tries the id under every recognized key and returns the first match. Because the set
        // order is unspecified, an id matching under several keys may be reported under any of
        // them.
        for (String key : RECOGNIZED_KEYS) {
            final ClcKeyValue keyValue = new ClcKeyValue(key, id);
            final Pair<DatabaseIdentifierTagPropertyEnum, String> identify = identify(keyValue);
            if (identify != null) {
                return identify;
            }
        }
        return null;
    }

    /**
     * Extract type information from a string
     *
     * @param id
     * @return The database identity for this id
     */
    public static DatabaseIdentifierTagPropertyEnum identifyDatabase(String id) {
        final Pair<DatabaseIdentifierTagPropertyEnum, String> identify = identify(id);
        if (identify == null) {
            return null;
        }
        return identify.getLeft();
    }

    /**
     * Returns the recognizer registered for the identified type, or null if the id is not
     * recognized.
     */
    public static QualifierRecognizer identifyQualifierRecognizer(String id) {
        final DatabaseIdentifierTagPropertyEnum identity = identifyDatabase(id);
        if (identity == null) {
            return null;
        }
        return QUALIFIER_RECOGNIZERS.get(identity);
    }

}
