package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A builder object for a {@link ReportCompositeElement}.
 * </p>
 * 
 * <p>
 * Composite elements are either finished, which adds them to the parent
 * builder, or discarded, which only deregisters the builder.
 * </p>
 * 
 */
public class ReportCompositeElementBuilder extends
		ReportElementBuilderBase<ReportCompositeElementBuilder> implements
		ReportElementConsumer, ReportElementContainerBuilder {
	// The sequence of elements in the bundle
	private final List<ReportElement> elements = new ArrayList<ReportElement>();

	// Builders not finished yet
	private final BuilderRegistry<ReportElementBuilderBase<?>> elementBuilders =
			new BuilderRegistry<ReportElementBuilderBase<?>>();

	// The caption of the composite element
	private String caption = "";

	// The details for the elements collected
	private boolean onScreenVisibility = true;

	/**
	 * Constructor.
	 * 
	 * @param parentBuilder
	 *            The parent builder creating this composite element
	 */
	protected ReportCompositeElementBuilder(ReportElementConsumer parentBuilder) {
		// Registers with the parent, so the parent cannot finish until this composite is finished
		// or discarded.
		super(parentBuilder);
	}

	public ReportCompositeElementBuilder caption(String caption) {
		this.caption = caption;
		return this;
	}

	/**
	 * Gets the identifier as a string.
	 * 
	 * @return The identifier as a string.
	 */
	public String getIdentifierAsString() {
		// Requires identifier(...) to have been called with a non-null value first; the identifier
		// starts as null.
		return identifier.getAsString();
	}

	// -----------------------------------------------------------------------
	// Creating elements for the composite element
	// -----------------------------------------------------------------------

	/**
	 * <p>
	 * Starts a builder for a string report element. This element will be part
	 * of the composite report element under construction.
	 * </p>
	 * 
	 * @return The builder.
	 */
	@Override
	public ReportStringElementBuilder beginString() {
		// Registers with this composite's own registry, so the composite cannot be finished or
		// discarded while the child is open.
		return new ReportStringElementBuilder(this);
	}

	/**
	 * <p>
	 * Starts a builder for a text area report element. This element will be
	 * part of the composite report element under construction.
	 * </p>
	 * 
	 * @return The builder.
	 */
	@Override
	public ReportTextElementBuilder beginText() {
		return new ReportTextElementBuilder(this);
	}

	/**
	 * <p>
	 * Starts a builder for a graphics report element. This element will be part
	 * of the composite report element under construction.
	 * </p>
	 * 
	 * @return The builder.
	 */
	@Override
	public ReportGraphicsElementBuilder beginGraphics() {
		return new ReportGraphicsElementBuilder(this);
	}

	/**
	 * <p>
	 * Starts a builder for a table report element. This element will be part of
	 * the composite report element under construction.
	 * </p>
	 * 
	 * @return The builder.
	 */
	@Override
	public ReportTableElementBuilder beginTable() {
		return new ReportTableElementBuilder(this);
	}

	/**
	 * <p>
	 * Starts a builder for a composite report element. This element will be
	 * part of the composite report element under construction.
	 * </p>
	 * 
	 * @return The builder.
	 */
	@Override
	public ReportCompositeElementBuilder beginComposite() {
		// Composites can nest. Each level has its own registry and its own duplicate-identifier
		// scope.
		return new ReportCompositeElementBuilder(this);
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
	 * <p>
	 * The string element will be part of the composite report element under
	 * construction.
	 * </p>
	 * 
	 * @param content
	 *            The content of the string element to be created.
	 */
	@Override
	public void stringElement(String content) {
		beginString().content(content).finishString();
	}

	/**
	 * <p>
	 * Creates and adds a text element, with the content passed as argument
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
	 * <p>
	 * The text element will be part of the composite report element under
	 * construction.
	 * </p>
	 * 
	 * @param content
	 *            The text of the text area element to be created.
	 */
	@Override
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
	 * <p>
	 * The graphics element will be part of the composite report element under
	 * construction.
	 * </p>
	 * 
	 * @param graphicalObject
	 *            The object to use in the graphical element.
	 */
	@Override
	public void graphicsElement(ClcObject graphicalObject) {
		beginGraphics().graphicalObject(graphicalObject).finishGraphics();
	}

	// -----------------------------------------------------------------------
	// Finishing the composite element
	// -----------------------------------------------------------------------

	/**
	 * Finishes the composite report element, and adds it to the parent builder.
	 */
	public void finishComposite() {
		// Checks that no child builders are pending, adds the composite to the parent, then
		// deregisters it from the parent.
		doFinish();
	}

	public void discardComposite() {
		// Still builds the element, so this throws if child builders are open. The collected
		// children are dropped and nothing is added to the parent.
		remove();
	}

	// -----------------------------------------------------------------------
	// Overrides and implements
	// -----------------------------------------------------------------------

	@Override
	protected ReportCompositeElementBuilder getThis() {
		return this;
	}

	@Override
	public void addElement(ReportElement element) {
		// Check against reusing the same identifier
		ReportBuilderCommons.checkNewElement(elements, element);

		// Identifiers must be unique among this composite's direct children only.
		elements.add(element);
	}

	@Override
	public int getCurrentElementCount() {
		// Includes the elements held by every ancestor. Example: a report with 3 elements and this
		// composite holding 2 gives 5. A composite nested inside this one would add its own count
		// on top.
		return parentBuilder.getCurrentElementCount() + elements.size();
	}

	@Override
	public BuilderRegistry<ReportElementBuilderBase<?>> getElementBuilderRegistry() {
		return elementBuilders;
	}

	@Override
	protected ReportElement createElement() {
		// Check for pending builders
		elementBuilders.checkNoPendingBuilders();

		return new ReportCompositeElement(identifier, caption, elements,
				onScreenVisibility);
	}

	public String toString() {
		// Caption first, so the registry's "Unfinished builders" message shows which composite is
		// still open.
		return caption + ": " + super.toString();
	}
}
