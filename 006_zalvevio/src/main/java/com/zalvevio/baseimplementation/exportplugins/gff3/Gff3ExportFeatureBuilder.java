/*
 * Collects the nine column values and the attributes of one GFF3 feature through chained setters,
 * then passes them all to a Gff3Feature constructor in finish. Column fields are plain
 * assignments. The list-valued attributes live in lists created once in the constructor. The list
 * setters replace their contents, while withAttribute appends to them, so call order matters.
 * withAttribute sends each reserved GFF3 tag to its own field and merges every other tag into one
 * Gff3Attribute per tag. finish passes the builder's own list objects, not new ones.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.base.algo.gis.imports.feature.gff3.Gff3Attribute;
import com.zalvevio.base.algo.gis.imports.feature.gff3.Gff3Feature;

import java.util.ArrayList;
import java.util.List;

final class Gff3ExportFeatureBuilder {

	public static Gff3ExportFeatureBuilder create() {
		return new Gff3ExportFeatureBuilder();
	}

	// 1-based
	private String sequenceId;
	private String source;
	private String type;
	private int start;
	private int end;
	private Double score;
	private Region.Strand strand;
	private Integer phase; // 0, 1, 2

	// Attributes
	private String id;
	private String name;
	private List<String> aliases;
	private List<String> parentIds;
	private List<String> targets;
	private List<String> gaps;
	private List<String> derivesFroms;
	private List<String> notes;
	private List<String> dbxrefs;
	private List<String> ontologyTerms;
	/**
	 * Boxed so that null means no Is_circular tag with a true or false value has been seen.
	 */
	private Boolean isCircular;
	private boolean isInsertion = false;
	/**
	 * Holds one entry per non-reserved tag, with its values kept in the order they were added.
	 */
	private List<Gff3Attribute> attributes;

	/**
	 * Every list starts empty and is never reassigned, so the setters and withAttribute can clear
	 * or append without null checks.
	 */
	private Gff3ExportFeatureBuilder() {
		aliases = new ArrayList<>();
		parentIds = new ArrayList<>();
		targets = new ArrayList<>();
		gaps = new ArrayList<>();
		derivesFroms = new ArrayList<>();
		notes = new ArrayList<>();
		dbxrefs = new ArrayList<>();
		ontologyTerms = new ArrayList<>();
		attributes = new ArrayList<>();
	}

	public Gff3ExportFeatureBuilder withSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
		return this;
	}

	public Gff3ExportFeatureBuilder withSource(String source) {
		this.source = source;
		return this;
	}

	public Gff3ExportFeatureBuilder withType(String type) {
		this.type = type;
		return this;
	}

	public Gff3ExportFeatureBuilder withStart(int start) {
		this.start = start;
		return this;
	}

	public Gff3ExportFeatureBuilder withEnd(int end) {
		this.end = end;
		return this;
	}

	public Gff3ExportFeatureBuilder withScore(Double score) {
		this.score = score;
		return this;
	}

	public Gff3ExportFeatureBuilder withStrand(Region.Strand strand) {
		this.strand = strand;
		return this;
	}

	public Gff3ExportFeatureBuilder withPhase(Integer phase) {
		this.phase = phase;
		return this;
	}

	Gff3ExportFeatureBuilder withId(String id) {
		this.id = id;
		return this;
	}

	Gff3ExportFeatureBuilder withName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Replaces rather than appends: withAttribute("Parent", "a") followed by withParentIds(["b"])
	 * leaves only "b". A null list makes addAll throw.
	 */
	Gff3ExportFeatureBuilder withParentIds(List<String> parentIds) {
		this.parentIds.clear();
		this.parentIds.addAll(parentIds);
		return this;
	}
	
	/**
	 * Also discards earlier Parent values, leaving exactly one parent.
	 */
	Gff3ExportFeatureBuilder withParentId(String parentId) {
		this.parentIds.clear();
		this.parentIds.add(parentId);
		return this;
	}

	Gff3ExportFeatureBuilder withTargets(List<String> targets) {
		this.targets.clear();
		this.targets.addAll(targets);
		return this;
	}

	Gff3ExportFeatureBuilder withGaps(List<String> gaps) {
		this.gaps.clear();
		this.gaps.addAll(gaps);
		return this;
	}

	Gff3ExportFeatureBuilder withDerivesFroms(List<String> derivesFroms) {
		this.derivesFroms.clear();
		this.derivesFroms.addAll(derivesFroms);
		return this;
	}

	Gff3ExportFeatureBuilder withIsInsertion(boolean isInsertion) {
		this.isInsertion = isInsertion;
		return this;
	}

	public Gff3ExportFeatureBuilder withAttribute(String tag, String value) {
		// Tags or values that Null.isEmpty rejects are dropped silently, without any trace in the
		// feature.
		if (Null.isEmpty(tag)) {
			return this;
		}
		if (Null.isEmpty(value)) {
			return this;
		}
		switch (tag) {
		case "Name":
			// The first name wins: a name set earlier by withName or by an earlier Name tag is
			// kept.
			if (name == null) {
				name = value;
			}
			return this;
		case "Alias":
			aliases.add(value);
			return this;
		case "Parent":
			parentIds.add(value);
			return this;
		case "Target":
			targets.add(value);
			return this;
		case "Gap":
			gaps.add(value);
			return this;
		case "Derives_from":
			derivesFroms.add(value);
			return this;
		case "Note":
			notes.add(value);
			return this;
		case "Dbxref":
			dbxrefs.add(value);
			return this;
		case "Ontology_term":
			ontologyTerms.add(value);
			return this;
		case "Is_circular":
			// Any other value leaves isCircular unchanged, so "yes" is ignored; the check ignores
			// case, so "TRUE" gives true.
			if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
				isCircular = Boolean.parseBoolean(value);
			}
			return this;
		default:
			// Other tags are merged when multiple values share the same tag.
			boolean present = false;
			for (Gff3Attribute attribute : attributes) {
				if (attribute.getTag().equals(tag)) {
					attribute.getValues().add(value);
					present = true;
					break;
				}
			}
			if (!present) {
				attributes.add(new Gff3Attribute(tag, CreateList.of(value)));
			}
			return this;
		}
	}

	/**
	 * Column values are passed as they stand, with no checks, so an unset start or end stays 0.
	 */
	public Gff3Feature finish() {
		return new Gff3Feature(sequenceId, source, type, start, end, score, strand, phase, id, name, aliases, parentIds,
				targets, gaps, derivesFroms, notes, dbxrefs, ontologyTerms, isCircular, isInsertion, attributes);
	}

}
