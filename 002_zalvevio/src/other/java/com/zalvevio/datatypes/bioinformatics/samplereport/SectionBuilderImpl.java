/*
 * Collects the heading, description, paragraphs and child builders of one report section and hands
 * them to its SectionFactory, which also creates child builders and supplies the lists used as
 * storage. A builder can also start from an existing Section: each paragraph goes in through
 * createObject, and each subsection is turned into its own child builder through the factory,
 * recursively down the tree.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Paragraph;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Section;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;

import java.util.List;

final class SectionBuilderImpl implements SectionBuilder {

    private final List<Paragraph> paragraphs;

    private final List<SectionBuilder> subsections;

    private final String heading;

    private final String description;
    private final SectionFactory factory;

    SectionBuilderImpl(String heading, String description, SectionFactory factory) {
        this.heading = heading;
        this.description = description;
        this.factory = factory;
        // These lists are kept and added to directly, so everything added through this builder
        // lands in the lists the factory supplied.
        this.paragraphs = factory.getParagraphs();
        this.subsections = factory.getSubsections();
    }

    SectionBuilderImpl(Section section, SectionFactory factory) {
        this(section.getHeading(), section.getDescription(), factory);
        for (Paragraph paragraph : section.getParagraphs()) {
            // Paragraphs are added as the objects returned by createObject, not as the source
            // section's paragraph objects.
            addParagraph(paragraph.createObject());
        }
        for (Section subSection : section.getSubsections()) {
            // Each subsection goes through the factory, which turns it into a builder of its own,
            // so nested subsections are copied level by level.
            addCopyOfSection(subSection);
        }
    }

    public void addParagraph(Paragraph paragraph) {
        paragraphs.add(paragraph);
    }

    public SectionBuilder addSection(String subsectionHeading, String subsectionDescription) {
        final SectionBuilder subsection = factory.createSectionBuilder(subsectionHeading, subsectionDescription);
        // The child is added before it is returned, so paragraphs the caller adds to it later
        // still appear in this section's build.
        subsections.add(subsection);
        return subsection;
    }

    public SectionBuilder addCopyOfSection(Section section) {
        SectionBuilder builderFromSection = factory.createSectionBuilderFromSection(section);
        subsections.add(builderFromSection);
        return builderFromSection;
    }

    Section build() {
        // Child builders are passed on as builders, and turning them into sections is left to the
        // factory.
        return factory.createSection(heading, description, paragraphs, subsections);
    }
    
    
}
