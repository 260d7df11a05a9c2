/*
 * Gathers the columns and attributes of one GFF3 record through chained setters, then passes them
 * all to a GffRecord in build. The fixed columns, the ID, the name and the parents are set
 * directly. addAttribute sorts free key–value pairs into the reserved GFF3 attribute lists, or for
 * any other key into extra attributes grouped by key. Setters can be called in any order, and
 * build passes whatever has been set so far.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.base.algo.Attribute2;
import com.zalvevio.base.algo.GffRecord;

import java.util.ArrayList;
import java.util.List;

final class RecordBuilder {

    /**
     * This is the only way to get a builder, since the constructor is private; each call starts
     * with empty lists and unset fields.
     */
    public static RecordBuilder create() {
        return new RecordBuilder();
    }

    private RecordBuilder() {}
    
    private String seqId;
    public RecordBuilder setSeqId(String seqId) {
        this.seqId = seqId;
        return this;
    }

    private String source;
    public RecordBuilder setSource(String source) {
        this.source = source;
        return this;
    }

    private String type;
    public RecordBuilder setType(String type) {
        this.type = type;
        return this;
    }

    /**
     * Start and end are primitive ints, so an unset one reaches the record as 0, while score,
     * strand and phase stay null until set.
     */
    private int start;
    public RecordBuilder setStart(int start) {
        this.start = start;
        return this;
    }

    private int end;
    public RecordBuilder setEnd(int end) {
        this.end = end;
        return this;
    }

    private Double score;
    public RecordBuilder setScore(Double score) {
        this.score = score;
        return this;
    }

    private Region.Strand strand;
    public RecordBuilder setStrand(Region.Strand strand) {
        this.strand = strand;
        return this;
    }

    private Integer phase;
    public RecordBuilder setPhase(Integer phase) {
        this.phase = phase;
        return this;
    }

    private String id;
    RecordBuilder setId(String id) {
        this.id = id;
        return this;
    }

    private String name;
    RecordBuilder setName(String name) {
        this.name = name;
        return this;
    }

    private List<String> aliases = new ArrayList<>();
    private List<String> parents = new ArrayList<>();
    /**
     * Replaces every parent collected so far, including ones added through addAttribute, with the
     * contents of the given list.
     */
    RecordBuilder setParents(List<String> parents) {
        this.parents.clear();
        this.parents.addAll(parents);
        return this;
    }
    /**
     * Clears earlier parents first, so right after this call the record has exactly this one
     * parent.
     */
    RecordBuilder addParent(String parent) {
        this.parents.clear();
        this.parents.add(parent);
        return this;
    }

    private List<String> targets = new ArrayList<>();
    RecordBuilder setTargets(List<String> targets) {
        this.targets.clear();
        this.targets.addAll(targets);
        return this;
    }

    private List<String> gaps = new ArrayList<>();
    RecordBuilder setGaps(List<String> gaps) {
        this.gaps.clear();
        this.gaps.addAll(gaps);
        return this;
    }

    private List<String> derivesFrom = new ArrayList<>();
    RecordBuilder setDerivesFrom(List<String> derivesFrom) {
        this.derivesFrom.clear();
        this.derivesFrom.addAll(derivesFrom);
        return this;
    }

    private List<String> notes = new ArrayList<>();
    private List<String> dbxrefs = new ArrayList<>();
    private List<String> ontologyTerms = new ArrayList<>();
    private Boolean isCircular;
    private List<Attribute2> extraAttributes = new ArrayList<>();

    /**
     * Keys or values that Null.isEmpty reports as empty are ignored without error. Reserved GFF3
     * keys go to their own fields. Any other key is merged into extraAttributes, so adding
     * color=red and then color=blue gives one color attribute with two values.
     */
    public RecordBuilder addAttribute(String key, String value) {
        if (Null.isEmpty(key))
            return this;
        if (Null.isEmpty(value))
            return this;
        switch (key) {
            // The first Name wins: a name set earlier, whether through setName or a previous Name
            // attribute, is kept and later values are ignored.
            case "Name":
                if (name == null)
                    this.name = value;
                break;
            case "Alias":
                aliases.add(value);
                break;
            case "Parent":
                parents.add(value);
                break;
            case "Target":
                targets.add(value);
                break;
            case "Gap":
                gaps.add(value);
                break;
            case "Derives_from":
                derivesFrom.add(value);
                break;
            case "Note":
                notes.add(value);
                break;
            case "Dbxref":
                dbxrefs.add(value);
                break;
            case "Ontology_term":
                ontologyTerms.add(value);
                break;
            // Only "true" or "false" in any letter case is accepted; a value such as "yes" leaves
            // isCircular unchanged, which is null if it was never set.
            case "Is_circular":
                if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
                    this.isCircular = Boolean.parseBoolean(value);
                break;
            default:
                boolean hasAttr = false;
                for (Attribute2 attr : extraAttributes) {
                    if (attr.getKey().equals(key)) {
                        // Appends to the value list of the matching attribute, so each key keeps a
                        // single entry.
                        attr.getValues().add(value);
                        hasAttr = true;
                        break;
                    }
                }
                if (!hasAttr)
                    extraAttributes.add(new Attribute2(key, CreateList.of(value)));
                break;
        }
        return this;
    }

    public GffRecord build() {
        return new GffRecord(
            seqId,
            source,
            type,
            start,
            end,
            score,
            strand,
            phase,
            id,
            name,
            aliases,
            parents,
            targets,
            gaps,
            derivesFrom,
            notes,
            dbxrefs,
            ontologyTerms,
            isCircular,
            extraAttributes);
    }

}
