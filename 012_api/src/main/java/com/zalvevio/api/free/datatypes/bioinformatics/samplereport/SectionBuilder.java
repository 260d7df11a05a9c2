/*
 * Builds sections by adding paragraphs; the addSection methods return a further SectionBuilder.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

public interface SectionBuilder {

    public void addParagraph(Paragraph paragraph);

    public SectionBuilder addSection(String heading, String id);

    public SectionBuilder addCopyOfSection(Section section);
}
