package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.ReportElement;

/**
 * Graphics element builder
 */
public class ReportGraphicsElementBuilder extends ReportElementBuilderBase<ReportGraphicsElementBuilder> {
    private ClcObject object;
    /**
     * May stay null; it is passed unchanged to the element.
     */
    private String editorClassKey = null;

    /**
     * Package-private: obtained through beginGraphics or graphicsElement, which also register it
     * with the parent.
     */
    ReportGraphicsElementBuilder(final ReportElementConsumer parentBuilder) {
        super(parentBuilder);
    }

    /**
     * Set the graphics object to display
     * @param object the graphics object
     * @return the builder
     */
    public ReportGraphicsElementBuilder graphicalObject(final ClcObject object) {
        this.object = object;
        return getThis();
    }

    /**
     * Specify the editor that should be used to view the element
     * @param editorClassKey editor class key
     * @return the builder
     */
    public ReportGraphicsElementBuilder editorClassKey(final String editorClassKey) {
        this.editorClassKey = editorClassKey;
        return getThis();
    }

    @Override
    protected ReportGraphicsElementBuilder getThis() {
        return this;
    }

    @Override
    protected ReportElement createElement() {
        // graphicalObject must be called with a non-null object before finishGraphics.
        if (this.object == null) {
            throw new ReportBuilderException("No graphical element has been set");
        }
        return new ReportGraphicsElement(this.identifier, this.object, this.editorClassKey);
    }

    /**
     * Finish building the graphics element
     */
    public void finishGraphics() {
        doFinish();
    }
}
