/*
 * Declares the creation hooks a section builder depends on: empty lists for paragraphs and child
 * builders, new or copied builders, and turning a builder or its collected parts into a finished
 * section.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Paragraph;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Section;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;

import java.util.List;

interface SectionBuilderFactory {
    List<SectionBuilder> createEmptySectionBuilderList();

    List<Paragraph> createEmptyParagraphList();

    SectionBuilder createSectionBuilder(String heading, String description);

    /**
     * Takes child builders rather than finished sections; SectionBuilderImpl.done passes its own
     * child builder list here unchanged.
     */
    Section createSection(String heading, String description, List<Paragraph> paragraphs, List<SectionBuilder> subSections);

    SectionBuilder createSectionBuilder(Section sectionToCopy);

    Section build(SectionBuilder sectionBuilder);
}
