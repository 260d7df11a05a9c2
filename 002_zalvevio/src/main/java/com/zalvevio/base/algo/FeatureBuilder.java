/*
 * Accumulates the fields of one feature and produces a VariantRecord from them. GffLineParser
 * creates one builder per line, sets the fixed columns through the public setters, then passes
 * each attribute to addAttribute. addAttribute routes reserved names to dedicated fields or lists
 * and everything else to the generic attribute list. It reports recoverable problems to the shared
 * ParseResult and throws LineParseException for ones that reject the line. fromFeature seeds a
 * builder from an existing record instead, and build compacts the lists and hands them to the new
 * record.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class FeatureBuilder {
    static public FeatureBuilder create() {
        return new FeatureBuilder();
    }

    /**
     * Fills each setter from the record getter paired with it here, in exactly this pairing. The
     * list setters copy the record's lists into the builder's own ArrayLists, so later
     * addAttribute calls append to the builder's lists rather than to the source lists.
     */
    static public FeatureBuilder fromFeature(VariantRecord feature) {
        return create().
               setSeqId(feature.getFeatureId()).
               setSource(feature.getFeatureType()).
               setType(feature.getSource()).
               setStart(feature.getStart()).
               setEnd(feature.getEnd()).
               setScore(feature.getScore()).
               setStrand(feature.getStrand()).
               setPhase(feature.getPhase()).
               setId(feature.getNote()).
               setName(feature.getDbxref()).
               setAliases(feature.getParents()).
               setParents(feature.getAlleles()).
               setTargets(feature.getReads()).
               setGaps(feature.getReadCounts()).
               setDerivesFrom(feature.getSamples()).
               setNotes(feature.getQualities()).
               setDbxrefs(feature.getFilters()).
               setOntologyTerms(feature.getAttributes()).
               setCircular(feature.isCircular()).
               setAttributes(feature.getGroups());
    }

    /**
     * Every list starts as an empty ArrayList so the setters and addAttribute can append to it.
     * compact relies on each list still being an ArrayList until build replaces the empty ones.
     */
    private FeatureBuilder() {
        aliases = new ArrayList();
        parents = new ArrayList();
        targets = new ArrayList();
        gaps = new ArrayList();
        derivesFrom = new ArrayList();
        notes = new ArrayList();
        dbxrefs = new ArrayList();
        ontologyTerms = new ArrayList();
        attributes = new ArrayList();
    }

    /**
     * The sequence id, source and type are interned so that records from many lines share one
     * instance per distinct value; null stays null.
     */
    public FeatureBuilder setSeqId(String seqId) {
        this.seqId = this.intern(seqId);
        return this;
    }

    public FeatureBuilder setSource(String source) {
        this.source = this.intern(source);
        return this;
    }

    public FeatureBuilder setType(String type) {
        this.type = this.intern(type);
        return this;
    }

    public FeatureBuilder setStart(int start) {
        this.start = start;
        return this;
    }

    public FeatureBuilder setEnd(int end) {
        this.end = end;
        return this;
    }

    /**
     * Score and phase are boxed so that null can stand for a column the parser found missing or
     * unusable.
     */
    public FeatureBuilder setScore(Double score) {
        this.score = score;
        return this;
    }

    public FeatureBuilder setStrand(Region.Strand strand) {
        this.strand = strand;
        return this;
    }

    public FeatureBuilder setPhase(Integer phase) {
        this.phase = phase;
        return this;
    }

    private FeatureBuilder setId(String id) {
        this.id = id;
        return this;
    }

    private FeatureBuilder setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Each list setter replaces the current contents instead of appending, so values that
     * addAttribute added earlier are discarded.
     */
    private FeatureBuilder setAliases(List<String> aliases) {
        this.aliases.clear();
        this.aliases.addAll(aliases);
        return this;
    }

    private FeatureBuilder setParents(List<String> parents) {
        this.parents.clear();
        this.parents.addAll(parents);
        return this;
    }

    /**
     * Replaces all parents with the single one given, whereas the Parent attribute in addAttribute
     * appends to the existing parents.
     */
    public FeatureBuilder setParent(String parent) {
        this.parents.clear();
        this.parents.add(parent);
        return this;
    }

    private FeatureBuilder setTargets(List<String> targets) {
        this.targets.clear();
        this.targets.addAll(targets);
        return this;
    }

    private FeatureBuilder setGaps(List<String> gaps) {
        this.gaps.clear();
        this.gaps.addAll(gaps);
        return this;
    }

    private FeatureBuilder setDerivesFrom(List<String> derivesFrom) {
        this.derivesFrom.clear();
        this.derivesFrom.addAll(derivesFrom);
        return this;
    }

    private FeatureBuilder setNotes(List<String> notes) {
        this.notes.clear();
        this.notes.addAll(notes);
        return this;
    }

    private FeatureBuilder setDbxrefs(List<String> dbxrefs) {
        this.dbxrefs.clear();
        this.dbxrefs.addAll(dbxrefs);
        return this;
    }

    private FeatureBuilder setOntologyTerms(List<String> ontologyTerms) {
        this.ontologyTerms.clear();
        this.ontologyTerms.addAll(ontologyTerms);
        return this;
    }

    /**
     * Sets the flag directly without touching circularSet. A non-null value here sends any later
     * Is_circular attribute into the rejecting branch of addAttribute.
     */
    private FeatureBuilder setCircular(Boolean circular) {
        this.circular = circular;
        return this;
    }

    private FeatureBuilder setAttributes(List<NamedValues> attributes) {
        this.attributes.clear();
        this.attributes.addAll(attributes);
        return this;
    }

    /**
     * An empty id is reported and skipped, and an attribute with no values is skipped silently.
     * Together these guarantee that values.get(0) below always has an element.
     */
    public FeatureBuilder addAttribute(String id, List<String> values, ParseResult parseResult, int lineNumber, String line) throws LineParseException {
        if (Null.isEmpty(id)) {
            parseResult.recordEmptyId(lineNumber, line);
            return this;
        } else if (values.isEmpty()) {
            return this;
        } else {
            String attributeName = id;
            int attributeIndex = -1;
            // The hash switch only narrows the candidates, and each case still confirms the name
            // with equals. An unrelated name with a colliding hash therefore keeps index -1 and
            // ends up in the generic list. Matching is case-sensitive, so "parent" is not treated
            // as "Parent".
            switch (attributeName.hashCode()) {
                case -1911556918:
                    if (attributeName.equals("Parent")) {
                        attributeIndex = 3;
                    }
                    break;
                case -1797038671:
                    if (attributeName.equals("Target")) {
                        attributeIndex = 4;
                    }
                    break;
                case -565247500:
                    if (attributeName.equals("Is_circular")) {
                        attributeIndex = 10;
                    }
                    break;
                case -327644675:
                    if (attributeName.equals("Derives_from")) {
                        attributeIndex = 6;
                    }
                    break;
                case 2331:
                    if (attributeName.equals("ID")) {
                        attributeIndex = 0;
                    }
                    break;
                case 71350:
                    if (attributeName.equals("Gap")) {
                        attributeIndex = 5;
                    }
                    break;
                case 2420395:
                    if (attributeName.equals("Name")) {
                        attributeIndex = 1;
                    }
                    break;
                case 2434066:
                    if (attributeName.equals("Note")) {
                        attributeIndex = 7;
                    }
                    break;
                case 4955452:
                    if (attributeName.equals("Ontology_term")) {
                        attributeIndex = 9;
                    }
                    break;
                case 63350320:
                    if (attributeName.equals("Alias")) {
                        attributeIndex = 2;
                    }
                    break;
                case 2040975033:
                    if (attributeName.equals("Dbxref")) {
                        attributeIndex = 8;
                    }
            }

            // Indexes 0 and 1 hold single values, 2 to 9 append to their list, 10 is the circular
            // flag, and -1 becomes a generic NamedValues. Repeated list attributes accumulate:
            // Alias=a,b followed by Alias=c gives [a, b, c].
            switch (attributeIndex) {
                case 0:
                    // A multi-valued or repeated ID aborts the whole line, unlike the softer
                    // handling of Name below.
                    if (values.size() > 1) {
                        throw new LineParseException("has more than one value for attribute of type id", lineNumber, line);
                    }

                    if (this.id != null) {
                        throw new LineParseException("has more than one attribute of type id", lineNumber, line);
                    }

                    this.id = values.get(0);
                    break;
                case 1:
                    // A second Name is reported and ignored, so the first one stays. A
                    // multi-valued Name is reported but keeps its first value, so Name=a,b sets
                    // the name to a.
                    if (this.name != null) {
                        parseResult.recordMultipleNames(lineNumber, line);
                        return this;
                    }

                    if (values.size() > 1) {
                        parseResult.recordMultipleNames(lineNumber, line);
                    }

                    this.name = values.get(0);
                    break;
                case 2:
                    this.aliases.addAll(values);
                    break;
                case 3:
                    this.parents.addAll(values);
                    break;
                case 4:
                    this.targets.addAll(values);
                    break;
                case 5:
                    this.gaps.addAll(values);
                    break;
                case 6:
                    this.derivesFrom.addAll(values);
                    break;
                case 7:
                    this.notes.addAll(values);
                    break;
                case 8:
                    this.dbxrefs.addAll(values);
                    break;
                case 9:
                    this.ontologyTerms.addAll(values);
                    break;
                case 10:
                    // Only the first single-valued Is_circular attribute is accepted
                    if (values.size() <= 1 && this.circular == null && !this.circularSet) {
                        String circularText = values.get(0);
                        // Only true or false, in any letter case, is accepted. Any other text,
                        // such as yes, leaves circular null and sets circularSet, which blocks
                        // every later Is_circular attribute.
                        if (!circularText.equalsIgnoreCase("true") && !circularText.equalsIgnoreCase("false")) {
                            this.circularSet = true;
                            parseResult.recordBooleanCircular(lineNumber, line);
                        } else {
                            this.circular = Boolean.parseBoolean(circularText);
                        }
                    } else {
                        // This branch is also reached after a value was accepted. For example,
                        // Is_circular=true sets circular to true, and a following
                        // Is_circular=false clears it back to null here and reports it. Repeated
                        // or conflicting flags therefore leave the record without a circular
                        // value.
                        this.circularSet = true;
                        this.circular = null;
                        parseResult.recordInvalidCircular(lineNumber, line);
                    }
                    break;
                default:
                    // Unreserved names are kept in arrival order, with the id interned and a fresh
                    // copy of the values list.
                    this.attributes.add(new NamedValues(id.intern(), new ArrayList<>(values)));
            }

            return this;
        }
    }

    /**
     * build passes the builder's own list objects to the record constructor, and trimLists swaps
     * empty lists for the immutable Collections.emptyList. Adding values through the builder after
     * build can therefore throw UnsupportedOperationException, so build is the last call made on a
     * builder.
     */
    public VariantRecord build() {
        this.trimLists();
        return new VariantRecord(this.seqId, this.source, this.type, this.start, this.end, this.score, this.strand, this.phase, this.id, this.name, this.aliases, this.parents, this.targets, this.gaps, this.derivesFrom, this.notes, this.dbxrefs, this.ontologyTerms, this.circular, this.attributes);
    }

    private String intern(String text) {
        return text != null ? text.intern() : null;
    }

    private void trimLists() {
        this.aliases = this.compact(this.aliases);
        this.parents = this.compact(this.parents);
        this.targets = this.compact(this.targets);
        this.gaps = this.compact(this.gaps);
        this.derivesFrom = this.compact(this.derivesFrom);
        this.notes = this.compact(this.notes);
        this.dbxrefs = this.compact(this.dbxrefs);
        this.ontologyTerms = this.compact(this.ontologyTerms);
        this.attributes = this.compact(this.attributes);
    }

    /**
     * Empty lists become the shared immutable empty list, and the others drop spare capacity. The
     * cast holds because every list is created as an ArrayList and is only ever replaced by the
     * empty list, which takes the first branch on a second call.
     */
    private <E> List<E> compact(List<E> list) {
        if (list.isEmpty()) {
            return Collections.emptyList();
        } else {
            ((ArrayList) list).trimToSize();
            return list;
        }
    }

    private String seqId;
    private String source;
    private String type;
    private int start;
    private int end;
    private Double score;
    private Region.Strand strand;
    private Integer phase;
    private String id;
    private String name;
    private List<String> aliases;
    private List<String> parents;
    private List<String> targets;
    private List<String> gaps;
    private List<String> derivesFrom;
    private List<String> notes;
    private List<String> dbxrefs;
    private List<String> ontologyTerms;
    /**
     * Null means no Is_circular value has been accepted.
     */
    private Boolean circular;
    /**
     * Becomes true once an Is_circular attribute is rejected, so every later one is rejected too,
     * even though circular stays null.
     */
    private boolean circularSet = false;
    private List<NamedValues> attributes;
}
