/*
 * Accumulates a report section's heading, description, paragraphs and child section builders, then
 * passes them to the shared SectionFactory to create a section. Child builders are made by the
 * factory and held as builders. build reads the lists at the moment it is called, so content added
 * to a child after addSection or addCopyOfSection is still passed along.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Paragraph;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Section;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;

import java.util.List;

final class SectionBuilderImpl implements SectionBuilder
{
	private final List<Paragraph> paragraphs;
	private final List<SectionBuilder> subsectionBuilders;
	private final String heading;
	private final String description;
	private final SectionFactory sectionFactory;

	SectionBuilderImpl(String heading, String description, SectionFactory factory)
	{
		this.heading = heading;
		this.description = description;
		this.sectionFactory = factory;
		this.paragraphs = factory.createParagraphList();
		this.subsectionBuilders = factory.createBuilderList();
	}

	/**
	 * Copies an existing section. The delegated constructor must run first so that both lists
	 * exist before anything is added. Each paragraph is replaced by its createObject result, and
	 * each subsection gets its own builder from the factory.
	 */
	SectionBuilderImpl(Section section, SectionFactory factory)
	{
		this(section.getHeading(), section.getDescription(), factory);

		for (Paragraph paragraph : section.getParagraphs())
		{
			Paragraph newParagraph = paragraph.createObject();
			addParagraph(newParagraph);
		}

		for (Section subsection : section.getSubsections())
		{
			addCopyOfSection(subsection);
		}
	}

	@Override
	public void addParagraph(Paragraph paragraph)
	{
		paragraphs.add(paragraph);
	}

	@Override
	public SectionBuilder addSection(String sectionHeading, String sectionDescription)
	{
		SectionBuilder builder = sectionFactory.newBuilder(sectionHeading, sectionDescription);
		subsectionBuilders.add(builder);
		return builder;
	}

	public SectionBuilder addCopyOfSection(Section section)
	{
		SectionBuilder builder = sectionFactory.builderFor(section);
		subsectionBuilders.add(builder);
		return builder;
	}

	Section build()
	{
		return sectionFactory.createSection(heading, description, paragraphs, subsectionBuilders);
	}
}
