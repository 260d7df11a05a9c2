package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Paragraph;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Section;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;

import java.util.Iterator;
import java.util.List;

/**
 * Creates sections and section builders. Each builder is a SectionBuilderImpl holding a reference
 * back to this factory. Building a section asks the builder to build itself, and subsection
 * builders are mapped one by one through SectionBuilderMapper into a list of sections, so nested
 * sections build through the same factory.
 */
final class SectionFactoryImpl implements SectionFactory {

    @Override
    public Section createSection(String sectionId, String name, List<Paragraph> paragraphs, List<SectionBuilder> subSections) {
        return new SectionImpl(sectionId, name, paragraphs, toSections(subSections));
    }
    
    
    @Override
    public List<Paragraph> getParagraphs() {
        // Returns an empty list instead of stored paragraphs, since the factory itself keeps no
        // state.
        return CreateList.of();
    }
    
    @Override
    public List<SectionBuilder> getSubsections() {
        return CreateList.of();
    }
    
    @Override
    public SectionBuilder createSectionBuilder(String sectionId, String name) {
        return new SectionBuilderImpl(sectionId, name, this);
    }
    
    @Override
    public SectionBuilder createSectionBuilderFromSection(Section section) {
        return new SectionBuilderImpl(section, this);
    }
    
    @Override
    public Section createSection(SectionBuilder sectionBuilder) {
        // Only builders of the SectionBuilderImpl class are accepted, as created by this factory.
        // Any other implementation throws ClassCastException.
        return ((SectionBuilderImpl) sectionBuilder).build();
    }
    
    private List<Section> toSections(List<SectionBuilder> subSections) {
        // The mapped iterator builds each subsection as the list is collected, keeping the
        // builders' order.
        Iterator<Section> iter = IteratorTools.getMappedIterator(subSections.iterator(), new SectionBuilderMapper(this));
        return IteratorTools.getList(iter);
    }
}
