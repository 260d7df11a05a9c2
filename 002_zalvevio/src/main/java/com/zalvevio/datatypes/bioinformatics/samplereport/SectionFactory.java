/*
 * Declares what a section builder needs: creating sections and child builders, and supplying the
 * lists a builder stores its paragraphs and subsections in. SectionBuilderImpl adds straight to
 * those lists, so they must be mutable and not shared between builders.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Paragraph;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Section;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;

import java.util.List;

interface SectionFactory {
    Section createSection(String heading, String description, List<Paragraph> paragraphs, List<SectionBuilder> subsections);

    SectionBuilder createSectionBuilderFromSection(Section section);

    SectionBuilder createSectionBuilder(String heading, String description);

    List<Paragraph> getParagraphs();

    List<SectionBuilder> getSubsections();

    Section createSection(SectionBuilder sectionBuilder);
}
