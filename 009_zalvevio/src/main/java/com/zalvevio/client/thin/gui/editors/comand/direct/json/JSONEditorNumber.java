/*
 * Text box editor for a JSON number, reusing the string editor but converting its text to a
 * JSONNumber when it is stored.
 */
package com.zalvevio.client.thin.gui.editors.comand.direct.json;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;

public class JSONEditorNumber extends JSONEditorString {
	public JSONEditorNumber(String name, JSONNumber jsonn, JSONObject parent) {
		// The number is shown through Double.toString, so 3 appears as "3.0" and is stored back as
		// 3.0.
		super(name, new JSONString(Double.toString(jsonn.doubleValue())), parent);
	}
	
	@Override
	protected void addChHandler() {
		addBlurHandler(new BlurHandler() {
			@Override
			public void onBlur(BlurEvent event) {
				// The text is parsed by the Double(String) constructor, which throws
				// NumberFormatException on text it cannot parse, so put is then not reached.
				superObject.put(valueName, new JSONNumber(new Double(getText())));
			}
		});
	}
	
	
}
