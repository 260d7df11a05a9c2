/*
 * Checkbox editor for one JSON boolean, labelled with its key; it stores the box's state into the
 * parent object under that key.
 */
package com.zalvevio.client.thin.gui.editors.comand.direct.json;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.user.client.ui.CheckBox;

public class JSONEditorBoolean extends CheckBox {
	private String valueName;
	private JSONObject superObject;
	
	public JSONEditorBoolean(String name, JSONBoolean jsonb, JSONObject parent) {
		super(name);
		this.valueName = name;
		this.superObject = parent;
		
		setValue(jsonb.booleanValue());
		addChHandler();
	}
	
	private void addChHandler() {
		// The value is written only when focus leaves the box, not on each click, so a change is
		// not stored until the box loses focus.
		addBlurHandler(new BlurHandler() {
			@Override
			public void onBlur(BlurEvent event) {
				superObject.put(valueName, JSONBoolean.getInstance(getValue()));
			}
		});
	}
}
