/*
 * Implements a report section as a tree: each section has an id, a heading, an optional
 * description, its own paragraphs and nested subsections. The id is a random UUID unless a
 * SectionValue supplies one or createObject carries it over. Paragraphs can be added after
 * construction, while the getters hand out read-only views of the lists. writeReplace and REPLACER
 * convert between this class and SectionValue for serialization.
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
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

final class SectionImpl
  implements Section, Replaceable
{
  private String heading;
  private String description;
  private final List<Paragraph> paragraphs;
  private final List<Section> subsections;
  /**
   * Identifies the section across copies: createObject carries it over and sameContentsAs compares
   * it.
   */
  private String id;
  
  private SectionImpl(String paramString1, String paramString2, String paramString3, List<Paragraph> paramList, List<Section> paramList1)
  {
    // Unlike the other arguments, the description is not passed to Null.check.
    Null.check(new Object[] { paramString1, paramList, paramList1, paramString2 });
    this.id = paramString1;
    this.heading = paramString2;
    this.description = paramString3;
    // Copying the lists keeps later changes to the caller's lists from reaching this section, and
    // lets addParagraph work even when the caller passed an unmodifiable list.
    this.paragraphs = new ArrayList(paramList);
    this.subsections = new ArrayList(paramList1);
  }
  
  public SectionImpl(String paramString1, String paramString2, List<Paragraph> paramList, List<Section> paramList1)
  {
    this(UUID.randomUUID().toString(), paramString1, paramString2, paramList, paramList1);
  }
  
  public SectionImpl(SectionValue paramSectionValue)
  {
    // A SectionValue without an id gets a fresh random one, so restoring such a value twice gives
    // two different ids.
    this(paramSectionValue.id != null ? paramSectionValue.id : UUID.randomUUID().toString(), paramSectionValue.heading, paramSectionValue.description, (List)paramSectionValue.paragraphs, (List)paramSectionValue.subsections);
  }
  
  public boolean sameContentsAs(Section paramSection)
  {
    if (this == paramSection) {
      return true;
    }
    if (paramSection == null) {
      return false;
    }
    if (getClass() != paramSection.getClass()) {
      return false;
    }
    SectionImpl localSectionImpl = (SectionImpl)paramSection;
    if (!this.heading.equals(localSectionImpl.heading)) {
      return false;
    }
    if (!(Null.equals(this.description, localSectionImpl.description))) {
      return false;
    }
    if (!this.paragraphs.equals(localSectionImpl.paragraphs)) {
      return false;
    }
    if (!this.subsections.equals(localSectionImpl.subsections)) {
      return false;
    }
    // The id is part of the comparison, so two sections with the same text and children but
    // created separately, and thus with different random ids, do not match.
    if (!this.id.equals(localSectionImpl.id)) {
      return false;
    }
    return true;
  }
  
  public String getHeading()
  {
    return this.heading;
  }
  
  public String getDescription()
  {
    return this.description;
  }
  
  public List<Paragraph> getParagraphs()
  {
    // Read-only view over the live list, so paragraphs added later through addParagraph appear in
    // a view already handed out.
    return Collections.unmodifiableList(this.paragraphs);
  }
  
  public List<Section> getSubsections()
  {
    return Collections.unmodifiableList(this.subsections);
  }
  
  public void addParagraph(Paragraph paramParagraph)
  {
    this.paragraphs.add(paramParagraph);
  }
  
  /**
   * Deep copy: each paragraph and subsection is copied through its own createObject, recursing
   * down the tree, and the copy keeps this section's id, heading and description.
   */
  public Section createObject()
  {
    List localList1 = CreateList.of();
    List localList2 = CreateList.of();
    Iterator localIterator = this.paragraphs.iterator();
    Object localObject;
    while (localIterator.hasNext() == true)
    {
      localObject = (Paragraph)localIterator.next();
      localList1.add(((Paragraph)localObject).createObject());
    }
    localIterator = this.subsections.iterator();
    while (localIterator.hasNext() == true)
    {
      localObject = (Section)localIterator.next();
      localList2.add(((Section)localObject).createObject());
    }
    return new SectionImpl(this.id, this.heading, this.description, localList1, localList2);
  }
  
  public Object writeReplace()
    throws ObjectStreamException
  {
    SectionValue localSectionValue = new SectionValue();
    localSectionValue.id = this.id;
    localSectionValue.heading = this.heading;
    localSectionValue.description = this.description;
    // The value receives the section's own list instances, not copies.
    localSectionValue.paragraphs = this.paragraphs;
    localSectionValue.subsections = this.subsections;
    return localSectionValue;
  }
  
  public void restoreState(Object paramObject)
    throws ObjectStreamException
  {
    throw new UnsupportedOperationException();
  }
  
  public static final Replacer<?> REPLACER = new AbstractReplacer<SectionValue>(SectionImpl.class, SectionValue.class)
  {
    public Replaceable getReplacementFor(SectionValue paramAnonymousSectionValue)
    {
      return new SectionImpl(paramAnonymousSectionValue);
    }
  };
  
  public Paragraph getParagraph(String paramString)
  {
    // Depth-first search: this section's paragraphs are checked before any subsection, and
    // subsections in list order, so the first paragraph with a matching id wins; null means no
    // match anywhere in the tree.
    Iterator localIterator = this.paragraphs.iterator();
    while (localIterator.hasNext())
    {
      Paragraph localParagraph = (Paragraph)localIterator.next();
      if (localParagraph.getId().equals(paramString)) {
        return localParagraph;
      }
    }
    localIterator = this.subsections.iterator();
    while (localIterator.hasNext())
    {
      Section localSection = (Section)localIterator.next();
      Paragraph localParagraph = localSection.getParagraph(paramString);
      if (localParagraph != null) {
        return localParagraph;
      }
    }
    return null;
  }
  
  public String getId()
  {
    return this.id;
  }
}
