package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link SimpleReport} instance.
 * 
 * 
 */
public class ReportBuilder implements ReportElementConsumer, ReportElementContainerBuilder {
    /**
     * Top-level elements in report order. Indexed inserts from reservePosition can place an
     * element ahead of later additions.
     */
    private final List<ReportElement> elements = new ArrayList<ReportElement>();
    /**
     * Tracks only direct child builders begun on this report. Nested composites keep their own
     * registry.
     */
    private final BuilderRegistry<ReportElementBuilderBase<?>> elementBuilders = new BuilderRegistry<ReportElementBuilderBase<?>>();
    private ReportIdentifier identifier = null;
    private String helpId = null;
    private String helpSetName = null;
    private SampleReport sampleReport;

    /**
     * Configure the identifier to use for the report
     * @param identifier the identifier
     * @return the builder
     */
    public ReportBuilder identifier(final ReportIdentifier identifier) {
        this.identifier = identifier;
        return this;
    }

    /**
     * Configure the help id to use for the report
     * @param helpId the help id
     * @return the builder
     */
    public ReportBuilder helpId(final String helpId) {
        this.helpId = helpId;
        return this;
    }
    
    /**
     * Configure the helpset name to use for the associated help.
     * @param helpSetName the name of the helpset. 
     * @return the builder
     */
    public ReportBuilder helpSetName(final String helpSetName) {
        this.helpSetName = helpSetName;
        return this;
    }

    /**
     * Configure a sample report
     * @param sampleReport sample report and command to create it
     * @return the builder
     */
    public ReportBuilder sampleReport(final SampleReport sampleReport) {
        this.sampleReport = sampleReport;
        return this;
    }

    /**
     * Builder supporting the construction of a string element
     * @return the string element builder
     */
    @Override
    public ReportStringElementBuilder beginString() {
        // Creating the builder registers it as open. Call finishString, or finish() will throw.
        return new ReportStringElementBuilder(this);
    }

    /**
     * Builder supporting the construction of a multiline plain text element
     * @return the multiline text builder
     */
    @Override
    public ReportTextElementBuilder beginText() {
        return new ReportTextElementBuilder(this);
    }

    /**
     * Builder supporting the construction of a graphics element
     * @return the graphics element builder
     */
    @Override
    public ReportGraphicsElementBuilder beginGraphics() {
        return new ReportGraphicsElementBuilder(this);
    }

    /**
     * Front page elements can only be begun here; their builder accepts only a ReportBuilder, not
     * a composite.
     */
    public ReportFrontPageStringElementBuilder beginFrontPage() {
        return new ReportFrontPageStringElementBuilder(this);
    }

    public void frontPageElement(final String content) {
        beginFrontPage().content(content).finishFrontPage();
    }
    
    /**
     * Builder supporting the construction of a composite element
     * @return the composite element builder
     */
    @Override
    public ReportCompositeElementBuilder beginComposite() {
        return new ReportCompositeElementBuilder(this);
    }
    
    @Override
    public ReportTableElementBuilder beginTable() {
        return new ReportTableElementBuilder(this);
    }

    @Override
    public void stringElement(final String content) {
        beginString().content(content).finishString();
    }
    
    @Override
    public void textElement(final String content) {
        beginText().content(content).finishText();
    }
    
    @Override
    public void graphicsElement(final ClcObject object) {
        beginGraphics().graphicalObject(object).finishGraphics();
    }

    @Override
    public void addElement(final ReportElement element) {
        // Throws ReportBuilderDuplicateIdentifierException before adding if a sibling already has
        // the same identifier.
        ReportBuilderCommons.checkNewElement(this.elements, element);
        this.elements.add(element);
    }
    
    @Override
    public void addElement(final int insertionIndex, final ReportElement element) {
        ReportBuilderCommons.checkNewElement(this.elements, element);
        // Used for positions reserved with reservePosition. The index is the element count at
        // reservation time.
        this.elements.add(insertionIndex, element);
    }

    @Override
    public int getCurrentElementCount() {
        // Read by reservePosition to fix where a child element will later be inserted.
        return this.elements.size();
    }

    @Override
    public BuilderRegistry<ReportElementBuilderBase<?>> getElementBuilderRegistry() {
        return this.elementBuilders;
    }

    /**
     * Create and finish the {@link SimpleReport} instance
     * @return The new report
     */
    public SimpleReport finish() {
        // Throws ReportBuilderException listing every begun but unfinished or undiscarded builder,
        // after logging where each was created.
        this.elementBuilders.checkNoPendingBuilders(); // check all element builders have been finished
        // Identifier, help id, helpset name and sample report stay null unless configured.
        return new SimpleReport(this.identifier, this.elements, this.helpId, this.helpSetName, this.sampleReport);
    }
}
