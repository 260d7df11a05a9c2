/*
 * Adapts SectionFactoryImpl.createSection(SectionBuilder) to the Mapper interface, so iterator
 * tools can turn a sequence of section builders into built sections.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Section;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;

/**
* Simple mapper from {@link SectionBuilder} to {@link Section}
* 
 */
class SectionBuilderMapper implements Mapper<SectionBuilder, Section> {
    
    final SectionFactoryImpl factory;
    
    SectionBuilderMapper(SectionFactoryImpl factory) {
        this.factory = factory;
    }
    
    @Override
    public Section getMappingOf(SectionBuilder sect) {
        // Each builder is built through the shared factory, so nested builders are built the same
        // way.
        return this.factory.createSection(sect);
    }
}
