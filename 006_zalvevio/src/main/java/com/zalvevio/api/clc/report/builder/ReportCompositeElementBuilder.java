package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder for composite elements in a report
 */
public class ReportCompositeElementBuilder extends ReportElementBuilderBase<ReportCompositeElementBuilder>
        implements ReportElementConsumer, ReportElementContainerBuilder {
    /**
     * Children of this composite only. Their identifiers are checked for duplicates only against
     * each other.
     */
    private final List<ReportElement> elements = new ArrayList<ReportElement>();
    /**
     * A separate registry for this composite's children. They must all be finished before this
     * composite can finish or be discarded.
     */
    private final BuilderRegistry<ReportElementBuilderBase<?>> elementBuilders = new BuilderRegistry<ReportElementBuilderBase<?>>();
    private String caption = "";
    /**
     * No setter is shown, so composites built here are always visible on screen.
     */
    private boolean onScreenVisibility = true;

    protected ReportCompositeElementBuilder(final ReportElementConsumer parentBuilder) {
        // The base constructor registers this composite as open with its parent.
        super(parentBuilder);
    }

    /**
     * The caption is the text visible in the user interface to identify the element. The default caption is empty.
     *
     * @param caption the caption to set
     * @return the element builder
     */
    public ReportCompositeElementBuilder caption(final String caption) {
        this.caption = caption;
        return this;
    }

    public String getIdentifierAsString() {
        // Requires identifier to have been set first; it is null otherwise.
        return identifier.getAsString();
    }

    /**
     * Builder for String elements
     * @return the string element builder
     */
    @Override
    public ReportStringElementBuilder beginString() {
        return new ReportStringElementBuilder(this);
    }
    
    /**
     * Builder supporting the construction of a multiline plain text element
     * @return the multiline text element builder
     */
    @Override
    public ReportTextElementBuilder beginText() {
        return new ReportTextElementBuilder(this);
    }

    /**
     * Builder for graphics elements
     * @return the graphics element builder
     */
    @Override
    public ReportGraphicsElementBuilder beginGraphics() {
        return new ReportGraphicsElementBuilder(this);
    }
    
    /**
     * Builder for tables
     * @return the table builder
     */
    @Override
    public ReportTableElementBuilder beginTable() {
        return new ReportTableElementBuilder(this);
    }

    /**
     * Builder to create nested composite elements
     * 
     * @return the composite builder
     */
    @Override
    public ReportCompositeElementBuilder beginComposite() {
        // The nested composite registers with this composite, not with the report, and must be
        // finished before this one.
        return new ReportCompositeElementBuilder(this);
    }

    /**
     * Add a string element
     * 
     * @param content the string element to add
     */
    @Override
    public void stringElement(final String content) {
        beginString().content(content).finishString();
    }
    
    /**
     * Add a multiline string element
     * 
     * @param content the multiline string element to add
     */
    @Override
    public void textElement(final String content) {
        beginText().content(content).finishText();
    }

    /**
     * Add a graphics element
     * 
     * @param object the graphical object to add
     */
    @Override
    public void graphicsElement(final ClcObject object) {
        beginGraphics().graphicalObject(object).finishGraphics();
    }

    /**
     * Finish the construction of a composite element
     */
    public void finishComposite() {
        // Validates that all children are finished, adds the composite to the parent, then
        // deregisters it from the parent.
        doFinish();
    }

    /**
     * Do not add the composite to the report
     */
    public void discardComposite() {
        // Still builds the element, so unfinished children make a discard throw as well. The
        // children are dropped with it.
        remove();
    }

    @Override
    protected ReportCompositeElementBuilder getThis() {
        return this;
    }
    
    @Override
    public void addElement(final ReportElement element) {
        ReportBuilderCommons.checkNewElement(this.elements, element);
        this.elements.add(element);
    }

    @Override
    public void addElement(final int insertionIndex, final ReportElement element) {
        ReportBuilderCommons.checkNewElement(this.elements, element);
        this.elements.add(insertionIndex, element);
    }
    

    @Override
    public int getCurrentElementCount() {
        return this.parentBuilder.getCurrentElementCount() + this.elements.size();
    }

    @Override
    public BuilderRegistry<ReportElementBuilderBase<?>> getElementBuilderRegistry() {
        return this.elementBuilders;
    }

    @Override
    protected ReportElement createElement() {
        // Throws ReportBuilderException, listing the children that were begun but not finished.
        this.elementBuilders.checkNoPendingBuilders(); // check all element builders have been finished
        return new ReportCompositeElement(this.identifier, this.caption, this.elements, this.onScreenVisibility);
    }
    
    @Override
    public String toString() {
        // Registry messages and logs print builders through toString. The caption tells apart
        // which composite was left open.
        return this.caption + ": " + super.toString();
    }
}
