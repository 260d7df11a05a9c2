package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * An object used to build a report, using builders for different
 * types of report elements. Elements are added to the report, and when
 * done the simple report can be returned.
 * </p>
 * 
 * <p>
 * All builders started must be finished before the report is finished.
 * </p>
 * 
 */
public class ReportBuilder implements ReportElementConsumer,
		ReportElementContainerBuilder {
	// The elements of the report
	private final List<ReportElement> elements = new ArrayList<>();

	// The open builders which has not yet been finished (or cancelled).
	private final BuilderRegistry<ReportElementBuilderBase<?>> elementBuilders =
			new BuilderRegistry<>();

	// The report identifier and the help IDs
	private ReportIdentifier identifier = null;
	/**
	 * Meant to be set together with helpSetName; each is stored separately, and either may stay
	 * null.
	 */
	private String helpId = null;
	private String helpSetName = null;
	private SampleReport sampleReport;
	
	public ReportBuilder identifier(ReportIdentifier identifier) {
		this.identifier = identifier;
		return this;
	}

	/**
	 * <p>
	 * Sets the help ID of the report, together with the help set name.
	 * </p>
	 */
	public ReportBuilder helpId(String helpId) {
		this.helpId = helpId;
		return this;
	}

	/**
	 * <p>
	 * Sets the help set name of the report, together with the help ID.
	 * </p>
	 */
	public ReportBuilder helpSetName(String helpSetName) {
		this.helpSetName = helpSetName;
		return this;
	}
	
	/**
	 * <p>
	 * Sets the sample report to the report.
	 * </p>
	 * @param report The sample report
	 * @return This {@link ReportBuilder}
	 */
	public ReportBuilder sampleReport(SampleReport report) {
		this.sampleReport = report;
		return this;
	}

	// -----------------------------------------------------------------------
	// Elements and element builders
	// -----------------------------------------------------------------------

	/**
	 * <p>
	 * Starts a builder for a string report element.
	 * </p>
	 * 
	 * @return The builder.
	 */
	public ReportStringElementBuilder beginString() {
		// Creating the builder registers it with this report, so it must be finished or finish()
		// will throw.
		return new ReportStringElementBuilder(this);
	}

	/**
	 * <p>
	 * Starts a builder for a text area report element.
	 * </p>
	 * 
	 * @return The builder.
	 */
	public ReportTextElementBuilder beginText() {
		return new ReportTextElementBuilder(this);
	}

	/**
	 * <p>
	 * Starts a builder for a graphics report element.
	 * </p>
	 * 
	 * @return The builder.
	 */
	public ReportGraphicsElementBuilder beginGraphics() {
		return new ReportGraphicsElementBuilder(this);
	}

	/**
	 * <p>
	 * Starts a builder for a front page string report element.
	 * </p>
	 * 
	 * @return The builder.
	 */
	public ReportFrontPageStringElementBuilder beginFrontPage() {
		// Front page builders take a ReportBuilder as parent, so front page strings can only be
		// added at the top level of the report and not inside composites.
		return new ReportFrontPageStringElementBuilder(this);
	}

	/**
	 * <p>
	 * Creates and adds a front page element for the supplied content, with the
	 * default attributes. If other attributes are preferred, use the builder
	 * {@link #beginFrontPage()}. The call
	 * </p>
	 * 
	 * <pre>
	 * frontPageElement(someContent)
	 * </pre>
	 * 
	 * <p>
	 * is equivalent with
	 * </p>
	 * 
	 * <pre>
	 * beginFrontPage().content(content).finishFrontPage()
	 * </pre>
	 * 
	 * @param content
	 *            The content of the front page element to be created.
	 */
	public void frontPageElement(String content) {
		beginFrontPage().content(content).finishFrontPage();
	}

	/**
	 * <p>
	 * Starts a builder for a composite report element.
	 * </p>
	 * 
	 * @return The builder.
	 */
	public ReportCompositeElementBuilder beginComposite() {
		// Elements started from the returned composite builder register with the composite, not
		// with this report. They must be finished before the composite itself is finished.
		return new ReportCompositeElementBuilder(this);
	}

	/**
	 * <p>
	 * Starts a builder for a table report element.
	 * </p>
	 * 
	 * @return The builder.
	 */
	public ReportTableElementBuilder beginTable() {
		return new ReportTableElementBuilder(this);
	}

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
	public void stringElement(String content) {
		beginString().content(content).finishString();
	}

	/**
	 * <p>
	 * Creates and adds a text element, with the content passed as argument The
	 * call
	 * </p>
	 * 
	 * <pre>
	 * textElement(content)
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
	public void textElement(String content) {
		beginText().content(content).finishText();
	}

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
	public void graphicsElement(ClcObject graphicalObject) {
		beginGraphics().graphicalObject(graphicalObject).finishGraphics();
	}

	// -----------------------------------------------------------------------
	// Interface for ReportElementConsumer
	// -----------------------------------------------------------------------

	public void addElement(ReportElement element) {
		// Check against duplicates
		ReportBuilderCommons.checkNewElement(elements, element);

		// Duplicate identifiers are checked only against this list. An element inside a composite
		// may share an identifier with a top-level element.
		elements.add(element);
	}

	public int getCurrentElementCount() {
		// Counts top-level elements only; a finished composite counts as one element, whatever it
		// holds.
		return elements.size();
	}

	public BuilderRegistry<ReportElementBuilderBase<?>> getElementBuilderRegistry() {
		return elementBuilders;
	}

	// -----------------------------------------------------------------------
	// Building the report
	// -----------------------------------------------------------------------

	/**
	 * <p>
	 * Creates the simple report with the given elements.
	 * </p>
	 * 
	 * <p>
	 * Builders in progress are not allowed when this method is called.
	 * </p>
	 * 
	 * @return The report.
	 */
	public SimpleReport finish() {
		// Throws ReportBuilderException if any builder started directly on this report is still
		// open.
		elementBuilders.checkNoPendingBuilders();

		return new SimpleReport(identifier, elements, helpId, helpSetName, sampleReport);
	}
}
