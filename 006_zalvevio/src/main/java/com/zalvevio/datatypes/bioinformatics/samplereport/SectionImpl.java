/*
 * Represents one report section: a required heading and id, an optional description, and ordered
 * paragraphs and subsections. The public constructor assigns a fresh random UUID, while
 * createObject builds a deep copy that keeps the same id. For serialization, writeReplace swaps
 * the object for a SectionValue, and REPLACER turns such a value back into a SectionImpl; a value
 * without an id gets a new one. getParagraph searches this section's own paragraphs first and then
 * each subsection depth-first.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Paragraph;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Section;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.SectionValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

final class SectionImpl implements Section, Replaceable {

    private final List<Paragraph> paragraphs;
    private final List<Section> subsections;
    private String heading;
    private String description;
    private String id;

    /**
     * The id, both lists and heading go to Null.check; description does not, and may be null,
     * which sameContentsAs allows through Null.equals. Both lists are copied into new ArrayLists,
     * so later changes to the caller's lists do not reach this section.
     */
    private SectionImpl(String id, String heading, String description, List<Paragraph> paragraphs, List<Section> subsections) {
        Null.check(id, paragraphs, subsections, heading);
        this.id = id;
        this.heading = heading;
        this.description = description;
        this.paragraphs = new ArrayList<Paragraph>(paragraphs);
        this.subsections = new ArrayList<Section>(subsections);
    }

    public SectionImpl(String heading, String description, List<Paragraph> paragraphs, List<Section> subsections) {
        this(UUID.randomUUID().toString(), heading, description, paragraphs, subsections);
    }

    public SectionImpl(SectionValue value) {
        // The raw List casts let the value's lists be taken as lists of Paragraph and Section. A
        // value whose id is null gets a new random UUID.
        this(value.id == null ? UUID.randomUUID().toString() : value.id, value.heading, value.description, (List) value.paragraphs, (List) value.subsections);
    }

    @Override
    public boolean sameContentsAs(Section obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SectionImpl other = (SectionImpl) obj;
        // The id is part of the comparison. Two sections built separately from the same heading,
        // text and children get different random UUIDs, so they do not match. A createObject copy
        // keeps the id and does match.
        return heading.equals(other.heading) && Null.equals(description, other.description)
                && paragraphs.equals(other.paragraphs) && subsections.equals(other.subsections) && id.equals(other.id);
    }

    @Override
    public String getHeading() {
        return heading;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public List<Paragraph> getParagraphs() {
        // Returns read-only views over the internal lists, not snapshots. Paragraphs added later
        // through addParagraph show up in a view that was handed out earlier.
        return Collections.unmodifiableList(paragraphs);
    }

    @Override
    public List<Section> getSubsections() {
        return Collections.unmodifiableList(subsections);
    }

    public void addParagraph(Paragraph definition) {
        paragraphs.add(definition);
    }

    @Override
    public Section createObject() {
        // Fills new child lists with each child's own createObject result, so the copy does not
        // hold this section's child objects. The copy keeps this section's id.
        List<Paragraph> copiedParagraphs = CreateList.of();
        List<Section> copiedSections = CreateList.of();
        for (Paragraph current : paragraphs) {
            copiedParagraphs.add(current.createObject());
        }
        for (Section current : subsections) {
            copiedSections.add(current.createObject());
        }
        return new SectionImpl(id, heading, description, copiedParagraphs, copiedSections);
    }

    public Object writeReplace() throws ObjectStreamException {
        SectionValue value = new SectionValue();
        value.id = id;
        value.heading = heading;
        value.description = description;
        // The value receives the live internal lists, not copies.
        value.paragraphs = paragraphs;
        value.subsections = subsections;
        return value;
    }

    public void restoreState(Object value) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    public static final Replacer<?> REPLACER = new AbstractReplacer<SectionValue>(SectionImpl.class, SectionValue.class) {
        @Override
        public Replaceable getReplacementFor(SectionValue value) {
            return new SectionImpl(value);
        }
    };

    /**
     * The first matching paragraph at this level wins, then subsections are searched in order,
     * each one recursively. Returns null when no paragraph anywhere in the tree has the given id.
     */
    public Paragraph getParagraph(String paragraphId) {
        for (Paragraph current : paragraphs) {
            if(current.getId().equals(paragraphId)) {
                return current;
            }
        }
        for (Section child : subsections) {
            Paragraph paragraph = child.getParagraph(paragraphId);
            if(paragraph != null) {
                return paragraph;
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

}
