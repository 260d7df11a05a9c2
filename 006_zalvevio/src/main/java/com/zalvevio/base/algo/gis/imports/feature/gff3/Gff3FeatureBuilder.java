/*
 * Accumulates the values of one GFF3 feature line and produces a Gff3Feature in finish. The values
 * come either column by column from the line parser or all at once from an existing feature
 * through createAsCopy. Column setters replace a single value, while withAttribute dispatches on
 * the attribute tag. Reserved tags fill dedicated fields or lists; repeated or malformed ones are
 * reported to the Gff3ImportResult or rejected with a ParseException; any other tag becomes a
 * Gff3Attribute. Is_zero_length_insertion reads start and end, so those must be set before
 * attributes are added, and finish should be the last call made on a builder.
 */
package com.zalvevio.base.algo.gis.imports.feature.gff3;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds a GFF3 feature.
 * 
 */
final class Gff3FeatureBuilder {
    
    private String sequenceId;
    private String source;
    private String type;
    private int start;
    private int end;
    private Double score;
    private Region.Strand strand;
    /**
     * null means phase is unknown
     */
    private Integer phase;
    private String id;
    private String name;
    /**
     * Each list field is created empty by the private constructor and is then only appended to,
     * cleared and refilled, or replaced in finish; trimOrReplaceWithEmpty relies on every one of
     * them being an ArrayList until then.
     */
    private List<String> aliases;
    private List<String> parentIds;
    private List<String> targets;
    private List<String> gaps;
    private List<String> derivesFroms;
    private List<String> notes;
    private List<String> dbxrefs;
    private List<String> ontologyTerms;
    /**
     * Stays null until an Is_circular attribute with a single true or false value is seen; any
     * later Is_circular attribute resets it to null.
     */
    private Boolean isCircular;
    /**
     * Only Is_zero_length_insertion in withAttribute or the private setter used by createAsCopy
     * changes this.
     */
    private boolean isInsertion = false;
    //Is set to true once an Is_circular attribute has been rejected;
    //after that any further Is_circular attribute is ignored
    private boolean hasIsCircularBeenSet = false;
    private List<Gff3Attribute> attributes;

    /**
     * Each call returns a new builder with empty lists, start and end at 0, isInsertion false and
     * every other reference null.
     */
    public static Gff3FeatureBuilder create() {
        return new Gff3FeatureBuilder();
    }
    
    /**
     * 
     * @param feature the feature to copy
     * @return a builder initialized with the values of {@code feature}
     */
    public static Gff3FeatureBuilder createAsCopy(Gff3Feature feature) {
        // Chains the private setters, which the line parser cannot reach. Each list setter clears
        // the builder's own list and copies the feature's entries into it, so later additions to
        // the builder do not alter the feature's lists.
        final Gff3FeatureBuilder copiedFeature = create()
                .withSequenceId(
                        feature.getSequenceId()
                )
                .withSource(
                        feature.getSource()
                )
                .withType(
                        feature.getType()
                )
                .withStart(
                        feature.getStart()
                )
                .withEnd(
                        feature.getEnd()
                )
                .withScore(
                        feature.getScore()
                )
                .withStrand(
                        feature.getStrand()
                )
                .withPhase(
                        feature.getPhase()
                )
                .withId(
                        feature.getId()
                )
                .withName(
                        feature.getName()
                )
                .withAliases(
                        feature.getAliases()
                )
                .withParentIds(
                        feature.getParentIds()
                )
                .withTargets(
                        feature.getTargets()
                )
                .withGaps(
                        feature.getGaps()
                )
                .withDerivesFroms(
                        feature.getDerivesFroms()
                )
                .withNotes(
                        feature.getNotes()
                )
                .withDbxrefs(
                        feature.getDbxrefs()
                )
                .withOntologyTerms(
                        feature.getOntologyTerms()
                )
                .withIsCircular(
                        feature.getIsCircular()
                )
                .withIsInsertion(
                        feature.getIsInsertion()
                )
                .withAttributes(
                        feature.getAttributes()
                );
        return copiedFeature;
    }
    
    /**
     * Creating the lists here is what lets withAttribute append without null checks and lets
     * trimOrReplaceWithEmpty cast to ArrayList.
     */
    private Gff3FeatureBuilder() {
        aliases = new ArrayList<String>();
        parentIds = new ArrayList<String>();
        targets = new ArrayList<String>();
        gaps = new ArrayList<String>();
        derivesFroms = new ArrayList<String>();
        notes = new ArrayList<String>();
        dbxrefs = new ArrayList<String>();
        ontologyTerms = new ArrayList<String>();
        attributes = new ArrayList<Gff3Attribute>();
    }
    
