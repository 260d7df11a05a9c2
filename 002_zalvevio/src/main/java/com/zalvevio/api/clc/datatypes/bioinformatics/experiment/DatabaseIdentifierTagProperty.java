/*
 * Names the database identifier kinds a tag can carry, each with a display name and a comparator
 * over annotation key/value pairs. When several annotations give an identifier for the same
 * database, sorting them with this comparator decides which one wins.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.experiment;

import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;

import java.util.Comparator;

public enum DatabaseIdentifierTagProperty implements TagPropertyEnum<String> {

    /**
     * Ranks annotation keys as transcript_id, then gene_id, then exon_id, and treats all other
     * keys as equal to one another. Example: keys [exon_id, note, transcript_id] sort to
     * transcript_id first. The keys are cast to String, so a non-String key throws
     * ClassCastException.
     */
    ENSEMBL("ENSEMBL", new Comparator<ClcKeyValue>() {

        @Override
        public int compare(ClcKeyValue left, ClcKeyValue right) {
            String l = (String) left.getKey();
            String r = (String) right.getKey();
            if (l.equals(r)) {
                return 0;
            }
            if (l.equals("transcript_id")) {
                return -1;
            }
            if (r.equals("transcript_id")) {
                return 1;
            }
            if (l.equals("gene_id")) {
                return -1;
            }
            if (r.equals("gene_id")) {
                return 1;
            }
            if (l.equals("exon_id")) {
                return -1;
            }
            if (r.equals("exon_id")) {
                return 1;
            }
            return 0;
        }
    }), ENTREZ("ENTREZ", new Comparator<ClcKeyValue>() {

        @Override
        public int compare(ClcKeyValue left, ClcKeyValue right) {
            return 0;
        }
    }), HUGO("HUGO", new Comparator<ClcKeyValue>() {

        @Override
        public int compare(ClcKeyValue left, ClcKeyValue right) {
            return 0;
        }
    });

    private final String name;
    /**
     * Passed to Collections.sort by the identifier extraction code, so the first element after
     * sorting is the identifier that gets used.
     */
    public final Comparator<ClcKeyValue> keyComparator;

    DatabaseIdentifierTagProperty(String name, Comparator<ClcKeyValue> keyComparator) {
        this.name = name;
        this.keyComparator = keyComparator;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
