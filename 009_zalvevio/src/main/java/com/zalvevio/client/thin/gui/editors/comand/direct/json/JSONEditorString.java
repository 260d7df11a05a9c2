/*
 * Text box editor for one JSON string; on blur it puts the current text into the parent object
 * under its key.
 */
package com.zalvevio.client.thin.gui.editors.comand.direct.json;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.TextBox;

public class JSONEditorString extends TextBox {
	protected String valueName;
	protected JSONObject superObject;

	/**
	 * valueName and superObject are assigned before addChHandler runs. The handler reads them only
	 * at blur time, and subclasses override addChHandler so that exactly one blur handler is
	 * registered.
	 */
	public JSONEditorString(String name, JSONString jsons, JSONObject parent) {
		setText(jsons.stringValue());
		this.valueName = name;
		this.superObject = parent;
		addChHandler();
	}

	protected void addChHandler() {
		addBlurHandler(new BlurHandler() {
			@Override
			public void onBlur(BlurEvent event) {
				superObject.put(valueName, new JSONString(getText()));
			}
		});
	}
}
