/*
 * Base for widgets that expose their current selection as a property named "selectedItem", either
 * created here or supplied by a subclass.
 */
package com.zalvevio.api.clc.gui.binding;

public abstract class AbstractSelectionWidget<T> extends AbstractWidget implements SelectionWidget<T> {

	protected static final String PROPERTY_NAME = "selectedItem";
	protected final Property<T> selectedItemProperty;

	protected AbstractSelectionWidget(WidgetId wid, Class<T> itemType){
		// A fresh `DefaultProperty` typed by `itemType` backs the selection when the caller
		// supplies none.
		this(wid, new DefaultProperty<T>(PROPERTY_NAME, itemType));
	}

	protected AbstractSelectionWidget(WidgetId wid, Property<T> selectedItemProperty){
		super(wid);
		this.selectedItemProperty = selectedItemProperty;
	}

	@Override
	public Property<T> getSelectedItemProperty(){
		return selectedItemProperty;
	}

}