    public Gff3FeatureBuilder withSequenceId(String sequenceId) {
        // Interning makes features that repeat the same sequence id share one string instance; a
        // null argument stays null.
        this.sequenceId = internStringOrNull(sequenceId);
        return this;
    }
    
    public Gff3FeatureBuilder withSource(String source) {
        this.source = internStringOrNull(source);
        return this;
    }
    
    public Gff3FeatureBuilder withType(String type) {
        this.type = internStringOrNull(type);
        return this;
    }
    
    public Gff3FeatureBuilder withStart(int start) {
        this.start = start;
        return this;
    }
    
    public Gff3FeatureBuilder withEnd(int end) {
        this.end = end;
        return this;
    }
    
    public Gff3FeatureBuilder withScore(Double score) {
        this.score = score;
        return this;
    }
    
    public Gff3FeatureBuilder withStrand(Region.Strand strand) {
        this.strand = strand;
        return this;
    }
    
    public Gff3FeatureBuilder withPhase(Integer phase) {
        this.phase = phase;
        return this;
    }
    
    private Gff3FeatureBuilder withId(String id) {
        this.id = id;
        return this;
    }
    
    private Gff3FeatureBuilder withName(String name) {
        this.name = name;
        return this;
    }
    
    /**
     * Replaces the whole list, unlike withAttribute, where repeated Alias tags keep accumulating.
     */
    private Gff3FeatureBuilder withAliases(List<String> aliases) {
        this.aliases.clear();
        this.aliases.addAll(aliases);
        return this;
    }
    
    private Gff3FeatureBuilder withParentIds(List<String> parentIds) {
        this.parentIds.clear();
        this.parentIds.addAll(parentIds);
        return this;
    }
    
    /**
     * Discards every parent collected so far and leaves exactly one, so calling it after a Parent
     * attribute overrides that attribute's values.
     */
    public Gff3FeatureBuilder withParentId(String parentId) {
        this.parentIds.clear();
        this.parentIds.add(parentId);
        return this;
    }
    
    private Gff3FeatureBuilder withTargets(List<String> targets) {
        this.targets.clear();
        this.targets.addAll(targets);
        return this;
    }
    
    private Gff3FeatureBuilder withGaps(List<String> gaps) {
        this.gaps.clear();
        this.gaps.addAll(gaps);
        return this;
    }
    
    private Gff3FeatureBuilder withDerivesFroms(List<String> derivesFroms) {
        this.derivesFroms.clear();
        this.derivesFroms.addAll(derivesFroms);
        return this;
    }
    
    private Gff3FeatureBuilder withNotes(List<String> notes) {
        this.notes.clear();
        this.notes.addAll(notes);
        return this;
    }
    
    private Gff3FeatureBuilder withDbxrefs(List<String> dbxrefs) {
        this.dbxrefs.clear();
        this.dbxrefs.addAll(dbxrefs);
        return this;
    }
    
    private Gff3FeatureBuilder withOntologyTerms(List<String> ontologyTerms) {
        this.ontologyTerms.clear();
        this.ontologyTerms.addAll(ontologyTerms);
        return this;
    }
    
    private Gff3FeatureBuilder withIsCircular(Boolean isCircular) {
        this.isCircular = isCircular;
        return this;
    }

    private Gff3FeatureBuilder withIsInsertion(boolean isInsertion) {
        this.isInsertion = isInsertion;
        return this;
    }
    
    private Gff3FeatureBuilder withAttributes(List<Gff3Attribute> attributes) {
        this.attributes.clear();
        this.attributes.addAll(attributes);
        return this;
    }
    
