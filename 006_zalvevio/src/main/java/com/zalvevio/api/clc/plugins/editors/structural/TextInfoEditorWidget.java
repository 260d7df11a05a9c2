package com.zalvevio.api.clc.plugins.editors.structural;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;

/** Base class for text info editors.
 *
 */
public abstract class TextInfoEditorWidget<T extends ClcObject> implements ClcObjectInfoEditorWidget {

	/** How to display the value. */
	public enum ContentType {
		/** Plain. */
		PLAIN,
		/** HTML. */
		HTML
	}

	protected final ClcObjectInfoEditorContributionInput input;

	private JTextComponent textComponent;

	public TextInfoEditorWidget(ClcObjectInfoEditorContributionInput input) {
		this.input = input;
	}

	protected WorkbenchManager getManager() {
		return input.getManager();
	}

	/** The component.
	 *
	 * @return The component.
	 */
	@Override
	public JTextComponent getComponent() {
		// The component is created on first use and then reused, so getContentType is consulted
		// only once.
		if (textComponent == null) {
			textComponent = createComponent();
		}
		return textComponent;
	}

	/** Creates the component that is to be used to display the text.
	 * Default calls
	 * {@link #createPlainComponent()} or {@link #createHtmlComponent()}
	 * based on {@link #getContentType()}.
	 *
	 * @return The component.
	 */
	protected JTextComponent createComponent() {
		ContentType contentType = getContentType();
		switch (contentType) {
		case PLAIN:
			return createPlainComponent();
		case HTML:
			return createHtmlComponent();
		default:
			// This is reached only if ContentType gains a constant that is not handled here.
			throw new IllegalArgumentException("Unexpected content type " + contentType);
		}
	}

	/** Creates a fresh plain component. Called from
	 * {@link #createComponent()}. Calls
	 * {@link ClcObjectInfoEditorWidgetComponents#createPlainTextComponent(ClcObjectInfoEditorContributionInput)}.
	 *
	 * @return The plain component.
	 */
	private JTextComponent createPlainComponent() {
		return ClcObjectInfoEditorWidgetComponents.createPlainTextComponent(this.input);
	}

	/** Creates a fresh html component. Called from
	 * {@link #createComponent()}. Calls
	 * {@link ClcObjectInfoEditorWidgetComponents#createHtmlTextComponent(ClcObjectInfoEditorContributionInput)}
	 *
	 * @return The html component.
	 */
	private JTextComponent createHtmlComponent() {
		return ClcObjectInfoEditorWidgetComponents.createHtmlTextComponent(this.input);
	}

	protected T getObject() {
		// This cast is unchecked; an object of the wrong type fails only where a subclass uses it
		// as T.
		return (T) this.input.getObject();
	}

	/** The text to be displayed.
	 *
	 * @return The text for display.
	 */
	protected abstract String getStringValueForDisplay(T object);

	@Override
	public String getStringForPrint() {
		return getStringValueForDisplay(getObject());
	}

	/** How to display the value.
	 *
	 * @return The method for display.
	 */
	protected ContentType getContentType() {
		return ContentType.PLAIN;
	}

	@Override
	public void update() {
		// Null display text is shown as empty, with surrounding whitespace trimmed. Calling update
		// creates the component if it does not exist yet.
		String stringValue = StringUtils.trimToEmpty(getStringValueForDisplay(getObject()));
		getComponent().setText(stringValue);
	}

}
