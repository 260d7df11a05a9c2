package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.ReportElement;

/**
 * <p>
 * A builder object for a {@link ReportGraphicsElement}.
 * </p>
 * 
 */
public class ReportGraphicsElementBuilder extends
		ReportElementBuilderBase<ReportGraphicsElementBuilder> {
	// The graphics of the graphics element
	private ClcObject object;

	// The editor for the clc object
	private String editorClassKey = null;

	/**
	 * Package-private; builders are obtained through the container's beginGraphics().
	 */
	ReportGraphicsElementBuilder(ReportElementConsumer parentBuilder) {
		super(parentBuilder);
	}

	/**
	 * Sets the graphics for the graphics element.
	 * 
	 * @param object
	 *            Graphics
	 * @return Self reference
	 */
	public ReportGraphicsElementBuilder graphicalObject(ClcObject object) {
		this.object = object;
		return getThis();
	}

	/**
	 * Sets the key for the editor used to edit the clc Object.
	 * 
	 * @param editorClassKey The key for the editor
	 * @return Self reference
	 */
	public ReportGraphicsElementBuilder editorClassKey(String editorClassKey) {
		// Optional; null is passed to the element unchanged.
		this.editorClassKey = editorClassKey;
		return getThis();
	}

	@Override
	protected ReportGraphicsElementBuilder getThis() {
		return this;
	}

	@Override
	protected ReportElement createElement() {
		if (object == null) {
			// The graphical object is the only required value; identifier and editor key may stay
			// null.
			throw new ReportBuilderException("No graphical element has been set");
		}

		return new ReportGraphicsElement(identifier, object, editorClassKey);
	}

	public void finishGraphics() {
		// This builder has no discard method; once created, it must be finished for its container
		// to finish.
		doFinish();
	}
}