    /**
     * Routes one parsed attribute by its case-sensitive tag. For example, tag Alias with values
     * [a, b] appends both, and a second Alias tag appends further values. An empty or null tag is
     * reported and skipped. An empty value list is dropped without any warning, which also
     * guarantees that values.get(0) below always has an element.
     */
    public Gff3FeatureBuilder withAttribute(String tag, List<String> values, Gff3ImportResult result, int lineNumber, String line) throws ParseException {
        if (Null.isEmpty(tag)) {
            result.attributeWithNoTagIgnored(lineNumber, line);
            return this;
        } else if (values.isEmpty()) {
            return this;
        }
        switch(tag) {
            // ID must occur once and with a single value; breaking either rule aborts the whole
            // line with a ParseException instead of a warning.
            case "ID":
                if (values.size() > 1) {
                    throw new ParseException("has more than one value for attribute of type id", lineNumber, line);
                } else if (id != null) {
                    throw new ParseException("has more than one attribute of type id", lineNumber, line);
                }
                id = values.get(0);
                break;
            // The first Name attribute wins. Name=a,b sets the name to a and records a warning; a
            // later Name=c is ignored with the same warning.
            case "Name":
                if (name != null) {
                    result.multipleNamesIgnored(lineNumber, line);
                } else {
                    if (values.size() > 1) {
                        result.multipleNamesIgnored(lineNumber, line);
                    }
                    name = values.get(0);
                }
                break;
            case "Alias":
                aliases.addAll(values);
                break;
            case "Parent":
                parentIds.addAll(values);
                break;
            case "Target":
                targets.addAll(values);
                break;
            case "Gap":
                gaps.addAll(values);
                break;
            case "Derives_from":
                derivesFroms.addAll(values);
                break;
            case "Note":
                notes.addAll(values);
                break;
            case "Dbxref":
                dbxrefs.addAll(values);
                break;
            case "Ontology_term":
                ontologyTerms.addAll(values);
                break;
            // Example: Is_circular=true followed by Is_circular=false first sets TRUE; the second
            // clears it to null and sets the flag, so a third would also be ignored. A single
            // value other than true or false, in any letter case, only sets the flag.
            case "Is_circular":
                if (values.size() > 1 || isCircular != null || hasIsCircularBeenSet) {
                    hasIsCircularBeenSet = true;
                    isCircular = null;
                    result.multipleIsCircularIgnored(lineNumber, line);
                } else {
                    String value = values.get(0);
                    if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                        hasIsCircularBeenSet = true;
                        result.nonBooleanIsCircularIgnored(lineNumber, line);
                    } else {
                        isCircular = Boolean.parseBoolean(value);
                    }
                }
                break;
            // Only the first value is read. With start and end both 100 and the value true in any
            // case, isInsertion becomes true and start becomes 101 while end stays 100. This uses
            // whatever start and end hold at this moment.
            case "Is_zero_length_insertion":
                String value = values.get(0);
                if (value.equalsIgnoreCase("true") && start == end) {
                    isInsertion = true;
                    start++;
                }
                break;
            // Unrecognised tags, including differently cased forms of reserved ones such as id,
            // are kept as custom attributes. Their values are copied into a new list, so the
            // caller's list is not shared.
            default:
                attributes.add(new Gff3Attribute(tag.intern(), new ArrayList<String>(values)));
                break;
        }
        return this;
    }
    
    /**
     * The lists are trimmed first, and Gff3Feature's constructor then copies each list. Because
     * empty lists may now be the shared unmodifiable empty list, adding list attributes after this
     * call would throw UnsupportedOperationException.
     */
    public Gff3Feature finish() {
        trimListsToSize();
        return new Gff3Feature(
                    sequenceId,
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
                    parentIds, 
                    targets, 
                    gaps, 
                    derivesFroms, 
                    notes, 
                    dbxrefs, 
                    ontologyTerms, 
                    isCircular, 
                    isInsertion,
                    attributes
                    );
    }
    
    private String internStringOrNull(String string) {
        return string != null ? string.intern() : null;
    }
    
    /**
     * Covers every list that finish passes to the Gff3Feature constructor.
     */
    private void trimListsToSize() {
        aliases = trimOrReplaceWithEmpty(aliases);
        parentIds = trimOrReplaceWithEmpty(parentIds);
        targets = trimOrReplaceWithEmpty(targets);
        gaps = trimOrReplaceWithEmpty(gaps);
        derivesFroms = trimOrReplaceWithEmpty(derivesFroms);
        notes = trimOrReplaceWithEmpty(notes);
        dbxrefs = trimOrReplaceWithEmpty(dbxrefs);
        ontologyTerms = trimOrReplaceWithEmpty(ontologyTerms);
        attributes = trimOrReplaceWithEmpty(attributes);
    }
    
    /**
     * The cast holds because the constructor creates each list as an ArrayList; trimToSize drops
     * spare capacity from the non-empty ones.
     */
    private <E> List<E> trimOrReplaceWithEmpty(List<E> list) {
        if (list.isEmpty()) {
            //Improve memory usage
            return Collections.emptyList();
        } else {
            ((ArrayList<E>)list).trimToSize();
            return list;
        }
    }
}
