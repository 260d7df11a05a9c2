/*
 * Represents a report section: a heading, an optional description, a list of paragraphs, nested
 * subsections and an id carried into the serialized form. Every construction path copies the
 * incoming lists, the getters hand out read-only views, and addParagraph is the one mutator.
 * createObject builds a deep copy, with the same id, by asking each paragraph and subsection to
 * copy itself. writeReplace and REPLACER move the state to and from a SectionValue, and
 * getParagraph searches the whole tree for a paragraph id.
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

    private String description; // nullable

    private String id;

    public static final Replacer<?> REPLACER = new AbstractReplacer<SectionValue>(SectionImpl.class, SectionValue.class) {

        @Override
        public Replaceable getReplacementFor(final SectionValue v) {
            return new SectionImpl(v);
        }
    };

    /**
     * Copies both lists into new ArrayLists, so later changes to the caller's lists do not reach
     * this section, and addParagraph can always append.
     */
    private SectionImpl(final String id, final String heading, final String description, final List<Paragraph> paragraphs, final List<Section> subsections) {
        Null.check(id, paragraphs, subsections, heading);
        this.id = id;
        this.heading = heading;
        this.description = description;
        this.paragraphs = new ArrayList<Paragraph>(paragraphs);
        this.subsections = new ArrayList<Section>(subsections);
    }

    public SectionImpl(final String heading, final String description, final List<Paragraph> paragraphs, final List<Section> subsections) {
        // Each new section gets a fresh random UUID string as its id.
        this(UUID.randomUUID().toString(), heading, description, paragraphs, subsections);
    }

    @SuppressWarnings("unchecked")
    public SectionImpl(final SectionValue v) {
        // Keeps the stored id when there is one and makes a fresh UUID when it is null. The raw
        // casts take the value's lists without checking their elements, so a wrong element type
        // only shows up when that element is used.
        this(v.id != null ? v.id : UUID.randomUUID().toString(), v.heading, v.description, (List) v.paragraphs, (List) v.subsections);
    }

    /**
     * Compares the heading, the description (null-safe), the paragraphs, the subsections and the
     * id. The lists are compared with List.equals, which uses each element's equals; SectionImpl
     * does not override equals, so SectionImpl subsections match only when they are the same
     * objects.
     */
    public boolean sameContentsAs(final Section obj) {
        try {
            if (this == obj) {
                return true;
            }
        } catch (final UnsupportedOperationException e) {
            throw e;
        }
        try {
            if (obj == null) {
                return false;
            }
        } catch (final UnsupportedOperationException e) {
            throw e;
        }
        try {
            if (getClass() != obj.getClass()) {
                return false;
            }
        } catch (final UnsupportedOperationException e) {
            throw e;
        }

        final SectionImpl other = (SectionImpl) obj;

        try {
            if (!heading.equals(other.heading)) {
                return false;
            }
        } catch (final UnsupportedOperationException e) {
            throw e;
        }
        try {
            if (!Null.equals(description, other.description)) {
                return false;
            }
        } catch (final UnsupportedOperationException e) {
            throw e;
        }
        try {
            if (!paragraphs.equals(other.paragraphs)) {
                return false;
            }
        } catch (final UnsupportedOperationException e) {
            throw e;
        }
        try {
            if (!subsections.equals(other.subsections)) {
                return false;
            }
        } catch (final UnsupportedOperationException e) {
            throw e;
        }
        try {
            // Because ids are compared, two sections built by the public constructor differ even
            // when their text is identical, since each gets its own random id.
            if (!id.equals(other.id)) {
                return false;
            }
        } catch (final UnsupportedOperationException e) {
            throw e;
        }
        return true;
    }

    public String getHeading() {
        return heading;
    }

    public String getDescription() {
        return description;
    }

    public List<Paragraph> getParagraphs() {
        // Read-only view over the live list, so paragraphs added later through addParagraph also
        // appear in views handed out earlier.
        return Collections.unmodifiableList(paragraphs);
    }

    public List<Section> getSubsections() {
        return Collections.unmodifiableList(subsections);
    }

    public void addParagraph(final Paragraph par) {
        // Null is not rejected here; getParagraph and createObject call methods on each paragraph
        // and would throw NullPointerException when they reach a null one.
        paragraphs.add(par);
    }

    public Section createObject() {
        final List<Paragraph> parList = CreateList.of();
        for (final Paragraph p : paragraphs) {
            parList.add(p.createObject());
        }
        final List<Section> sectionList = CreateList.of();
        for (final Section p : subsections) {
            sectionList.add(p.createObject());
        }
        return new SectionImpl(id, heading, description, parList, sectionList);
    }

    public Object writeReplace() throws ObjectStreamException {
        final SectionValue v = new SectionValue();
        v.id = id;
        v.heading = heading;
        v.description = description;
        // The value receives the internal lists themselves, not copies.
        v.paragraphs = paragraphs;
        v.subsections = subsections;
        return v;
    }

    public void restoreState(final Object state) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    /**
     * Depth-first search: first this section's own paragraphs in list order, then each subsection
     * in turn. The first match wins, and null means no paragraph in the tree has the id. Each
     * paragraph's getId must return non-null, because equals is called on its result.
     */
    public Paragraph getParagraph(final String id) {
        for (final Paragraph par : paragraphs) {
            try {
                if (par.getId().equals(id)) {
                    return par;
                }
            } catch (final UnsupportedOperationException e) {
                throw e;
            }
        }
        for (final Section section : subsections) {
            final Paragraph foundParagraph = section.getParagraph(id);
            try {
                if (foundParagraph != null) {
                    return foundParagraph;
                }
            } catch (final UnsupportedOperationException e) {
                throw e;
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }
}
