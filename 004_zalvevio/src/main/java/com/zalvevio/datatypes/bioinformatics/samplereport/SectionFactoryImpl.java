/*
 * Creates sections and their builders; createSection first turns each child builder into a
 * Section, in list order, and wraps everything in a SectionImpl. Builders created here receive
 * this factory, and buildSection expects builders of that kind.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Paragraph;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Section;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;

import java.util.List;

final class SectionFactoryImpl
  implements SectionFactory
{
  public Section createSection(String paramString1, String paramString2, List<Paragraph> paramList, List<SectionBuilder> paramList1)
  {
    return new SectionImpl(paramString1, paramString2, paramList, toSections(paramList1));
  }
  
  public List<Paragraph> createParagraphList()
  {
    return CreateList.of();
  }
  
  public List<SectionBuilder> createBuilderList()
  {
    return CreateList.of();
  }
  
  public SectionBuilder newBuilder(String paramString1, String paramString2)
  {
    return new SectionBuilderImpl(paramString1, paramString2, this);
  }
  
  public SectionBuilder builderFor(Section paramSection)
  {
    return new SectionBuilderImpl(paramSection, this);
  }
  
  public Section buildSection(SectionBuilder paramSectionBuilder)
  {
    // The cast requires a builder made by newBuilder or builderFor; any other SectionBuilder
    // implementation fails with ClassCastException.
    return ((SectionBuilderImpl)paramSectionBuilder).build();
  }
  
  private List<Section> toSections(List<SectionBuilder> paramList)
  {
    // The mapped iterator converts builders one by one as getList drains it, so an empty builder
    // list gives an empty section list.
    return IteratorTools.getList(IteratorTools.getMappedIterator(paramList.iterator(), new Mapper<SectionBuilder, Section>()
    {
        public Section getMappingOf(SectionBuilder paramAnonymousSectionBuilder)
        {
          return SectionFactoryImpl.this.buildSection(paramAnonymousSectionBuilder);
        }
      }));
  }
}
