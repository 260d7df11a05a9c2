package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * <p>
 * A common interface for objects creating containers for report
 * elements - typically composite elements or a report builder.
 * </p>
 * 
 */
public interface ReportElementContainerBuilder {
	/**
	 * <p>
	 * Starts a builder for a string report element.
	 * </p>
	 * 
	 * @return The builder.
	 */
	ReportStringElementBuilder beginString();

	/**
	 * <p>
	 * Starts a builder for a text element.
	 * </p>
	 * 
	 * @return The builder.
	 */
	ReportTextElementBuilder beginText();

	/**
	 * <p>
	 * Starts a builder for a graphics area report element.
	 * </p>
	 * 
	 * @return The builder.
	 */
	ReportGraphicsElementBuilder beginGraphics();

	/**
	 * <p>
	 * Starts a builder for a table area report element.
	 * </p>
	 * 
	 * @return The builder.
	 */
	ReportTableElementBuilder beginTable();

	/**
	 * <p>
	 * Starts a builder for a composite report element.
	 * </p>
	 * 
	 * @return The builder.
	 */
	ReportCompositeElementBuilder beginComposite();

	/**
	 * <p>
	 * Creates and adds a string element, with the content passed as argument
	 * and default attributes. If other attributes are preferred, use the
	 * builder {@link #beginString()}. The call
	 * </p>
	 * 
	 * <pre>
	 * stringElement(someContent)
	 * </pre>
	 * 
	 * <p>
	 * is equivalent with
	 * </p>
	 * 
	 * <pre>
	 * beginString().content(content).finishString()
	 * </pre>
	 * 
	 * @param content
	 *            The content of the string element to be created.
	 */
	void stringElement(String content);

	/**
	 * <p>
	 * Creates and adds a text element, with the content passed as argument
	 * and default attributes. If other attributes are preferred, use the
	 * builder {@link #beginText()}. The call
	 * </p>
	 * 
	 * <pre>
	 * textElement(someContent)
	 * </pre>
	 * 
	 * <p>
	 * is equivalent with
	 * </p>
	 * 
	 * <pre>
	 * beginText().content(content).finishText()
	 * </pre>
	 * 
	 * @param content
	 *            The content of the text element to be created.
	 */
	void textElement(String content);

	/**
	 * <p>
	 * Creates and adds a graphical element for the {@link ClcObject} passed as
	 * argument, and adds it to the report. If other attributes are preferred,
	 * use the builder {@link #beginGraphics()}. The call
	 * </p>
	 * 
	 * <pre>
	 * graphicsElement(graphicalObject)
	 * </pre>
	 * 
	 * <p>
	 * is equivalent with
	 * </p>
	 * 
	 * <pre>
	 * beginGraphics().graphicalObject(graphicalObject).finishGraphics()
	 * </pre>
	 * 
	 * @param graphicalObject
	 *            The object to use in the graphical element.
	 */
	void graphicsElement(ClcObject graphicalObject);
}
