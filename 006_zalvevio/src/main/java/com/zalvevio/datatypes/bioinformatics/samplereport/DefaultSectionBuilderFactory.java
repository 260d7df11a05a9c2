/*
 * Creates sections, section builders and the empty lists they fill. A builder is turned into a
 * section through done. Creating a section first builds its child builders recursively, so a whole
 * tree of builders becomes a tree of sections in one call.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Paragraph;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Section;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;

import java.util.List;

final class DefaultSectionBuilderFactory implements SectionBuilderFactory {

    @Override
    public Section createSection(String heading, String description, List<Paragraph> paragraphs, List<SectionBuilder> sectionBuilders) {
        return new SectionImpl(heading, description, paragraphs, buildSections(sectionBuilders));
    }

    @Override
    public List<Paragraph> createEmptyParagraphList() {
        return CreateList.<Paragraph>of();
    }

    @Override
    public List<SectionBuilder> createEmptySectionBuilderList() {
        return CreateList.<SectionBuilder>of();
    }

    @Override
    public SectionBuilder createSectionBuilder(String heading, String description) {
        return new SectionBuilderImpl(heading, description, this);
    }

    @Override
    public SectionBuilder createSectionBuilder(Section sectionToCopy) {
        return new SectionBuilderImpl(sectionToCopy, this);
    }

    /**
     * Accepts only SectionBuilderImpl instances, such as those this factory creates; any other
     * builder fails the cast.
     */
    @Override
    public Section build(SectionBuilder builder) {
        return ((SectionBuilderImpl) builder).done();
    }

    /**
     * Maps each builder through build and collects the results into a new list.
     */
    private List<Section> buildSections(List<SectionBuilder> sectionBuilders){
        return IteratorTools.getList(IteratorTools.getMappedIterator(sectionBuilders.iterator(), new Mapper<SectionBuilder, Section>() {

            @Override
            public Section getMappingOf(SectionBuilder source) {
                return build(source);
            }
        }));
    }

}
