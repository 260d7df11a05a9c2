/*
 * Read access to a report section tree: heading, description, id, paragraphs and nested
 * subsections, plus a paragraph lookup by key.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

import java.util.List;

public interface Section {

    public String getHeading();

    public String getDescription();

    public String getId();

    public Section createObject();

    public boolean sameContentsAs(Section section);

    public List<Paragraph> getParagraphs();

    public List<Section> getSubsections();


    Paragraph getParagraph(String key);
}
