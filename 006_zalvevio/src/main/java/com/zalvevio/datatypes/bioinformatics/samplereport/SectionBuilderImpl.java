/*
 * Collects a section's heading, description, paragraphs and child builders, and leaves every list
 * and builder creation to a SectionBuilderFactory. A builder is either started empty or seeded
 * from an existing section. When seeded, each paragraph is copied with createObject and each
 * subsection becomes a child builder of its own. Calling done hands everything collected to the
 * factory, which produces the Section.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Paragraph;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Section;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;

import java.util.List;

final class SectionBuilderImpl implements SectionBuilder {

    private final String heading;
    private final String description;
    private final List<Paragraph> paragraphs;
    private final List<SectionBuilder> sectionBuilders;
    private final SectionBuilderFactory factory;

    SectionBuilderImpl(String heading, String description, SectionBuilderFactory factory) {
        super();
        this.heading = heading;
        this.description = description;
        this.factory = factory;
        // The factory decides the concrete list types; the fields are final, and this class only
        // ever appends to them.
        paragraphs = factory.createEmptyParagraphList();
        sectionBuilders = factory.createEmptySectionBuilderList();
    }

    SectionBuilderImpl(Section sectionToCopy, SectionBuilderFactory factory) {
        this(sectionToCopy.getHeading(), sectionToCopy.getDescription(), factory);
        for (Paragraph currentParagraph : sectionToCopy.getParagraphs()) {
            addParagraph(currentParagraph.createObject());
        }

        for (Section currentSection: sectionToCopy.getSubsections()) {
            // Each subsection goes through the factory's copying builder, which receives the
            // subsection itself, so copying can continue down the whole subsection tree.
            addCopyOfSection(currentSection);
        }

    }

    @Override
    public void addParagraph(Paragraph paragraph) {
        paragraphs.add(paragraph);
    }

    @Override
    public SectionBuilder addSection(String heading, String description) {
        SectionBuilder sectionBuilder = factory.createSectionBuilder(heading, description);
        sectionBuilders.add(sectionBuilder);
        return sectionBuilder;
    }

    public SectionBuilder addCopyOfSection(Section sectionToCopy) {
        SectionBuilder sectionBuilder = factory.createSectionBuilder(sectionToCopy);
        sectionBuilders.add(sectionBuilder);
        return sectionBuilder;
    }

    /**
     * Hands over the builder's own lists, not copies.
     */
    Section done() {
        return factory.createSection(heading, description, paragraphs, sectionBuilders);
    }
}
